package com.dradedex.liquibase.ext.checks.output;

import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicRule;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.core.CreateProcedureChange;
import liquibase.change.core.RawSQLChange;
import liquibase.database.Database;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for SQL content extraction and line number mapping.
 * Handles the complexities of dynamic SQL generation and line number mapping.
 */
public class SqlContentUtil {

    /** The opening tag of an sql element, with or without attributes. */
    private static final Pattern SQL_OPEN_TAG = Pattern.compile("<sql(\\s[^>]*)?/?>");
    
    /**
     * Extracts SQL content from a change, using the original SQL if available
     * or generating it if necessary. Also handles external file references.
     * 
     * @param change The change to extract SQL from
     * @param database The database for SQL generation
     * @param stripComments Whether to strip comments from the SQL
     * @return The SQL content
     */
    public static String getSql(Change change, Database database, boolean stripComments) {
        String sql;
        
        // Handle AbstractSQLChange (e.g., RawSQLChange)
        if (change instanceof AbstractSQLChange sqlChange) {
            // Get the SQL text of the change
            sql = AbstractLiquibaseRule.getSql(sqlChange);
        } 
        // Handle CreateProcedureChange with path attribute (external file reference)
        else if (change instanceof CreateProcedureChange procChange && procChange.getPath() != null) {
            try {
                // Read the external file content for procedures
                sql = readExternalFileContent(procChange);
            } catch (Exception e) {
                // If we can't read the external file, fall back to standard SQL generation
                Scope.getCurrentScope().getLog(SqlContentUtil.class).warning(
                    "Failed to read external file content for " + procChange.getPath() + ": " + e.getMessage());
                // Any failure to read the procedure file is logged as a warning and falls back to
                // generated SQL, so a missing file does not abort the check.
                sql = AbstractLiquibaseDynamicRule.generateSqlFromChange(change, database);
            }
        } else {
            sql = AbstractLiquibaseDynamicRule.generateSqlFromChange(change, database);
        }
        
        // Comments are stripped before the emptiness test, so SQL made only of comments comes back
        // as null.
        if (stripComments) {
            sql = StringUtil.stripComments(sql);
        }
        if (StringUtils.isEmpty(sql)) {
            return null;
        }
        return sql;
    }
    
    /**
     * Create mapping between generated/processed SQL lines and original line numbers.
     * Lines are matched directly where possible; otherwise blank or comment lines in the
     * original are skipped and a few lines ahead are searched for a matching line.
     * 
     * @param originalSql The original SQL with line breaks
     * @param processedSql The SQL after processing (generation, comment stripping, etc)
     * @return Array where index = processed line - 1, value = original line number
     */
    public static int[] createLineMapping(String originalSql, String processedSql) {
        if (StringUtils.isEmpty(originalSql) || StringUtils.isEmpty(processedSql)) {
            // An empty array means no mapping; mapToOriginalLineNumber then returns line numbers
            // unchanged.
            return new int[0];
        }
        
        // Normalize line breaks
        String[] originalLines = originalSql.replace("\r", "").split("\n");
        String[] processedLines = processedSql.replace("\r", "").split("\n");
        
        int[] mapping = new int[processedLines.length];
        
        int origIndex = 0;
        int procIndex = 0;
        
        // Every branch advances at least one of the two indexes, so the loop always ends. Each
        // mapped value is 1-based.
        while (procIndex < processedLines.length && origIndex < originalLines.length) {
            String processedLine = processedLines[procIndex].trim();
            String originalLine = originalLines[origIndex].trim();
            
            // Direct match - both lines are the same
            if (processedLine.equals(originalLine)) {
                if (procIndex < mapping.length) {
                    mapping[procIndex] = origIndex + 1; // Convert to 1-based
                }
                procIndex++;
                origIndex++;
                continue;
            }
            
            // Handle added blank lines in processed SQL
            if (processedLine.isEmpty()) {
                if (procIndex < mapping.length) {
                    mapping[procIndex] = origIndex + 1;
                }
                procIndex++;
                continue;
            }
            
            // Skip blank or comment lines in the original SQL
            if (originalLine.isEmpty() || isCommentLine(originalLine)) {
                origIndex++;
                continue;
            }
            
            // Handle exploded lines - look ahead in original for matching parts
            boolean foundMatch = false;
            // The search looks at most 10 lines past origIndex. With origIndex 4, indexes 5
            // through 14 (lines 6 through 15) are searched. Original lines skipped over are never
            // mapped.
            for (int lookahead = origIndex + 1; lookahead < originalLines.length && lookahead - origIndex <= 10; lookahead++) {
                String lookaheadLine = originalLines[lookahead].trim();
                
                // Check if the processed line matches or starts this original line
                if (processedLine.equals(lookaheadLine) || 
                    (processedLine.length() > 0 && lookaheadLine.startsWith(processedLine))) {
                    if (procIndex < mapping.length) {
                        mapping[procIndex] = lookahead + 1;
                    }
                    procIndex++;
                    origIndex = lookahead + 1;
                    foundMatch = true;
                    break;
                }
            }
            
            // If nothing in the window matches, the lines are paired by position and both indexes
            // advance.
            if (!foundMatch) {
                // If we can't find a match, assume they correspond
                if (procIndex < mapping.length) {
                    mapping[procIndex] = origIndex + 1;
                }
                procIndex++;
                origIndex++;
            }
        }
        
        // Fill remaining mappings with best guess
        while (procIndex < processedLines.length && procIndex < mapping.length) {
            // Map to the closest known position
            mapping[procIndex] = Math.min(origIndex + 1, originalLines.length);
            procIndex++;
        }
        
        return mapping;
    }
    
    private static boolean isCommentLine(String line) {
        String trimmed = line.trim();
        return trimmed.startsWith("--") || trimmed.startsWith("/*") || 
               trimmed.startsWith("*") || trimmed.endsWith("*/");
    }
    
    /**
     * Maps a processed SQL line to the original SQL line number.
     * 
     * @param lineMapping The line mapping array
     * @param processedLine The 1-based line in processed SQL
     * @return The corresponding 1-based line in original SQL
     */
    public static int mapToOriginalLineNumber(int[] lineMapping, int processedLine) {
        // If no mapping available, return the processed line number as-is
        if (lineMapping.length == 0) {
            return processedLine;
        }
        
        // Mapping is 0-indexed, processed line is 1-indexed
        int idx = processedLine - 1;
        // Indexes 0 or below and indexes past the end fall through and return the input line
        // unchanged.
        if (idx >= 0 && idx < lineMapping.length) {
            return lineMapping[idx];
        }
        // Fallback - return original processed line number if out of bounds
        return processedLine;
    }

    /**
     * Reads the content of an external file referenced by CreateProcedureChange.
     * 
     * @param procChange The CreateProcedureChange with a path
     * @return The file content
     * @throws Exception If the file cannot be read
     */
    private static String readExternalFileContent(CreateProcedureChange procChange) throws Exception {
        String path = procChange.getPath();
        if (path == null) {
            throw new IllegalArgumentException("CreateProcedureChange has no path specified");
        }
        
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        
        // If path is relative to changelog, combine with parent path
        if (BooleanUtils.isTrue(procChange.isRelativeToChangelogFile())) {
            String changeLogPath = procChange.getChangeSet().getFilePath();
            if (changeLogPath != null && !changeLogPath.isEmpty()) {
                // A relative path is resolved against the changelog's directory: "db/main.xml"
                // plus "p.sql" gives "db/p.sql". If the changelog path has no '/', lastIndexOf
                // returns -1 and the path is left as is.
                path = changeLogPath.substring(0, changeLogPath.lastIndexOf('/') + 1) + path;
            }
        }
        
        Resource resource = resourceAccessor.get(path);
        
        try (InputStream in = resource.openInputStream()) {
            if (in == null) {
                throw new Exception("Could not find file: " + path);
            }
            
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops each line terminator and '\n' is appended after every line,
                    // including the last, so CRLF files come back with LF endings.
                    sb.append(line).append('\n');
                }
                return sb.toString();
            }
        }
    }

    /**
     * Finds the first line with actual SQL content after a <sql> tag.
     * Skips empty lines, whitespace-only lines, and comment-only lines (both SQL -- and XML <!-- -->).
     * 
     * @param fileName The XML changelog file name
     * @param sqlTagLineNumber The line number where the <sql> tag starts
     * @return The line number (1-based) of the first SQL content line, or -1 if not found
     */
    public static int findFirstSqlContentLine(String fileName, int sqlTagLineNumber) {
        // Every failure is logged as a warning and reported as -1, the same value as "no content
        // found".
        try {
            ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
            Resource resource = resourceAccessor.get(fileName);
            
            if (!resource.exists()) {
                return -1;
            }
            
            try (InputStream in = resource.openInputStream()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                int currentLine = 0;
                boolean foundSqlTag = false;
                boolean inMultiLineComment = false;
                
                while ((line = reader.readLine()) != null) {
                    currentLine++;
                    
                    // Skip lines until we reach the <sql> tag
                    if (currentLine < sqlTagLineNumber) {
                        continue;
                    }
                    
                    // Check if we're on the <sql> tag line
                    Matcher openTag = SQL_OPEN_TAG.matcher(line);
                    if (!foundSqlTag && openTag.find()) {
                        foundSqlTag = true;
                        // Check if there's content after the <sql> tag on the same line
                        String afterTag = line.substring(openTag.end());
                        // SQL on the same line as the opening tag returns the tag's own line.
                        // "<sql></sql>" and a self-closing tag hold no content and end the search.
                        if (openTag.group().endsWith("/>") || afterTag.trim().startsWith("</sql>")) {
                            break;
                        }
                        if (!afterTag.trim().isEmpty()) {
                            return currentLine;
                        }
                        continue;
                    }
                    
                    // If we've found the <sql> tag, look for the first non-empty, non-comment line
                    if (foundSqlTag) {
                        // Stop at the closing tag without having found content
                        if (line.contains("</sql>")) {
                            // Reaching the closing tag ends the search, and the method returns -1.
                            break;
                        }
                        
                        // Track multi-line SQL comment state
                        String trimmed = line.trim();
                        
                        // Check for start/end of multi-line comments; SQL before a comment's start
                        // or after its end is content
                        if (trimmed.startsWith("/*")) {
                            inMultiLineComment = true;
                        }
                        if (inMultiLineComment && trimmed.contains("*/")) {
                            inMultiLineComment = false;
                            trimmed = trimmed.substring(trimmed.indexOf("*/") + 2).trim();
                        }
                        
                        // Skip if we're inside a multi-line comment
                        if (inMultiLineComment) {
                            continue;
                        }
                        
                        // Skip empty lines
                        if (trimmed.isEmpty()) {
                            continue;
                        }
                        
                        // Skip single-line SQL comments
                        if (trimmed.startsWith("--")) {
                            continue;
                        }
                        
                        // Skip single-line multi-line comments that start and end on same line
                        if (trimmed.startsWith("/*") && trimmed.endsWith("*/")) {
                            continue;
                        }
                        
                        // Skip XML comments
                        if (trimmed.startsWith("<!--")) {
                            continue;
                        }
                        
                        // Found actual SQL content
                        return currentLine;
                    }
                }
            }
            
            // No content found after <sql>
            return -1;
            
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(SqlContentUtil.class).warning(
                "Failed to find first SQL content line in " + fileName + ": " + e.getMessage());
            return -1;
        }
    }

    /**
     * Detects if a RawSQLChange has an external file reference (path attribute).
     * 
     * @param rawSqlChange The RawSQLChange to check
     * @return true if the change references an external file, false otherwise
     */
    public static boolean isExternalFileReference(RawSQLChange rawSqlChange) {
        // The property defaults to false when absent. A stored value must be a Boolean, or the
        // assignment throws ClassCastException.
        Boolean isExternal = rawSqlChange.get("EXTERNAL_FILE_REFERENCE", false);
        return Boolean.TRUE.equals(isExternal);
    }
}
