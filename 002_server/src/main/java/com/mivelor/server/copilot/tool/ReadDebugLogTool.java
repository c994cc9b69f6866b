/*
 * Copilot tool that returns the output of a debug run for the current draft, either a named
 * session or the newest one. It loads the history row and splits its log file into stdout and
 * stderr by line prefix. It keeps only the tail of each stream and returns status, both streams
 * and the input row count as JSON. An unknown session, or a session belonging to another draft,
 * yields a NONE result rather than an error.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.udf.storage.UdfDebugHistoryEntity;
import com.mivelor.server.udf.storage.UdfDebugHistoryRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ReadDebugLogTool implements ToolDef {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Character cap applied to each stream separately, so a result can carry up to twice this many
     * characters of log text.
     */
    private static final int MAX_CHARS = 4096;

    private final UdfDebugHistoryRepository repo;

    public ReadDebugLogTool(UdfDebugHistoryRepository repo) {
        this.repo = repo;
    }

    @Override public String getId() { return "readDebugLog"; }

    @Override
    public String getDescription() {
        return "Read the output log from the last debug/run session.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode schema = MAPPER.createObjectNode();
        schema.put("type", "object");
        ObjectNode props = schema.putObject("properties");
        props.putObject("sessionId").put("type", "string").put("description", "Specific debug session ID (optional, defaults to latest)");
        schema.putArray("required");
        return schema;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        var extra = CopilotToolExtra.from(context);
        try {
            String sessionId = ToolDef.extractString(args, "sessionId", "session_id");
            Optional<UdfDebugHistoryEntity> opt;
            // An explicit session id is looked up directly and kept only if it belongs to
            // the current draft.
            if (sessionId != null) {
                opt = repo.findById(sessionId)
                        .filter(h -> Objects.equals(h.draftId(), extra.draftId()));
            } else {
                opt = repo.findLatestByDraftId(extra.draftId());
            }
            if (opt.isEmpty()) {
                // The empty result keeps the same four keys as a normal result, so callers read
                // both shapes the same way.
                return ToolResult.success("readDebugLog", MAPPER.writeValueAsString(
                        Map.of("status", "NONE", "stdout", "", "stderr", "", "rowCount", 0)));
            }
            var history = opt.get();

            // Read log file by prefix
            String logPath = history.logPath();
            StringBuilder stdout = new StringBuilder();
            StringBuilder stderr = new StringBuilder();
            boolean truncated = false;
            // When the log path is missing or the file does not exist, the history status is still
            // returned, with empty streams.
            if (logPath != null && Files.exists(Path.of(logPath))) {
                // Each line's four-character prefix is stripped. For example, "ERR boom" adds boom
                // to stderr and "OUT hi" adds hi to stdout, while a line with neither prefix goes
                // to stdout whole.
                for (String line : Files.readAllLines(Path.of(logPath))) {
                    if (line.startsWith("ERR ")) {
                        stderr.append(line.substring(4)).append('\n');
                    } else if (line.startsWith("OUT ")) {
                        stdout.append(line.substring(4)).append('\n');
                    } else {
                        stdout.append(line).append('\n');
                    }
                }
                // Truncate to last MAX_CHARS
                if (stdout.length() > MAX_CHARS) {
                    // Characters are dropped from the front so the most recent output survives.
                    // For example, 5000 characters keep the last 4096.
                    stdout.delete(0, stdout.length() - MAX_CHARS);
                    truncated = true;
                }
                if (stderr.length() > MAX_CHARS) {
                    // stderr is capped on its own, independent of how much stdout was kept.
                    stderr.delete(0, stderr.length() - MAX_CHARS);
                    truncated = true;
                }
            }

            // Map.of rejects null values, which is why status and row count get fallbacks.
            var result = Map.of(
                    "status", history.status() != null ? history.status() : "UNKNOWN",
                    "stdout", stdout.toString(),
                    "stderr", stderr.toString(),
                    "rowCount", history.inputRowCount() != null ? history.inputRowCount().intValue() : 0
            );
            // Truncation is reported only in the title, not in the JSON body.
            String title = truncated ? "readDebugLog (truncated)" : "readDebugLog";
            return ToolResult.success(title, MAPPER.writeValueAsString(result));
        } catch (Exception e) {
            return ToolResult.error("READ_FAILED: " + e.getMessage());
        }
    }
}
