/*
 * Scores every slide spec against every corpus image using only in-memory text statistics. Both
 * sides become sparse term-to-weight maps: slide text fields are weighted by key, and images
 * combine their vision record with words from their path. Tokens are CJK bigrams or whole
 * alphanumeric words. rank compares each pair by cosine, drops pairs below TAU, adds a small
 * layout-versus-usableAs bonus and sorts the rest by score. All methods are static and share no
 * mutable state.
 */
package com.mivelor.server.aigc.corpus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <b>纯数学</b>的页↔图启发式匹配（零 I/O、零 LLM）。
 * <p>
 * <b>不确定时不硬配</b>：相似度低于阈值的页↔图组合不作为候选。
 * <p>
 * 相似度 = 页向量与图向量的<b>余弦</b>，再加一个<b>布局×类型</b>先验小加成。
 */
final class CorpusImageMatcher {

    private CorpusImageMatcher() {
    }

    /** 页↔图余弦最低阈值，低于则不作为候选。 */
    static final double TAU = 0.055;

    /** 内容类 layout：偏好「事实图」（截图/图表/示意图）。 */
    private static final Set<String> CONTENT_LAYOUTS = Set.of(
            "title-content", "image-text", "image-grid", "image-full", "two-column",
            "capability", "scenario", "infographic", "feature-list", "chart-insight",
            "timeline", "band-flow", "band-matrix", "band-stack");

    /** 氛围/留白类 layout：偏好「插画/环境」而非截图。 */
    private static final Set<String> CHROME_LAYOUTS = Set.of(
            "title", "agenda", "section", "transition", "closing", "quote");

    /** 页 spec 文本键的字段权重（title / 主文本更显著；备注更弱）。 */
    private static double keyWeight(String key) {
        // The weight multiplies every token of that field; e.g. a title 勾股定理 adds 1.4 to each of
        // its three bigrams.
        return switch (key) {
            case "title" -> 1.4;
            case "imagePrompt", "imagePrompts" -> 1.1;   // 期望画面的描述，信息量高
            case "subtitle", "bullets", "groups", "compare", "items" -> 1.0;
            case "aside" -> 0.8;
            case "notes" -> 0.5;
            default -> 0.9;
        };
    }

    /** 遍历页 spec 时跳过的键（layout 只用作加分，不参与文本匹配；引用字段不是正文）。 */
    private static final Set<String> SKIP_KEYS = Set.of(
            "layout", "imageRef", "imageRefs", "imageKind", "sectionNo", "corpusImage", "corpusImages");

    /** 页 spec → 词→权重 向量。 */
    static Map<String, Double> pageVector(Map<String, Object> slide) {
        // Only top-level keys pick the weight here; nested maps get theirs in collect.
        Map<String, Double> v = new HashMap<>();
        if (slide == null) return v;
        for (Map.Entry<String, Object> e : slide.entrySet()) {
            if (SKIP_KEYS.contains(e.getKey())) continue;
            collect(e.getValue(), keyWeight(e.getKey()), v);
        }
        return v;
    }

    /**
     * 图 → 向量：视觉记录（caption/subjects 最强、ocr 次之）+ <b>文件名/目录(dir)</b>词。文件名是语义提示
     * （如 {@code 02勾股定理/图片/定理证明-图片.webp}→「勾股定理」），用 0.7 权重与 vision 共同投票。
     */
    static Map<String, Double> imageVector(CorpusManifest.ImageEntry img) {
        // An image with no vision and no path yields an empty map, whose cosine with any page is
        // 0, so it never passes TAU.
        Map<String, Double> v = new HashMap<>();
        if (img == null) return v;
        CorpusManifest.VisionRecord vis = img.vision();
        if (vis != null) {
            collect(vis.caption(), 1.0, v);
            collect(vis.subjects(), 1.0, v);
            collect(vis.ocr(), 0.5, v);
        }
        collect(pathWords(img.assetPath()), 0.7, v);   // 文件名：语义提示，与 vision 共同投票
        collect(pathWords(img.dir()), 0.7, v);         // 目录名（如「勾股定理」）
        return v;
    }

    /** 路径 → 词：按目录分段、去扩展名、去「01-插图 / 02 关键词」式数字序号前缀、把 { _ - } 转空格，保留中文片段。 */
    private static String pathWords(String path) {
        // Trace: 01-插图 drops its prefix to 插图, but 02勾股定理 keeps its digits because the pattern
        // needs a separator after them; 定理证明-图片.webp becomes 定理证明 图片.
        if (path == null || path.isBlank()) return "";
        String s = path.replace('\\', '/');
        StringBuilder sb = new StringBuilder();
        for (String seg : s.split("/")) {
            int dot = seg.lastIndexOf('.');
            // dot > 0 leaves names that start with a dot, such as .env, unchanged.
            if (dot > 0) seg = seg.substring(0, dot);                          // 去扩展名
            seg = seg.replaceAll("^[0-9]{1,3}[-_. ]+", "");                    // 去前导序号 "01-" / "02 "
            sb.append(seg.replace('_', ' ').replace('-', ' ')).append(' ');
        }
        return sb.toString();
    }

    /** 递归从任意值收集 词→weight（String 才切词；Number/Boolean 跳过——别把 spec 里的整数当词）。 */
    private static void collect(Object node, double w, Map<String, Double> out) {
        // Lists pass their weight to each element; values of any type other than String, List or
        // Map add nothing.
        if (node == null) return;
        if (node instanceof String s) {
            addTokens(s, w, out);
        } else if (node instanceof Number || node instanceof Boolean) {
            // 跳过数字与布尔值
        } else if (node instanceof List<?> list) {
            for (Object o : list) collect(o, w, out);
        } else if (node instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                // Skip keys apply at every depth, and a nested key's weight can only lower the
                // inherited one: notes under title gives 0.5, and title under notes stays 0.5.
                if (SKIP_KEYS.contains(String.valueOf(e.getKey()))) continue;
                // 嵌套 Map 继续下钻，取外层权重与本键权重的较小者（保守）
                collect(e.getValue(), Math.min(w, keyWeight(String.valueOf(e.getKey()))), out);
            }
        }
    }

    /**
     * 追加词频：中文连续段取<b>二字符滑窗</b>（单字段则取该字），ASCII 字母数字连续段取<b>整词</b>（至少两字符）；
     * 标点/空白作分隔。
     */
    private static void addTokens(String text, double w, Map<String, Double> out) {
        if (text == null || text.isBlank()) return;
        // Lowercasing makes ASCII tokens case-insensitive, so PPT and ppt merge.
        String s = text.toLowerCase();
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            // Example: 勾股定理 yields 勾股, 股定 and 定理, while a lone 图 between separators is kept as one
            // character.
            if (isCjk(c)) {
                int j = i;
                while (j < n && isCjk(s.charAt(j))) j++;
                String run = s.substring(i, j);
                if (run.length() == 1) {
                    out.merge(run, w, Double::sum);
                } else {
                    for (int k = 0; k + 1 < run.length(); k++) {
                        out.merge(run.substring(k, k + 2), w, Double::sum);
                    }
                }
                i = j;
            } else if (Character.isLetterOrDigit(c)) {
                int j = i;
                while (j < n && Character.isLetterOrDigit(s.charAt(j)) && !isCjk(s.charAt(j))) j++;
                String run = s.substring(i, j);
                if (run.length() >= 2) {     // 丢弃单字母/数字（噪声）
                    out.merge(run, w, Double::sum);
                }
                i = j;
            } else {
                i++;                         // 分隔符
            }
        }
    }

    /**
     * Only these three ideograph ranges count; kana and Hangul lie outside them and go through the
     * letter branch as whole words.
     */
    private static boolean isCjk(char c) {
        return (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF) || (c >= 0xF900 && c <= 0xFAFF);
    }

    /** 稀疏向量余弦相似度（点积遍历较小者）。 */
    static double cosine(Map<String, Double> a, Map<String, Double> b) {
        if (a.isEmpty() || b.isEmpty()) return 0d;
        // Iterating the smaller map bounds the dot-product cost; the norms still cover both full
        // maps.
        Map<String, Double> small = a.size() <= b.size() ? a : b;
        Map<String, Double> big = small == a ? b : a;
        double dot = 0d;
        for (Map.Entry<String, Double> e : small.entrySet()) {
            Double o = big.get(e.getKey());
            if (o != null) dot += e.getValue() * o;
        }
        // With no shared term it returns 0 without computing norms.
        if (dot == 0d) return 0d;
        double na = 0d, nb = 0d;
        for (double x : a.values()) na += x * x;
        for (double x : b.values()) nb += x * x;
        // All weights are positive, so the result lies in (0, 1]. Example: {勾股:1.4} against
        // {勾股:0.7, 图片:0.7} gives 0.98 / sqrt(1.96 × 0.98) ≈ 0.707.
        return dot / Math.sqrt(na * nb);
    }

    /** 布局×类型 先验小加成：内容↔事实图（+0.03），氛围类↔插画/环境（+0.03），氛围类↔事实图（-0.03），其余不调。 */
    private static final double KIND_BONUS = 0.03;

    /**
     * Layouts in neither set, and usableAs values such as logo, character or background, get 0.
     * Example: chart-insight with chart gives +0.03, and section with screenshot gives -0.03.
     */
    static double kindBonus(String layout, String usableAs) {
        if (layout == null || usableAs == null) return 0d;
        boolean content = CONTENT_LAYOUTS.contains(layout);
        boolean chrome = CHROME_LAYOUTS.contains(layout);
        boolean factual = "screenshot".equals(usableAs) || "diagram".equals(usableAs) || "chart".equals(usableAs);
        boolean ambient = "illustration".equals(usableAs) || "environment".equals(usableAs);
        if (factual && content) return KIND_BONUS;
        if (ambient && chrome) return KIND_BONUS;
        if (factual && chrome) return -KIND_BONUS;       // 氛围类页不配事实图
        return 0d;
    }

    /** 一次匹配结果。 */
    record Pair(int slideIdx, int imageIdx, double score) {
    }

    /**
     * 对全部 (页,图) 打分，返回余弦 <b>≥{@link #TAU}</b> 的候选，降序（分数相同按 slide/image 序稳定）。
     *
     * @param slides  页 spec
     * @param images  Manifest 图
     */
    static List<Pair> rank(List<Map<String, Object>> slides, List<CorpusManifest.ImageEntry> images) {
        // Vectors are built once per slide and per image, so tokenizing is linear and only the
        // cosine runs for every pair.
        List<Map<String, Double>> pv = new ArrayList<>(slides.size());
        for (Map<String, Object> s : slides) pv.add(pageVector(s));
        List<Map<String, Double>> iv = new ArrayList<>(images.size());
        for (CorpusManifest.ImageEntry img : images) iv.add(imageVector(img));

        List<Pair> pairs = new ArrayList<>();
        for (int si = 0; si < slides.size(); si++) {
            // A missing or non-string layout becomes null and gets no bonus.
            String layout = slides.get(si).get("layout") instanceof String l ? l : null;
            for (int ii = 0; ii < images.size(); ii++) {
                double cos = cosine(pv.get(si), iv.get(ii));
                // The threshold applies to the raw cosine before the bonus: a cosine of 0.06 with
                // the -0.03 penalty is still kept at 0.03, while 0.05 plus 0.03 is dropped.
                if (cos < TAU) continue;
                CorpusManifest.VisionRecord v = images.get(ii).vision();
                // Images without a vision record get no bonus.
                double score = cos + kindBonus(layout, v == null ? null : v.usableAs());
                pairs.add(new Pair(si, ii, score));
            }
        }
        // 降序；同分按 slideIdx、imageIdx 稳定（可复现）。
        pairs.sort((x, y) -> {
            // Comparing y before x gives descending score.
            int c = Double.compare(y.score, x.score);
            if (c != 0) return c;
            c = Integer.compare(x.slideIdx, y.slideIdx);
            return c != 0 ? c : Integer.compare(x.imageIdx, y.imageIdx);
        });
        // A slide or image can appear in many pairs; nothing here enforces a one-to-one
        // assignment.
        return pairs;
    }
}
