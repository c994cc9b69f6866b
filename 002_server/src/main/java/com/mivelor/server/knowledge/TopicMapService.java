/*
 * Builds a per-knowledge-base topic map in the background and serves it back with a readiness
 * status. rebuild checks that the base's index.db exists, marks the base as building in the shared
 * states map and queues a job on one daemon thread. That job reads live chunks and their vectors
 * from the SQLite index, hands them to TopicMapPipeline.build, turns the result into JSON with
 * toJson and writes topic-map.json atomically. getTopicMap checks states first, then the file on
 * disk, and compares the map's stored refresh watermark with manifest.json to flag staleness. Both
 * paths find the base directory through resolveKbDir.
 */
package com.mivelor.server.knowledge;

import com.aliyun.odps.agentic.memory.knowledge.SqliteVecExtension;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.io.SafeFileIo;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.sqlite.SQLiteConfig;

/**
 * 主题地图的后台构建与读取。
 * <p>
 * 构建在单线程后台执行，完成时把一次性计算好的地图写入 {@code topic-map.json}
 * （{@link SafeFileIo#atomicWriteString}，中断不留半文件）。
 *
 * @see TopicMapPipeline 纯计算主线程
 */
@Service
public class TopicMapService {

    private static final Logger log = LoggerFactory.getLogger(TopicMapService.class);
    private static final String MAP_FILE = "topic-map.json";

    /**
     * String form of <dataDir>/workspace/knowledge; resolveKbDir looks up base directories beneath
     * it.
     */
    private final String knowledgeRoot;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * With a single worker, builds for different bases run one at a time in submission order. The
     * thread is a daemon, so it does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "topic-map-builder");
        t.setDaemon(true);
        return t;
    });

    /** kbId → 构建状态（building/failed/无）。 */
    private record BuildState(String phase, String error) {
        static BuildState building() { return new BuildState("building", null); }
        static BuildState failed(String err) { return new BuildState("failed", err); }
    }

    /**
     * An absent entry means no build is running and no failure is recorded. A successful build
     * removes the entry; a failed one leaves a failed state that getTopicMap reports until the
     * next rebuild replaces it.
     */
    private final Map<String, BuildState> states = new ConcurrentHashMap<>();

    public TopicMapService(@Value("${maxquery.data.dir}") String dataDir) {
        this.knowledgeRoot = Path.of(dataDir, "workspace", "knowledge").toString();
    }

    /**
     * 读取地图状态（供 REST 端点）。
     * @return {status: ready|building|missing|failed, stale?，map/error/lastError?}
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getTopicMap(String kbId) {
        // resolveKbDir throws NoSuchElementException for an unknown base, so that reaches the
        // caller as an exception, not as a status.
        Path kbDir = resolveKbDir(kbId);
        BuildState st = states.get(kbId);
        Map<String, Object> out = new LinkedHashMap<>();
        // A running build takes precedence over any older topic-map.json on disk: the status is
        // building even if that file is readable.
        if (st != null && "building".equals(st.phase())) {
            out.put("status", "building");
            return out;
        }
        Path mapFile = kbDir.resolve(MAP_FILE);
        // Without a file, a recorded failure turns missing into failed and carries the error text.
        if (!Files.exists(mapFile)) {
            out.put("status", "missing");
            if (st != null && "failed".equals(st.phase())) { out.put("status", "failed"); out.put("error", st.error()); }
            return out;
        }
        try {
            Map<String, Object> map = MAPPER.readValue(Files.readString(mapFile), Map.class);
            Object lr = readManifest(kbDir).get("lastRefreshAt");
            // readManifest yields an empty map when manifest.json is absent or unreadable, so
            // lastRefresh falls back to 0 and the map then never reads as stale.
            long lastRefresh = lr instanceof Number n ? n.longValue() : 0L;
            long sourceRefreshedAt = map.get("sourceRefreshedAt") instanceof Number c ? c.longValue()
                : (map.get("computedAt") instanceof Number c2 ? c2.longValue() : 0L);  // 无水位时退化为 computedAt
            out.put("status", "ready");
            // Example: manifest lastRefreshAt 2000 with map sourceRefreshedAt 1500 gives stale
            // true; equal values give false.
            out.put("stale", lastRefresh > sourceRefreshedAt);
            out.put("map", map);
            // A failed rebuild leaves the previous file in place, so the ready map is still
            // returned, with the failure attached as lastError.
            if (st != null && "failed".equals(st.phase())) out.put("lastError", st.error());
            return out;
        } catch (Exception e) {
            log.warn("[kb-topic-map] read failed: {}/{}: {}", kbId, MAP_FILE, e.toString());
            out.put("status", "failed");
            out.put("error", "主题地图文件损坏：" + e.getMessage());
            return out;
        }
    }

    /**
     * 触发（重新）构建，立即返回。已在构建中时幂等（不重复入队）。
     */
    public Map<String, Object> rebuild(String kbId) {
        Path kbDir = resolveKbDir(kbId);
        // index.db is checked before any state change, so a missing index throws without leaving a
        // building entry behind.
        if (!Files.exists(kbDir.resolve("index.db"))) {
            throw new NoSuchElementException("知识库索引不存在: " + kbId);
        }
        // A null result means no state existed, so this call owns the new building entry and goes
        // on to submit the job.
        BuildState prev = states.putIfAbsent(kbId, BuildState.building());
        if (prev != null) {
            // 上次失败的状态需切换为 building；被并发调用抢先切换时视为已在构建
            if ("building".equals(prev.phase()) || !states.replace(kbId, prev, BuildState.building())) {
                return Map.of("status", "building");
            }
        }
        executor.submit(() -> {
            long t0 = System.currentTimeMillis();
            try {
                // 源数据水位：构建开始时 manifest 的 lastRefreshAt——落进地图，读取时比对判陈旧。
                // 构建中发生的刷新会让落盘水位偏旧，下次读取时自然判为陈旧。
                long sourceRefreshedAt = readManifest(kbDir).get("lastRefreshAt") instanceof Number n0 ? n0.longValue() : 0L;
                // Loading, the pipeline and the write all run on the builder thread; any exception
                // or error from them ends up in the catch below.
                List<TopicMapPipeline.SegInput> chunks = loadChunksWithVectors(kbDir);
                TopicMapPipeline.Result result = TopicMapPipeline.build(chunks, TopicMapPipeline.Params.defaults());
                Map<String, Object> json = toJson(kbId, result, System.currentTimeMillis() - t0);
                // The watermark is added after toJson, so the value read at build start is the one
                // stored with the map.
                json.put("sourceRefreshedAt", sourceRefreshedAt);
                SafeFileIo.atomicWriteString(kbDir.resolve(MAP_FILE), MAPPER.writeValueAsString(json));
                // The state is removed only after the atomic write, so getTopicMap keeps reporting
                // building until the new file is in place.
                states.remove(kbId);
                log.info("[kb-topic-map] built {}: docs={} segments={} themes={} Q={} cohesion={} sep={} orphan={} in {}ms",
                        kbId, result.stats().documents(), result.stats().segments(), result.stats().themes(),
                        String.format("%.3f", result.quality().modularity()),
                        String.format("%.3f", result.quality().cohesion()),
                        String.format("%.3f", result.quality().separation()),
                        String.format("%.2f", result.quality().orphanShare()),
                        System.currentTimeMillis() - t0);
            } catch (Throwable e) {
                log.warn("[kb-topic-map] build failed {}: {}", kbId, e.toString(), e);
                // Some throwables carry a null message, so toString is used then to keep some
                // error text.
                states.put(kbId, BuildState.failed(e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        });
        return Map.of("status", "building");
    }

    /**
     * 读取索引内数据：现存块（docs status=ok 且 stale=0）+ 各块 embedding。
     * 向量列名从 kb_chunk_vec 的列元信息中探测，以引号标识符查询。
     */
    static List<TopicMapPipeline.SegInput> loadChunksWithVectors(Path kbDir) throws Exception {
        Path db = kbDir.resolve("index.db");
        SQLiteConfig config = new SQLiteConfig();
        // The connection is read-only with a 5000 ms busy timeout, so a concurrent writer makes
        // queries wait up to five seconds before failing. Extension loading must be enabled before
        // SqliteVecExtension.load runs on this connection.
        config.setReadOnly(true);
        config.setBusyTimeout(5000);
        config.enableLoadExtension(true);

        List<TopicMapPipeline.SegInput> out = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db, config.toProperties())) {
            SqliteVecExtension.load(conn);

            // 向量列：用 "SELECT ... LIMIT 0" 取列元信息。
            // 优先找声明类型含 float 的列；找不到则取第一个非 rowid 列。
            String vecCol = null;
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT * FROM kb_chunk_vec LIMIT 0")) {
                ResultSetMetaData md = rs.getMetaData();
                // A float-typed column ends the scan; otherwise the first non-rowid column is kept
                // as the fallback. Example: columns rowid, meta TEXT, embedding FLOAT first set
                // meta, then embedding replaces it and the loop stops.
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    String name = md.getColumnName(c);
                    if ("rowid".equalsIgnoreCase(name)) continue;
                    String decl = md.getColumnTypeName(c);
                    if (decl != null && decl.toLowerCase().contains("float")) { vecCol = name; break; }  // float[N] → FLOAT 类型
                    if (vecCol == null) vecCol = name;  // 兜底：第一个非 rowid 列
                }
            }
            if (vecCol == null) throw new IllegalStateException("kb_chunk_vec 无向量列");
            // dim stays 0 when the manifest has no numeric dimension, which turns the length check
            // below off.
            int dim = 0;
            Object d = readManifest(kbDir).get("dimension");
            if (d instanceof Number dn) dim = dn.intValue();

            // Vectors are keyed by rowid, and the chunk query below looks them up by kb_chunk.id.
            Map<Long, float[]> vectors = new HashMap<>();
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT rowid, \"" + vecCol + "\" FROM kb_chunk_vec")) {
                while (rs.next()) {
                    float[] vec = readVector(rs, 2);
                    if (vec == null) continue;
                    if (dim > 0 && vec.length != dim) continue;  // 跳过错维向量
                    vectors.put(rs.getLong(1), vec);
                }
            }

            // Ordering by document and then chunk index hands each document's chunks to the
            // pipeline together and in sequence.
            String sql = "SELECT c.id, c.doc_id, c.chunk_index, c.content, d.rel_path, d.file_name, c.header_path "
                    + "FROM kb_chunk c JOIN kb_document d ON d.id = c.doc_id "
                    + "WHERE d.status = 'ok' AND c.stale = 0 ORDER BY c.doc_id, c.chunk_index";
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                while (rs.next()) {
                    float[] vec = vectors.get(rs.getLong(1));
                    // Chunks whose vector was missing, unreadable or of the wrong dimension are
                    // dropped without notice, so the result can be shorter than the chunk table,
                    // or empty.
                    if (vec == null) continue;
                    // Argument order differs from column order: id, doc_id, rel_path, file_name,
                    // chunk_index, content, header_path, then the vector.
                    out.add(new TopicMapPipeline.SegInput(rs.getLong(1), rs.getLong(2),
                            rs.getString(5), rs.getString(6), rs.getInt(3),
                            rs.getString(4), rs.getString(7), vec));
                }
            }
        }
        return out;
    }

    /** 读 vec0 向量：优先 BLOB（4 字节/维 little-endian），退化按文本数组解析。 */
    private static float[] readVector(ResultSet rs, int col) throws Exception {
        byte[] blob = rs.getBytes(col);
        // Example: a 12-byte blob becomes 3 floats read little-endian. A blob whose length is not
        // a multiple of 4 falls through to text parsing.
        if (blob != null && blob.length > 0 && blob.length % 4 == 0) {
            float[] v = new float[blob.length / 4];
            ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(v);
            return v;
        }
        String text = rs.getString(col);
        // Null or one-character text returns null, which the caller treats as a missing vector.
        if (text == null || text.length() < 2) return null;
        String body = text.trim();
        // Example: "[0.5, -1]" becomes body "0.5, -1" and then {0.5f, -1.0f}.
        if (body.startsWith("[") && body.endsWith("]")) body = body.substring(1, body.length() - 1);
        String[] parts = body.split(",");
        float[] v = new float[parts.length];
        for (int i = 0; i < parts.length; i++) v[i] = Float.parseFloat(parts[i].trim());
        return v;
    }

    /**
     * Resolves kbId first as a direct child directory, then by scanning kb_-prefixed directories
     * for a manifest whose kbId equals it.
     */
    private Path resolveKbDir(String kbId) {
        // 先按 kbId 直接定位目录；否则扫描 kb_ 前缀目录，按 manifest 中的 kbId 匹配
        Path root = Path.of(knowledgeRoot).toAbsolutePath().normalize();
        Path direct = Path.of(knowledgeRoot, kbId);
        Path normalizedDirect = direct.toAbsolutePath().normalize();
        // The direct path is accepted only if, once normalized, it stays strictly inside the root.
        // A kbId of "../other" or "." fails this test and falls through to the manifest scan.
        if (normalizedDirect.startsWith(root) && !normalizedDirect.equals(root)
                && Files.isDirectory(direct)) return direct;
        // listFiles returns null when the root is missing or unreadable, which leads straight to
        // the not-found exception.
        File[] dirs = new File(knowledgeRoot).listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                if (!dir.getName().startsWith("kb_")) continue;
                try {
                    Map<String, Object> mf = readManifest(dir.toPath());
                    if (kbId.equals(mf.get("kbId"))) return dir.toPath();
                } catch (Exception ignored) {}
            }
        }
        throw new NoSuchElementException("知识库不存在: " + kbId);
    }

    /**
     * Any read or parse failure yields an empty map instead of an exception, so every caller has
     * to cope with missing keys.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readManifest(Path kbDir) {
        try {
            return MAPPER.readValue(Files.readString(kbDir.resolve("manifest.json")), Map.class);
        } catch (Exception e) {
            return Map.of();
        }
    }

    /**
     * Example: 0.123456 becomes 1234.56, rounds to 1235 and returns 0.1235.
     */
    private static double round4(double v) {
        return Math.round(v * 10000.0) / 10000.0;
    }

    /** 结果 → 可序列化的紧凑 JSON。 */
    private Map<String, Object> toJson(String kbId, TopicMapPipeline.Result r, long durationMs) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("version", 1);
        out.put("kbId", kbId);
        // getTopicMap uses computedAt as the watermark only when sourceRefreshedAt is absent.
        out.put("computedAt", System.currentTimeMillis());
        out.put("durationMs", durationMs);

        TopicMapPipeline.Params p = r.params();
        // Map.of rejects null keys and values and has no fixed iteration order, so the params and
        // stats keys are not written in a set order, unlike the LinkedHashMap sections.
        out.put("params", Map.of("knnK", p.knnK(), "simQuantile", p.simQuantile(),
                "microResolution", p.microResolution(), "centroidK", p.centroidK(),
                "macroResolution", p.macroResolution(), "maxSegmentsPerDoc", p.maxSegmentsPerDoc()));

        TopicMapPipeline.Stats s = r.stats();
        out.put("stats", Map.of("documents", s.documents(), "chunks", s.chunks(),
                "segments", s.segments(), "microCommunities", s.microCommunities(), "themes", s.themes()));

        TopicMapPipeline.Quality q = r.quality();
        Map<String, Object> qm = new LinkedHashMap<>();
        qm.put("modularity", round4(q.modularity()));
        qm.put("cohesion", round4(q.cohesion()));
        qm.put("separation", round4(q.separation()));
        qm.put("largestThemeShare", round4(q.largestThemeShare()));
        qm.put("orphanShare", round4(q.orphanShare()));
        out.put("quality", qm);

        out.put("themes", r.themes().stream().map(t -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", t.id()); m.put("name", t.name()); m.put("docCount", t.docCount());
            m.put("segmentCount", t.segmentCount()); m.put("excerpt", t.excerpt());
            m.put("excerptDocIdx", t.excerptDocIdx()); m.put("repDocIdxs", t.repDocIdxs());
            m.put("excerpts", t.excerpts().stream().map(e -> {
                Map<String, Object> em = new LinkedHashMap<>();
                em.put("docIdx", e.docIdx()); em.put("text", e.text());
                em.put("chunkId", e.chunkId()); em.put("contentHash", e.contentHash());
                return em;
            }).toList());
            return m;
        }).toList());

        out.put("docs", r.docs().stream()
                .map(d -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", d.docId()); m.put("relPath", d.relPath()); m.put("name", d.fileName());
                    return m;
                }).toList());

        // Points use the short keys d, t and s to keep the file compact; x and y are rounded to 4
        // decimals, as in round4.
        out.put("points", r.points().stream().map(pt -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("d", pt.d());
            m.put("x", Math.round(pt.x() * 10000.0) / 10000.0);
            m.put("y", Math.round(pt.y() * 10000.0) / 10000.0);
            m.put("t", pt.t()); m.put("s", pt.s());
            m.put("chunkId", pt.chunkId()); m.put("contentHash", pt.contentHash());
            // headerPath is left out when it is null or blank, so readers must treat it as
            // optional.
            if (pt.headerPath() != null && !pt.headerPath().isBlank()) m.put("headerPath", pt.headerPath());
            return m;
        }).toList());

        out.put("links", r.links().stream().map(l -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("a", l.a()); m.put("b", l.b());
            // Link similarity is rounded to 3 decimals, e.g. 0.98765 becomes 0.988.
            m.put("sim", Math.round(l.sim() * 1000.0) / 1000.0);
            m.put("shared", l.shared()); m.put("docs", l.docIdxs());
            return m;
        }).toList());
        return out;
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts a running build and drops queued ones when the context shuts
        // down.
        executor.shutdownNow();
    }
}
