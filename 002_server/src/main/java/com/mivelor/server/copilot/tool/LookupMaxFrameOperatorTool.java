/*
 * Copilot tool that runs a bundled Python lookup script for documented MaxFrame operators and
 * returns the script's standard output. execute checks action, query and section against fixed
 * sets and limits. It then confirms that the script file exists and that a Python interpreter can
 * be located. Next it builds an argument list and runs it through ProcessRunner with a ten-second
 * timeout. Timeout, non-zero exit, interruption and other exceptions each map to their own error
 * code, and returned stdout and stderr text are cut to a fixed length.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.udf.runtime.ProcessRunner;
import com.mivelor.server.udf.runtime.PythonLocator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Executes the bundled operator lookup script through a read-only, timeout-bounded adapter.
 */
@Component
public class LookupMaxFrameOperatorTool implements ToolDef {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Passed to ProcessRunner on each run. The LOOKUP_TIMEOUT message hard-codes the same 10
     * seconds, so the two must change together.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * Upper bound on the query's length() in UTF-16 chars. Longer queries are rejected, not
     * truncated.
     */
    private static final int MAX_QUERY_LENGTH = 256;
    /**
     * Maximum characters of script output or error text returned. Anything longer is cut and a
     * marker line is appended.
     */
    private static final int MAX_OUTPUT_LENGTH = 60_000;
    private static final Set<String> ACTIONS = Set.of("search", "info");
    /**
     * Values are compared after trimming and lower-casing. This set mirrors the section enum
     * advertised in getParametersSchema, so the two lists must stay in step.
     */
    private static final Set<String> SECTIONS = Set.of("signature", "description", "params", "parameters",
            "returns", "return_type", "see_also", "notes", "examples", "warnings", "references");

    private final Path scriptPath;
    private final PythonLocator pythonLocator;
    private final ProcessRunner processRunner;

    public LookupMaxFrameOperatorTool(
            @Value("${maxquery.data.dir:${user.home}/.maxquery}") String dataDir,
            PythonLocator pythonLocator,
            ProcessRunner processRunner) {
        this.scriptPath = Path.of(dataDir).toAbsolutePath().normalize()
                .resolve("copilot").resolve("bundled-skills")
                .resolve("alibabacloud-odps-maxframe-coding")
                .resolve("scripts").resolve("lookup_operator.py");
        this.pythonLocator = pythonLocator;
        this.processRunner = processRunner;
    }

    @Override public String getId() { return "lookupMaxFrameOperator"; }

    @Override
    public String getDescription() {
        return "Execute the bundled MaxFrame skill's scripts/lookup_operator.py through a read-only restricted adapter. "
                + "Use action=search to discover documented operators and action=info to read an operator's signature, "
                + "parameters, examples, or notes.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode schema = MAPPER.createObjectNode();
        schema.put("type", "object");
        ObjectNode props = schema.putObject("properties");
        props.putObject("action").put("type", "string").putArray("enum").add("search").add("info");
        props.putObject("query").put("type", "string").put("description", "Search term or documented operator name");
        props.putObject("section").put("type", "string")
                .put("description", "Optional for info: signature, params, examples, notes, etc.")
                .putArray("enum")
                .add("signature").add("description").add("params").add("parameters")
                .add("returns").add("return_type").add("see_also").add("notes")
                .add("examples").add("warnings").add("references");
        props.putObject("nameOnly").put("type", "boolean")
                .put("description", "For search only, search operator names without documentation text");
        schema.putArray("required").add("action").add("query");
        return schema;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        // action and section are trimmed and lower-cased, and become empty strings when absent or
        // non-text. query keeps its exact text because it is passed to the script verbatim.
        String action = normalizedText(args, "action");
        String query = text(args, "query");
        String section = normalizedText(args, "section");

        // An empty action also fails here, because the set holds only search and info.
        if (!ACTIONS.contains(action)) {
            return ToolResult.error("INVALID_ACTION: action must be search or info");
        }
        if (query == null || query.isBlank()) {
            return ToolResult.error("INVALID_QUERY: query is required");
        }
        // The query becomes a single process argument, so it must be one line with no NUL
        // character.
        if (query.length() > MAX_QUERY_LENGTH || query.indexOf('\0') >= 0
                || query.indexOf('\n') >= 0 || query.indexOf('\r') >= 0) {
            return ToolResult.error("INVALID_QUERY: query must be a single line of at most "
                    + MAX_QUERY_LENGTH + " characters");
        }
        // A section is accepted only with action info and only from SECTIONS. For example, action
        // search with section examples is rejected.
        if (!section.isEmpty() && (!"info".equals(action) || !SECTIONS.contains(section))) {
            return ToolResult.error("INVALID_SECTION: section is only supported for info and must be one of "
                    + SECTIONS);
        }
        // File presence is checked on every call, so a skill installed later is picked up without
        // a restart.
        if (!Files.isRegularFile(scriptPath)) {
            return ToolResult.error("LOOKUP_UNAVAILABLE: bundled MaxFrame skill is not installed");
        }

        Path python = pythonLocator.locate().orElse(null);
        if (python == null) {
            return ToolResult.error("LOOKUP_UNAVAILABLE: Python 3 was not found");
        }

        // Argument order is the interpreter, the script, then action and query as positionals,
        // followed by the optional flags.
        List<String> command = new ArrayList<>();
        command.add(python.toString());
        command.add(scriptPath.toString());
        command.add(action);
        command.add(query);
        // nameOnly applies only to search, defaults to false when missing, and is ignored for
        // info.
        if ("search".equals(action) && args.path("nameOnly").asBoolean(false)) {
            command.add("--name-only");
        }
        if (!section.isEmpty()) {
            command.add("--section");
            command.add(section);
        }

        try {
            ProcessRunner.Result result = processRunner.run(command, TIMEOUT);
            // Timeout is checked before the exit code, so a process stopped by the timeout is
            // reported as a timeout rather than a failure.
            if (result.timedOut()) {
                return ToolResult.error("LOOKUP_TIMEOUT: operator lookup exceeded 10 seconds");
            }
            if (result.exitCode() != 0) {
                // The script's stderr is trimmed and length-bounded by compact before it is
                // returned.
                return ToolResult.error("LOOKUP_FAILED: " + compact(result.stderr()));
            }
            return ToolResult.success(getId(), bounded(result.stdout()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return ToolResult.error("LOOKUP_INTERRUPTED");
        } catch (Exception e) {
            return ToolResult.error("LOOKUP_FAILED: " + e.getMessage());
        }
    }

    /**
     * Returns the field's text only when it is present, non-null and a JSON string. Numbers and
     * booleans give null.
     */
    private static String text(JsonNode args, String field) {
        return args != null && args.hasNonNull(field) && args.get(field).isTextual()
                ? args.get(field).asText() : null;
    }

    private static String normalizedText(JsonNode args, String field) {
        String value = text(args, field);
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String compact(String value) {
        // Supplies a fixed message when stderr is null or blank, so the error text never ends
        // right after its prefix.
        return value == null || value.isBlank() ? "operator lookup exited without an error message" : bounded(value.strip());
    }

    /**
     * Keeps the first MAX_OUTPUT_LENGTH characters. For example, 70,000 characters of output
     * return the first 60,000 plus the marker line. Null becomes an empty string.
     */
    private static String bounded(String value) {
        if (value == null) return "";
        return value.length() <= MAX_OUTPUT_LENGTH
                ? value
                : value.substring(0, MAX_OUTPUT_LENGTH) + "\n... output truncated by lookupMaxFrameOperator ...";
    }
}
