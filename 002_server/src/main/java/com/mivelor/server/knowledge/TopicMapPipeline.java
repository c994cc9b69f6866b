/*
 * Turns a list of embedded text chunks into a topic map held in memory: themes with names and
 * excerpts, 2D points per segment, links between themes, and quality figures. Only `build` drives
 * the flow; it picks up to `maxSegmentsPerDoc` representative chunks per document, clusters them
 * twice with Louvain (segments, then micro-community centroids), and names each resulting theme by
 * TF-IDF tokens. Segment index `i` is shared by the parallel lists `segs`, `segVecs` and
 * `segDocOrder`, by `themeOfSeg`, and by the node ids of the segment graph. No mutable static
 * state exists; the stop-word sets are read-only.
 */
package com.mivelor.server.knowledge;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

/**
 * TF-IDF 关键词语义规划图(Semantic Atlas)后端 pipeline。
 *
 * <p>流水线:
 * <ol>
 *   <li>读取 chunk 的 embedding,并按 doc_id 分组;</li>
 *   <li>per-doc L2 归一化,以最远点采样挑选代表 chunk(每个文档最多 maxSegmentsPerDoc 段);</li>
 *   <li>对代表 chunk 跑 kNN 相似度图,取自适应全局阈值剪枝;</li>
 *   <li>微层 Louvain 社区发现(默认分辨率 0.4);</li>
 *   <li>宏层:把微簇质心再建一张 kNN 图,再跑一次 Louvain;段 → 主题 的归属 = 段所在微簇的宏簇;</li>
 *   <li>每个主题:用 TF-IDF 挑关键词作为名字,选质心最近的代表段落作为摘录,列出贡献最多的文档;</li>
 *   <li>布局:主题质心放入 Fruchterman–Reingold,段落环绕布置,归一化到 [0,1]x[0,1];</li>
 *   <li>主题连接:只保留互为 top-3 的主题对,排序分数 = 质心余弦与 jaccard 的加权和,
 *       要求至少 2 篇共享文档或质心余弦 ≥ 0.5。</li>
 * </ol>
 *
 * <p>这个类是纯函数 —— 输入是内存里的 chunk 列表,输出是内存里的地图。
 */
public final class TopicMapPipeline {

    /**
     * Tuning knobs for `build`. The resolutions scale the degree penalty in `localMoveToFixpoint`,
     * so larger values yield more, smaller communities. `simQuantile` picks the pruning threshold
     * from the pooled top-k similarities, and 0 disables pruning.
     */
    public record Params(
            int knnK,
            double simQuantile,
            double microResolution,
            int centroidK,
            double macroResolution,
            int maxSegmentsPerDoc
    ) {
        public static Params defaults() {
            // The micro resolution of 0.4 keeps micro communities coarse, while the macro
            // resolution of 3.0 splits the centroid graph more finely. A `simQuantile` of 0.4
            // takes the 40th percentile of the top-k similarities as the threshold.
            return new Params(8, 0.4, 0.4, 10, 3.0, 3);
        }
    }

    /**
     * One embedded chunk. A null or near-zero `vector` gets the chunk dropped in `build`.
     * `chunkIndex` orders chunks within a document, so sampling starts from the lowest index.
     */
    public record SegInput(
            long chunkId,
            long docId,
            String relPath,
            String fileName,
            int chunkIndex,
            String content,
            String headerPath,
            float[] vector
    ) {}

    /**
     * `docIdx` indexes `Result.docs`. `contentHash` is the 12-hex-character prefix produced by
     * `contentHash`.
     */
    public record ExcerptOut(int docIdx, String text, long chunkId, String contentHash) {}

    /**
     * `id` equals the theme's position, and 0 is the theme with the most segments. `repDocIdxs`
     * holds at most 3 doc indices and `excerpts` at most 3 entries, nearest to the centroid first.
     */
    public record ThemeOut(
            int id,
            String name,
            int docCount,
            int segmentCount,
            String excerpt,
            int excerptDocIdx,
            int[] repDocIdxs,
            List<ExcerptOut> excerpts
    ) {}

    /**
     * One entry per document that contributed at least one segment, in the order documents first
     * appear in the input.
     */
    public record DocOut(long docId, String relPath, String fileName) {}

    /** chunkId/contentHash 标识该点对应的原文片段。 */
    public record PointOut(int d, double x, double y, int t, String s,
        long chunkId, String contentHash, String headerPath) {}

    /**
     * `a < b` are theme ids, and `sim` is the cosine between the theme centroids. `docIdxs` lists
     * up to three shared document indices in ascending order.
     */
    public record LinkOut(int a, int b, double sim, int shared, List<Integer> docIdxs) {}

    /**
     * `chunks` counts every input chunk, including those dropped for a missing or zero vector.
     * `segments` counts the representative chunks actually mapped.
     */
    public record Stats(int documents, int chunks, int segments, int microCommunities, int themes) {}

    /** 语义规划图质量度量(模块度/内聚/分离)。 */
    public record Quality(double modularity, double cohesion, double separation,
                          double largestThemeShare, double orphanShare) {}

    public record Result(Params params, Stats stats, Quality quality, List<ThemeOut> themes, List<DocOut> docs,
                         List<PointOut> points, List<LinkOut> links) {}

    private TopicMapPipeline() {}

    /**
     * Expects non-null `chunks` and `params`. Each stage feeds the next: sampling, then the
     * segment graph, micro clusters, macro clusters, relabelling, summaries, layout, links and
     * quality. All segment-indexed arrays must stay aligned with `segs`.
     */
    public static Result build(List<SegInput> chunks, Params params) {
        // Drops chunks with no vector or a norm of 1e-9 or less, so normalization and cosine are
        // always defined. These chunks still count in `Stats.chunks`.
        List<SegInput> valid = chunks.stream()
                .filter(c -> c.vector() != null && norm(c.vector()) > 1e-9)
                .toList();
        // A `LinkedHashMap` keeps documents in first-seen order, which fixes segment order and
        // `docs` order for a given input.
        Map<Long, List<SegInput>> byDoc = new LinkedHashMap<>();
        for (SegInput c : valid) {
            byDoc.computeIfAbsent(c.docId(), k -> new ArrayList<>()).add(c);
        }

        // ① 先为每个文档挑出最多 maxSegmentsPerDoc 段代表 chunk
        List<SegInput> segs = new ArrayList<>();
        List<double[]> segVecs = new ArrayList<>();
        List<Long> segDocOrder = new ArrayList<>();
        for (Map.Entry<Long, List<SegInput>> e : byDoc.entrySet()) {
            // Sorting by `chunkIndex` makes the sampling seed (index 0) the earliest chunk of the
            // document.
            List<SegInput> docChunks = e.getValue().stream()
                    .sorted(Comparator.comparingInt(SegInput::chunkIndex))
                    .toList();
            List<double[]> vecs = docChunks.stream().map(c -> normalize(c.vector())).toList();
            // Indices arrive in pick order, not chunk order. So the segments of one document
            // appear seed first, then the farthest remaining chunk, and so on.
            for (int i : representativeIndices(vecs, params.maxSegmentsPerDoc())) {
                segs.add(docChunks.get(i));
                segVecs.add(vecs.get(i));
                segDocOrder.add(e.getKey());
            }
        }
        int n = segs.size();
        // `n` is zero when the input is empty or every vector was dropped. Returning early here
        // keeps `communityCentroids` from reading `vecs.get(0)` on an empty list.
        if (n == 0) {
            return new Result(params, new Stats(byDoc.size(), chunks.size(), 0, 0, 0),
                    new Quality(0.0, 0.0, 0.0, 0.0, 0.0), List.of(), List.of(), List.of(), List.of());
        }

        // ② 段 kNN 图 + 微层社区发现
        List<List<Edge>> graph = knnGraph(segVecs, params.knnK(), params.simQuantile());
        int[] micro = louvain(graph, params.microResolution());
        // `louvain` returns dense labels 0..k-1, so the maximum plus one is the community count.
        int microCount = 1 + Arrays.stream(micro).max().orElse(0);

        // ③ 宏层:把微簇质心再建图,跑一次 Louvain
        double[][] centroids = communityCentroids(segVecs, micro, microCount);
        // The 0.0 reaches `knnGraph` as its quantile and disables pruning, so every positive top-k
        // centroid similarity stays an edge.
        List<List<Edge>> centroidGraph = knnGraphOnDoubles(centroids, params.centroidK(), 0.0);
        // With zero or one micro community there is nothing to merge, and every micro community
        // maps to macro 0.
        int[] macroOfMicro = microCount <= 1 ? new int[microCount] : louvain(centroidGraph, params.macroResolution());

        int[] themeOfSeg = new int[n];
        // A segment's theme is the macro community of its micro community.
        for (int i = 0; i < n; i++) themeOfSeg[i] = macroOfMicro[micro[i]];
        // After renumbering, theme ids stay dense and theme 0 has the most segments, so
        // `themeCount` equals the number of distinct themes. Every theme therefore has at least
        // one member.
        int[] remap = remapBySize(themeOfSeg);
        int themeCount = 0;
        for (int i = 0; i < n; i++) {
            themeOfSeg[i] = remap[themeOfSeg[i]];
            themeCount = Math.max(themeCount, themeOfSeg[i] + 1);
        }

        // ④ 每个主题的摘要
        Map<Long, Integer> docIdxOf = new LinkedHashMap<>();
        List<DocOut> docs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            long docId = segDocOrder.get(i);
            if (!docIdxOf.containsKey(docId)) {
                docIdxOf.put(docId, docs.size());
                SegInput s = segs.get(i);
                docs.add(new DocOut(docId, s.relPath(), s.fileName()));
            }
        }
        List<List<Integer>> themeSegs = new ArrayList<>();
        for (int t = 0; t < themeCount; t++) themeSegs.add(new ArrayList<>());
        for (int i = 0; i < n; i++) themeSegs.get(themeOfSeg[i]).add(i);
        // `names` is indexed by theme id, parallel to `themeSegs`.
        List<String> names = nameThemes(themeSegs, segs);

        List<ThemeOut> themes = new ArrayList<>();
        for (int t = 0; t < themeCount; t++) {
            List<Integer> members = themeSegs.get(t);
            Set<Long> docSet = new HashSet<>();
            for (int i : members) docSet.add(segDocOrder.get(i));
            // Every theme has at least one member, so this always yields between 1 and 3 segments,
            // nearest to the theme centroid first.
            List<Integer> topSegs = centroidTopK(members, segVecs, 3);
            List<ExcerptOut> excerpts = new ArrayList<>();
            for (int si : topSegs) {
                SegInput s = segs.get(si);
                // Excerpt text is the whitespace-collapsed content cut to 100 characters.
                excerpts.add(new ExcerptOut(docIdxOf.get(segDocOrder.get(si)), snippet(s.content(), 100),
                        s.chunkId(), contentHash(s.content())));
            }
            // The headline document of a theme is the document of the segment closest to its
            // centroid.
            int excerptDocIdx = excerpts.isEmpty() ? 0 : excerpts.get(0).docIdx();
            // 贡献段最多的文档排在前面
            int[] repDocIdxs = docSet.stream()
                    .map(docIdxOf::get)
                    .filter(Objects::nonNull)
                    .mapToInt(Integer::intValue)
                    .toArray();
            Map<Long, Long> docSegCount = new HashMap<>();
            // Each document contributes at most `maxSegmentsPerDoc` segments, so these counts are
            // small, between 1 and that limit.
            for (int i : members) docSegCount.merge(segDocOrder.get(i), 1L, Long::sum);
            int finalT = t;
            // 按文档在本主题内的段数降序,取前 3
            repDocIdxs = Arrays.stream(repDocIdxs).boxed()
                    .sorted((a, b) -> Long.compare(
                            docSegCount.getOrDefault(docs.get(b).docId(), 0L),
                            docSegCount.getOrDefault(docs.get(a).docId(), 0L)))
                    .limit(3)
                    .mapToInt(Integer::intValue).toArray();
            // The `excerpt` field repeats the text of the nearest excerpt.
            themes.add(new ThemeOut(t, names.get(t), docSet.size(), members.size(),
                    excerpts.isEmpty() ? "" : excerpts.get(0).text(), excerptDocIdx, repDocIdxs, excerpts));
        }

        // ⑤ 主题质心图 → 2D 布局;再计算主题连接
        double[][] macroCentroids = communityCentroids(segVecs, themeOfSeg, themeCount);
        // k is clamped to `themeCount - 1` and is at least 1. For example, 4 themes with
        // `centroidK` 10 give k = 3, so each centroid links to every other centroid with a
        // positive cosine.
        List<List<Edge>> macroGraph = knnGraphOnDoubles(macroCentroids,
                Math.min(params.centroidK(), Math.max(1, themeCount - 1)), 0.0);
        // Anchors come from the theme-centroid graph, and placement within each theme comes from
        // the pruned segment graph.
        double[][] norm01 = layout2d(graph, themeOfSeg, themeCount, macroGraph);
        List<PointOut> points = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            SegInput s = segs.get(i);
            // Point labels use a shorter 60-character snippet than excerpts do.
            points.add(new PointOut(docIdxOf.get(segDocOrder.get(i)),
                    norm01[i][0], norm01[i][1], themeOfSeg[i],
                    snippet(s.content(), 60),
                    s.chunkId(), contentHash(s.content()), s.headerPath()));
        }
        List<LinkOut> links = computeLinks(macroCentroids, themeOfSeg, themeCount, segDocOrder, docIdxOf);

        // Quality is measured on the pruned segment graph against the final theme labels, not on
        // the micro partition.
        Quality quality = measureQuality(graph, themeOfSeg, themeCount);
        return new Result(params, new Stats(byDoc.size(), chunks.size(), n, microCount, themeCount),
                quality, themes, docs, points, links);
    }

    // ------------------------------------------------------------------
    // 代表段落挑选:最远点采样(FPS)
    // ------------------------------------------------------------------

    static List<Integer> representativeIndices(List<double[]> vecs, int maxPick) {
        // Farthest-point sampling under cosine distance `1 - dot` on unit vectors. For example,
        // with 5 chunks and `maxPick` 3 it picks chunk 0, then the chunk least similar to 0, then
        // the chunk whose nearest picked chunk is least similar.
        int n = vecs.size();
        // With `maxPick` or fewer chunks, all of them are kept in chunk order.
        if (n <= maxPick) return IntStream.range(0, n).boxed().toList();
        List<Integer> picked = new ArrayList<>(maxPick);
        picked.add(0); // 从第一个 chunk 开始,结果确定
        double[] minDist = new double[n];
        Arrays.fill(minDist, Double.MAX_VALUE);
        while (picked.size() < maxPick) {
            int last = picked.get(picked.size() - 1);
            int far = -1;
            double farDist = -1;
            for (int i = 0; i < n; i++) {
                if (picked.contains(i)) continue;
                // Each pass folds in only the most recently picked point. Because every earlier
                // pick was folded in during its own pass, `minDist[i]` stays the distance to the
                // nearest picked point.
                minDist[i] = Math.min(minDist[i], 1 - dot(vecs.get(i), vecs.get(last)));
                // The strict `>` means that on equal distances the lowest index wins. Since
                // `farDist` starts at -1, any unpicked chunk beats it.
                if (minDist[i] > farDist) { farDist = minDist[i]; far = i; }
            }
            // `far` stays -1 only when no chunk is left unpicked.
            if (far < 0) break;
            picked.add(far);
        }
        return picked;
    }

    // ------------------------------------------------------------------
    // kNN 图 + 自适应阈值剪枝
    // ------------------------------------------------------------------

    record Edge(int to, double w) {}

    /**
     * Builds a symmetric weighted graph. It keeps each node's top-k positive cosine neighbours,
     * drops edges below an adaptive threshold, and stores every surviving pair in both adjacency
     * lists. The dot product equals cosine only because callers pass unit-length (or zero)
     * vectors.
     */
    static List<List<Edge>> knnGraph(List<double[]> vecs, int k, double simQuantile) {
        int n = vecs.size();
        // k is clamped to [1, n-1]. With a single node the inner loop finds no neighbour and its
        // list stays empty.
        int kk = Math.max(1, Math.min(k, n - 1));
        List<int[]>[] topIdx = new List[n];
        List<Double>[] topW = new List[n];
        // A concurrent list is used because rows are filled in parallel. Its order varies between
        // runs, but only the sorted copy is read, so the threshold does not.
        List<Double> allTopSims = new CopyOnWriteArrayList<>();
        // Each worker writes only its own slots `topIdx[i]` and `topW[i]`, so the arrays need no
        // locking.
        IntStream.range(0, n).parallel().forEach(i -> {
            // Min-heap on similarity: the root is the weakest of the kept neighbours and is
            // evicted when a stronger one appears.
            PriorityQueue<double[]> heap = new PriorityQueue<>(Comparator.comparingDouble(a -> a[1]));
            double[] vi = vecs.get(i);
            for (int j = 0; j < n; j++) {
                if (j == i) continue;
                double sim = dot(vi, vecs.get(j));
                // Zero and negative similarities never become edges, so a node can end up with
                // fewer than k neighbours.
                if (sim <= 0) continue;
                if (heap.size() < kk) heap.offer(new double[]{j, sim});
                else if (heap.peek()[1] < sim) { heap.poll(); heap.offer(new double[]{j, sim}); }
            }
            List<int[]> idx = new ArrayList<>();
            List<Double> ws = new ArrayList<>();
            // Heap iteration order is unsorted. Order does not matter here because pairs are
            // deduplicated through a map below.
            for (double[] e : heap) { idx.add(new int[]{(int) e[0]}); ws.add(e[1]); allTopSims.add(e[1]); }
            topIdx[i] = idx;
            topW[i] = ws;
        });
        double thr = Double.NEGATIVE_INFINITY;
        if (simQuantile > 0 && !allTopSims.isEmpty()) {
            double[] sorted = allTopSims.stream().mapToDouble(Double::doubleValue).sorted().toArray();
            // Takes the quantile as an index into the sorted pool, then clamps it to [0.15, 0.55].
            // For example, 100 similarities with quantile 0.4 read `sorted[40]`, and a raw value
            // of 0.1 is lifted to 0.15. The `min` keeps a quantile of 1 or more inside the array.
            thr = sorted[Math.min(sorted.length - 1, (int) (sorted.length * simQuantile))];
            thr = Math.min(0.55, Math.max(0.15, thr));
        }
        double simThreshold = thr;
        // 对称化 + 丢弃微弱边
        Map<Long, Double> w = new HashMap<>();
        for (int i = 0; i < n; i++) {
            for (int e = 0; e < topIdx[i].size(); e++) {
                int j = topIdx[i].get(e)[0];
                double wij = topW[i].get(e);
                if (wij < simThreshold) continue;
                // Packs the smaller index into the high 32 bits and the larger into the low bits,
                // so i→j and j→i share one key. Merging keeps a single weight per unordered pair.
                long key = i < j ? ((long) i << 32) | j : ((long) j << 32) | i;
                w.merge(key, wij, Math::max);
            }
        }
        List<List<Edge>> g = new ArrayList<>(n);
        for (int i = 0; i < n; i++) g.add(new ArrayList<>());
        w.forEach((key, weight) -> {
            // The cast through `long` to `int` takes the low 32 bits, which is valid because node
            // indices are non-negative ints.
            int a = (int) (key >> 32), b = (int) (long) key;
            g.get(a).add(new Edge(b, weight));
            g.get(b).add(new Edge(a, weight));
        });
        return g;
    }

    // ------------------------------------------------------------------
    // Louvain
    // ------------------------------------------------------------------

    static int[] louvain(List<List<Edge>> g0, double resolution) {
        // Multilevel Louvain. It runs local moves until nothing moves, collapses each community
        // into a super-node, and repeats. `node2com` maps every original node to its current
        // super-node, and the result is dense labels for the original nodes.
        int n0 = g0.size();
        int[] node2com = IntStream.range(0, n0).toArray();
        List<List<Edge>> graph = g0;
        int guard = 0;
        // At most 64 levels are run.
        while (guard++ < 64) {
            int[] local = localMoveToFixpoint(graph, resolution);
            int communities = 1 + Arrays.stream(local).max().orElse(0);
            // When no two nodes merged at this level, aggregation would not change the graph, so
            // the loop stops.
            if (communities >= graph.size()) break;
            // Composes the level's labels onto the original nodes before the graph is replaced.
            for (int i = 0; i < n0; i++) node2com[i] = local[node2com[i]];
            graph = aggregate(graph, local, communities);
        }
        Map<Integer, Integer> remap = new HashMap<>();
        int[] out = new int[n0];
        // Relabels densely in order of first appearance among the original nodes.
        for (int i = 0; i < n0; i++) out[i] = remap.computeIfAbsent(node2com[i], k -> remap.size());
        return out;
    }

    /**
     * One local-move phase. `k[i]` is the weighted degree, and `m2` is the sum of degrees (twice
     * the total edge weight, since each edge is stored at both ends). Returns dense community
     * labels.
     */
    private static int[] localMoveToFixpoint(List<List<Edge>> graph, double resolution) {
        int n = graph.size();
        double[] k = new double[n];
        double m2 = 0;
        for (int i = 0; i < n; i++) {
            for (Edge e : graph.get(i)) k[i] += e.w();
        }
        for (double v : k) m2 += v;
        // A graph with no edge weight leaves every node alone, which makes `louvain` stop at the
        // first level.
        if (m2 <= 0) return IntStream.range(0, n).toArray();

        int[] community = IntStream.range(0, n).toArray();
        // `tot[c]` is the degree sum of community `c`; at the start every node is its own
        // community.
        double[] tot = Arrays.copyOf(k, n);
        boolean moved = true;
        int rounds = 0;
        // Sweeps repeat until a full pass moves nothing, capped at 100 passes.
        while (moved && rounds++ < 100) {
            moved = false;
            for (int i = 0; i < n; i++) {
                int ci = community[i];
                Map<Integer, Double> wIn = new HashMap<>();
                // Sums edge weight from `i` into each neighbouring community. A self-loop from
                // aggregation counts toward `i`'s own community.
                for (Edge e : graph.get(i)) wIn.merge(community[e.to()], e.w(), Double::sum);
                // `i` is taken out of its community first, so staying and moving are scored
                // against the same `tot` values.
                tot[ci] -= k[i];
                double kiInCi = wIn.getOrDefault(ci, 0.0);
                int best = ci;
                // Only communities `i` has edges into are candidates, and only a positive gain can
                // win.
                double bestGain = 0;
                for (Map.Entry<Integer, Double> e : wIn.entrySet()) {
                    int c = e.getKey();
                    // The gain is the edge weight into `c` minus resolution × `k_i` × `tot_c` /
                    // `m2`. For example, a weight of 1.0, `k_i` 2, `tot_c` 10, `m2` 40 and
                    // resolution 0.4 give 1.0 − 0.4·2·10/40 = 0.8.
                    double gain = e.getValue() - resolution * k[i] * tot[c] / m2;
                    if (c != ci && gain > bestGain + 1e-12) { bestGain = gain; best = c; }
                }
                double stayGain = kiInCi - resolution * k[i] * tot[ci] / m2;
                // A move needs to beat staying by more than 1e-12. Ties therefore stay put, which
                // lets the sweep loop settle.
                if (best != ci && bestGain > stayGain + 1e-12) {
                    community[i] = best;
                    tot[best] += k[i];
                    moved = (true);
                } else {
                    community[i] = ci;
                    tot[ci] += k[i];
                }
            }
        }
        // Compacts the surviving community ids to 0..count-1 in node order.
        Map<Integer, Integer> remap = new HashMap<>();
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = remap.computeIfAbsent(community[i], key -> remap.size());
        return out;
    }

    /**
     * Collapses each community into one node. Super-node degrees equal the degree sums of their
     * members, so `m2` is the same at every level.
     */
    private static List<List<Edge>> aggregate(List<List<Edge>> graph, int[] community, int communities) {
        Map<Long, Double> w = new HashMap<>();
        for (int i = 0; i < graph.size(); i++) {
            for (Edge e : graph.get(i)) {
                int a = community[i], b = community[e.to()];
                if (a > b) { int t = a; a = b; b = t; }
                // Edges inside one community become a self-loop on that community.
                // A cross-community edge is seen from both ends and stored on both, so each visit adds
                // half its weight. An internal edge keeps its full weight per visit, because its
                // self-loop is stored once.
                w.merge(((long) a << 32) | b, a == b ? e.w() : e.w() / 2.0, Double::sum); // 每条边从两端各计一次
            }
        }
        List<List<Edge>> out = new ArrayList<>(communities);
        for (int i = 0; i < communities; i++) out.add(new ArrayList<>());
        w.forEach((key, weight) -> {
            int a = (int) (key >> 32), b = (int) (long) (key);
            out.get(a).add(new Edge(b, weight));
            // Self-loops are added to one list only, matching how `localMoveToFixpoint` counts
            // them once in the degree.
            if (a != b) out.get(b).add(new Edge(a, weight));
        });
        return out;
    }

    // ------------------------------------------------------------------
    // 社区质心
    // ------------------------------------------------------------------

    static double[][] communityCentroids(List<double[]> vecs, int[] community, int communities) {
        // Requires at least one vector. Member vectors are summed per community and the sum is
        // L2-normalized, so later dot products are cosines.
        int dim = vecs.get(0).length;
        double[][] centroids = new double[communities][];
        int[] counts = new int[communities];
        for (int i = 0; i < vecs.size(); i++) {
            int c = community[i];
            if (centroids[c] == null) centroids[c] = new double[dim];
            double[] v = vecs.get(i);
            for (int d = 0; d < dim; d++) centroids[c][d] += v[d];
            counts[c]++;
        }
        for (int c = 0; c < communities; c++) {
            // A community id with no members gets a zero vector.
            if (centroids[c] == null) { centroids[c] = new double[dim]; continue; }
            double n = 0;
            for (double x : centroids[c]) n += x * x;
            n = Math.sqrt(n);
            // A sum of near-zero length is left unscaled instead of being divided by almost
            // nothing.
            if (n < 1e-9) n = 1;
            for (int d = 0; d < dim; d++) centroids[c][d] /= n;
        }
        return centroids;
    }

    // ------------------------------------------------------------------
    // knnGraph 变体在 double[][] 质心上使用(将每行包装为虚拟的 "doc")
    // ------------------------------------------------------------------

    static List<List<Edge>> knnGraphOnDoubles(double[][] vecs, int k, double simThreshold) {
        // The third argument goes to `knnGraph` as its quantile, so 0 disables pruning.
        List<double[]> asList = Arrays.asList(vecs);
        return knnGraph(asList, k, simThreshold);
    }

    // ------------------------------------------------------------------
    // 质量:模块度 / 簇内相似度 / 簇间分离度
    // ------------------------------------------------------------------

    static Quality measureQuality(List<List<Edge>> graph, int[] themeOfSeg, int themeCount) {
        // Modularity is computed at resolution 1. Cohesion is the mean weight of edges inside a
        // theme, separation the mean weight of edges between themes, and an orphan is a segment
        // whose every edge was pruned. Each edge is seen from both ends, which does not change the
        // means.
        int n = graph.size();
        if (n == 0 || themeCount == 0) return new Quality(0, 0, 0, 0, 0);
        double[] deg = new double[n];
        double m2 = 0;
        for (int i = 0; i < n; i++) {
            for (Edge e : graph.get(i)) deg[i] += e.w();
            m2 += deg[i];
        }
        // A graph with no edges leaves modularity at 0 and makes every segment an orphan.
        if (m2 <= 0) return new Quality(0, 0, 0, 1.0 / themeCount, 1.0);
        double[] internalW = new double[themeCount];
        double[] totDeg = new double[themeCount];
        double[] sizes = new double[themeCount];
        double cohesionSum = 0; int cohesionCnt = 0;
        double separationSum = 0; int separationCnt = 0;
        int orphans = 0;
        for (int i = 0; i < n; i++) {
            int t = themeOfSeg[i];
            totDeg[t] += deg[i];
            sizes[t] += 1;
            if (deg[i] == 0) orphans++;
            for (Edge e : graph.get(i)) {
                if (themeOfSeg[e.to()] == t) {
                    internalW[t] += e.w();
                    cohesionSum += e.w(); cohesionCnt++;
                } else {
                    separationSum += e.w(); separationCnt++;
                }
            }
        }
        double q = 0;
        for (int t = 0; t < themeCount; t++) {
            // `internalW` counts each internal edge twice, hence the halving, and `m2/2` is the
            // total weight. For example, two themes each holding half the degree with all weight
            // internal give 2·(0.5 − 0.25) = 0.5.
            q += (internalW[t] / 2.0) / (m2 / 2.0) - Math.pow(totDeg[t] / m2, 2);
        }
        double largest = Arrays.stream(sizes).max().orElse(0) / n;
        return new Quality(
                q,
                cohesionCnt > 0 ? cohesionSum / cohesionCnt : 0,
                separationCnt > 0 ? separationSum / separationCnt : 0,
                largest,
                (double) orphans / n);
    }

    // ------------------------------------------------------------------
    // 重新编号:主题按大小降序(最大的主题在 id 0)。
    // ------------------------------------------------------------------

    private static int[] remapBySize(int[] themeOfSeg) {
        // Ranks labels by segment count, descending, and returns an array indexed by old label
        // that gives the new label. For example, labels [0,1,1,2,1,2] have counts 1, 3 and 2, so
        // 1→0, 2→1 and 0→2.
        Map<Integer, Integer> count = new HashMap<>();
        for (int t : themeOfSeg) count.merge(t, 1, Integer::sum);
        List<Integer> order = new ArrayList<>(count.keySet());
        order.sort((a, b) -> count.get(b) - count.get(a));
        Map<Integer, Integer> remap = new HashMap<>();
        for (int i = 0; i < order.size(); i++) remap.put(order.get(i), i);
        int max = 1 + Arrays.stream(themeOfSeg).max().orElse(0);
        int[] out = new int[max];
        for (int i = 0; i < max; i++) out[i] = remap.getOrDefault(i, i);
        return out;
    }

    // ------------------------------------------------------------------
    // 中英混合分词:英文单词 + 中文 2-gram,过滤停用词
    // ------------------------------------------------------------------

    private static final Set<String> STOP_EN = Set.of(
            "the", "a", "an", "of", "to", "in", "for", "and", "or", "with", "on", "at", "by", "is", "are", "was", "were",
            "be", "been", "it", "its", "this", "that", "these", "those", "from", "as", "into", "about", "over", "after",
            "before", "between", "through", "during", "how", "what", "when", "where", "why", "which", "who", "you",
            "your", "we", "our", "they", "their", "he", "she", "his", "her", "not", "no", "yes", "do", "does", "did",
            "can", "could", "will", "would", "should", "may", "might", "must", "shall", "if", "then", "else", "than",
            "so", "such", "all", "any", "each", "other", "more", "most", "some", "only", "also", "just");

    /**
     * Any Chinese bigram that contains one of these characters is discarded.
     */
    private static final Set<Character> STOP_ZH_CHAR = Set.of(
            '的', '了', '和', '与', '及', '或', '在', '是', '有', '无', '等', '对', '为', '以', '于', '之', '其',
            '这', '那', '你', '我', '他', '她', '它', '们', '个', '中', '也', '都', '就', '不', '很', '更', '最',
            '被', '把', '让', '向', '从', '到', '但', '而', '且', '并', '若', '因', '所', '如', '即', '则', '又',
            '再', '还', '会', '能');

    /**
     * Splits text into runs: ASCII letters, digits, '.', '_' and '-' form lowercased Latin runs,
     * and U+4E00..U+9FFF forms CJK runs. Any other character ends both kinds of run, and switching
     * kind flushes the other. Returns tokens in text order; null or empty text gives an empty
     * list.
     */
    static List<String> tokenize(String text) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        StringBuilder latin = new StringBuilder();
        StringBuilder cjk = new StringBuilder();
        Runnable flushLatin = () -> {
            // Latin tokens must be 2 to 24 characters long.
            if (latin.length() >= 2 && latin.length() <= 24) {
                String tok = latin.toString();
                // At least two ASCII letters are required, so "v2" and "1.2" are dropped.
                long letters = tok.chars().filter(c -> c >= 'a' && c <= 'z').count();
                // Also rejects letters followed only by digits, such as "utf8", and letters, a
                // dash, then digits, such as "rfc-42".
                if (letters >= 2 && !STOP_EN.contains(tok) && !tok.matches("[a-z]*\\d+") && !tok.matches("[a-z]+-\\d+")) {
                    out.add(tok);
                }
            }
            latin.setLength(0);
        };
        Runnable flushCjk = () -> {
            // Emits overlapping bigrams, so "语义图谱" yields 语义, 义图 and 图谱. A lone CJK character
            // yields nothing.
            for (int idx = 0; idx + 1 < cjk.length(); idx++) {
                char a = cjk.charAt(idx), b = cjk.charAt(idx + 1);
                if (STOP_ZH_CHAR.contains(a) || STOP_ZH_CHAR.contains(b)) continue;
                out.add("" + a + b);
            }
            cjk.setLength(0);
        };
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '.' || ch == '_' || ch == '-') {
                flushCjk.run();
                latin.append(Character.toLowerCase(ch));
            } else if (ch >= '一' && ch <= '鿿') {
                flushLatin.run();
                cjk.append(ch);
            } else {
                flushLatin.run();
                flushCjk.run();
            }
        }
        // Flushes whatever run is still open when the text ends.
        flushLatin.run();
        flushCjk.run();
        return out;
    }

    /**
     * `tf` counts tokens over all segments of a theme, and `df` counts how many themes contain the
     * token. Each token is scored tf·ln(1 + T/df), and the top two are joined with "/". For
     * example, with T=4, a token with tf 5 and df 1 scores 5·ln5 ≈ 8.05 and beats one with tf 8
     * and df 4 at 8·ln2 ≈ 5.55.
     */
    static List<String> nameThemes(List<List<Integer>> themeSegs, List<SegInput> segs) {
        int themeCount = themeSegs.size();
        List<Map<String, Integer>> tfs = new ArrayList<>();
        Map<String, Integer> df = new HashMap<>();
        for (List<Integer> members : themeSegs) {
            Map<String, Integer> tf = new HashMap<>();
            for (int i : members) {
                for (String tok : tokenize(segs.get(i).content())) tf.merge(tok, 1, Integer::sum);
            }
            tfs.add(tf);
            for (String tok : tf.keySet()) df.merge(tok, 1, Integer::sum);
        }
        List<String> names = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (int t = 0; t < themeCount; t++) {
            Map<String, Integer> tf = tfs.get(t);
            List<String> top = tf.entrySet().stream()
                    .sorted((a, b) -> Double.compare(
                            b.getValue() * Math.log(1 + (double) themeCount / df.get(b.getKey())),
                            a.getValue() * Math.log(1 + (double) themeCount / df.get(a.getKey()))))
                    .limit(2).map(Map.Entry::getKey).toList();
            // A theme with no usable tokens falls back to a numbered label using id + 1.
            String name = top.isEmpty() ? "主题 " + (t + 1) : String.join("/", top);
            // A name already taken gets the theme number appended, so names returned here differ
            // from earlier ones. The suffixed form is not recorded in `used`.
            if (!used.add(name)) name = name + " ·" + (t + 1);
            names.add(name);
        }
        return names;
    }

    /** 主题成员中与主题质心最相似的 K 段,用作主题摘录。 */
    static List<Integer> centroidTopK(List<Integer> members, List<double[]> vecs, int k) {
        // Requires a non-empty `members`. Segments are ranked by dot product with the member-sum
        // direction and the first `k` are returned.
        int dim = vecs.get(members.get(0)).length;
        double[] centroid = new double[dim];
        for (int i : members) {
            double[] v = vecs.get(i);
            for (int d = 0; d < dim; d++) centroid[d] += v[d];
        }
        double cn = 0;
        for (double v : centroid) cn += v * v;
        cn = Math.sqrt(cn);
        if (cn > 1e-9) for (int d = 0; d < dim; d++) centroid[d] /= cn;
        double[] c = centroid;
        return members.stream()
                .sorted((a, b) -> Double.compare(dot(vecs.get(b), c), dot(vecs.get(a), c)))
                .limit(k).toList();
    }

    // ------------------------------------------------------------------
    // 主题链接:质心余弦相似度 + 共享文档。只保留互为 top-3 的主题对。
    // ------------------------------------------------------------------

    static List<LinkOut> computeLinks(double[][] macroCentroids, int[] themeOfSeg, int themeCount,
                                      List<Long> segDocOrder, Map<Long, Integer> docIdxOf) {
        // Maps each theme to the set of document indices its segments come from.
        List<Set<Integer>> themeDocs = new ArrayList<>();
        for (int t = 0; t < themeCount; t++) themeDocs.add(new HashSet<>());
        for (int i = 0; i < themeOfSeg.length; i++) {
            Integer di = docIdxOf.get(segDocOrder.get(i));
            if (di != null) themeDocs.get(themeOfSeg[i]).add(di);
        }
        record Cand(int other, double score, double sim, int shared) {}
        List<List<Cand>> perTheme = new ArrayList<>();
        for (int t = 0; t < themeCount; t++) perTheme.add(new ArrayList<>());
        for (int a = 0; a < themeCount; a++) {
            for (int b = a + 1; b < themeCount; b++) {
                // Centroids are unit length, so the dot product is their cosine.
                double sim = dot(macroCentroids[a], macroCentroids[b]);
                Set<Integer> inter = new HashSet<>(themeDocs.get(a));
                inter.retainAll(themeDocs.get(b));
                int shared = inter.size();
                if (sim < 0.5 && shared < 2) continue; // 相似度低且共享文档少,不成链接
                // Jaccard is |A∩B| / |A∪B|, with a floor of 1 on the denominator. For example,
                // themes with 4 and 3 documents sharing 2 give 2/5 = 0.4; with a cosine of 0.7 the
                // score is 0.6·0.7 + 0.4·0.4 = 0.58.
                double jac = (double) inter.size() / Math.max(1, themeDocs.get(a).size() + themeDocs.get(b).size() - shared);
                double score = 0.6 * sim + 0.4 * jac;
                perTheme.get(a).add(new Cand(b, score, sim, shared));
                perTheme.get(b).add(new Cand(a, score, sim, shared));
            }
        }
        // top-3 对称:只有双方都列入 top-3 时才保留
        Set<Long> keep = new HashSet<>();
        List<List<Cand>> tops = new ArrayList<>();
        // Each theme keeps its three best-scoring candidates. Scoring ranks candidates only and is
        // not part of the output.
        for (List<Cand> l : perTheme) tops.add(l.stream()
                .sorted((x, y) -> Double.compare(y.score, x.score)).limit(3).toList());
        for (int a = 0; a < themeCount; a++) {
            final int fa = a;
            for (Cand c : tops.get(a)) {
                int b = c.other;
                // A pair survives only if each side appears in the other's top three.
                boolean mutual = tops.get(b).stream().anyMatch(x -> x.other == fa);
                if (mutual) keep.add(a < b ? ((long) a << 32) | b : ((long) b << 32) | a);
            }
        }
        List<LinkOut> out = new ArrayList<>();
        for (int a = 0; a < themeCount; a++) {
            for (Cand c : perTheme.get(a)) {
                int b = c.other;
                // Every pair sits in both themes' lists, so it is emitted from the smaller id
                // only.
                if (b <= a) continue; // 每对只发一次
                if (!keep.contains(((long) a << 32) | b)) continue;
                Set<Integer> inter = new HashSet<>(themeDocs.get(a));
                inter.retainAll(themeDocs.get(b));
                // Shared documents are cut to at most three and then sorted ascending.
                out.add(new LinkOut(a, b, c.sim, c.shared,
                        inter.stream().limit(3).sorted().toList()));
            }
        }
        // Output is ordered by centroid cosine, descending, not by the mixed score.
        out.sort((x, y) -> Double.compare(y.sim, x.sim));
        return out;
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and keeps the first 6 bytes as 12 lowercase hex
     * characters. Null content hashes as empty text, and any exception yields an empty string.
     */
    static String contentHash(String content) {
        try {
            byte[] dig = MessageDigest.getInstance("SHA-256").digest((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(12);
            for (int i = 0; i < 6; i++) sb.append(String.format("%02x", dig[i]));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Collapses every whitespace run to one space, trims, and keeps at most `max` chars. Null text
     * becomes an empty string.
     */
    static String snippet(String text, int max) {
        if (text == null) return "";
        String oneLine = text.replaceAll("\\s+", " ").trim();
        return oneLine.length() <= max ? oneLine : oneLine.substring(0, max);
    }

    // ------------------------------------------------------------------
    // 2D 语义规划图布局:主题质心在质心图上用 Fruchterman–Reingold
    // 布局,然后每个主题内的段落环绕各自质心铺开。
    // ------------------------------------------------------------------

    static double[][] layout2d(List<List<Edge>> segGraph, int[] themeOfSeg, int themeCount,
                               List<List<Edge>> centroidGraph) {
        // Places theme anchors with a force layout of the centroid graph, then arranges each
        // theme's segments in a disc around its anchor, sized by member count. Returns one point
        // per segment in [0.04, 0.96] coordinates.
        int n = segGraph.size();
        double[][] out = new double[n][2];
        if (n == 0) return out;
        // With a single theme there are no anchors to place, so the whole segment graph is laid
        // out directly.
        if (themeCount <= 1) return normalize01(fruchtermanReingold(segGraph, 300));

        // ① 主题质心:放在质心图上
        double[][] anchors = normalize01(fruchtermanReingold(centroidGraph, 400));

        // ② 分组成员,按成员数计算各主题半径
        List<List<Integer>> members = new ArrayList<>();
        for (int t = 0; t < themeCount; t++) members.add(new ArrayList<>());
        // Groups segment indices by theme id. Every id below `themeCount` has members.
        for (int i = 0; i < n; i++) members.get(themeOfSeg[i]).add(i);
        double maxR = 0;
        double[] radius = new double[themeCount];
        // Radius grows with the square root of the theme's share of segments, so disc area tracks
        // size. For example, 25 of 100 segments give 0.028 + 0.16·0.5 = 0.108, and every segment
        // gives 0.188.
        for (int t = 0; t < themeCount; t++) {
            // 按段数开平方 —— 面积比例处理
            radius[t] = 0.028 + 0.16 * Math.sqrt((double) members.get(t).size() / n);
            maxR = Math.max(maxR, radius[t]);
        }

        // ③ 每个主题内部布局:边少时用螺旋,否则用 FR
        for (int t = 0; t < themeCount; t++) {
            List<Integer> mem = members.get(t);
            double[][] local;
            // A one-member theme sits exactly on its anchor.
            if (mem.size() == 1) {
                local = new double[][]{{0, 0}};
            } else {
                // 主题内部图:只保留成员之间的边
                Map<Integer, Integer> toLocal = new HashMap<>();
                // Maps global segment indices to positions inside this theme.
                for (int q = 0; q < mem.size(); q++) toLocal.put(mem.get(q), q);
                List<List<Edge>> sub = new ArrayList<>();
                for (int q = 0; q < mem.size(); q++) sub.add(new ArrayList<>());
                for (int q = 0; q < mem.size(); q++) {
                    for (Edge e : segGraph.get(mem.get(q))) {
                        Integer localJ = toLocal.get(e.to());
                        // `segGraph` stores each edge at both ends; `localJ > q` takes each edge
                        // once and then adds it in both directions.
                        if (localJ != null && localJ > q) {
                            sub.get(q).add(new Edge(localJ, e.w()));
                            sub.get(localJ).add(new Edge(q, e.w()));
                        }
                    }
                }
                // 内部边少于成员数 2 倍时用螺旋排布
                int internalEdges = sub.stream().mapToInt(List::size).sum() / 2;
                // Sparse themes use the spiral. For example, 10 members need at least 20 internal
                // edges before a force layout is used.
                local = internalEdges < mem.size() * 2 ? spiralDisc(mem.size())
                        : fruchtermanReingold(sub, 150);
                // 重新居中 + 归一化到单位圆
                double cx = 0, cy = 0;
                // Recentres on the mean point and scales so the farthest point lies at distance 1.
                // `maxD` starts at 1e-9, so coincident points do not cause a division by zero.
                for (double[] p : local) { cx += p[0]; cy += p[1]; }
                cx /= local.length; cy /= local.length;
                double maxD = 1e-9;
                for (double[] p : local) maxD = Math.max(maxD, Math.hypot(p[0] - cx, p[1] - cy));
                for (double[] p : local) { p[0] = (p[0] - cx) / maxD; p[1] = (p[1] - cy) / maxD; }
            }
            for (int q = 0; q < mem.size(); q++) {
                // Anchors are already in [0.04, 0.96]. Discs of neighbouring themes can overlap;
                // the final normalization only rescales.
                out[mem.get(q)][0] = anchors[t][0] + local[q][0] * radius[t];
                out[mem.get(q)][1] = anchors[t][1] + local[q][1] * radius[t];
            }
        }
        // Rescales once more because discs may reach past the anchor box.
        return normalize01(out);
    }

    /** 单位圆内的 Vogel 螺旋(黄金角)排布。 */
    static double[][] spiralDisc(int n) {
        // Radius sqrt((i+0.5)/n) gives equal-area rings, and turning by the golden angle (about
        // 2.4 rad) spreads the points evenly. For example, with n=4 the first point sits at r ≈
        // 0.354.
        double[][] out = new double[n][2];
        double golden = Math.PI * (3 - Math.sqrt(5));
        for (int i = 0; i < n; i++) {
            double r = Math.sqrt((i + 0.5) / n);
            double a = i * golden;
            out[i][0] = r * Math.cos(a);
            out[i][1] = r * Math.sin(a);
        }
        return out;
    }

    static double[][] fruchtermanReingold(List<List<Edge>> g, int iters) {
        // The start is a fixed grid, so the layout is deterministic: n=5 gives cols=3 and
        // positions (0,0), (1/3,0), (2/3,0), (0,1/3), (1/3,1/3). Every pair repels by k²/d, edges
        // attract by d²/k scaled by min(2, w), and each step is capped by a temperature falling
        // linearly from 0.12.
        int n = g.size();
        double[][] pos = new double[n][2];
        if (n == 0) return pos;
        int cols = (int) Math.ceil(Math.sqrt(n));
        for (int i = 0; i < n; i++) {
            pos[i][0] = (double) (i % cols) / cols;
            pos[i][1] = (double) (i / cols) / cols;
        }
        // A single node keeps its grid position at the origin.
        if (n == 1) return pos;
        double area = 1.0;
        // Ideal spacing is sqrt(1/n) for a unit area.
        double k = Math.sqrt(area / n);
        for (int it = 0; it < iters; it++) {
            double temp = 0.12 * (1 - (double) it / iters);
            double[][] disp = new double[n][2];
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    double dx = pos[i][0] - pos[j][0], dy = pos[i][1] - pos[j][1];
                    // The tiny offset keeps the force finite when two points coincide.
                    double dist = Math.hypot(dx, dy) + 1e-9;
                    double force = k * k / dist;
                    disp[i][0] += dx / dist * force; disp[i][1] += dy / dist * force;
                    disp[j][0] -= dx / dist * force; disp[j][1] -= dy / dist * force;
                }
            }
            for (int i = 0; i < n; i++) {
                for (Edge e : g.get(i)) {
                    int j = e.to();
                    // Edges are stored at both ends, so only `j > i` is processed; self-loops are
                    // skipped as well.
                    if (j <= i) continue;
                    double dx = pos[j][0] - pos[i][0], dy = pos[j][1] - pos[i][1];
                    double dist = Math.hypot(dx, dy) + 1e-9;
                    double force = dist * dist / k * Math.min(2.0, e.w());
                    disp[i][0] += dx / dist * force; disp[i][1] += dy / dist * force;
                    disp[j][0] -= dx / dist * force; disp[j][1] -= dy / dist * force;
                }
            }
            for (int i = 0; i < n; i++) {
                double d = Math.hypot(disp[i][0], disp[i][1]);
                // A node with no net force stays where it is.
                if (d < 1e-9) continue;
                pos[i][0] += disp[i][0] / d * Math.min(d, temp);
                pos[i][1] += disp[i][1] / d * Math.min(d, temp);
            }
        }
        return pos;
    }

    static double[][] normalize01(double[][] xy) {
        // Uses one scale from the larger span, so the aspect ratio is kept. The longer axis fills
        // [0.04, 0.96] and the shorter one starts at 0.04. For example, spans of 2 in x and 1 in y
        // give a scale of 0.46, so y ends at 0.5.
        int n = xy.length;
        double[][] out = new double[n][2];
        if (n == 0) return out;
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] p : xy) {
            minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
        }
        double span = Math.max(maxX - minX, maxY - minY);
        // If all points coincide the span is treated as 1, which places every point at (0.04,
        // 0.04).
        if (span < 1e-12) span = 1;
        double pad = 0.04;
        double scale = (1 - 2 * pad) / span;
        for (int i = 0; i < n; i++) {
            out[i][0] = pad + (xy[i][0] - minX) * scale;
            out[i][1] = pad + (xy[i][1] - minY) * scale;
        }
        return out;
    }

    // ------------------------------------------------------------------
    // 向量工具
    // ------------------------------------------------------------------

    static double[] normalize(float[] v) {
        // Returns the vector scaled to unit L2 length; a near-zero vector is copied unscaled.
        double[] out = new double[v.length];
        double n = 0;
        for (float x : v) n += x * x;
        n = Math.sqrt(n);
        if (n < 1e-12) n = 1;
        for (int i = 0; i < v.length; i++) out[i] = v[i] / n;
        return out;
    }

    private static double norm(float[] v) {
        double n = 0;
        for (float x : v) n += x * x;
        return Math.sqrt(n);
    }

    /**
     * Iterates over the length of `a`, so `b` must be at least as long.
     */
    private static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) s += a[i] * b[i];
        return s;
    }
}
