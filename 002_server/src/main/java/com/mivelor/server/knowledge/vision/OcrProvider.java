package com.mivelor.server.knowledge.vision;

import java.nio.file.Path;
import java.util.List;

/**
 * OCR 后端抽象。系统 OCR(Mac Vision / Windows WinRT)是图像识别通道;
 * 无可用后端时(Linux/关闭)视觉阶段降级,文档仍索引文字,仅无视觉块。
 */
public interface OcrProvider {

    /** 后端名。 */
    String name();

    /** 可用性探测。不可用 → 视觉阶段跳过。 */
    OcrCapability probe();

    /**
     * 批量 OCR。每个结果通过 {@link OcrResult#image()} 对应到输入图片。
     */
    List<OcrResult> ocr(List<Path> images) throws Exception;

    /** 探测结果。 */
    record OcrCapability(boolean available, String reason) {
    }

    /**
     * 单图 OCR 结果。error != null 代表该图 OCR 失败;
     * text 空 + error null = 该图无文字。
     */
    record OcrResult(Path image, String text, Double confidence, String error) {
        public boolean ok() {
            // Blank text counts as not ok, so a successful OCR with no text is skipped by callers
            // that test ok().
            return error == null && text != null && !text.isBlank();
        }
    }
}
