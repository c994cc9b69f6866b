package com.mivelor.server.aigc.corpus;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 兄弟文本匹配 + 全局排序：产出图片的兄弟文本映射与文件顺序。
 */
public final class CorpusGrouper {

    private CorpusGrouper() {}

    /** 自然排序的数字段：把 {@code chapter2.md} 排在 {@code chapter10.md} 前。 */
    private static final Pattern DIGIT_RUN = Pattern.compile("(\\d+)");

    /**
     * 按<b>文件路径</b>自然排序（数字段按数值比较），供本类 {@link #buildOrder} / {@link #assignSiblingTexts} 复用。
     * 纯字典序会把 {@code chapter10} 排到 {@code chapter2} 前。
     */
    public static final Comparator<String> NATURAL_ORDER = (a, b) -> {
        // Null paths are treated as empty strings, so null sorts with "".
        Matcher ma = DIGIT_RUN.matcher(a == null ? "" : a);
        Matcher mb = DIGIT_RUN.matcher(b == null ? "" : b);
        int pa = 0, pb = 0;
        String sa = a == null ? "" : a;
        String sb = b == null ? "" : b;
        while (true) {
            boolean fa = ma.find(pa);
            boolean fb = mb.find(pb);
            if (!fa && !fb) {
                // No more digit runs on either side: the remaining tails are compared as plain
                // text.
                int c = sa.substring(pa).compareTo(sb.substring(pb));
                // 数值相同但写法不同（如前导零）时按总长度区分
                return c != 0 ? c : Integer.compare(sa.length(), sb.length());
            }
            // When only one side has digit runs left, its text before the digits is compared with
            // the other side's tail; on a tie the side that ran out of digit runs sorts earlier.
            if (!fa || !fb) {
                int t = sa.substring(pa, fa ? ma.start() : sa.length())
                        .compareTo(sb.substring(pb, fb ? mb.start() : sb.length()));
                if (t != 0) return t;
                return fa ? 1 : -1;
            }
            // 比较数字段之前的【纯文本】前缀——不含上一个数字段，避免数字前缀污染字典序。
            int c = sa.substring(pa, ma.start()).compareTo(sb.substring(pb, mb.start()));
            if (c != 0) return c;
            // Digit runs are compared as arbitrary-precision integers, so runs of any length work;
            // e.g. "img2" vs "img10" compares 2 < 10.
            int cmp = new BigInteger(ma.group(1)).compareTo(new BigInteger(mb.group(1)));
            if (cmp != 0) return cmp;
            pa = ma.end();
            pb = mb.end();
        }
    };

    /**
     * 兄弟文本匹配：图片 X 的 {@code siblingTextId} = 「同目录」（dir 相等）下文件路径自然序最靠前的文本；
     * 若无同目录文本则没有兄弟文本。返回 {@code imageRef → textId} 的映射（无 sibling 的图不进 map）。
     */
    public static Map<String, String> assignSiblingTexts(List<CorpusManifest.TextEntry> texts, List<CorpusManifest.ImageEntry> images) {
        Map<String, List<CorpusManifest.TextEntry>> byDir = new LinkedHashMap<>();
        for (CorpusManifest.TextEntry t : texts) {
            // A null dir is grouped with root-level entries under "".
            byDir.computeIfAbsent(t.dir() == null ? "" : t.dir(), k -> new ArrayList<>()).add(t);
        }
        // 每个目录用文件路径自然序，最靠前者即 sibling
        byDir.values().forEach(list -> list.sort(Comparator.comparing(CorpusManifest.TextEntry::relPath, NATURAL_ORDER)));

        Map<String, String> out = new LinkedHashMap<>();
        for (CorpusManifest.ImageEntry img : images) {
            List<CorpusManifest.TextEntry> sameDir = byDir.get(img.dir() == null ? "" : img.dir());
            if (sameDir != null && !sameDir.isEmpty()) {
                // Only the first text in the image's own directory is used; parent directories are
                // not searched.
                out.put(img.imageRef(), sameDir.get(0).textId());
            }
        }
        return out;
    }

    /**
     * 构建全局排序：先按目录分块（自然序），块内（文件、图）按其路径自然序。让 {@code chapter2.md} 排在
     * {@code chapter10.md} 前、图片按 {@code img-2 < img-10}——纯字典序做不到这点。
     */
    public static List<String> buildOrder(List<CorpusManifest.TextEntry> texts, List<CorpusManifest.ImageEntry> images) {
        List<CorpusManifest.TextEntry> ts = new ArrayList<>(texts);
        ts.sort(Comparator.comparing((CorpusManifest.TextEntry t) -> t.dir() == null ? "" : t.dir(), NATURAL_ORDER)
                .thenComparing(CorpusManifest.TextEntry::relPath, NATURAL_ORDER));
        List<CorpusManifest.ImageEntry> is = new ArrayList<>(images);
        is.sort(Comparator.comparing((CorpusManifest.ImageEntry i) -> i.dir() == null ? "" : i.dir(), NATURAL_ORDER)
                .thenComparing(CorpusManifest.ImageEntry::assetPath, NATURAL_ORDER));

        // 目录分块（自然序）；块内先文件后图。
        Map<String, List<String>> byDir = new LinkedHashMap<>();
        for (CorpusManifest.TextEntry t : ts) {
            // Because texts are added to each block before images, every directory lists its texts
            // first, then its images.
            byDir.computeIfAbsent(t.dir() == null ? "" : t.dir(), k -> new ArrayList<>()).add(t.textId());
        }
        for (CorpusManifest.ImageEntry i : is) {
            byDir.computeIfAbsent(i.dir() == null ? "" : i.dir(), k -> new ArrayList<>()).add(i.imageRef());
        }
        List<String> dirs = new ArrayList<>(byDir.keySet());
        // Directory blocks are re-sorted here since insertion order follows texts first and could
        // miss image-only directories' natural position.
        dirs.sort(NATURAL_ORDER);

        List<String> order = new ArrayList<>();
        for (String d : dirs) {
            order.addAll(byDir.get(d));
        }
        return order;
    }

    public static String dirOf(String relPath) {
        if (relPath == null) return "";
        // Backslashes are normalized so Windows paths yield the same dir; "a/b/c.md" gives "a/b",
        // a bare file name gives "".
        String n = relPath.replace('\\', '/');
        int idx = n.lastIndexOf('/');
        return idx < 0 ? "" : n.substring(0, idx);
    }
}
