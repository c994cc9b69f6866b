package com.mivelor.server.knowledge;

import com.aliyun.odps.agentic.memory.knowledge.DocumentTextExtractor;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/** The shared document text extractor as a Spring component, with the views the studio uses. */
@Component
public class FileTextExtractor extends DocumentTextExtractor {

    /** A result with a one-line description of what was read ("12 页", "5 张幻灯片", ...). */
    public record RichExtraction(ExtractResult result, String meta) {
    }

    public RichExtraction extractRich(Path file) {
        ExtractResult result = extract(file);
        if (!result.ok()) return new RichExtraction(result, null);
        List<AnchorSpan> anchors = result.anchors();
        String meta;
        if (anchors.stream().anyMatch(a -> a.slideNo() != null)) {
            meta = anchors.size() + " 张幻灯片";
        } else if (anchors.stream().anyMatch(a -> a.pageNo() != null)) {
            meta = anchors.size() + " 页";
        } else if (anchors.stream().anyMatch(a -> a.sheet() != null)) {
            meta = anchors.size() + " 个工作表";
        } else {
            meta = (result.text() == null ? 0 : result.text().length()) + " 字符";
        }
        return new RichExtraction(result, meta);
    }

    /** The text of each slide, by slide number. */
    public static Map<Integer, String> slideTextsByNumber(ExtractResult result) {
        Map<Integer, String> out = new LinkedHashMap<>();
        if (result == null || result.text() == null) return out;
        List<String> lines = result.text().lines().toList();
        for (AnchorSpan a : result.anchors()) {
            if (a.slideNo() == null) continue;
            String text = String.join("\n", lines.subList(Math.min(a.lineStart(), lines.size()),
                    Math.min(a.lineEnd(), lines.size())));
            out.merge(a.slideNo(), text, (x, y) -> x + "\n" + y);
        }
        return out;
    }
}
