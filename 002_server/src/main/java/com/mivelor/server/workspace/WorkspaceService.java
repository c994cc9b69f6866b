/*
 * Reads and writes the application's workspace files under one absolute root: session state and
 * archives, checkpoints, trash, semantic knowledge packs, reports, media and AIGC projects.
 * Callers pass workspace-relative strings; ids that form one path component go through safeSegment
 * and most full paths through resolveWorkspacePath, and the private helpers turn the files into
 * JSON maps, NDJSON lists, trees or bytes. Whole-file writes mostly use SafeFileIo's atomic
 * writes, state.json uses its own temp-file move, and NDJSON and report appends extend files in
 * place. saveSessionState, restorePrimarySessionState, the two trash methods and appendNdjson all
 * lock the one service instance, so they never overlap within it.
 */
package com.mivelor.server.workspace;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.io.SafeFileIo;
import com.mivelor.server.knowledge.WorkspaceKnowledgePaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The application's file store, rooted at {@code ${maxquery.data.dir}/workspace}. Every path is
 * relative to that root and is resolved through {@link SafeFileIo#resolveContained}, so none can
 * leave it.
 *
 * <p>Layout: {@code sessions/<id>/} (state.json, state.prev.json, messages.ndjson,
 * messages-legacy.ndjson, plan-versions.ndjson, execution-view.json, working-memory.json,
 * query-results/, checkpoints/, images/, videos/, reports/), {@code .trash/},
 * {@code knowledge/semantic/domains/<d>/}, {@code multimodal/} and {@code multimodal/aigc/<id>/}.
 */
@Service
public class WorkspaceService {

    private static final Logger log = LoggerFactory.getLogger(WorkspaceService.class);

    /**
     * Taken from WorkspaceKnowledgePaths so both classes agree on where sessions live.
     */
    private static final String SESSIONS = WorkspaceKnowledgePaths.SESSIONS_ROOT;
    /**
     * Entries are named <id>-<millis>; trashedAt reads the millis back from that suffix.
     */
    private static final String TRASH = ".trash";
    /**
     * Project folders sit directly below this path, one per project id.
     */
    private static final String AIGC_ROOT = "multimodal/aigc";
    private static final String STATE = "state.json";
    /**
     * Holds the state.json that was current before the last saveSessionState.
     */
    private static final String PREV_STATE = "state.prev.json";
    private static final String MESSAGES = "messages.ndjson";
    private static final String LEGACY_MESSAGES = "messages-legacy.ndjson";
    private static final String PLAN_VERSIONS = "plan-versions.ndjson";
    private static final String EXECUTION_VIEW = "execution-view.json";
    private static final String WORKING_MEMORY = "working-memory.json";
    private static final String QUERY_RESULTS = "query-results";
    private static final String CHECKPOINTS = "checkpoints";
    /** Built-in semantic domains; their packs are shipped, not user-created. */
    private static final List<String> BUILT_IN_DOMAINS = List.of("information_schema");
    /** Trashed sessions are purged after a week. */
    private static final long TRASH_RETENTION_MS = 7L * 24 * 3600 * 1000;
    /**
     * One type token, so every JSON object read comes back as a map with String keys.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    /**
     * Absolute and normalised once, so deleteDirectory's root check and treeNode's relativize
     * compare like with like.
     */
    private final Path root;
    private final ObjectMapper mapper = new ObjectMapper();

    public WorkspaceService(@Value("${maxquery.data.dir}") String dataDir) {
        // A root that cannot be created only logs a warning; later calls then fail on their own
        // I/O.
        this.root = Paths.get(dataDir, "workspace").toAbsolutePath().normalize();
        try {
            Files.createDirectories(root);
        } catch (IOException e) {
            log.warn("[WorkspaceService] cannot create workspace root {}: {}", root, e.getMessage());
        }
    }

    // ==================== core file API ====================

    public String getWorkspaceRoot() {
        return root.toString();
    }

    public Path getWorkspaceRootPath() {
        return root;
    }

    /**
     * Absolute path of a workspace-relative path.
     *
     * @throws SecurityException when the path escapes the workspace root
     */
    public Path resolveWorkspacePath(String relativePath) throws IOException {
        // Most paths built here end in this call; getBuiltInSemanticDomains and aigcIndexJsonPath
        // resolve fixed names against root directly.
        return SafeFileIo.resolveContained(root, relativePath);
    }

    /** File content as UTF-8, or null when the file does not exist. */
    public String readFile(String relativePath) throws IOException {
        Path p = resolveWorkspacePath(relativePath);
        // A directory and a missing file both give null.
        return Files.isRegularFile(p) ? Files.readString(p, StandardCharsets.UTF_8) : null;
    }

    /** Writes atomically, creating parent directories. */
    public void writeFile(String relativePath, String content) throws IOException {
        SafeFileIo.atomicWriteString(resolveWorkspacePath(relativePath), content);
    }

    /** File bytes, or null when the file does not exist. */
    public byte[] readFileBytes(String relativePath) throws IOException {
        // Long.MAX_VALUE means no size limit.
        return readFileBytes(relativePath, Long.MAX_VALUE);
    }

    /** File bytes, or null when the file does not exist; refuses files above {@code maxBytes}. */
    public byte[] readFileBytes(String relativePath, long maxBytes) throws IOException {
        Path p = resolveWorkspacePath(relativePath);
        if (!Files.isRegularFile(p)) {
            return null;
        }
        // The size is checked before reading, so an oversized file is never loaded; a 12 MB file
        // with a 10 MB limit throws an IOException naming both sizes.
        long size = Files.size(p);
        if (size > maxBytes) {
            throw new IOException("File too large: " + relativePath + " (" + size + " > " + maxBytes + " bytes)");
        }
        return Files.readAllBytes(p);
    }

    /** Bytes of a file saved by the session/artifact writers (a workspace-relative path), or null. */
    public byte[] readSessionFileBytes(String relativePath) throws IOException {
        // A blank path returns null without touching the file system.
        if (relativePath == null || relativePath.isBlank()) {
            return null;
        }
        return readFileBytes(relativePath);
    }

    public boolean deleteFile(String relativePath) throws IOException {
        // True only when something was removed; a non-empty directory makes Files.deleteIfExists
        // throw DirectoryNotEmptyException.
        return Files.deleteIfExists(resolveWorkspacePath(relativePath));
    }

    /** Deletes a directory tree; false when it did not exist. The root itself is never deleted. */
    public boolean deleteDirectory(String relativePath) throws IOException {
        Path dir = resolveWorkspacePath(relativePath);
        // The check is on the resolved path, so any spelling that lands on the root is refused.
        if (dir.equals(root)) {
            throw new SecurityException("refusing to delete the workspace root");
        }
        if (!Files.exists(dir)) {
            return false;
        }
        deleteTree(dir);
        return true;
    }

    /** Names of the regular files directly under a directory (empty when it is missing). */
    public List<String> listFiles(String relativePath) throws IOException {
        return listNames(relativePath, false);
    }

    /** Names of the subdirectories directly under a directory (empty when it is missing). */
    public List<String> listDirectories(String relativePath) throws IOException {
        return listNames(relativePath, true);
    }

    /**
     * Recursive tree of a directory: nodes {@code name, path (workspace-relative), type
     * (file|directory), size (Long), lastModified (Long), children}. Empty map when missing.
     */
    public Map<String, Object> getTree(String basePath) {
        try {
            Path dir = resolveWorkspacePath(basePath);
            // Only IOException becomes an empty map; a SecurityException from resolution still
            // propagates.
            return Files.exists(dir) ? treeNode(dir) : new LinkedHashMap<>();
        } catch (IOException e) {
            log.warn("[WorkspaceService] getTree failed for {}: {}", basePath, e.getMessage());
            return new LinkedHashMap<>();
        }
    }

    public boolean isManagedReadOnlyPath(String relativePath) {
        return WorkspaceKnowledgePaths.isManagedReadOnlyPath(relativePath);
    }

    // ==================== semantic knowledge ====================

    /** Built-in domains present in the workspace. */
    public List<String> getBuiltInSemanticDomains() {
        List<String> out = new ArrayList<>();
        for (String d : BUILT_IN_DOMAINS) {
            // The fixed domain names are resolved against root directly, and only those whose
            // directory exists are listed.
            if (Files.isDirectory(root.resolve(WorkspaceKnowledgePaths.semanticDomainPath(d)))) {
                out.add(d);
            }
        }
        return out;
    }

    /** User domains whose pack.json status is {@code published}. */
    public List<String> getPublishedSemanticDomains() {
        List<String> out = new ArrayList<>();
        try {
            // The try wraps the whole loop, so one unreadable or malformed pack.json ends the scan
            // and the domains found so far are returned; any status but the exact string published
            // is skipped.
            for (String d : listDirectories(WorkspaceKnowledgePaths.SEMANTIC_DOMAINS_ROOT)) {
                if (BUILT_IN_DOMAINS.contains(d)) continue;
                Map<String, Object> pack = readJson(WorkspaceKnowledgePaths.semanticDomainPath(d) + "/pack.json");
                if (pack != null && "published".equals(pack.get("status"))) out.add(d);
            }
        } catch (IOException e) {
            log.warn("[WorkspaceService] listing published domains failed: {}", e.getMessage());
        }
        return out;
    }

    /**
     * Makes sure the semantic domain tree exists. The starter pack content is not part of this
     * build, so missing built-in packs are only reported.
     */
    public void ensureStarterPacksComplete() throws IOException {
        // Creates the domains root even when every pack is present, and writes nothing into the
        // packs.
        Files.createDirectories(resolveWorkspacePath(WorkspaceKnowledgePaths.SEMANTIC_DOMAINS_ROOT));
        for (String d : BUILT_IN_DOMAINS) {
            if (readFile(WorkspaceKnowledgePaths.semanticDomainPath(d) + "/pack.json") == null) {
                log.info("[WorkspaceService] starter pack {} is not installed", d);
            }
        }
    }

    /** Table contexts kept in {@code context/tables.json} (a JSON list); empty when absent. */
    public List<Map<String, Object>> getTableContexts() throws IOException {
        // A missing or blank file gives a new mutable list; anything else must parse as a JSON
        // array of objects or an IOException is thrown.
        String json = readFile("context/tables.json");
        return json == null || json.isBlank() ? new ArrayList<>()
                : mapper.readValue(json, new TypeReference<List<Map<String, Object>>>() {});
    }

    /** User preferences text kept in {@code preferences.md}, or null. */
    public String getPreferences() throws IOException {
        return readFile("preferences.md");
    }

    // ==================== session state ====================

    /** Writes state.json, keeping the previous one as state.prev.json. */
    public synchronized void saveSessionState(String sessionId, Map<String, Object> state) throws IOException {
        Path current = sessionPath(sessionId, STATE);
        // The copy comes before the write, so if the write fails both files hold the old state; on
        // the first save there is nothing to copy.
        if (Files.isRegularFile(current)) {
            Files.copy(current, current.resolveSibling(PREV_STATE), StandardCopyOption.REPLACE_EXISTING);
        }
        writeStateFile(current, state);
    }

    /** Rewrites state.json from a recovered snapshot without touching state.prev.json. */
    public synchronized void restorePrimarySessionState(String sessionId, Map<String, Object> state) throws IOException {
        // state.prev.json is left as it was, so writing a recovered snapshot keeps the backup.
        writeStateFile(sessionPath(sessionId, STATE), state);
    }

    /** The session's state.json, or null when absent; throws when it cannot be parsed. */
    public Map<String, Object> loadSessionState(String sessionId) throws IOException {
        return readJsonFile(sessionPath(sessionId, STATE));
    }

    public Map<String, Object> loadPreviousSessionState(String sessionId) throws IOException {
        // Same contract as loadSessionState, for the backup file.
        return readJsonFile(sessionPath(sessionId, PREV_STATE));
    }

    /** Every readable session state (sessions without a parsable state.json are skipped). */
    public List<Map<String, Object>> listSessionStates() throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        // Sessions are visited in name order; a missing state.json gives null and is skipped
        // quietly, while an unparsable one is logged at debug level and skipped.
        for (String id : listDirectories(SESSIONS)) {
            try {
                Map<String, Object> state = loadSessionState(id);
                if (state != null) out.add(state);
            } catch (IOException e) {
                log.debug("[WorkspaceService] skipping unreadable state of session {}: {}", id, e.getMessage());
            }
        }
        return out;
    }

    // ==================== session archives ====================

    public List<Map<String, Object>> loadSessionMessages(String sessionId) throws IOException {
        // Blank lines are skipped, and every other line must be one JSON object or the whole read
        // fails.
        return readNdjson(sessionPath(sessionId, MESSAGES));
    }

    public void saveSessionMessages(String sessionId, List<Map<String, Object>> messages) throws IOException {
        // Rewrites the whole file atomically, one compact JSON object per line.
        writeNdjson(sessionPath(sessionId, MESSAGES), messages);
    }

    public void appendSessionMessage(String sessionId, Map<String, Object> message) throws IOException {
        // Adds one line in place rather than replacing the file.
        appendNdjson(sessionPath(sessionId, MESSAGES), message);
    }

    public int countSessionMessages(String sessionId) throws IOException {
        // Counts non-blank lines, as readNdjson skips blank ones, so the count equals the size of
        // loadSessionMessages.
        return countLines(sessionPath(sessionId, MESSAGES));
    }

    public List<Map<String, Object>> loadSessionLegacyMessages(String sessionId) throws IOException {
        return readNdjson(sessionPath(sessionId, LEGACY_MESSAGES));
    }

    public void appendSessionLegacyMessage(String sessionId, Map<String, Object> message) throws IOException {
        appendNdjson(sessionPath(sessionId, LEGACY_MESSAGES), message);
    }

    public int countSessionLegacyMessages(String sessionId) throws IOException {
        return countLines(sessionPath(sessionId, LEGACY_MESSAGES));
    }

    public List<Map<String, Object>> loadSessionPlanVersions(String sessionId) throws IOException {
        return readNdjson(sessionPath(sessionId, PLAN_VERSIONS));
    }

    public void saveSessionPlanVersions(String sessionId, List<Map<String, Object>> versions) throws IOException {
        writeNdjson(sessionPath(sessionId, PLAN_VERSIONS), versions);
    }

    public void appendSessionPlanVersion(String sessionId, Map<String, Object> version) throws IOException {
        appendNdjson(sessionPath(sessionId, PLAN_VERSIONS), version);
    }

    public int countSessionPlanVersions(String sessionId) throws IOException {
        return countLines(sessionPath(sessionId, PLAN_VERSIONS));
    }

    /** The archived execution view; an empty map when none was saved. */
    public Map<String, Object> loadSessionExecutionView(String sessionId) throws IOException {
        // A missing file gives an empty map here, whereas readSessionArchive turns it into null.
        Map<String, Object> view = readJsonFile(sessionPath(sessionId, EXECUTION_VIEW));
        return view != null ? view : new LinkedHashMap<>();
    }

    public void saveSessionExecutionView(String sessionId, Map<String, Object> view) throws IOException {
        writeJsonFile(sessionPath(sessionId, EXECUTION_VIEW), view);
    }

    public Map<String, Object> loadSessionWorkingMemory(String sessionId) throws IOException {
        // Null when no snapshot has been saved.
        return readJsonFile(sessionPath(sessionId, WORKING_MEMORY));
    }

    public void saveSessionWorkingMemory(String sessionId, Map<String, Object> snapshot) throws IOException {
        writeJsonFile(sessionPath(sessionId, WORKING_MEMORY), snapshot);
    }

    public void saveSessionQueryResult(String sessionId, String ref, Map<String, Object> result) throws IOException {
        // The ref becomes ref.json under query-results and must be one path segment.
        writeJsonFile(queryResultPath(sessionId, ref), result);
    }

    /** The archived query result, or null when the ref is unknown. */
    public Map<String, Object> loadSessionQueryResult(String sessionId, String ref) throws IOException {
        return readJsonFile(queryResultPath(sessionId, ref));
    }

    /**
     * Index of the archived query results, oldest first: {@code ref, sql, rowCount, columns,
     * timestamp, turnId} (fields the result holds).
     */
    public List<Map<String, Object>> listSessionQueryResultRefs(String sessionId) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        // Only .json files count, and the ref drops the five-character extension, e.g. q7.json
        // gives q7.
        for (String name : listFiles(SESSIONS + "/" + safeSegment(sessionId) + "/" + QUERY_RESULTS)) {
            if (!name.endsWith(".json")) continue;
            String ref = name.substring(0, name.length() - 5);
            Map<String, Object> result = loadSessionQueryResult(sessionId, ref);
            if (result == null) continue;
            Map<String, Object> index = new LinkedHashMap<>();
            index.put("ref", ref);
            // Only these keys are copied, so the index never carries the rows.
            for (String key : List.of("sql", "rowCount", "columns", "timestamp", "turnId")) {
                if (result.containsKey(key)) index.put(key, result.get(key));
            }
            out.add(index);
        }
        // Names arrive sorted and the sort is stable, so ties keep name order; a missing or
        // non-numeric timestamp counts as 0 and sorts first.
        out.sort(Comparator.comparingLong(m -> m.get("timestamp") instanceof Number n ? n.longValue() : 0L));
        return out;
    }

    /** True when the session holds the named archive file (e.g. {@code messages.ndjson}). */
    public boolean sessionArchiveExists(String sessionId, String archiveName) throws IOException {
        // Only the session id goes through safeSegment, so archiveName may be nested, such as
        // query-results/q7.json.
        return Files.exists(sessionPath(sessionId, archiveName));
    }

    /**
     * Reads one archive: {@code queryResult} (by ref, rows paged by offset/limit), {@code message}
     * or {@code planVersion} (entries paged), {@code executionView}. Null when nothing matches.
     */
    public Map<String, Object> readSessionArchive(String sessionId, String category, String ref,
                                                  int offset, int limit) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        // category leads the map; for queryResult, a category key inside the result replaces it.
        out.put("category", category);
        // A null category falls to the default branch and returns null.
        switch (category == null ? "" : category) {
            case "queryResult" -> {
                if (ref == null || ref.isBlank()) return null;
                Map<String, Object> result = loadSessionQueryResult(sessionId, ref);
                if (result == null) return null;
                // rows is replaced by the requested page and totalRows keeps the full count; a
                // result without a rows list comes back whole.
                out.putAll(result);
                if (result.get("rows") instanceof List<?> rows) {
                    out.put("rows", page(rows, offset, limit));
                    out.put("totalRows", rows.size());
                }
                // Written last, so it wins over any ref field inside the result.
                out.put("ref", ref);
            }
            case "message", "planVersion" -> {
                List<Map<String, Object>> all = "message".equals(category)
                        ? loadSessionMessages(sessionId) : loadSessionPlanVersions(sessionId);
                // A missing archive and an empty one both give null.
                if (all.isEmpty()) return null;
                // Paged through page, e.g. 10 entries with offset 8 and limit 5 give entries 8 and
                // 9 while total stays 10.
                out.put("entries", page(all, offset, limit));
                out.put("total", all.size());
            }
            case "executionView" -> {
                Map<String, Object> view = readJsonFile(sessionPath(sessionId, EXECUTION_VIEW));
                if (view == null) return null;
                out.put("executionView", view);
            }
            default -> {
                return null;
            }
        }
        return out;
    }

    /**
     * Regex search over one archive category ({@code all} for every one); each hit is
     * {@code category, ref|index, line}. At most {@code limit} hits.
     */
    public List<Map<String, Object>> grepSessionArchive(String sessionId, String category, String pattern,
                                                        int limit) throws IOException {
        // Matching is case-insensitive; an invalid pattern throws PatternSyntaxException before
        // any file is read.
        Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        List<Map<String, Object>> hits = new ArrayList<>();
        // Categories are searched in a fixed order (query results, messages, plan versions,
        // execution view) and share one hits list, so limit caps the total and later categories
        // get only what earlier ones left.
        boolean all = "all".equals(category);
        if (all || "queryResult".equals(category)) {
            for (Map<String, Object> index : listSessionQueryResultRefs(sessionId)) {
                String ref = String.valueOf(index.get("ref"));
                // Each result is serialised to one compact JSON line, so it yields at most one
                // hit.
                grepText(mapper.writeValueAsString(loadSessionQueryResult(sessionId, ref)), regex,
                        Map.of("category", "queryResult", "ref", ref), hits, limit);
            }
        }
        if (all || "message".equals(category)) {
            grepEntries(loadSessionMessages(sessionId), "message", regex, hits, limit);
        }
        if (all || "planVersion".equals(category)) {
            grepEntries(loadSessionPlanVersions(sessionId), "planVersion", regex, hits, limit);
        }
        if (all || "executionView".equals(category)) {
            Map<String, Object> view = readJsonFile(sessionPath(sessionId, EXECUTION_VIEW));
            if (view != null) {
                grepText(mapper.writeValueAsString(view), regex, Map.of("category", "executionView"), hits, limit);
            }
        }
        return hits;
    }

    // ==================== trash ====================

    /** Moves {@code sessions/<id>} to {@code .trash/<id>-<millis>} and returns the new path. */
    public synchronized Path moveSessionToTrash(String sessionId) throws IOException {
        Path dir = resolveWorkspacePath(SESSIONS + "/" + safeSegment(sessionId));
        // A missing session throws NoSuchFileException rather than returning null.
        if (!Files.isDirectory(dir)) {
            throw new NoSuchFileException(dir.toString());
        }
        // The millisecond suffix keeps repeated trashing of the same id apart and lets purgeTrash
        // date the entry.
        Path target = resolveWorkspacePath(TRASH + "/" + safeSegment(sessionId) + "-" + System.currentTimeMillis());
        Files.createDirectories(target.getParent());
        Files.move(dir, target);
        return target;
    }

    /** Deletes sessions trashed longer ago than the retention window; returns how many went. */
    public synchronized int purgeTrash() throws IOException {
        Path trash = resolveWorkspacePath(TRASH);
        if (!Files.isDirectory(trash)) {
            return 0;
        }
        // With the seven-day window, an entry named s1-1000 is purged once the clock passes 1000 +
        // 604800000 ms.
        long cutoff = System.currentTimeMillis() - TRASH_RETENTION_MS;
        int purged = 0;
        try (Stream<Path> stream = Files.list(trash)) {
            // Files and directories in the trash both count as entries, since deleteTree removes
            // either.
            for (Path p : stream.toList()) {
                if (trashedAt(p) < cutoff) {
                    deleteTree(p);
                    purged++;
                }
            }
        }
        return purged;
    }

    /** When a trash entry was made: the millis suffix of its name, else its modification time. */
    private static long trashedAt(Path entry) throws IOException {
        String name = entry.getFileName().toString();
        try {
            // Parses what follows the last '-', e.g. s1-abc-5000 gives 5000; a name with no '-' is
            // parsed whole, and a non-numeric suffix falls back to the modification time.
            return Long.parseLong(name.substring(name.lastIndexOf('-') + 1));
        } catch (NumberFormatException e) {
            return Files.getLastModifiedTime(entry).toMillis();
        }
    }

    // ==================== checkpoints ====================

    /** Saves a checkpoint map ({@code id}, {@code sessionId}, {@code timestamp}); returns its id. */
    public String saveCheckpoint(Map<String, Object> checkpoint) throws IOException {
        String sessionId = String.valueOf(checkpoint.get("sessionId"));
        Object rawId = checkpoint.get("id");
        // An id is generated only when the map has none: sessionId s1 with stepIndex 3 gives
        // s1-checkpoint-3-<millis>, the shape loadCheckpoint uses to find the session.
        String id = rawId != null ? rawId.toString()
                : sessionId + "-checkpoint-" + checkpoint.getOrDefault("stepIndex", 0) + "-" + System.currentTimeMillis();
        // Works on a copy, so the caller's map gains neither id nor timestamp.
        Map<String, Object> data = new LinkedHashMap<>(checkpoint);
        data.put("id", id);
        data.putIfAbsent("timestamp", System.currentTimeMillis());
        writeJsonFile(checkpointPath(sessionId, id), data);
        return id;
    }

    /** Loads a checkpoint by id (ids are {@code <sessionId>-checkpoint-...}), or null. */
    public Map<String, Object> loadCheckpoint(String checkpointId) throws IOException {
        // The text before the last -checkpoint- names the session, so s1-checkpoint-3-900 looks
        // only in s1; a marker at position 0, or none at all, falls through to a scan.
        int at = checkpointId == null ? -1 : checkpointId.lastIndexOf("-checkpoint-");
        if (at > 0) {
            return readJsonFile(checkpointPath(checkpointId.substring(0, at), checkpointId));
        }
        // Sessions are scanned in name order, and the first one holding that id wins.
        for (String sessionId : listDirectories(SESSIONS)) {
            Map<String, Object> data = readJsonFile(checkpointPath(sessionId, checkpointId));
            if (data != null) return data;
        }
        return null;
    }

    /** Checkpoint ids of a session, newest first. */
    public List<String> listSessionCheckpointIds(String sessionId) throws IOException {
        List<Map<String, Object>> checkpoints = getSessionCheckpoints(sessionId);
        List<String> ids = new ArrayList<>();
        // Walks the oldest-first list backwards to get newest first.
        for (int i = checkpoints.size() - 1; i >= 0; i--) {
            ids.add(String.valueOf(checkpoints.get(i).get("id")));
        }
        return ids;
    }

    /** All checkpoints of a session, oldest first. */
    public List<Map<String, Object>> getSessionCheckpoints(String sessionId) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String name : listFiles(SESSIONS + "/" + safeSegment(sessionId) + "/" + CHECKPOINTS)) {
            if (!name.endsWith(".json")) continue;
            Map<String, Object> data = readJsonFile(checkpointPath(sessionId, name.substring(0, name.length() - 5)));
            if (data != null) out.add(data);
        }
        // Ordered by the timestamp field, 0 when absent or not a number; the stable sort keeps
        // file-name order among ties.
        out.sort(Comparator.comparingLong(WorkspaceService::timestampOf));
        return out;
    }

    /**
     * Keeps the newest {@code keep} checkpoints plus any younger than {@code ttlMs}, and always
     * the protected one; returns how many files were deleted.
     */
    public int pruneSessionCheckpoints(String sessionId, int keep, long ttlMs, String protectedId) throws IOException {
        List<Map<String, Object>> all = getSessionCheckpoints(sessionId);
        long now = System.currentTimeMillis();
        int pruned = 0;
        // Only the oldest size-minus-keep entries are candidates: with 5 checkpoints and keep 2,
        // indexes 0 to 2 are examined, and keep at or above the count prunes nothing.
        for (int i = 0; i < all.size() - keep; i++) {
            Map<String, Object> cp = all.get(i);
            String id = String.valueOf(cp.get("id"));
            // A candidate survives when it is the protected id or younger than ttlMs; a missing
            // timestamp reads as 0, so that entry is always old enough.
            if (id.equals(protectedId) || now - timestampOf(cp) < ttlMs) continue;
            // Counts only the files actually removed.
            if (Files.deleteIfExists(checkpointPath(sessionId, id))) pruned++;
        }
        return pruned;
    }

    public void clearSessionCheckpoints(String sessionId) throws IOException {
        // Removes the whole checkpoints folder; a session without one is no error.
        deleteDirectory(SESSIONS + "/" + safeSegment(sessionId) + "/" + CHECKPOINTS);
    }

    // ==================== reports and media ====================

    /** Saves a new report ({@code md} or {@code html}) and returns its workspace-relative path. */
    public String saveReport(String sessionId, String content, String format) throws IOException {
        // Any format other than html, including null, is saved as md.
        String ext = "html".equals(format) ? "html" : "md";
        // Named by the current millis; the returned path is what appendReport expects.
        String rel = SESSIONS + "/" + safeSegment(sessionId) + "/reports/report-" + System.currentTimeMillis() + "." + ext;
        writeFile(rel, content);
        return rel;
    }

    /** Appends to a report saved by {@link #saveReport}; returns its path. */
    public String appendReport(String sessionId, String reportPath, String content) throws IOException {
        Path p = resolveWorkspacePath(reportPath);
        // Path.startsWith compares whole name elements, so a report under sessions/s10 is not
        // accepted for session s1.
        if (!p.startsWith(resolveWorkspacePath(SESSIONS + "/" + safeSegment(sessionId))) || !Files.isRegularFile(p)) {
            throw new NoSuchFileException("report not found in session: " + reportPath);
        }
        // Extends the existing file in place.
        Files.writeString(p, content, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        return reportPath;
    }

    public String saveImageToSession(String sessionId, byte[] bytes, String fileName) throws IOException {
        // An image with the same name is overwritten.
        return saveBytes(SESSIONS + "/" + safeSegment(sessionId) + "/images", fileName, bytes, true);
    }

    /** Edited images never replace an existing file of the same name. */
    public String saveEditedImageToSession(String sessionId, byte[] bytes, String fileName) throws IOException {
        return saveBytes(SESSIONS + "/" + safeSegment(sessionId) + "/images", fileName, bytes, false);
    }

    public String saveVideoToSession(String sessionId, byte[] bytes, String fileName) throws IOException {
        return saveBytes(SESSIONS + "/" + safeSegment(sessionId) + "/videos", fileName, bytes, true);
    }

    /** Artifacts made outside any session go to {@code multimodal/}. */
    public String saveMultimodalArtifact(byte[] bytes, String fileName) throws IOException {
        // Never overwrites; a name clash gets a numbered name as in saveBytes.
        return saveBytes("multimodal", fileName, bytes, false);
    }

    // ==================== AIGC projects ====================

    public Path aigcIndexJsonPath() {
        // Resolved against root directly and not created here, so the file may not exist.
        return root.resolve(AIGC_ROOT).resolve("_index.json");
    }

    public Path aigcProjectJsonPath(String projectId) throws IOException {
        return resolveWorkspacePath(AIGC_ROOT + "/" + safeSegment(projectId) + "/project.json");
    }

    public String readAigcProjectJson(String projectId) throws IOException {
        Path p = aigcProjectJsonPath(projectId);
        // Null when the project has no project.json yet.
        return Files.isRegularFile(p) ? Files.readString(p, StandardCharsets.UTF_8) : null;
    }

    public void writeAigcProjectJson(String projectId, String json) throws IOException {
        SafeFileIo.atomicWriteString(aigcProjectJsonPath(projectId), json);
    }

    /** Project ids: the directories under {@code multimodal/aigc}. */
    public List<String> listAigcProjectIds() throws IOException {
        List<String> ids = new ArrayList<>(listDirectories(AIGC_ROOT));
        // Directories starting with . or _ are not treated as projects.
        ids.removeIf(id -> id.startsWith(".") || id.startsWith("_"));
        return ids;
    }

    public boolean deleteAigcProject(String projectId) throws IOException {
        // False when the project folder is missing.
        return deleteDirectory(AIGC_ROOT + "/" + safeSegment(projectId));
    }

    /** Writes {@code multimodal/aigc/<id>/<rel>} and returns that workspace-relative path. */
    public String saveAigcArtifact(String projectId, String relativeWithinProject, byte[] bytes) throws IOException {
        // Only projectId is checked as one segment; relativeWithinProject may hold subfolders.
        String rel = aigcArtifactPath(projectId, relativeWithinProject);
        SafeFileIo.atomicWrite(resolveWorkspacePath(rel), bytes);
        return rel;
    }

    /** Like {@link #saveAigcArtifact} but leaves an existing file as it is. */
    public String saveAigcArtifactIfAbsent(String projectId, String relativeWithinProject, byte[] bytes) throws IOException {
        String rel = aigcArtifactPath(projectId, relativeWithinProject);
        Path p = resolveWorkspacePath(rel);
        // An existing file or directory at that path is left alone, and its path is still
        // returned.
        if (!Files.exists(p)) {
            SafeFileIo.atomicWrite(p, bytes);
        }
        return rel;
    }

    // ==================== helpers ====================

    private String aigcArtifactPath(String projectId, String relativeWithinProject) {
        return AIGC_ROOT + "/" + safeSegment(projectId) + "/" + relativeWithinProject;
    }

    private Path sessionPath(String sessionId, String name) throws IOException {
        // sessionId goes through safeSegment, while name may itself be nested, e.g.
        // checkpoints/c1.json.
        return resolveWorkspacePath(SESSIONS + "/" + safeSegment(sessionId) + "/" + name);
    }

    private Path queryResultPath(String sessionId, String ref) throws IOException {
        return sessionPath(sessionId, QUERY_RESULTS + "/" + safeSegment(ref) + ".json");
    }

    private Path checkpointPath(String sessionId, String id) throws IOException {
        return sessionPath(sessionId, CHECKPOINTS + "/" + safeSegment(id) + ".json");
    }

    /** An id used as one path segment: no separators, not empty, not {@code .} or {@code ..}. */
    private static String safeSegment(String id) {
        // Rejects null, blank, . and .., and any slash, backslash or NUL by throwing
        // SecurityException; other characters, including dots inside a name, pass unchanged.
        if (id == null || id.isBlank() || id.equals(".") || id.equals("..")
                || id.indexOf('/') >= 0 || id.indexOf('\\') >= 0 || id.indexOf('\0') >= 0) {
            throw new SecurityException("invalid id for a workspace path: " + id);
        }
        return id;
    }

    private static long timestampOf(Map<String, Object> m) {
        // A missing or non-numeric timestamp reads as 0, which sorts that entry first.
        return m.get("timestamp") instanceof Number n ? n.longValue() : 0L;
    }

    private String saveBytes(String dirRel, String fileName, byte[] bytes, boolean overwrite) throws IOException {
        String name = safeSegment(fileName);
        String rel = dirRel + "/" + name;
        int dot = name.lastIndexOf('.');
        // Without overwrite, the original name gets the next free number before its extension:
        // photo.png, then photo-1.png, photo-2.png; a name whose only dot is at position 0, such
        // as .env, becomes .env-1.
        for (int i = 1; !overwrite && Files.exists(resolveWorkspacePath(rel)); i++) {
            rel = dirRel + "/" + (dot > 0 ? name.substring(0, dot) + "-" + i + name.substring(dot) : name + "-" + i);
        }
        // The file written may differ from fileName, so callers must use the returned path.
        SafeFileIo.atomicWrite(resolveWorkspacePath(rel), bytes);
        return rel;
    }

    private List<String> listNames(String relativePath, boolean directories) throws IOException {
        Path dir = resolveWorkspacePath(relativePath);
        // A missing path and a regular file both give an empty list.
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> stream = Files.list(dir)) {
            // Sorted by name and collected into a mutable ArrayList that callers may change.
            return stream.filter(p -> directories ? Files.isDirectory(p) : Files.isRegularFile(p))
                    .map(p -> p.getFileName().toString())
                    .sorted()
                    .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
        }
    }

    private Map<String, Object> treeNode(Path p) throws IOException {
        Map<String, Object> node = new LinkedHashMap<>();
        boolean dir = Files.isDirectory(p);
        node.put("name", p.getFileName().toString());
        // Workspace-relative with forward slashes on every platform.
        node.put("path", root.relativize(p).toString().replace('\\', '/'));
        node.put("type", dir ? "directory" : "file");
        // Directories report size 0.
        node.put("size", dir ? 0L : Files.size(p));
        node.put("lastModified", Files.getLastModifiedTime(p).toMillis());
        if (dir) {
            List<Map<String, Object>> children = new ArrayList<>();
            try (Stream<Path> stream = Files.list(p)) {
                // Children are sorted by path and read depth-first, so the whole subtree is loaded
                // in one call.
                for (Path child : stream.sorted().toList()) {
                    children.add(treeNode(child));
                }
            }
            node.put("children", children);
        }
        return node;
    }

    private Map<String, Object> readJson(String relativePath) throws IOException {
        return readJsonFile(resolveWorkspacePath(relativePath));
    }

    private Map<String, Object> readJsonFile(Path p) throws IOException {
        // A missing path or a directory gives null; an empty or malformed file throws from
        // Jackson.
        if (!Files.isRegularFile(p)) {
            return null;
        }
        return mapper.readValue(Files.readString(p, StandardCharsets.UTF_8), MAP_TYPE);
    }

    private void writeJsonFile(Path p, Map<String, Object> data) throws IOException {
        SafeFileIo.atomicWriteString(p, mapper.writeValueAsString(data));
    }

    /** state.json goes through {@code state.json.<nanos>.tmp} and an atomic move. */
    private void writeStateFile(Path target, Map<String, Object> state) throws IOException {
        Files.createDirectories(target.getParent());
        // The nanoTime suffix gives each write its own temp file beside the target, on the same
        // file system as the move.
        Path tmp = target.resolveSibling(STATE + "." + System.nanoTime() + ".tmp");
        try {
            Files.writeString(tmp, mapper.writeValueAsString(state), StandardCharsets.UTF_8);
            // REPLACE_EXISTING with ATOMIC_MOVE swaps the file in one step, so readers see the old
            // or the new state and never part of one.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp file is gone and this does nothing; after a failure
            // it removes the leftover.
            Files.deleteIfExists(tmp);
        }
    }

    private List<Map<String, Object>> readNdjson(Path p) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        if (!Files.isRegularFile(p)) {
            return out;
        }
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            if (!line.isBlank()) out.add(mapper.readValue(line, MAP_TYPE));
        }
        return out;
    }

    private void writeNdjson(Path p, List<Map<String, Object>> rows) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> row : rows) {
            sb.append(mapper.writeValueAsString(row)).append('\n');
        }
        SafeFileIo.atomicWriteString(p, sb.toString());
    }

    /**
     * Synchronized on the service, so two appends from this instance never interleave their lines,
     * even to different files.
     */
    private synchronized void appendNdjson(Path p, Map<String, Object> row) throws IOException {
        Files.createDirectories(p.getParent());
        Files.writeString(p, mapper.writeValueAsString(row) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private int countLines(Path p) throws IOException {
        if (!Files.isRegularFile(p)) {
            return 0;
        }
        try (Stream<String> lines = Files.lines(p, StandardCharsets.UTF_8)) {
            return (int) lines.filter(l -> !l.isBlank()).count();
        }
    }

    private static <T> List<T> page(List<T> all, int offset, int limit) {
        // Offset is clamped into 0..size and a negative limit means all; the long cast keeps from
        // + limit from overflowing, e.g. offset 8 with limit Integer.MAX_VALUE on 10 rows gives
        // rows 8 and 9.
        int from = Math.max(0, Math.min(offset, all.size()));
        int to = limit < 0 ? all.size() : (int) Math.min((long) from + limit, all.size());
        // Copied so the page is not a view backed by the full list.
        return new ArrayList<>(all.subList(from, to));
    }

    private void grepEntries(List<Map<String, Object>> entries, String category, Pattern regex,
                             List<Map<String, Object>> hits, int limit) throws IOException {
        for (int i = 0; i < entries.size(); i++) {
            // index is the 0-based position among non-blank lines, the same numbering
            // readSessionArchive pages by.
            grepText(mapper.writeValueAsString(entries.get(i)), regex,
                    Map.of("category", category, "index", i), hits, limit);
        }
    }

    private static void grepText(String text, Pattern regex, Map<String, Object> where,
                                 List<Map<String, Object>> hits, int limit) {
        if (text == null) return;
        for (String line : text.split("\n")) {
            // Checked before each line, so matching stops once limit is reached, and a limit of 0
            // or less yields no hits.
            if (hits.size() >= limit) return;
            var m = regex.matcher(line);
            // Only the first match in a line is recorded, with up to 80 characters on each side: a
            // match at 200..205 in a 1000-character line gives the snippet 120..285.
            if (m.find()) {
                Map<String, Object> hit = new LinkedHashMap<>(where);
                int from = Math.max(0, m.start() - 80);
                int to = Math.min(line.length(), m.end() + 80);
                hit.put("snippet", line.substring(from, to));
                hits.add(hit);
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order puts every child before its parent, e.g. a/b/c, then a/b, then a,
            // so each directory is empty when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }
}
