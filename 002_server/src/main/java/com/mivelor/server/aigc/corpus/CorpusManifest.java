package com.mivelor.server.aigc.corpus;

import java.util.List;

/**
 * 语料清单 {@code corpus-manifest.json} 的 Java 模型。
 * <p>
 * 顶层形状：
 * <pre>{@code
 * { corpusId, createdAt,
 *   source:{kind,rootName,fileCount},
 *   texts:[{textId,relPath,dir,headings[],chars,body,bodyRef}],
 *   images:[{imageRef,assetPath,dir,siblingTextId,sha256,bytes,dims,vision,status}],
 *   order:[...], stats:{visionCalls,visionCached,visionTokens,skipped,textTruncated} }
 * }</pre>
 * {@code vision} 为 {@link VisionRecord}；无视觉结果时为 {@link VisionRecord#none()}
 * （{@code usableAs:"illustration", confidence:0, source:"none"}）。
 */
public record CorpusManifest(
        String corpusId,
        String createdAt,
        CorpusManifest.Source source,
        List<CorpusManifest.TextEntry> texts,
        List<CorpusManifest.ImageEntry> images,
        List<String> order,                  // 启发式全局顺序
        CorpusManifest.Stats stats
) {

    /** 正文内联的最大字数。 */
    public static final int BODY_INLINE_MAX_CHARS = 2000;

    /**
     * @param kind      来源类型
     * @param rootName  源根目录名
     * @param fileCount 被遍历的文件总数
     */
    public record Source(String kind, String rootName, int fileCount) {
    }

    /**
     * 一篇文本语料。
     *
     * @param textId    文本 id
     * @param relPath   根下相对路径
     * @param dir       相对路径的目录部分
     * @param headings  抽取的标题
     * @param chars     正文字符数
     * @param body      正文（可能为内联前缀）
     * @param bodyRef   外置全文相对路径
     */
    public record TextEntry(
            String textId,
            String relPath,
            String dir,
            List<String> headings,
            int chars,
            String body,
            String bodyRef
    ) {
    }

    /**
     * 一张图片语料。
     *
     * @param imageRef      图片 id
     * @param assetPath     资产相对路径
     * @param dir           原始相对目录部分
     * @param siblingTextId 同目录兄弟文本 id
     * @param sha256        资产字节 sha256
     * @param bytes         资产字节数
     * @param dims          像素尺寸
     * @param vision        视觉记录
     * @param status        状态
     */
    public record ImageEntry(
            String imageRef,
            String assetPath,
            String dir,
            String siblingTextId,
            String sha256,
            long bytes,
            Dims dims,
            VisionRecord vision,
            String status
    ) {
        /**
         * Returns a copy; callers must keep the returned entry since records are immutable.
         */
        public ImageEntry withVision(VisionRecord v, String newStatus) {
            return new ImageEntry(imageRef, assetPath, dir, siblingTextId, sha256, bytes, dims, v, newStatus);
        }

        public ImageEntry withSiblingTextId(String siblingId) {
            return new ImageEntry(imageRef, assetPath, dir, siblingId, sha256, bytes, dims, vision, status);
        }
    }

    public record Dims(int w, int h) {
    }

    /**
     * 视觉记录。{@link #none()} 表示没有视觉结果：分析字段为空、{@code source="none"}。
     */
    public record VisionRecord(
            String caption,
            String ocr,
            List<String> subjects,
            String style,
            List<String> palette,
            String usableAs,
            double confidence,
            String source       // "none" 表示无视觉结果
    ) {
        /** usableAs 的取值表。 */
        public static final java.util.List<String> USABLE_AS_ENUM =
                java.util.List.of("illustration", "screenshot", "diagram", "chart", "character", "environment", "logo", "background");

        public static VisionRecord none() {
            // Uses empty strings and lists rather than nulls so matchers can read fields without
            // null checks; usableAs defaults to "illustration" with confidence 0.
            return new VisionRecord("", "", java.util.List.of(), "", java.util.List.of(),
                    "illustration", 0d, "none");
        }
    }

    /**
     * @param visionCalls   视觉模型调用次数
     * @param visionCached  复用缓存、未发起调用的次数
     * @param visionTokens  消耗的 token
     * @param skipped       跳过的项数
     * @param textTruncated 被截断的文本篇数
     */
    public record Stats(int visionCalls, int visionCached, long visionTokens, int skipped, int textTruncated) {
        /** 4 参构造：textTruncated 取 0。 */
        public Stats(int visionCalls, int visionCached, long visionTokens, int skipped) {
            // Older callers that omit the truncation count get 0.
            this(visionCalls, visionCached, visionTokens, skipped, 0);
        }
    }
}
