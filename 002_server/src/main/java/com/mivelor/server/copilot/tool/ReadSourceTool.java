/*
 * Reads the bound draft's source file and returns its lines numbered, wrapped in a JSON envelope
 * with the draft language and total line count. execute resolves the file from the draft directory
 * and the draft's source path, reads the whole text, and builds either a full listing of at most
 * 400 lines or a clamped window between startLine and endLine. Results are cached per thread,
 * keyed by draft id, window bounds and a fingerprint of the text, so a repeat call on unchanged
 * text returns the stored result. Each successful read, cached or fresh, is recorded with the
 * context's FileReadTracker when one is present.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.FileReadTracker;
import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.aliyun.odps.agentic.tool.builtin.ReadTool;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.udf.service.UdfDraftService;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * readSourceWindow — structured source reading with line window support.
 *
 * <p>Differences from the {@code read} built-in tool:
 * <ul>
 *   <li>Accepts no path arg — always reads the current draft's source file
 *   <li>Returns a JSON envelope with line count and language metadata
 *   <li>Supports {@code startLine}/{@code endLine} windowed reads for large files
 * </ul>
 */
@Component
public class ReadSourceTool implements ToolDef {

    /**
     * Shared mapper, used both to build the parameter schema and to serialize the ReadResult
     * envelope.
     */
    private static final ObjectMapper M = new ObjectMapper();
    /**
     * A read with neither bound set is refused with RANGE_TOO_LARGE above this count rather than
     * truncated; windowed reads are not subject to it.
     */
    private static final int MAX_FULL_READ_LINES = 400;
    /**
     * When the cache reaches this many entries it is emptied wholesale before the next insert, not
     * trimmed one entry at a time.
     */
    private static final int MAX_CACHE_SIZE = 10;

    /**
     * Each thread has its own map, so a result cached on one thread is never returned on another.
     */
    private static final ThreadLocal<Map<CacheKey, ToolResult>> READ_CACHE =
            ThreadLocal.withInitial(HashMap::new);

    /**
     * Because the fingerprint of the text is part of the key, any edit to the file yields a new
     * key. Null bounds are kept as-is, so a full read and an explicit 1..N window are cached
     * separately.
     */
    private record CacheKey(String draftId, Integer startLine, Integer endLine, String sourceHash) {}

    private final UdfDraftService drafts;

    public ReadSourceTool(UdfDraftService drafts) {
        this.drafts = drafts;
    }

    @Override
    public String getId() {
        return "readSourceWindow";
    }

    @Override
    public String getDescription() {
        return "Read the current UDF/script source code. Returns line-numbered content. "
                + "Without arguments returns the full file (up to 400 lines). "
                + "Use startLine/endLine for windowed reads on large files.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        var schema = M.createObjectNode();
        schema.put("type", "object");
        var props = schema.putObject("properties");
        props.putObject("startLine").put("type", "integer")
                .put("description", "1-based start line (inclusive)");
        props.putObject("endLine").put("type", "integer")
                .put("description", "1-based end line (inclusive)");
        // Empty required list: both bounds are optional, and a call with no arguments means a full
        // read.
        schema.putArray("required");
        return schema;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        var extra = CopilotToolExtra.from(context);
        // The id is needed to locate the draft directory, and the draft supplies the source path
        // and language.
        if (extra.draftId() == null || extra.draft() == null) {
            return ToolResult.error("No UDF draft context available. "
                    + "Use the 'read' tool with the file path instead.");
        }
        if (extra.draft().sourcePath() == null) {
            return ToolResult.error("UDF source file not yet created. "
                    + "The source file path is not set for this draft.");
        }

        var draftDir = drafts.getDraftDir(extra.draftId());
        var p = draftDir.resolve(extra.draft().sourcePath());
        if (!Files.exists(p)) {
            return ToolResult.error("Source file not found at: " + p
                    + ". The file may not have been created yet.");
        }

        try {
            // A present but non-numeric value becomes 0 through asInt; a 0 startLine is later
            // clamped to 1, while a 0 endLine yields INVALID_RANGE.
            Integer startLine = args.has("startLine") ? args.get("startLine").asInt() : null;
            Integer endLine = args.has("endLine") ? args.get("endLine").asInt() : null;

            // The whole file is read even for a window, since the fingerprint, the total line
            // count and the exact window all need the full text.
            var source = Files.readString(p);
            var tracker = FileReadTracker.from(context);

            var cacheKey = new CacheKey(extra.draftId(), startLine, endLine,
                    FileReadTracker.fingerprint(source));
            var cache = READ_CACHE.get();
            var cached = cache.get(cacheKey);
            // A hit still marks the file as read, so the tracker sees the same effect as after a
            // fresh read.
            if (cached != null) {
                if (tracker != null) tracker.markRead(p.toAbsolutePath().normalize().toString(), source);
                return cached;
            }

            var lines = source.lines().toList();
            // String.lines drops a final terminator but keeps a blank last line, so "a\n\n" gives
            // ["a", ""]; that trailing empty entry is removed here and totalLines becomes 1.
            if (!lines.isEmpty() && lines.getLast().isEmpty()) {
                lines = lines.subList(0, lines.size() - 1);
            }
            var totalLines = lines.size();

            if (startLine == null && endLine == null) {
                if (totalLines > MAX_FULL_READ_LINES) {
                    return ToolResult.error("RANGE_TOO_LARGE: file has " + totalLines
                            + " lines. Use startLine/endLine to read a window.");
                }
                var content = formatNumbered(lines, 1);
                var envelope = new ReadResult(extra.draft().language(), totalLines, content,
                        source.contains("\r") ? ReadTool.exactWindow(source, 1, totalLines) : null);
                var result = ToolResult.success("readSourceWindow", M.writeValueAsString(envelope));
                cacheResult(cache, cacheKey, result);
                if (tracker != null) tracker.markRead(p.toAbsolutePath().normalize().toString(), source);
                return result;
            }

            // Missing bounds default to the file edges and out-of-range bounds are clamped. On a
            // 500-line file, startLine 350 alone reads 350..500, and endLine 900 becomes 500.
            var start = startLine != null ? startLine : 1;
            var end = endLine != null ? endLine : totalLines;
            if (start < 1) start = 1;
            if (end > totalLines) end = totalLines;
            // Reached when the clamped start lies after the clamped end, such as start 10 with end
            // 5, or any window on an empty file, where end is clamped to 0.
            if (start > end) {
                return ToolResult.error("INVALID_RANGE: startLine > endLine");
            }
            // subList is 0-based with an exclusive end, so the 1-based inclusive window 3..5 maps
            // to indices 2, 3 and 4.
            var slice = lines.subList(start - 1, end);
            var content = formatNumbered(slice, start);
            var envelope = new ReadResult(extra.draft().language(), totalLines, content,
                    source.contains("\r") ? ReadTool.exactWindow(source, start, end) : null);
            var result = ToolResult.success("readSourceWindow", M.writeValueAsString(envelope));
            cacheResult(cache, cacheKey, result);
            if (tracker != null) tracker.markRead(p.toAbsolutePath().normalize().toString(), source);
            return result;
        } catch (Exception e) {
            return ToolResult.error("READ_FAILED: " + e.getMessage());
        }
    }

    private void cacheResult(Map<CacheKey, ToolResult> cache, CacheKey key, ToolResult result) {
        if (cache.size() >= MAX_CACHE_SIZE) {
            cache.clear();
        }
        cache.put(key, result);
    }

    /**
     * Each line is prefixed with its 1-based number and a tab and is ended with a newline;
     * startNum 3 with ["x","y"] gives "3\tx\n4\ty\n".
     */
    private String formatNumbered(List<String> lines, int startNum) {
        var sb = new StringBuilder();
        for (var i = 0; i < lines.size(); i++) {
            sb.append(startNum + i).append('\t').append(lines.get(i)).append('\n');
        }
        return sb.toString();
    }

    /**
     * Envelope serialized as the tool's success payload.
     */
    record ReadResult(String language, int totalLines, String content,
                      @JsonInclude(JsonInclude.Include.NON_NULL) String exactSource) {}
}
