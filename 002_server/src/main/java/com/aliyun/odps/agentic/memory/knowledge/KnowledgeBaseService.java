package com.aliyun.odps.agentic.memory.knowledge;

import com.aliyun.odps.agentic.config.AgentAdvancedSettings;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Knowledge bases over local folders. Each base lives in {@code <data>/workspace/knowledge/kb_<id>}
 * with a manifest.json and an index.db (SQLite): its documents, their chunks and one embedding
 * per chunk. A build reads the folder's files (text, and text read from pictures when a vision
 * indexer is set), cuts them into chunks, embeds them through the retrieval provider and keeps
 * the index in step with the folder; search embeds the query and ranks chunks by cosine, with an
 * optional rerank.
 */
public class KnowledgeBaseService {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeBaseService.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Set<String> SCHEDULES = Set.of("off", "daily", "weekly", "monthly", "paused");
    private static final String DEFAULT_EMBEDDING_MODEL = "text-embedding-v3";
    private static final String DEFAULT_RERANK_MODEL = "gte-rerank";
    private static final int DEFAULT_DIMENSION = 1024;
    private static final int EMBED_BATCH = 10;

    private final Path root;
    private final KnowledgeRetrievalProvider provider;
    private final AgentAdvancedSettings settings;
    private final DocumentTextExtractor extractor;
    private final Chunker chunker;
    private final KnowledgePrivacyGuard guard;
    private final ExecutorService builds = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "kb-build");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Future<?>> running = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> progress = new ConcurrentHashMap<>();
    private volatile KnowledgeVisionIndexer visionIndexer;

    public KnowledgeBaseService(String dataDir, KnowledgeRetrievalProvider provider, AgentAdvancedSettings settings,
                                DocumentTextExtractor extractor, Chunker chunker, KnowledgePrivacyGuard guard) {
        this.root = Path.of(dataDir, "workspace", "knowledge");
        this.provider = provider;
        this.settings = settings;
        this.extractor = extractor;
        this.chunker = chunker;
        this.guard = guard;
    }

    public void setVisionIndexer(KnowledgeVisionIndexer visionIndexer) {
        this.visionIndexer = visionIndexer;
    }

    public void shutdown() {
        builds.shutdownNow();
    }

    // ------------------------------------------------------------------ bases

    public List<Map<String, Object>> listBases() {
        List<Map<String, Object>> out = new ArrayList<>();
        if (!Files.isDirectory(root)) return out;
        try (Stream<Path> dirs = Files.list(root)) {
            for (Path dir : dirs.filter(d -> d.getFileName().toString().startsWith("kb_")).sorted().toList()) {
                Map<String, Object> manifest = readManifest(dir);
                if (manifest != null) out.add(live(manifest));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list knowledge bases", e);
        }
        out.sort(Comparator.comparingLong(m -> -number(m.get("createdAt"))));
        return out;
    }

    public Map<String, Object> getBase(String kbId) {
        return live(manifest(kbId));
    }

    public List<String> availableBaseNames() {
        return listBases().stream().map(b -> String.valueOf(b.get("name"))).toList();
    }

    /** Creates a base over a folder and starts its first build. */
    public Map<String, Object> createBase(String folderPath, String name, String embeddingModel, Integer dimension,
                                          Set<String> fileExts, String schedule, Boolean rerankEnabled) {
        Path folder = Path.of(folderPath).toAbsolutePath().normalize();
        if (!Files.isDirectory(folder)) throw new IllegalArgumentException("文件夹不存在: " + folderPath);
        if (guard != null && guard.isPrivate(folder)) throw new IllegalArgumentException("该文件夹包含隐私数据，不能建立知识库");
        if (schedule != null && !SCHEDULES.contains(schedule)) throw new IllegalArgumentException("无效的更新频率: " + schedule);
        KnowledgeRetrievalProvider.Capability capability = provider.capability();
        if (!capability.available()) throw new IllegalStateException("检索服务不可用: " + capability.reason());
        String kbId = "kb_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("kbId", kbId);
        manifest.put("name", name == null || name.isBlank() ? folder.getFileName().toString() : name.strip());
        manifest.put("folderPath", folder.toString());
        manifest.put("embeddingModel", embeddingModel == null || embeddingModel.isBlank() ? defaultEmbeddingModel() : embeddingModel);
        manifest.put("dimension", dimension == null || dimension <= 0 ? DEFAULT_DIMENSION : dimension);
        manifest.put("fileExts", fileExts == null || fileExts.isEmpty()
                ? DocumentTextExtractor.SUPPORTED_EXTS.stream().sorted().toList()
                : fileExts.stream().map(e -> e.toLowerCase(Locale.ROOT).replaceFirst("^\\.", "")).sorted().toList());
        manifest.put("schedule", schedule == null ? "off" : schedule);
        manifest.put("rerankEnabled", rerankEnabled == null || rerankEnabled);
        manifest.put("status", "CREATING");
        manifest.put("createdAt", System.currentTimeMillis());
        manifest.put("lastRefreshAt", 0L);
        manifest.put("stats", Map.of("documents", 0, "chunks", 0, "failed", 0));
        Path dir = root.resolve(kbId);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create knowledge base folder", e);
        }
        writeManifest(dir, manifest);
        initIndex(dir);
        startBuild(kbId, true);
        return getBase(kbId);
    }

    public Map<String, Object> updateSettings(String kbId, String schedule, Boolean rerankEnabled) {
        Path dir = dir(kbId);
        synchronized (this) {
            Map<String, Object> manifest = manifest(kbId);
            if (schedule != null) {
                if (!SCHEDULES.contains(schedule)) throw new IllegalArgumentException("无效的更新频率: " + schedule);
                manifest.put("schedule", schedule);
            }
            if (rerankEnabled != null) manifest.put("rerankEnabled", rerankEnabled);
            writeManifest(dir, manifest);
        }
        return getBase(kbId);
    }

    /** Starts a build unless one is running; full rebuilds every document, else only changed ones. */
    public void startBuild(String kbId, boolean full) {
        Path dir = dir(kbId);
        running.compute(kbId, (id, current) -> current != null && !current.isDone() ? current
                : builds.submit(() -> build(kbId, dir, full)));
    }

    public boolean cancelBuild(String kbId) {
        Future<?> build = running.get(kbId);
        return build != null && !build.isDone() && build.cancel(true);
    }

    public void deleteBase(String kbId) {
        Path dir = dir(kbId);
        Future<?> build = running.remove(kbId);
        if (build != null) build.cancel(true);
        synchronized (this) {
            Map<String, Object> manifest = readManifest(dir);
            if (manifest != null) {
                manifest.put("status", "DELETING");
                writeManifest(dir, manifest);
            }
        }
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot delete knowledge base " + kbId, e);
        }
        progress.remove(kbId);
    }

    // ------------------------------------------------------------------ documents and chunks

    public List<Map<String, Object>> listDocuments(String kbId, int offset, int limit) {
        return query(dir(kbId), "SELECT " + DOC_COLUMNS + " FROM kb_document ORDER BY rel_path LIMIT ? OFFSET ?",
                limit, Math.max(0, offset)).stream().map(KnowledgeBaseService::document).toList();
    }

    public Map<String, Object> listDocumentsPaged(String kbId, int offset, int limit) {
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("items", listDocuments(kbId, offset, limit));
        page.put("total", number(query(dir(kbId), "SELECT COUNT(*) AS n FROM kb_document").getFirst().get("n")));
        page.put("offset", offset);
        page.put("limit", limit);
        return page;
    }

    public Map<String, Object> findDocumentByRelPath(String kbId, String relPath) {
        List<Map<String, Object>> rows = query(dir(kbId), "SELECT " + DOC_COLUMNS + " FROM kb_document WHERE rel_path = ?", relPath);
        return rows.isEmpty() ? null : document(rows.getFirst());
    }

    public List<Map<String, Object>> listChunks(String kbId, long docId) {
        return query(dir(kbId), "SELECT " + CHUNK_COLUMNS + " FROM kb_chunk c WHERE c.doc_id = ? AND c.stale = 0"
                + " ORDER BY c.chunk_index", docId).stream().map(KnowledgeBaseService::chunk).toList();
    }

    /** The base's topics: the top headings of its chunks, largest first. */
    public List<Map<String, Object>> listTopics(String kbId) {
        Map<String, long[]> counts = new LinkedHashMap<>();
        Map<String, Set<Object>> docs = new HashMap<>();
        for (Map<String, Object> row : query(dir(kbId), "SELECT c.doc_id, c.header_path FROM kb_chunk c"
                + " JOIN kb_document d ON d.id = c.doc_id WHERE d.status = 'ok' AND c.stale = 0")) {
            Object path = row.get("header_path");
            if (path == null || String.valueOf(path).isBlank()) continue;
            String topic = String.valueOf(path).split(" > ")[0].strip();
            counts.computeIfAbsent(topic, t -> new long[1])[0]++;
            docs.computeIfAbsent(topic, t -> new LinkedHashSet<>()).add(row.get("doc_id"));
        }
        return counts.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]))
                .map(e -> Map.<String, Object>of("topic", e.getKey(), "chunks", e.getValue()[0],
                        "documents", docs.get(e.getKey()).size()))
                .toList();
    }

    /** Retries one document now; returns its row. */
    public Map<String, Object> retryDocument(String kbId, String relPath) {
        Path dir = dir(kbId);
        Map<String, Object> manifest = manifest(kbId);
        Path folder = Path.of(String.valueOf(manifest.get("folderPath")));
        Path file = folder.resolve(relPath).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) throw new IllegalArgumentException("文件不存在: " + relPath);
        if (guard != null && guard.isPrivate(file)) throw new IllegalArgumentException("隐私文件不能入库: " + relPath);
        indexDocument(dir, manifest, folder, file, client());
        return findDocumentByRelPath(kbId, relPath);
    }

    public Path assetFile(String kbId, long assetId) {
        Path dir = dir(kbId);
        List<Map<String, Object>> rows = query(dir, "SELECT file FROM kb_asset WHERE id = ?", assetId);
        if (rows.isEmpty()) throw new NoSuchElementException("asset not found: " + assetId);
        Path file = dir.resolve(String.valueOf(rows.getFirst().get("file"))).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) throw new NoSuchElementException("asset not found: " + assetId);
        return file;
    }

    /**
     * Reads on from a search hit: the text of the doc's chunks from the one with this hash on,
     * from offset, at most limit characters. Null when no chunk has the hash any more.
     */
    public Map<String, Object> readChunk(String kbId, String relPath, String contentHash, int offset, int limit) {
        if (offset < 0 || limit <= 0) throw new IllegalArgumentException("offset/limit 越界");
        Path dir = dir(resolveBaseId(kbId));
        List<Map<String, Object>> chunks = query(dir, "SELECT c.content, c.content_hash FROM kb_chunk c"
                + " JOIN kb_document d ON d.id = c.doc_id WHERE d.rel_path = ? AND d.status = 'ok' AND c.stale = 0"
                + " ORDER BY c.chunk_index", relPath);
        int start = -1;
        for (int i = 0; i < chunks.size(); i++) {
            if (contentHash.equalsIgnoreCase(String.valueOf(chunks.get(i).get("content_hash")))) {
                start = i;
                break;
            }
        }
        if (start < 0) return null;
        StringBuilder text = new StringBuilder();
        for (int i = start; i < chunks.size(); i++) {
            if (i > start) text.append("\n\n");
            text.append(chunks.get(i).get("content"));
        }
        int from = Math.min(offset, text.length());
        int to = Math.min(text.length(), from + limit);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kbId", kbId);
        out.put("relPath", relPath);
        out.put("contentHash", contentHash);
        out.put("content", text.substring(from, to));
        out.put("offset", from);
        out.put("totalChars", text.length());
        out.put("hasMore", to < text.length());
        out.put("nextOffset", to < text.length() ? to : null);
        return out;
    }

    // ------------------------------------------------------------------ search

    /**
     * The topK chunks closest to the query, over every base ("all", blank or "memory") or the one
     * with this id or name.
     */
    public List<Map<String, Object>> search(String query, String scope, int topK) {
        List<Map<String, Object>> bases = listBases().stream()
                .filter(b -> scope == null || scope.isBlank() || "all".equals(scope) || "memory".equals(scope)
                        || scope.equals(b.get("kbId")) || scope.equals(b.get("name")))
                .filter(b -> Files.exists(root.resolve(String.valueOf(b.get("kbId"))).resolve("index.db")))
                .toList();
        if (bases.isEmpty() || topK <= 0) return List.of();
        DashScopeRetrievalClient client = client();
        Map<String, float[]> queryVectors = new HashMap<>();
        List<Map<String, Object>> hits = new ArrayList<>();
        boolean rerank = false;
        for (Map<String, Object> base : bases) {
            String model = String.valueOf(base.get("embeddingModel"));
            int dimension = (int) number(base.get("dimension"));
            float[] q = queryVectors.computeIfAbsent(model + "/" + dimension,
                    k -> client.embed(List.of(query), model, dimension, false).getFirst());
            rerank |= Boolean.TRUE.equals(base.get("rerankEnabled"));
            for (Map<String, Object> row : query(root.resolve(String.valueOf(base.get("kbId"))),
                    "SELECT " + CHUNK_COLUMNS + ", d.rel_path, d.file_name, vec_distance_cosine(v.embedding, ?) AS distance"
                            + " FROM kb_chunk c JOIN kb_chunk_vec v ON v.chunk_id = c.id JOIN kb_document d ON d.id = c.doc_id"
                            + " WHERE d.status = 'ok' AND c.stale = 0 AND distance IS NOT NULL ORDER BY distance LIMIT ?",
                    SqliteVecExtension.toBlob(q), Math.max(topK * 3, 20))) {
                Map<String, Object> hit = chunk(row);
                hit.put("kbId", base.get("kbId"));
                hit.put("kbName", base.get("name"));
                hit.put("relPath", row.get("rel_path"));
                hit.put("fileName", row.get("file_name"));
                hit.put("score", 1 - ((Number) row.get("distance")).doubleValue());
                hits.add(hit);
            }
        }
        hits.sort(Comparator.comparingDouble(h -> -((Number) h.get("score")).doubleValue()));
        List<Map<String, Object>> candidates = hits.subList(0, Math.min(hits.size(), Math.max(topK * 3, 20)));
        if (rerank && candidates.size() > 1) {
            List<Map<String, Object>> reranked = new ArrayList<>();
            for (DashScopeRetrievalClient.RerankHit r : client.rerank(query,
                    candidates.stream().map(h -> String.valueOf(h.get("content"))).toList(), rerankModel(), topK)) {
                Map<String, Object> hit = candidates.get(r.index());
                hit.put("score", r.score());
                reranked.add(hit);
            }
            return reranked;
        }
        return List.copyOf(candidates.subList(0, Math.min(candidates.size(), topK)));
    }

    // ------------------------------------------------------------------ building

    private void build(String kbId, Path dir, boolean full) {
        Map<String, Object> manifest;
        synchronized (this) {
            manifest = readManifest(dir);
            if (manifest == null) return;
            manifest.put("status", "BUILDING");
            manifest.remove("error");
            writeManifest(dir, manifest);
        }
        String status = "READY";
        String error = null;
        try {
            Path folder = Path.of(String.valueOf(manifest.get("folderPath")));
            if (!Files.isDirectory(folder)) {
                status = "DEGRADED";
                error = "来源文件夹不可用: " + folder;
                return;
            }
            initIndex(dir);
            Set<String> exts = new LinkedHashSet<>();
            if (manifest.get("fileExts") instanceof List<?> list) list.forEach(e -> exts.add(String.valueOf(e)));
            List<Path> files;
            try (Stream<Path> walk = Files.walk(folder)) {
                files = walk.filter(Files::isRegularFile)
                        .filter(p -> !p.getFileName().toString().startsWith("."))
                        .filter(p -> exts.contains(DocumentTextExtractor.extOf(p.getFileName().toString())))
                        .filter(p -> guard == null || !guard.isPrivate(p))
                        .sorted().toList();
            }
            Set<String> present = new LinkedHashSet<>();
            files.forEach(f -> present.add(relPath(folder, f)));
            for (Map<String, Object> doc : query(dir, "SELECT id, rel_path FROM kb_document")) {
                if (!present.contains(String.valueOf(doc.get("rel_path")))) deleteDocument(dir, number(doc.get("id")));
            }
            DashScopeRetrievalClient client = files.isEmpty() ? null : client();
            int done = 0;
            for (Path file : files) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                progress.put(kbId, Map.of("done", done, "total", files.size(), "current", relPath(folder, file)));
                if (full || changed(dir, folder, file)) indexDocument(dir, manifest, folder, file, client);
                done++;
            }
            List<Map<String, Object>> failed = query(dir, "SELECT COUNT(*) AS n FROM kb_document WHERE status = 'failed'");
            if (!files.isEmpty() && number(failed.getFirst().get("n")) == files.size()) {
                status = "FAILED";
                error = "所有文件均未能入库";
            }
        } catch (InterruptedException e) {
            status = "PAUSED";
            error = "同步已取消";
        } catch (Exception e) {
            if (Thread.currentThread().isInterrupted() || e.getCause() instanceof InterruptedException) {
                status = "PAUSED";
                error = "同步已取消";
            } else {
                log.warn("[KB] build failed for {}: {}", kbId, e.toString());
                status = "FAILED";
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
        } finally {
            progress.remove(kbId);
            finishBuild(kbId, dir, status, error);
        }
    }

    private synchronized void finishBuild(String kbId, Path dir, String status, String error) {
        Map<String, Object> manifest = readManifest(dir);
        if (manifest == null) return;
        manifest.put("status", status);
        if (error != null) manifest.put("error", error);
        if ("READY".equals(status)) manifest.put("lastRefreshAt", System.currentTimeMillis());
        try {
            manifest.put("stats", Map.of(
                    "documents", number(query(dir, "SELECT COUNT(*) AS n FROM kb_document WHERE status = 'ok'").getFirst().get("n")),
                    "chunks", number(query(dir, "SELECT COUNT(*) AS n FROM kb_chunk WHERE stale = 0").getFirst().get("n")),
                    "failed", number(query(dir, "SELECT COUNT(*) AS n FROM kb_document WHERE status = 'failed'").getFirst().get("n"))));
        } catch (RuntimeException e) {
            log.debug("[KB] stats unavailable for {}: {}", kbId, e.getMessage());
        }
        writeManifest(dir, manifest);
    }

    private boolean changed(Path dir, Path folder, Path file) throws IOException {
        List<Map<String, Object>> rows = query(dir, "SELECT size, mtime, status FROM kb_document WHERE rel_path = ?",
                relPath(folder, file));
        if (rows.isEmpty()) return true;
        Map<String, Object> row = rows.getFirst();
        return !"ok".equals(row.get("status")) || number(row.get("size")) != Files.size(file)
                || number(row.get("mtime")) != Files.getLastModifiedTime(file).toMillis();
    }

    /** Reads, chunks and embeds one file and replaces its rows; a failure is kept on the row. */
    private void indexDocument(Path dir, Map<String, Object> manifest, Path folder, Path file,
                               DashScopeRetrievalClient client) {
        String rel = relPath(folder, file);
        String ext = DocumentTextExtractor.extOf(file.getFileName().toString());
        long size;
        long mtime;
        String hash;
        try {
            size = Files.size(file);
            mtime = Files.getLastModifiedTime(file).toMillis();
            hash = hash(Files.readAllBytes(file));
        } catch (IOException e) {
            saveFailure(dir, rel, file, e.getMessage());
            return;
        }
        List<Piece> pieces = new ArrayList<>();
        Path workDir = null;
        try {
            DocumentTextExtractor.ExtractResult text = DocumentTextExtractor.IMAGE_EXTS.contains(ext)
                    ? null : extractor.extract(file);
            if (text != null && !text.ok() && !"no_text_layer".equals(text.status())) {
                saveFailure(dir, rel, file, text.error());
                return;
            }
            if (text != null && text.ok()) {
                for (Chunker.Chunk c : chunker.chunk(text.text())) pieces.add(new Piece(c.content(), c.headerPath(), null));
            }
            KnowledgeVisionIndexer vision = visionIndexer;
            if (vision != null && (DocumentTextExtractor.IMAGE_EXTS.contains(ext) || Set.of("pdf", "ppt", "pptx").contains(ext))) {
                workDir = Files.createTempDirectory("kb-vision-");
                for (KnowledgeVisionIndexer.VisionChunk v : vision.extractVision(file, ext, workDir)) {
                    if (v.content() != null && !v.content().isBlank()) pieces.add(new Piece(v.content(), null, v));
                }
            } else if (text == null) {
                saveFailure(dir, rel, file, "图片需要视觉识别，当前不可用");
                return;
            }
            List<float[]> vectors = new ArrayList<>();
            String model = String.valueOf(manifest.get("embeddingModel"));
            int dimension = (int) number(manifest.get("dimension"));
            for (int i = 0; i < pieces.size(); i += EMBED_BATCH) {
                List<String> batch = pieces.subList(i, Math.min(pieces.size(), i + EMBED_BATCH)).stream()
                        .map(Piece::content).toList();
                vectors.addAll(client.embed(batch, model, dimension, true));
            }
            saveDocument(dir, rel, file, size, mtime, hash, pieces, vectors);
        } catch (KnowledgeVisionIndexer.VisionExtractionException e) {
            saveFailure(dir, rel, file, e.getMessage());
        } catch (IOException e) {
            saveFailure(dir, rel, file, e.getMessage());
        } finally {
            if (workDir != null) deleteQuietly(workDir);
        }
    }

    private record Piece(String content, String headerPath, KnowledgeVisionIndexer.VisionChunk vision) {
    }

    private void saveDocument(Path dir, String rel, Path file, long size, long mtime, String hash,
                              List<Piece> pieces, List<float[]> vectors) throws IOException {
        try (Connection c = open(dir)) {
            c.setAutoCommit(false);
            long docId = upsertDocument(c, rel, file, size, mtime, hash, "ok", null, pieces.size());
            clearChunks(c, dir, docId);
            for (int i = 0; i < pieces.size(); i++) {
                Piece p = pieces.get(i);
                Long assetId = null;
                if (p.vision() != null && p.vision().image() != null && Files.isRegularFile(p.vision().image())) {
                    assetId = saveAsset(c, dir, docId, p.vision().image());
                }
                long chunkId;
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO kb_chunk (doc_id, chunk_index, content,"
                        + " header_path, content_hash, stale, page_start, page_end, slide_no, block_kind, asset_id)"
                        + " VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                    bind(ps, docId, i, p.content(), p.headerPath(), hash(p.content().getBytes(StandardCharsets.UTF_8)),
                            p.vision() == null ? null : p.vision().pageStart(), p.vision() == null ? null : p.vision().pageEnd(),
                            p.vision() == null ? null : p.vision().slideNo(),
                            p.vision() == null ? "text" : p.vision().blockKind(), assetId);
                    ps.executeUpdate();
                    chunkId = generatedKey(ps);
                }
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO kb_chunk_vec (chunk_id, embedding) VALUES (?, ?)")) {
                    bind(ps, chunkId, SqliteVecExtension.toBlob(vectors.get(i)));
                    ps.executeUpdate();
                }
            }
            c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot write the index of " + rel, e);
        }
    }

    private void saveFailure(Path dir, String rel, Path file, String error) {
        try (Connection c = open(dir)) {
            c.setAutoCommit(false);
            long docId = upsertDocument(c, rel, file, -1, -1, null, "failed", error == null ? "unknown error" : error, 0);
            clearChunks(c, dir, docId);
            c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot write the index of " + rel, e);
        }
    }

    private static long upsertDocument(Connection c, String rel, Path file, long size, long mtime, String hash,
                                       String status, String error, int chunks) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO kb_document (rel_path, file_name, size, mtime,"
                + " content_hash, status, error, chunk_count, indexed_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
                + " ON CONFLICT(rel_path) DO UPDATE SET file_name = excluded.file_name, size = excluded.size,"
                + " mtime = excluded.mtime, content_hash = excluded.content_hash, status = excluded.status,"
                + " error = excluded.error, chunk_count = excluded.chunk_count, indexed_at = excluded.indexed_at")) {
            bind(ps, rel, file.getFileName().toString(), size, mtime, hash, status, error, chunks, System.currentTimeMillis());
            ps.executeUpdate();
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT id FROM kb_document WHERE rel_path = ?")) {
            ps.setString(1, rel);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private static void clearChunks(Connection c, Path dir, long docId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT file FROM kb_asset WHERE doc_id = ?")) {
            ps.setLong(1, docId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) deleteQuietly(dir.resolve(rs.getString(1)));
            }
        }
        for (String sql : List.of(
                "DELETE FROM kb_chunk_vec WHERE chunk_id IN (SELECT id FROM kb_chunk WHERE doc_id = ?)",
                "DELETE FROM kb_chunk WHERE doc_id = ?", "DELETE FROM kb_asset WHERE doc_id = ?")) {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setLong(1, docId);
                ps.executeUpdate();
            }
        }
    }

    private void deleteDocument(Path dir, long docId) {
        try (Connection c = open(dir)) {
            c.setAutoCommit(false);
            clearChunks(c, dir, docId);
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM kb_document WHERE id = ?")) {
                ps.setLong(1, docId);
                ps.executeUpdate();
            }
            c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot delete document " + docId, e);
        }
    }

    private static long saveAsset(Connection c, Path dir, long docId, Path image) throws SQLException, IOException {
        String ext = DocumentTextExtractor.extOf(image.getFileName().toString());
        String name = "assets/" + UUID.randomUUID() + "." + (ext.isEmpty() ? "png" : ext);
        Files.createDirectories(dir.resolve("assets"));
        Files.copy(image, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO kb_asset (doc_id, file) VALUES (?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, docId, name);
            ps.executeUpdate();
            return generatedKey(ps);
        }
    }

    // ------------------------------------------------------------------ storage helpers

    private static final String DOC_COLUMNS = "id, rel_path, file_name, size, mtime, content_hash, status, error,"
            + " chunk_count, indexed_at";
    private static final String CHUNK_COLUMNS = "c.id, c.doc_id, c.chunk_index, c.content, c.header_path,"
            + " c.content_hash, c.page_start, c.page_end, c.slide_no, c.block_kind, c.asset_id";

    private static Map<String, Object> document(Map<String, Object> row) {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("docId", row.get("id"));
        doc.put("relPath", row.get("rel_path"));
        doc.put("fileName", row.get("file_name"));
        doc.put("size", row.get("size"));
        doc.put("modifiedAt", row.get("mtime"));
        doc.put("contentHash", row.get("content_hash"));
        doc.put("status", row.get("status"));
        doc.put("error", row.get("error"));
        doc.put("chunks", row.get("chunk_count"));
        doc.put("indexedAt", row.get("indexed_at"));
        return doc;
    }

    private static Map<String, Object> chunk(Map<String, Object> row) {
        Map<String, Object> chunk = new LinkedHashMap<>();
        chunk.put("chunkId", row.get("id"));
        chunk.put("docId", row.get("doc_id"));
        chunk.put("chunkIndex", row.get("chunk_index"));
        chunk.put("content", row.get("content"));
        chunk.put("contentHash", row.get("content_hash"));
        for (String[] field : new String[][] {{"header_path", "headerPath"}, {"page_start", "pageStart"},
                {"page_end", "pageEnd"}, {"slide_no", "slideNo"}, {"block_kind", "blockKind"}, {"asset_id", "assetId"}}) {
            if (row.get(field[0]) != null) chunk.put(field[1], row.get(field[0]));
        }
        return chunk;
    }

    private void initIndex(Path dir) {
        try (Connection c = open(dir); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS kb_document (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " rel_path TEXT NOT NULL UNIQUE, file_name TEXT, size INTEGER, mtime INTEGER, content_hash TEXT,"
                    + " status TEXT NOT NULL, error TEXT, chunk_count INTEGER NOT NULL DEFAULT 0, indexed_at INTEGER)");
            st.execute("CREATE TABLE IF NOT EXISTS kb_chunk (id INTEGER PRIMARY KEY AUTOINCREMENT, doc_id INTEGER NOT NULL,"
                    + " chunk_index INTEGER NOT NULL, content TEXT NOT NULL, header_path TEXT, content_hash TEXT,"
                    + " stale INTEGER NOT NULL DEFAULT 0, page_start INTEGER, page_end INTEGER, slide_no INTEGER,"
                    + " block_kind TEXT, asset_id INTEGER)");
            st.execute("CREATE TABLE IF NOT EXISTS kb_chunk_vec (chunk_id INTEGER PRIMARY KEY, embedding FLOAT32_BLOB NOT NULL)");
            st.execute("CREATE TABLE IF NOT EXISTS kb_asset (id INTEGER PRIMARY KEY AUTOINCREMENT, doc_id INTEGER NOT NULL,"
                    + " file TEXT NOT NULL)");
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot create the knowledge index in " + dir, e);
        }
    }

    private static Connection open(Path dir) throws SQLException {
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("index.db"));
        try (Statement st = c.createStatement()) {
            st.execute("PRAGMA busy_timeout = 5000");
        }
        SqliteVecExtension.load(c);
        return c;
    }

    private static List<Map<String, Object>> query(Path dir, String sql, Object... args) {
        if (!Files.exists(dir.resolve("index.db"))) return new ArrayList<>(List.of());
        try (Connection c = open(dir); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, args);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), rs.getObject(i));
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Knowledge index query failed: " + e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object... args) throws SQLException {
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    }

    private static long generatedKey(PreparedStatement ps) throws SQLException {
        try (ResultSet keys = ps.getGeneratedKeys()) {
            keys.next();
            return keys.getLong(1);
        }
    }

    private Map<String, Object> live(Map<String, Object> manifest) {
        Map<String, Object> out = new LinkedHashMap<>(manifest);
        Future<?> build = running.get(String.valueOf(manifest.get("kbId")));
        if (build != null && !build.isDone() && "CREATING".equals(out.get("status"))) out.put("status", "BUILDING");
        Map<String, Object> p = progress.get(String.valueOf(manifest.get("kbId")));
        if (p != null) out.put("progress", p);
        return out;
    }

    private Map<String, Object> manifest(String kbId) {
        Map<String, Object> manifest = readManifest(dir(kbId));
        if (manifest == null) throw new NoSuchElementException("知识库不存在: " + kbId);
        return manifest;
    }

    /** The base's folder; only kb_ ids that name an existing folder are accepted. */
    private Path dir(String kbId) {
        Path dir = kbId == null ? null : root.resolve(kbId).normalize();
        if (dir == null || !kbId.startsWith("kb_") || !dir.getParent().equals(root.normalize())
                || !Files.isRegularFile(dir.resolve("manifest.json"))) {
            throw new NoSuchElementException("知识库不存在: " + kbId);
        }
        return dir;
    }

    private String resolveBaseId(String idOrName) {
        return listBases().stream()
                .filter(b -> idOrName.equals(b.get("kbId")) || idOrName.equals(b.get("name")))
                .map(b -> String.valueOf(b.get("kbId"))).findFirst()
                .orElseThrow(() -> new NoSuchElementException("知识库不存在: " + idOrName));
    }

    private static Map<String, Object> readManifest(Path dir) {
        try {
            Path file = dir.resolve("manifest.json");
            return Files.isRegularFile(file) ? JSON.readValue(Files.readString(file), new TypeReference<>() { }) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeManifest(Path dir, Map<String, Object> manifest) {
        try {
            Path tmp = dir.resolve("manifest.json.tmp");
            Files.writeString(tmp, JSON.writerWithDefaultPrettyPrinter().writeValueAsString(manifest));
            Files.move(tmp, dir.resolve("manifest.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the manifest in " + dir, e);
        }
    }

    private DashScopeRetrievalClient client() {
        KnowledgeRetrievalProvider.Capability capability = provider.capability();
        if (!capability.available()) throw new IllegalStateException("检索服务不可用: " + capability.reason());
        return provider.client();
    }

    private String defaultEmbeddingModel() {
        String model = settings == null ? null : settings.getEmbeddingModel();
        return model == null || model.isBlank() ? DEFAULT_EMBEDDING_MODEL : model;
    }

    private String rerankModel() {
        String model = settings == null ? null : settings.getRerankModel();
        return model == null || model.isBlank() ? DEFAULT_RERANK_MODEL : model;
    }

    private static String relPath(Path folder, Path file) {
        return folder.relativize(file).toString().replace('\\', '/');
    }

    /** The first 12 hex digits of the SHA-256 of the bytes. */
    static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).substring(0, 12);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long number(Object value) {
        return value instanceof Number n ? n.longValue() : 0L;
    }

    private static void deleteQuietly(Path path) {
        try (Stream<Path> files = Files.walk(path)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        } catch (IOException | RuntimeException ignored) {
            // A leftover temporary file is harmless.
        }
    }
}
