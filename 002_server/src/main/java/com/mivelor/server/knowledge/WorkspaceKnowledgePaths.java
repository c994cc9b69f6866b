/*
 * Builds and checks workspace-relative path strings for the knowledge area. The builders join
 * fixed roots with caller values passed through safe, so that each value stays one path segment.
 * The checks normalize slashes, resolve dot segments and lowercase before testing prefixes. As a
 * result, metadata, semantic runtime and suggestion paths count as read-only, and semantic domain
 * paths count as editable.
 */
package com.mivelor.server.knowledge;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

public final class WorkspaceKnowledgePaths {

    public static final String KNOWLEDGE_ROOT = "knowledge";
    public static final String METADATA_ROOT = KNOWLEDGE_ROOT + "/metadata";
    public static final String SEMANTIC_ROOT = KNOWLEDGE_ROOT + "/semantic";
    public static final String SEMANTIC_DOMAINS_ROOT = SEMANTIC_ROOT + "/domains";
    public static final String SEMANTIC_RUNTIME_ROOT = SEMANTIC_ROOT + "/runtime";
    public static final String SEMANTIC_SUGGESTIONS_ROOT = SEMANTIC_ROOT + "/suggestions";
    public static final String SESSIONS_ROOT = "sessions";

    private WorkspaceKnowledgePaths() {
    }

    /**
     * Example: "//knowledge//metadata/" becomes "knowledge/metadata/". Backslashes count as
     * separators, and null becomes an empty string.
     */
    public static String normalize(String relativePath) {
        if (relativePath == null) return "";
        String normalized = relativePath.replace('\\', '/').trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", "/");
        }
        return normalized;
    }

    public static String metadataBasePath(String connectionId, String project) {
        return METADATA_ROOT + "/maxcompute/" + safe(connectionId) + "/" + safe(project);
    }

    public static String semanticDomainPath(String domain) {
        return SEMANTIC_DOMAINS_ROOT + "/" + safe(domain);
    }

    public static String semanticRuntimeIndexPath() {
        return SEMANTIC_RUNTIME_ROOT + "/index.json";
    }

    public static String semanticValidationReportPath() {
        return SEMANTIC_RUNTIME_ROOT + "/validation-report.md";
    }

    public static String semanticSuggestionsBasePath(String domain, String timestamp) {
        return SEMANTIC_SUGGESTIONS_ROOT + "/" + safe(domain) + "/" + safe(timestamp);
    }

    public static String sessionsRoot() {
        return SESSIONS_ROOT;
    }

    public static boolean isManagedReadOnlyPath(String relativePath) {
        // Lowercasing makes the test case-insensitive, so "Knowledge/Metadata/x" is read-only. The
        // bare "knowledge/metadata", with no trailing slash or further segment, is not.
        String normalized = resolveDotSegments(normalize(relativePath)).toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return false;
        }
        return normalized.startsWith(METADATA_ROOT + "/")
            || normalized.startsWith(SEMANTIC_RUNTIME_ROOT + "/")
            || normalized.startsWith(SEMANTIC_SUGGESTIONS_ROOT + "/");
    }

    public static boolean isEditableSemanticDomainPath(String relativePath) {
        // Null input normalizes to an empty string, which fails the prefix test, so the method
        // returns false.
        String normalized = resolveDotSegments(normalize(relativePath)).toLowerCase(Locale.ROOT);
        return normalized.startsWith(SEMANTIC_DOMAINS_ROOT + "/");
    }

    /**
     * Example: "knowledge/semantic/../metadata/./a" becomes "knowledge/metadata/a". A leading ".."
     * has nothing to remove and is kept, so "../knowledge/metadata/a" matches no managed prefix.
     */
    private static String resolveDotSegments(String path) {
        Deque<String> parts = new ArrayDeque<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..") && !parts.isEmpty() && !parts.peekLast().equals("..")) {
                parts.removeLast();
            } else {
                parts.addLast(part);
            }
        }
        String resolved = String.join("/", parts);
        return (path.endsWith("/") && !resolved.isEmpty()) ? resolved + "/" : resolved;
    }

    private static String safe(String value) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        // Separators, colons and spaces become underscores so that each value stays a single path
        // segment; dots are kept, except that "." and ".." alone become underscores.
        String cleaned = value.trim()
            .replace('\\', '_')
            .replace('/', '_')
            .replace(':', '_')
            .replace(' ', '_');
        // Examples: blank input gives "unknown", "a/b" gives "a_b", and ".." gives "__".
        if (cleaned.equals(".") || cleaned.equals("..")) {
            return cleaned.replace('.', '_');
        }
        return cleaned;
    }
}
