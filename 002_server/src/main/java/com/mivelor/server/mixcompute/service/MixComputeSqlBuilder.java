/*
 * Turns a task's node-and-edge pipeline into ODPS SQL scripts. extractPlan validates the graph
 * (one start column, single-input nodes, no column-to-column links, no cycles, every edge
 * reachable) and walks back from each written column to build its expressions, nesting one UDF or
 * AI template call per operator node. buildExecutionUnits then chooses between one UPDATE per
 * written column under the delta_partial_insert publish strategy and a single INSERT OVERWRITE of
 * the whole table, and prefixes each statement with session SET flags derived from the plan's
 * operators. The public methods each rebuild the plan from the same three inputs and differ only
 * in how they present the units: preview text, raw SQL list, numbered steps or operator names.
 */
package com.mivelor.server.mixcompute.service;

import com.mivelor.server.mixcompute.dto.MixComputeExecutionStepDto;
import com.mivelor.server.mixcompute.dto.MixComputeTaskDto;
import com.mivelor.server.mixcompute.dto.OperatorDto;
import com.mivelor.server.mixcompute.dto.TableContextDto;
import com.mivelor.server.util.SqlLiterals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class MixComputeSqlBuilder {

    /**
     * Publish strategy value that selects per-column UPDATE statements; any other value, or none,
     * selects INSERT OVERWRITE.
     */
    private static final String DELTA_PARTIAL_INSERT = "delta_partial_insert";

    /**
     * Accepts comma-separated tokens of letters, digits, underscores, dots and hyphens, e.g.
     * "db.model-1, col_a"; spaces inside a token, quotes and parentheses fail. Because hyphens are
     * allowed here, the "--" sequence is rejected separately in requireSqlReference.
     */
    private static final Pattern SQL_REFERENCE_LIST = Pattern.compile("[\\w.\\-]*(\\s*,\\s*[\\w.\\-]+)*");


    /**
     * Prepended to every script whose plan has neither an AI_GENERATE nor an ML_PREDICT step, and
     * to the placeholder text buildSql returns for an empty pipeline.
     */
    private static final String PYTHON_VERSION_SQL = "SET odps.sql.python.version=cp37;";
    /**
     * Emitted when any sql_ai step uses AI_GENERATE; placed before any UDF resource settings.
     */
    private static final String AI_GENERATE_FLAGS =
            "SET odps.sql.using.public.model=true;\n"
                    + "SET odps.task.major.version=flighting;\n"
                    + "SET odps.namespace.schema=false;\n";

    /**
     * Emitted when any sql_ai step uses ML_PREDICT; with both kinds present both blocks appear,
     * the AI_GENERATE block first.
     */
    private static final String ML_PREDICT_FLAGS =
            "SET odps.sql.type.system.odps2=true;\n"
                    + "SET odps.task.major.version=sqlml_master;\n"
                    + "SET odps.sql.machine.learning.enable=true;\n";

    /**
     * An empty pipeline or a plan with no segments yields only the Python version flag plus an
     * explanatory SQL comment instead of throwing, while invalid graphs still throw
     * IllegalArgumentException from extractPlan. With two or more units each gets a header saying
     * it runs after the previous one succeeds, because a later UPDATE may read a column written by
     * an earlier one.
     */
    public String buildSql(MixComputeTaskDto task, TableContextDto tableContext, List<OperatorDto> operators) {
        MixComputeTaskDto.PipelineDto pipeline = task.getPipeline();
        if (pipeline == null || pipeline.getNodes() == null || pipeline.getNodes().isEmpty()) {
            return PYTHON_VERSION_SQL + "\n\n-- Pipeline 为空，无 SQL 生成\n";
        }

        List<SqlExecutionUnit> executionUnits = buildExecutionUnits(task, tableContext, operators);
        if (executionUnits.isEmpty()) {
            return PYTHON_VERSION_SQL + "\n\n-- Pipeline 中未找到可执行的 stage\n";
        }

        StringBuilder sql = new StringBuilder();
        // A single unit gets no ordering header, only its description line.
        if (executionUnits.size() == 1) {
            appendPreviewUnit(sql, executionUnits.get(0));
        } else {
            for (int i = 0; i < executionUnits.size(); i++) {
                if (i > 0) {
                    sql.append("\n");
                }
                if (i == 0) {
                    sql.append("-- 先执行第 1 条 SQL\n");
                } else {
                    sql.append("-- 前一条执行成功后，再执行第 ").append(i + 1).append(" 条 SQL\n");
                }
                appendPreviewUnit(sql, executionUnits.get(i));
            }
        }

        // Trailing blank lines from the last unit are trimmed so the script ends in exactly one
        // newline.
        return sql.toString().trim() + "\n";
    }

    /**
     * Same units as buildSql without the preview comments, in the order they must run; empty when
     * the plan has no segments.
     */
    public List<String> buildExecutionSqls(MixComputeTaskDto task, TableContextDto tableContext, List<OperatorDto> operators) {
        List<SqlExecutionUnit> units = buildExecutionUnits(task, tableContext, operators);
        List<String> sqls = new ArrayList<>(units.size());
        for (SqlExecutionUnit unit : units) {
            sqls.add(unit.sql());
        }
        return sqls;
    }

    /**
     * Each unit becomes a step numbered from 1 with status "pending" and the unit's path text as
     * description.
     */
    public List<MixComputeExecutionStepDto> buildExecutionSteps(MixComputeTaskDto task, TableContextDto tableContext, List<OperatorDto> operators) {
        List<SqlExecutionUnit> units = buildExecutionUnits(task, tableContext, operators);
        List<MixComputeExecutionStepDto> steps = new ArrayList<>(units.size());
        for (int i = 0; i < units.size(); i++) {
            SqlExecutionUnit unit = units.get(i);
            MixComputeExecutionStepDto step = new MixComputeExecutionStepDto();
            step.setStepIndex(i + 1);
            step.setDescription(unit.description());
            step.setSql(unit.sql());
            step.setStatus("pending");
            steps.add(step);
        }
        return steps;
    }

    /**
     * Returns getNameCn of each distinct operator node in the order first met while walking write
     * targets in node-list order, not in the sorted execution order.
     */
    public List<String> extractStageNames(MixComputeTaskDto task, TableContextDto tableContext, List<OperatorDto> operators) {
        List<String> stageNames = new ArrayList<>();
        PipelinePlan plan = extractPlan(task, tableContext, operators);
        for (PipelineOperatorStep step : plan.operatorSteps()) {
            stageNames.add(step.operator().getNameCn());
        }
        return stageNames;
    }

    /**
     * A null task yields an empty plan, which later becomes no execution units.
     */
    private PipelinePlan extractPlan(MixComputeTaskDto task, TableContextDto tableContext, List<OperatorDto> operators) {
        if (task == null) {
            return PipelinePlan.empty();
        }
        return extractPlan(task.getPipeline(), tableContext, operators);
    }

    /**
     * Checks run in a fixed order, each failure an IllegalArgumentException: edges must name known
     * nodes, exactly one start column must exist, no node may have two inputs, no edge may join
     * two columns, the graph must be acyclic and every edge must be reachable from the start
     * column. Segments are built only afterwards, so the back-walk can rely on each node having at
     * most one incoming edge. A pipeline without edges is treated as empty, not as an error.
     */
    private PipelinePlan extractPlan(
            MixComputeTaskDto.PipelineDto pipeline,
            TableContextDto tableContext,
            List<OperatorDto> operators) {
        if (pipeline == null || pipeline.getNodes() == null || pipeline.getEdges() == null) {
            return PipelinePlan.empty();
        }
        if (pipeline.getEdges().isEmpty()) {
            return PipelinePlan.empty();
        }


        // LinkedHashMap keeps node order; both edge maps get an empty list per node so later
        // lookups for a known id never return null.
        Map<String, MixComputeTaskDto.NodeDto> nodeById = new LinkedHashMap<>();
        Map<String, List<MixComputeTaskDto.EdgeDto>> outgoingEdges = new HashMap<>();
        Map<String, List<MixComputeTaskDto.EdgeDto>> incomingEdges = new HashMap<>();
        for (MixComputeTaskDto.NodeDto node : pipeline.getNodes()) {
            nodeById.put(node.getId(), node);
            outgoingEdges.put(node.getId(), new ArrayList<>());
            incomingEdges.put(node.getId(), new ArrayList<>());
        }
        for (MixComputeTaskDto.EdgeDto edge : pipeline.getEdges()) {
            MixComputeTaskDto.NodeDto sourceNode = nodeById.get(edge.getSource());
            MixComputeTaskDto.NodeDto targetNode = nodeById.get(edge.getTarget());


            // An edge naming an unknown id fails here, so the later loops can use nodeById results
            // without null checks.
            if (sourceNode == null || targetNode == null) {
                throw new IllegalArgumentException("Pipeline 包含无效连线");
            }
            outgoingEdges.get(edge.getSource()).add(edge);
            incomingEdges.get(edge.getTarget()).add(edge);
        }


        // A start column has outgoing edges and no incoming ones; a column with neither is a loose
        // node and is ignored.
        List<MixComputeTaskDto.NodeDto> startColumns = new ArrayList<>();
        for (MixComputeTaskDto.NodeDto node : pipeline.getNodes()) {
            if (!"column".equals(node.getType())) {
                continue;
            }
            List<MixComputeTaskDto.EdgeDto> outgoing = outgoingEdges.getOrDefault(node.getId(), Collections.emptyList());
            List<MixComputeTaskDto.EdgeDto> incoming = incomingEdges.getOrDefault(node.getId(), Collections.emptyList());
            if (!outgoing.isEmpty() && incoming.isEmpty()) {
                startColumns.add(node);
            }
        }
        // With edges but no start column every column has an input or no output, e.g. a -> op -> a
        // gives a an input, so no start is found.
        if (!pipeline.getEdges().isEmpty() && startColumns.isEmpty()) {
            throw new IllegalArgumentException("Pipeline 缺少起始列，或存在环路");
        }
        // Two independent sources, e.g. columns a and b each feeding an operator, are rejected
        // rather than merged into one plan.
        if (startColumns.size() > 1) {
            throw new IllegalArgumentException("暂不支持在单个任务中配置多条 pipeline");
        }
        if (startColumns.isEmpty()) {
            return PipelinePlan.empty();
        }


        // At most one input per node makes the back-walk from any target a single, unique path.
        for (MixComputeTaskDto.NodeDto node : pipeline.getNodes()) {
            int inDeg = incomingEdges.getOrDefault(node.getId(), Collections.emptyList()).size();
            if ("operator".equals(node.getType()) && inDeg > 1) {
                throw new IllegalArgumentException("算子节点只能有一个输入");
            }
            if ("column".equals(node.getType()) && inDeg > 1) {
                throw new IllegalArgumentException("列节点只能有一个输入");
            }
        }


        // Every column-to-column edge is rejected, so a column value can change only through an
        // operator.
        for (MixComputeTaskDto.EdgeDto edge : pipeline.getEdges()) {
            MixComputeTaskDto.NodeDto srcNode = nodeById.get(edge.getSource());
            MixComputeTaskDto.NodeDto tgtNode = nodeById.get(edge.getTarget());
            if ("column".equals(srcNode.getType()) && "column".equals(tgtNode.getType())) {
                throw new IllegalArgumentException("列节点之间不能直接连接");
            }
        }


        // Edges are converted to source/target maps just for hasCycle.
        List<Map<String, String>> edgePairs = pipeline.getEdges().stream()
                .map(e -> Map.of("source", e.getSource(), "target", e.getTarget()))
                .collect(Collectors.toList());
        if (hasCycle(edgePairs, nodeById.keySet())) {
            throw new IllegalArgumentException("Pipeline 存在环路");
        }

        // Checking both ends of each edge catches, e.g., a branch that begins at an operator node
        // with no input, which the start-column count does not see.
        MixComputeTaskDto.NodeDto root = startColumns.get(0);
        Set<String> reachable = new HashSet<>();
        collectReachable(root.getId(), outgoingEdges, reachable);
        for (MixComputeTaskDto.EdgeDto edge : pipeline.getEdges()) {
            if (!reachable.contains(edge.getSource()) || !reachable.contains(edge.getTarget())) {
                throw new IllegalArgumentException("Pipeline 存在无法从起始列到达的节点");
            }
        }


        // Every column with an input is written, including intermediate ones: in a -> op1 -> b ->
        // op2 -> c both b and c become targets.
        List<MixComputeTaskDto.NodeDto> writeTargets = new ArrayList<>();
        for (MixComputeTaskDto.NodeDto node : pipeline.getNodes()) {
            if (!"column".equals(node.getType())) {
                continue;
            }
            if (incomingEdges.getOrDefault(node.getId(), Collections.emptyList()).isEmpty()) {
                continue;
            }
            writeTargets.add(node);
        }

        // Table metadata types take precedence; a node's own columnType data is the fallback for
        // columns the table context lacks.
        Map<String, String> columnNormalizedTypes = buildColumnNormalizedTypeMap(tableContext);


        List<PipelineSegment> segments = new ArrayList<>();
        List<PipelineOperatorStep> allOperatorSteps = new ArrayList<>();
        // Keyed on node id, so in the a -> op1 -> b -> op2 -> c example op1 appears in both b's
        // and c's chains but is recorded once.
        Set<String> seenOperatorIds = new HashSet<>();
        for (MixComputeTaskDto.NodeDto target : writeTargets) {
            String targetColName = getColumnName(target);
            String targetColType = columnNormalizedTypes.getOrDefault(targetColName, getColumnTypeFromData(target));


            // Walk back from the write target to the start column along incoming edges
            List<MixComputeTaskDto.NodeDto> chain = new ArrayList<>();
            MixComputeTaskDto.NodeDto cur = target;
            while (cur != null) {
                chain.add(cur);
                List<MixComputeTaskDto.EdgeDto> inEdges = incomingEdges.getOrDefault(cur.getId(), Collections.emptyList());
                if (inEdges.isEmpty()) {
                    break;
                }
                cur = nodeById.get(inEdges.get(0).getSource());
            }
            // Reversed so index 0 is the start column and the last element is the target.
            Collections.reverse(chain);
            MixComputeTaskDto.NodeDto chainRoot = chain.get(0);
            if (!"column".equals(chainRoot.getType())) {
                throw new IllegalArgumentException("写入目标的回溯路径未到达起始列节点");
            }

            String rootColName = getColumnName(chain.get(0));
            String rootColType = columnNormalizedTypes.getOrDefault(rootColName, getColumnTypeFromData(chain.get(0)));


            StringBuilder pathDesc = new StringBuilder(rootColName);
            // deltaExpr and overwriteExpr start as the validated root column name and diverge only
            // when the walk passes an intermediate column.
            String deltaExpr = requireSqlReference(rootColName);
            String overwriteExpr = deltaExpr;
            String currentExprType = rootColType;
            String overwriteExprType = rootColType;

            // The root (index 0) and the target (last index) are excluded; for a -> op -> b only
            // the operator at index 1 is visited.
            for (int i = 1; i < chain.size() - 1; i++) {
                MixComputeTaskDto.NodeDto node = chain.get(i);
                if ("operator".equals(node.getType())) {
                    String operatorId = getOperatorId(node);
                    OperatorDto operator = findOperator(operatorId, operators);
                    if (operator == null) {
                        throw new IllegalArgumentException("未找到算子定义: " + operatorId);
                    }

                    pathDesc.append(" -> ").append(operator.getNameCn());
                    PipelineOperatorStep step = new PipelineOperatorStep(operator, node.getData());
                    if (seenOperatorIds.add(node.getId())) {
                        allOperatorSteps.add(step);
                    }


                    // Blob columns are read into binary when the operator expects binary input
                    String expectedInputType = operator.getPrimaryInput() != null
                            ? operator.getPrimaryInput().getColumnType() : null;
                    // Example: root column image of normalized type blob feeding an operator whose
                    // primary input is binary gives read_blob(image) as that operator's argument.
                    if ("blob".equals(currentExprType) && "binary".equals(expectedInputType)) {
                        deltaExpr = "read_blob(" + deltaExpr + ")";
                    }
                    if ("blob".equals(overwriteExprType) && "binary".equals(expectedInputType)) {
                        overwriteExpr = "read_blob(" + overwriteExpr + ")";
                    }
                    // Both expressions nest the operator call around their current input, e.g.
                    // f(read_blob(image)).
                    deltaExpr = buildOperatorExpression(operator, node.getData(), deltaExpr);
                    overwriteExpr = buildOperatorExpression(operator, node.getData(), overwriteExpr);

                    // Without a declared primary output the type carries over unchanged, so the
                    // later blob/binary checks still see the input type.
                    String outputType = operator.getPrimaryOutput() != null
                            ? operator.getPrimaryOutput().getColumnType() : currentExprType;
                    currentExprType = outputType;
                    overwriteExprType = outputType;
                } else if ("column".equals(node.getType())) {
                    String colName = getColumnName(node);
                    String colType = columnNormalizedTypes.getOrDefault(colName, getColumnTypeFromData(node));
                    pathDesc.append(" -> ").append(colName);
                    deltaExpr = colName;
                    currentExprType = colType;
                }
            }
            pathDesc.append(" -> ").append(targetColName);


            String finalDeltaExpr = deltaExpr;
            String finalOverwriteExpr = overwriteExpr;
            // Example: a binary result written to a blob column becomes
            // to_blob(f(read_blob(image))); other type pairs are written as they are.
            if ("blob".equals(targetColType) && "binary".equals(currentExprType)) {
                finalDeltaExpr = "to_blob(" + deltaExpr + ")";
            }
            if ("blob".equals(targetColType) && "binary".equals(overwriteExprType)) {
                finalOverwriteExpr = "to_blob(" + overwriteExpr + ")";
            }

            segments.add(new PipelineSegment(targetColName, finalDeltaExpr, finalOverwriteExpr, targetColType, pathDesc.toString()));
        }


        // Segments carry only column names, so this maps each name to its node id for the depth
        // sort; if two column nodes share a name the later one wins, and an unmapped name is used
        // as the id itself, which has no edges and gives depth 0.
        Map<String, String> colNameToNodeId = new HashMap<>();
        for (MixComputeTaskDto.NodeDto node : pipeline.getNodes()) {
            if ("column".equals(node.getType())) {
                String colName = getColumnName(node);
                if (colName != null) {

                    colNameToNodeId.put(colName, node.getId());
                }
            }
        }
        // Segments closer to the start column come first so intermediate columns are written before they are read
        segments.sort(Comparator.comparingInt(s -> pathDepth(colNameToNodeId.getOrDefault(s.targetColumn(), s.targetColumn()), incomingEdges, nodeById)));

        // Joins every segment's path in execution order, e.g. "a -> op1 -> b; a -> op1 -> b -> op2
        // -> c".
        String pathDescription = segments.stream()
                .map(PipelineSegment::pathDescription)
                .collect(Collectors.joining("; "));
        return new PipelinePlan(pathDescription, allOperatorSteps, segments);
    }


    /**
     * Counts operator nodes on the path back from a column to the start column: for a -> op1 -> b
     * -> op2 -> c it gives b 1 and c 2. Column nodes on the way add nothing, and an id without
     * incoming edges yields 0.
     */
    private int pathDepth(String targetColumnId, Map<String, List<MixComputeTaskDto.EdgeDto>> incomingEdges, Map<String, MixComputeTaskDto.NodeDto> nodeById) {
        int depth = 0;
        String cur = targetColumnId;
        while (cur != null) {
            List<MixComputeTaskDto.EdgeDto> inEdges = incomingEdges.getOrDefault(cur, Collections.emptyList());
            if (inEdges.isEmpty()) break;
            cur = inEdges.get(0).getSource();
            MixComputeTaskDto.NodeDto node = nodeById.get(cur);
            if (node != null && "operator".equals(node.getType())) {
                depth++;
            }
        }
        return depth;
    }


    /**
     * Recursive depth-first walk along outgoing edges; the membership check before each call stops
     * revisits, so shared descendants are processed once.
     */
    private void collectReachable(String startId, Map<String, List<MixComputeTaskDto.EdgeDto>> outgoingEdges, Set<String> reachable) {
        reachable.add(startId);
        for (MixComputeTaskDto.EdgeDto edge : outgoingEdges.getOrDefault(startId, Collections.emptyList())) {
            String target = edge.getTarget();
            if (!reachable.contains(target)) {
                collectReachable(target, outgoingEdges, reachable);
            }
        }
    }


    /**
     * Maps column name to normalized type; duplicate names keep the last entry, and a null or
     * column-less context gives an empty map so callers fall back to node data.
     */
    private Map<String, String> buildColumnNormalizedTypeMap(TableContextDto tableContext) {
        Map<String, String> map = new HashMap<>();
        if (tableContext != null && tableContext.getColumns() != null) {
            for (TableContextDto.ColumnDto col : tableContext.getColumns()) {
                map.put(col.getName(), col.getNormalizedType());
            }
        }
        return map;
    }

    /**
     * Absent data or key gives null, which never equals "blob", so no blob conversion is applied
     * for that column.
     */
    private String getColumnTypeFromData(MixComputeTaskDto.NodeDto node) {
        if (node != null && node.getData() != null) {
            Object ct = node.getData().get("columnType");
            return ct != null ? ct.toString() : null;
        }
        return null;
    }


    /**
     * Builds an adjacency list over all node ids and starts a DFS from each, returning true as
     * soon as one finds an edge back into its current path.
     */
    private boolean hasCycle(List<Map<String, String>> edgePairs, Set<String> allNodeIds) {
        Map<String, List<String>> adjList = new HashMap<>();

        for (String nodeId : allNodeIds) {
            adjList.put(nodeId, new ArrayList<>());
        }

        for (Map<String, String> edge : edgePairs) {
            String source = edge.get("source");
            String target = edge.get("target");
            if (source != null && target != null) {
                adjList.computeIfAbsent(source, k -> new ArrayList<>()).add(target);
            }
        }

        Set<String> visited = new HashSet<>();
        Set<String> recursionStack = new HashSet<>();

        for (String nodeId : allNodeIds) {
            if (dfsCycleCheck(nodeId, adjList, visited, recursionStack)) {
                return true;
            }
        }

        return false;
    }

    /**
     * visited marks nodes already explored; recursionStack holds the current path, so reaching a
     * neighbor still on it, e.g. a -> b -> a, proves a cycle, while a visited neighbor off the
     * path is just a shared descendant. A node leaves the path only after all its neighbors are
     * done.
     */
    private boolean dfsCycleCheck(String nodeId, Map<String, List<String>> adjList,
                                  Set<String> visited, Set<String> recursionStack) {
        visited.add(nodeId);
        recursionStack.add(nodeId);

        for (String neighbor : adjList.getOrDefault(nodeId, Collections.emptyList())) {
            if (!visited.contains(neighbor)) {
                if (dfsCycleCheck(neighbor, adjList, visited, recursionStack)) {
                    return true;
                }
            } else if (recursionStack.contains(neighbor)) {
                return true;
            }
        }

        recursionStack.remove(nodeId);
        return false;
    }

    /**
     * Empty when the plan has no segments; callers turn that into placeholder text, an empty SQL
     * list or no steps.
     */
    private List<SqlExecutionUnit> buildExecutionUnits(
            MixComputeTaskDto task,
            TableContextDto tableContext,
            List<OperatorDto> operators) {
        PipelinePlan plan = extractPlan(task, tableContext, operators);
        if (plan.segments().isEmpty()) {
            return List.of();
        }
        return buildPipelineExecutionUnits(task, tableContext, plan);
    }

    private List<SqlExecutionUnit> buildPipelineExecutionUnits(
            MixComputeTaskDto task,
            TableContextDto tableContext,
            PipelinePlan plan) {
        // Delta mode gives one UPDATE per segment in the depth order set by extractPlan, e.g.
        // "UPDATE t SET b = op1(a);" then "UPDATE t SET c = op2(b);". Each gets its own flag block
        // built from the whole plan's operators, not only its own.
        if (shouldUseDeltaUpdate(task, tableContext)) {
            List<SqlExecutionUnit> units = new ArrayList<>();
            for (PipelineSegment segment : plan.segments()) {
                validateOutputColumn(tableContext, segment.targetColumn());

                // Both table and column names must pass requireSqlReference before concatenation.
                String statement = "UPDATE " + requireSqlReference(task.getTableName())
                        + "\nSET " + requireSqlReference(segment.targetColumn()) + " = " + segment.deltaExpression() + ";";
                units.add(new SqlExecutionUnit(
                        segment.pathDescription(),
                        wrapAsExecutionScriptWithFlags(statement, plan, task)));
            }
            return units;
        }

        // Overwrite mode always yields exactly one unit covering every segment.
        String statement = buildInsertOverwriteSql(task, tableContext, plan).trim();
        return List.of(new SqlExecutionUnit(
                plan.pathDescription(),
                wrapAsExecutionScriptWithFlags(statement, plan, task)));
    }

    private void appendPreviewUnit(StringBuilder sql, SqlExecutionUnit unit) {
        sql.append("-- MixCompute: ").append(unit.description()).append("\n");
        sql.append(unit.sql().trim()).append("\n");
    }

    /**
     * Order is fixed: AI_GENERATE block, ML_PREDICT block, otherwise the Python version line, then
     * UDF cpu and memory settings, then the statement.
     */
    private String wrapAsExecutionScriptWithFlags(String statement, PipelinePlan plan, MixComputeTaskDto task) {
        StringBuilder flags = new StringBuilder();


        boolean hasAiGenerate = false;
        boolean hasMlPredict = false;
        // Insertion-ordered so the JSON maps below list each UDF once, in the order its step was
        // first met.
        Set<String> udfNames = new LinkedHashSet<>();

        for (PipelineOperatorStep step : plan.operatorSteps()) {
            String executionMode = step.operator().getExecutionMode();
            String udfName = step.operator().getUdfName();

            if (udfName != null && !udfName.isBlank()) {
                udfNames.add(udfName);
            }


            if ("sql_ai".equals(executionMode)) {
                if ("AI_GENERATE".equals(udfName)) {
                    hasAiGenerate = true;
                } else if ("ML_PREDICT".equals(udfName)) {
                    hasMlPredict = true;
                }
            }
        }


        if (hasAiGenerate) {
            flags.append(AI_GENERATE_FLAGS);
        }
        if (hasMlPredict) {
            flags.append(ML_PREDICT_FLAGS);
        }


        if (!hasAiGenerate && !hasMlPredict) {
            flags.append(PYTHON_VERSION_SQL).append("\n");
        }


        // Resource lines need a worker config and at least one named UDF; a null, zero or negative
        // cu or memoryMB skips that line.
        if (task.getWorkerConfig() != null && !udfNames.isEmpty()) {
            MixComputeTaskDto.WorkerConfigDto workerConfig = task.getWorkerConfig();
            Integer cu = workerConfig.getCu();
            Integer memoryMB = workerConfig.getMemoryMB();

            if (cu != null && cu > 0) {
                flags.append("SET odps.sql.udf.cpu = ").append(buildUdfJsonConfig(udfNames, cu)).append(";\n");
            }
            if (memoryMB != null && memoryMB > 0) {
                flags.append("SET odps.sql.udf.memory = ").append(buildUdfJsonConfig(udfNames, memoryMB)).append(";\n");
            }
        }

        return flags.toString() + statement.trim() + "\n";
    }


    /**
     * Maps each UDF name to the same value, e.g. names clean_text and AI_GENERATE with 2 give
     * {"clean_text":2, "AI_GENERATE":2}.
     */
    private String buildUdfJsonConfig(Set<String> udfNames, int value) {
        StringBuilder json = new StringBuilder("{");
        int i = 0;
        for (String udfName : udfNames) {
            if (i > 0) {
                json.append(", ");
            }
            json.append("\"").append(udfName).append("\":").append(value);
            i++;
        }
        json.append("}");
        return json.toString();
    }

    /**
     * Rewrites the table from itself: regular columns in table order, each replaced by its
     * segment's overwrite expression where one exists, then the partition columns. Example:
     * columns id, text, dt (partition) and a segment for text give INSERT OVERWRITE TABLE t
     * PARTITION (dt) SELECT id, f(text) AS text, dt FROM t. The partition clause lists names only,
     * so partition values come from the SELECT.
     */
    private String buildInsertOverwriteSql(MixComputeTaskDto task, TableContextDto tableContext, PipelinePlan plan) {
        List<TableContextDto.ColumnDto> columns = requireTableColumns(task, tableContext);

        // Each target must exist in the table and not be a partition column; a second segment for
        // the same column name replaces the first entry.
        Map<String, String> replacementExpressions = new LinkedHashMap<>();
        for (PipelineSegment segment : plan.segments()) {
            TableContextDto.ColumnDto outputColumn = findColumn(columns, segment.targetColumn());
            if (outputColumn == null) {
                throw new IllegalArgumentException("输出列不存在于目标表中: " + segment.targetColumn());
            }
            if (Boolean.TRUE.equals(outputColumn.getIsPartition())) {
                throw new IllegalArgumentException("暂不支持将 Pipeline 输出写入分区列: " + segment.targetColumn());
            }
            replacementExpressions.put(segment.targetColumn(), segment.overwriteExpression());
        }

        List<TableContextDto.ColumnDto> regularColumns = new ArrayList<>();
        List<TableContextDto.ColumnDto> partitionColumns = new ArrayList<>();
        for (TableContextDto.ColumnDto column : columns) {
            if (Boolean.TRUE.equals(column.getIsPartition())) {
                partitionColumns.add(column);
            } else {
                regularColumns.add(column);
            }
        }

        List<String> selectItems = new ArrayList<>();
        boolean anyColumnReplaced = false;
        for (TableContextDto.ColumnDto column : regularColumns) {
            String replacementExpression = replacementExpressions.get(column.getName());
            if (replacementExpression != null) {
                selectItems.add(replacementExpression + " AS " + column.getName());
                anyColumnReplaced = true;
            } else {
                selectItems.add(column.getName());
            }
        }
        for (TableContextDto.ColumnDto column : partitionColumns) {
            selectItems.add(column.getName());
        }

        if (!anyColumnReplaced) {
            throw new IllegalArgumentException("Pipeline 未匹配到可回填的普通列");
        }

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT OVERWRITE TABLE ").append(task.getTableName());
        if (!partitionColumns.isEmpty()) {
            sql.append("\nPARTITION (")
                    .append(joinColumnNames(partitionColumns))
                    .append(")");
        }
        sql.append("\nSELECT ")
                .append(String.join(", ", selectItems))
                .append("\nFROM ")
                .append(task.getTableName())
                .append(";\n");
        return sql.toString();
    }

    /**
     * Reads columnName from the node's data as text; null when data or key is missing.
     */
    private String getColumnName(MixComputeTaskDto.NodeDto node) {
        if (node != null && node.getData() != null) {
            Object name = node.getData().get("columnName");
            return name != null ? name.toString() : null;
        }
        return null;
    }

    /**
     * Non-AI operators become udfName(input, p1, p2, ...) with parameters in configParams order; a
     * missing value falls back to the parameter default, then to NULL. Example: number parameter
     * maxLen with default 100 and params {maxLen: 50} gives trim_text(col, 50).
     */
    private String buildOperatorExpression(OperatorDto operator, Map<String, Object> operatorData, String inputColumn) {
        String executionMode = operator.getExecutionMode();

        if ("sql_ai".equals(executionMode)) {
            return buildSqlAiExpression(operator, operatorData, inputColumn);
        }

        List<String> args = new ArrayList<>();
        args.add(inputColumn);

        if (operator.getConfigParams() != null) {
            Map<String, Object> params = getOperatorParams(operatorData);
            for (OperatorDto.OperatorParamDto param : operator.getConfigParams()) {
                Object value = params != null ? params.get(param.getName()) : null;
                if (value == null) {
                    value = param.getDefaultValue();
                }
                args.add(formatParamValue(value, param.getType()));
            }
        }

        return operator.getUdfName() + "(" + String.join(", ", args) + ")";
    }

    /**
     * Fills a text template by plain replacement of every occurrence of each placeholder; a blank
     * template falls back to buildDefaultAiTemplate. Placeholders not matched by any parameter
     * stay in the output as written.
     */
    private String buildSqlAiExpression(OperatorDto operator, Map<String, Object> operatorData, String inputColumn) {
        String sqlTemplate = operator.getSqlTemplate();

        if (sqlTemplate == null || sqlTemplate.isBlank()) {
            sqlTemplate = buildDefaultAiTemplate(operator);
        }

        String result = sqlTemplate;


        // {input_column} receives the already-nested expression, e.g. read_blob(image).
        result = result.replace("{input_column}", inputColumn);


        result = result.replace("{udf_name}", operator.getUdfName());


        Map<String, Object> params = getOperatorParams(operatorData);


        // model is inserted as an identifier, so it must pass requireSqlReference; its value comes
        // from params, then the parameter default, then this built-in model name.
        String modelValue = requireSqlReference(getRawParamValue(params, operator, "model", "bigdata_public_modelset.Qwen3-0.6B-GGUF"));
        result = result.replace("{model}", modelValue);


        // prompt is escaped but not quoted, because templates place it inside their own single
        // quotes, as in concat('{prompt}', ...).
        String promptValue = escapeStringLiteralContent(getRawParamValue(params, operator, "prompt", "请处理以下文本: "));
        result = result.replace("{prompt}", promptValue);


        if (operator.getConfigParams() != null) {
            for (OperatorDto.OperatorParamDto param : operator.getConfigParams()) {
                String paramName = param.getName();

                // model and prompt are already filled; other parameters use
                // formatNumberParamValue, which writes strings as bare references rather than
                // quoted literals.
                if ("model".equals(paramName) || "prompt".equals(paramName)) {
                    continue;
                }
                Object value = params != null ? params.get(paramName) : null;
                if (value == null) {
                    value = param.getDefaultValue();
                }
                String formattedValue = formatNumberParamValue(value, param.getType());

                result = result.replace("{" + paramName + "}", formattedValue);
            }
        }
        return result.trim();
    }


    /**
     * A key present in params wins even when its value is null, in which case the hard-coded
     * default is used and the configured default is skipped; an absent key falls through to the
     * configured default, then the hard-coded one.
     */
    private String getRawParamValue(Map<String, Object> params, OperatorDto operator, String paramName, String defaultValue) {

        if (params != null && params.containsKey(paramName)) {
            Object value = params.get(paramName);
            return value != null ? value.toString() : defaultValue;
        }
        if (operator.getConfigParams() != null) {
            for (OperatorDto.OperatorParamDto param : operator.getConfigParams()) {
                if (paramName.equals(param.getName())) {
                    Object defaultVal = param.getDefaultValue();
                    if (defaultVal != null) {
                        return defaultVal.toString();
                    }
                }
            }
        }

        return defaultValue;
    }

    /**
     * Formatting for AI templates: null becomes NULL, numbers are validated, booleans become
     * lowercase true or false (any text other than "true" ignoring case gives false), and anything
     * else must be a plain reference.
     */
    private String formatNumberParamValue(Object value, String type) {
        if (value == null) {
            return "NULL";
        }
        if ("number".equals(type)) {
            return requireNumber(value);
        }
        if ("boolean".equals(type)) {
            return String.valueOf(Boolean.parseBoolean(value.toString().trim()));
        }
        return requireSqlReference(value.toString());
    }

    /**
     * Validates by parsing as BigDecimal but returns the trimmed original text, so " 0.7 " gives
     * 0.7 and "1e3" stays 1e3; non-numeric text throws.
     */
    private String requireNumber(Object value) {
        String text = value.toString().trim();
        try {
            new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("数值参数格式无效: " + text);
        }
        return text;
    }

    /**
     * Returns the trimmed value only if it matches SQL_REFERENCE_LIST and contains no "--";
     * "db.tbl" passes, "a b" fails.
     */
    private String requireSqlReference(String value) {
        String text = value.trim();
        if (!SQL_REFERENCE_LIST.matcher(text).matches() || text.contains("--")) {
            throw new IllegalArgumentException("参数值格式无效: " + text);
        }
        return text;
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes are not doubled again;
     * it's becomes it\'s.
     */
    private String escapeStringLiteralContent(String value) {
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"");
    }


    /**
     * Formatting for UDF arguments: booleans become TRUE or FALSE, strings go through
     * SqlLiterals.quote, numbers are validated, and any other type must be a plain reference.
     */
    private String formatParamValue(Object value, String type) {
        if (value == null) {
            return "NULL";
        }
        if ("boolean".equals(type)) {
            return Boolean.parseBoolean(value.toString()) ? "TRUE" : "FALSE";
        }
        if ("string".equals(type)) {
            return SqlLiterals.quote(value.toString());
        }
        if ("number".equals(type)) {
            return requireNumber(value);
        }
        return requireSqlReference(value.toString());
    }

    /**
     * Used only when the operator has no template. The AI_GENERATE form embeds max_tokens and
     * temperature unquoted inside a JSON option string; other UDF names get a one-argument call on
     * the input.
     */
    private String buildDefaultAiTemplate(OperatorDto operator) {
        String udfName = operator.getUdfName();


        if ("AI_GENERATE".equals(udfName)) {
            return "AI_GENERATE({model}, DEFAULT_VERSION, concat('{prompt}', {input_column}), " +
                    "'{\"max_tokens\": {max_tokens}, \"temperature\": {temperature}}')";
        }


        if ("ML_PREDICT".equals(udfName)) {
            return "ML_PREDICT({model_name}, {model_version}, {feature_columns})";
        }


        return udfName + "({input_column})";
    }

    /**
     * The table context's publish strategy overrides the task's whenever it is set.
     */
    private boolean shouldUseDeltaUpdate(MixComputeTaskDto task, TableContextDto tableContext) {
        String publishStrategy = tableContext != null && tableContext.getPublishStrategy() != null
                ? tableContext.getPublishStrategy()
                : task.getPublishStrategy();
        return DELTA_PARTIAL_INSERT.equals(publishStrategy);
    }

    /**
     * Missing table metadata skips the check, so delta mode can run without column info, unlike
     * requireTableColumns on the overwrite path.
     */
    private void validateOutputColumn(TableContextDto tableContext, String outputColumnName) {
        if (tableContext == null || tableContext.getColumns() == null || tableContext.getColumns().isEmpty()) {
            return;
        }

        TableContextDto.ColumnDto outputColumn = findColumn(tableContext.getColumns(), outputColumnName);
        if (outputColumn == null) {
            throw new IllegalArgumentException("输出列不存在于目标表中: " + outputColumnName);
        }
        if (Boolean.TRUE.equals(outputColumn.getIsPartition())) {
            throw new IllegalArgumentException("暂不支持将 Pipeline 输出写入分区列: " + outputColumnName);
        }
    }

    /**
     * Overwrite mode must list every column, so absent or empty metadata throws with the table
     * name.
     */
    private List<TableContextDto.ColumnDto> requireTableColumns(MixComputeTaskDto task, TableContextDto tableContext) {
        if (tableContext != null && tableContext.getColumns() != null && !tableContext.getColumns().isEmpty()) {
            return tableContext.getColumns();
        }
        throw new IllegalArgumentException("普通表生成 INSERT OVERWRITE 需要目标表完整字段信息，请先重新加载表结构: " + task.getTableName());
    }

    /**
     * Exact, case-sensitive match; returns the first column with that name, or null.
     */
    private TableContextDto.ColumnDto findColumn(List<TableContextDto.ColumnDto> columns, String columnName) {
        if (columns == null || columnName == null) {
            return null;
        }
        for (TableContextDto.ColumnDto column : columns) {
            if (columnName.equals(column.getName())) {
                return column;
            }
        }
        return null;
    }

    private String joinColumnNames(List<TableContextDto.ColumnDto> columns) {
        return columns.stream()
                .map(TableContextDto.ColumnDto::getName)
                .collect(Collectors.joining(", "));
    }

    /**
     * Prefers data.operator.id and falls back to data.operatorId; null when neither is set, which
     * findOperator treats as not found.
     */
    @SuppressWarnings("unchecked")
    private String getOperatorId(MixComputeTaskDto.NodeDto node) {
        if (node != null && node.getData() != null) {
            Map<String, Object> operatorData = (Map<String, Object>) node.getData().get("operator");
            if (operatorData != null) {
                Object operatorId = operatorData.get("id");
                if (operatorId != null) {
                    return operatorId.toString();
                }
            }
            Object legacyOperatorId = node.getData().get("operatorId");
            return legacyOperatorId != null ? legacyOperatorId.toString() : null;
        }
        return null;
    }

    /**
     * Linear search by id; a null id or list gives null, which extractPlan reports as a missing
     * operator definition.
     */
    private OperatorDto findOperator(String operatorId, List<OperatorDto> operators) {
        if (operatorId == null || operators == null) {
            return null;
        }
        for (OperatorDto op : operators) {
            if (operatorId.equals(op.getId())) {
                return op;
            }
        }
        return null;
    }

    /**
     * Returns the node's params entry only when it is a map; otherwise null, which callers treat
     * as no overrides.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getOperatorParams(Map<String, Object> operatorData) {
        if (operatorData == null) {
            return null;
        }
        Object params = operatorData.get("params");
        if (params instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        return null;
    }

    private record PipelineOperatorStep(OperatorDto operator, Map<String, Object> operatorData) {
    }

    /**
     * deltaExpression reads intermediate columns by name for sequential UPDATEs;
     * overwriteExpression inlines the whole chain from the start column for the single INSERT
     * OVERWRITE.
     */
    private record PipelineSegment(
            String targetColumn,
            String deltaExpression,
            String overwriteExpression,
            String targetColumnType,
            String pathDescription
    ) {
    }

    private record SqlExecutionUnit(String description, String sql) {
    }

    private record PipelinePlan(String pathDescription, List<PipelineOperatorStep> operatorSteps, List<PipelineSegment> segments) {
        /**
         * Plan with no description, steps or segments, returned for a null task or edge-less
         * pipeline and turned into no execution units.
         */
        static PipelinePlan empty() {
            return new PipelinePlan("", List.of(), List.of());
        }
    }
}
