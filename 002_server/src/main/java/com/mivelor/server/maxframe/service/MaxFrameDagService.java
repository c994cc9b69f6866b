/*
 * Builds a static dependency graph of MaxFrame operations from Python-like source text without
 * running it. The source is first split into logical statements, joining physical lines while
 * brackets stay open or a line ends in a backslash. Each statement is then classified by regex as
 * a read, write, transform, execute or preview node. A single Builder carries state across
 * statements: the variable-to-node map, string constants and deduplicated edges. Statements are
 * analysed in source order, so a name only links to nodes created before it; when nothing is
 * recognised, one warning node is returned instead of an empty graph.
 */
package com.mivelor.server.maxframe.service;

import com.mivelor.server.maxframe.storage.MaxFrameDraftEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class MaxFrameDagService {
    /**
     * Group 1 is the assigned name and group 2 the right-hand side; DOTALL lets the right side of
     * a joined multi-line statement span newlines. Attribute or subscript targets such as df.x =
     * ... do not match.
     */
    private static final Pattern ASSIGNMENT = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*(.+)$", Pattern.DOTALL);
    /**
     * Matches one double- or single-quoted literal with backslash escapes; group 1 holds
     * double-quoted content and group 2 single-quoted content, and only one of them is non-null.
     */
    private static final Pattern STRING_LITERAL = Pattern.compile("\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"|'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'");

    /**
     * A new Builder is made per call, so variables and constants never leak between extractions.
     */
    public MaxFrameDag extract(String runId, MaxFrameDraftEntity draft, String source) {
        Builder builder = new Builder(runId);
        for (Statement statement : statements(source)) {
            analyzeStatement(builder, draft, statement);
        }
        if (builder.nodes.isEmpty()) {
            builder.addNode("No MaxFrame operations detected",
                    "warning",
                    "notice",
                    null,
                    "静态分析未发现 read_odps_table / execute / to_odps_table 等 MaxFrame 作业节点。",
                    null);
        }
        return builder.build();
    }

    private static void analyzeStatement(Builder builder,
                                         MaxFrameDraftEntity draft,
                                         Statement statement) {
        // A null statement text is treated as empty and skipped.
        String code = statement.text() == null ? "" : statement.text().strip();
        int lineNumber = statement.startLine();
        if (code.isEmpty() || code.startsWith("#")) {
            return;
        }

        Matcher assignment = ASSIGNMENT.matcher(code);
        String assignedVar = null;
        String rhs = code;
        // A right side made of exactly one string literal is recorded as a constant and emits no
        // node. For example, TABLE = "dw.orders" stores TABLE, so a later
        // md.read_odps_table(TABLE) gets the label "Read dw.orders".
        if (assignment.matches()) {
            assignedVar = assignment.group(1);
            rhs = assignment.group(2);
            String constant = singleStringLiteral(rhs);
            if (constant != null) {
                builder.constants.put(assignedVar, constant);
                return;
            }
        }

        // Branches are tried in a fixed order (read, write, transform, execute, preview), and the
        // first match returns. Read nodes get no incoming edges because dependencies are not
        // looked up for them.
        if (containsCall(rhs, "read_odps_table")) {
            String table = firstStringOrConstantInCall(rhs, "read_odps_table", builder.constants);
            String label = table == null ? "Read ODPS Table" : "Read " + table;
            String nodeId = builder.addNode(label, "planned", "input", lineNumber, rhs, "md.read_odps_table");
            if (assignedVar != null) {
                builder.variables.put(assignedVar, nodeId);
            }
            return;
        }

        if (containsCall(rhs, "read_odps_query")) {
            String nodeId = builder.addNode("Read ODPS Query", "planned", "input", lineNumber, rhs, "md.read_odps_query");
            if (assignedVar != null) {
                builder.variables.put(assignedVar, nodeId);
            }
            return;
        }

        // When neither a literal nor a known constant names the table, the draft's output table
        // name is used, so draft must be non-null on that path.
        if (containsCall(rhs, "to_odps_table")) {
            String outputTable = firstStringOrConstantInCall(rhs, "to_odps_table", builder.constants);
            if (outputTable == null) {
                outputTable = draft.outputTableName();
            }
            String label = outputTable == null ? "Write ODPS Table" : "Write " + outputTable;
            String outputId = builder.addNode(label, "planned", "output", lineNumber, rhs, "md.to_odps_table");
            builder.addDependencyEdges(builder.findDependencies(rhs), outputId);
            if (assignedVar != null) {
                builder.variables.put(assignedVar, outputId);
            }
            // A chained .execute() on the same statement adds an execute node fed by the write
            // node.
            if (containsCall(rhs, "execute")) {
                String executeId = builder.addNode("Execute MaxFrame DAG", "pending", "execute", lineNumber, rhs, ".execute()");
                builder.addEdge(outputId, executeId);
            }
            return;
        }

        // Only assigned expressions count as transforms. They must mention md. or maxframe., or
        // name a known variable, and must not contain new_session(. Statements with execute, fetch
        // or to_pandas calls fall through to the branches below.
        if (assignedVar != null && isMaxFrameTransform(rhs, builder.variables)
                && !containsCall(rhs, "execute") && !containsCall(rhs, "fetch") && !containsCall(rhs, "to_pandas")) {
            // Example: agg = df.groupby("k").agg(...) gives operation groupby_agg, label "agg =
            // GroupBy + Aggregate", kind aggregate, and an edge from df's node.
            String operation = identifyOperation(rhs);
            String nodeId = builder.addNode(assignedVar + " = " + operationLabel(operation), "planned",
                    operationKind(operation), lineNumber, rhs, operation);
            builder.addDependencyEdges(builder.findDependencies(rhs), nodeId);
            // Reassigning a name repoints it to the new node; earlier nodes keep the edges they
            // already have.
            builder.variables.put(assignedVar, nodeId);
            return;
        }

        if (containsCall(rhs, "execute")) {
            List<String> deps = builder.findDependencies(rhs);
            // The variable is named in the label only when there is exactly one dependency.
            // variableForNode returns the first name in map order mapped to that node.
            String depName = deps.size() == 1 ? builder.variableForNode(deps.get(0)) : null;
            String executeId = builder.addNode(depName == null ? "Execute MaxFrame DAG" : "Execute " + depName,
                    "pending", "execute", lineNumber, rhs, ".execute()");
            builder.addDependencyEdges(deps, executeId);
            if (containsCall(rhs, "fetch") || containsCall(rhs, "to_pandas")) {
                String previewId = builder.addNode("Fetch Preview", "pending", "preview", lineNumber, rhs, containsCall(rhs, "to_pandas") ? ".to_pandas()" : ".fetch()");
                builder.addEdge(executeId, previewId);
            }
            return;
        }

        // A fetch or to_pandas without execute links straight from its dependencies.
        if (containsCall(rhs, "fetch") || containsCall(rhs, "to_pandas")) {
            String previewId = builder.addNode("Fetch Preview", "pending", "preview", lineNumber, rhs, containsCall(rhs, "to_pandas") ? ".to_pandas()" : ".fetch()");
            builder.addDependencyEdges(builder.findDependencies(rhs), previewId);
        }
    }

    private static List<Statement> statements(String source) {
        List<Statement> out = new ArrayList<>();
        if (source == null || source.isBlank()) {
            return out;
        }
        // \R splits on any line-break style, and the -1 limit keeps trailing empty lines so line
        // indexes stay aligned with the source.
        String[] lines = source.split("\\R", -1);
        StringBuilder current = new StringBuilder();
        int startLine = 1;
        int depth = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String stripped = line.strip();
            // The 1-based start line is taken from the first line appended to an empty buffer.
            if (current.isEmpty()) {
                startLine = i + 1;
            }
            // Blank and comment lines are skipped between statements but appended once a statement
            // is open.
            if (!current.isEmpty() || (!stripped.isEmpty() && !stripped.startsWith("#"))) {
                current.append(line).append('\n');
                depth += bracketDelta(line);
                boolean continuation = stripped.endsWith("\\") || depth > 0;
                if (!continuation) {
                    out.add(new Statement(startLine, current.toString()));
                    current.setLength(0);
                    depth = 0;
                }
            }
        }
        // A statement still open at the end of input is kept rather than dropped.
        if (!current.isEmpty()) {
            out.add(new Statement(startLine, current.toString()));
        }
        return out;
    }

    /**
     * Returns the net count of opening brackets outside quotes and stops at a # found outside
     * quotes. Quote state starts fresh on each call. Example: f("(", [1]) gives 0, because the
     * quoted bracket is ignored.
     */
    private static int bracketDelta(String line) {
        int delta = 0;
        boolean inSingle = false;
        boolean inDouble = false;
        boolean escaped = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (escaped) {
                escaped = false;
                continue;
            }
            // A backslash skips the next character, inside or outside quotes.
            if (c == '\\') {
                escaped = true;
                continue;
            }
            if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
                continue;
            }
            if (c == '"' && !inSingle) {
                inDouble = !inDouble;
                continue;
            }
            if (inSingle || inDouble) {
                continue;
            }
            if (c == '#') {
                break;
            }
            if (c == '(' || c == '[' || c == '{') {
                delta++;
            } else if (c == ')' || c == ']' || c == '}') {
                delta--;
            }
        }
        return delta;
    }

    private static boolean isMaxFrameTransform(String rhs, Map<String, String> variables) {
        if (rhs == null) {
            return false;
        }
        if (rhs.contains("new_session(")) {
            return false;
        }
        if (rhs.contains("md.") || rhs.contains("maxframe.")) {
            return true;
        }
        // Word boundaries make df match df.x but not df2; a pattern is compiled for each variable
        // on each call.
        return variables.keySet().stream().anyMatch(v -> Pattern.compile("\\b" + Pattern.quote(v) + "\\b").matcher(rhs).find());
    }

    /**
     * The first match wins, so order decides the result: groupby with agg becomes groupby_agg
     * before aggregate is checked. In the bracket test && binds tighter than ||, so any [ and ]
     * pair, as in df[["a"]], yields filter_project.
     */
    private static String identifyOperation(String expr) {
        String lower = expr.toLowerCase();
        if (lower.contains(".mf.apply_chunk(")) return "apply_chunk";
        if (lower.contains(".apply(")) return "apply";
        if (lower.contains(".map(")) return "map";
        if (lower.contains(".groupby(")) return lower.contains(".agg(") ? "groupby_agg" : "groupby";
        if (lower.contains(".agg(") || lower.contains(".count(") || lower.contains(".sum(")
                || lower.contains(".mean(") || lower.contains(".min(") || lower.contains(".max(")
                || lower.contains(".nunique(") || lower.contains(".value_counts(")) return "aggregate";
        if (lower.contains(".merge(") || lower.contains(".join(")) return "join";
        if (lower.contains("concat(")) return "concat";
        if (lower.contains(".sort_values(") || lower.contains(".sort_index(")) return "sort";
        if (lower.contains(".head(") || lower.contains(".sample(") || lower.contains(".tail(")) return "sample";
        if (lower.contains(".filter(") || expr.contains("[") && expr.contains("]")) return "filter_project";
        if (lower.contains(".drop(") || lower.contains(".rename(") || lower.contains(".fillna(")
                || lower.contains(".astype(") || lower.contains(".assign(")) return "transform";
        return "transform";
    }

    private static String operationKind(String operation) {
        return switch (operation) {
            // Several operations share a kind; sort and any unknown operation map to transform.
            case "groupby", "groupby_agg", "aggregate" -> "aggregate";
            case "join", "concat" -> "combine";
            case "filter_project" -> "select";
            case "sort" -> "transform";
            case "map", "apply", "apply_chunk" -> "custom";
            case "sample" -> "preview";
            default -> "transform";
        };
    }

    private static String operationLabel(String operation) {
        return switch (operation) {
            case "groupby" -> "GroupBy";
            case "groupby_agg" -> "GroupBy + Aggregate";
            case "aggregate" -> "Aggregate";
            case "join" -> "Join";
            case "concat" -> "Concat";
            case "filter_project" -> "Filter / Project";
            case "sort" -> "Sort";
            case "sample" -> "Preview Sample";
            case "map" -> "Map";
            case "apply" -> "Apply";
            case "apply_chunk" -> "Apply Chunk";
            default -> "Transform";
        };
    }

    private static boolean containsCall(String expr, String name) {
        // The name must not follow an identifier character and must be followed by optional spaces
        // and "(". So .execute() and md.read_odps_table( match, while my_execute( does not.
        return expr != null && Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(name) + "\\s*\\(").matcher(expr).find();
    }

    private static String firstStringOrConstantInCall(String expr, String functionName, Map<String, String> constants) {
        // This exact lookup allows no space before "(", unlike containsCall. A call written as
        // name ( therefore returns null, and the caller falls back to a default label.
        int start = expr.indexOf(functionName + "(");
        if (start < 0) {
            return null;
        }
        String tail = expr.substring(start + functionName.length() + 1);
        // The first literal anywhere after the call opening is taken, even if it belongs to a
        // later argument.
        Matcher matcher = STRING_LITERAL.matcher(tail);
        if (matcher.find()) {
            String literal = unescape(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            if (literal != null) {
                return literal;
            }
        }
        // Otherwise the first constant, in definition order, whose name appears as a whole word
        // after the call opening is used.
        for (Map.Entry<String, String> entry : constants.entrySet()) {
            if (Pattern.compile("\\b" + Pattern.quote(entry.getKey()) + "\\b").matcher(tail).find()) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static String singleStringLiteral(String expr) {
        // The whole stripped right side must be a single literal; "a" + "b" is not treated as a
        // constant.
        Matcher matcher = STRING_LITERAL.matcher(expr.strip());
        if (!matcher.matches()) {
            return null;
        }
        return unescape(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
    }

    private static String unescape(String value) {
        // Only \", \' and \\ are unescaped; other escape sequences are kept as written.
        return value == null ? null : value.replace("\\\"", "\"").replace("\\'", "'").replace("\\\\", "\\");
    }

    /**
     * startLine is 1-based; text is the joined physical lines, each followed by a newline.
     */
    private record Statement(int startLine, String text) {}

    /**
     * Mutable per-extraction state shared by every statement analysed in one extract call.
     */
    private static final class Builder {
        private final String runId;
        private final List<MaxFrameDagNode> nodes = new ArrayList<>();
        private final List<MaxFrameDagEdge> edges = new ArrayList<>();
        /**
         * Maps a variable name to the id of its latest node. Re-putting an existing key keeps its
         * original position, and that order drives findDependencies and variableForNode.
         */
        private final Map<String, String> variables = new LinkedHashMap<>();
        private final Map<String, String> constants = new LinkedHashMap<>();
        /**
         * Keys of the form "from->to" that keep edges unique.
         */
        private final Set<String> edgeKeys = new LinkedHashSet<>();
        private int nextId = 1;

        private Builder(String runId) {
            this.runId = runId;
        }

        private String addNode(String label, String status, String kind, Integer line, String expression, String detail) {
            // Ids are n1, n2 and so on in creation order.
            String id = "n" + nextId++;
            nodes.add(new MaxFrameDagNode(id, label, status, kind, line, expression, detail));
            return id;
        }

        private void addDependencyEdges(List<String> deps, String to) {
            for (String dep : deps) {
                addEdge(dep, to);
            }
        }

        private void addEdge(String from, String to) {
            // Null endpoints and self-loops are dropped.
            if (from == null || to == null || from.equals(to)) {
                return;
            }
            String key = from + "->" + to;
            if (edgeKeys.add(key)) {
                edges.add(new MaxFrameDagEdge(from, to));
            }
        }

        /**
         * Returns the node id of every known variable named as a whole word in expr, in map order.
         * Two names pointing at one node give a duplicate id, and addEdge then ignores the
         * repeated edge.
         */
        private List<String> findDependencies(String expr) {
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, String> entry : variables.entrySet()) {
                if (Pattern.compile("\\b" + Pattern.quote(entry.getKey()) + "\\b").matcher(expr).find()) {
                    out.add(entry.getValue());
                }
            }
            return out;
        }

        /**
         * Reverse lookup by linear scan over the variable map.
         */
        private String variableForNode(String nodeId) {
            for (Map.Entry<String, String> entry : variables.entrySet()) {
                if (entry.getValue().equals(nodeId)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        private MaxFrameDag build() {
            return new MaxFrameDag(runId, "maxframe-static", nodes, edges);
        }
    }

    public record MaxFrameDag(String runId,
                              String graphType,
                              List<MaxFrameDagNode> nodes,
                              List<MaxFrameDagEdge> edges) {
    }

    public record MaxFrameDagNode(String id,
                                  String label,
                                  String status,
                                  String kind,
                                  Integer line,
                                  String expression,
                                  String detail) {
    }

    public record MaxFrameDagEdge(String from, String to) {
    }
}
