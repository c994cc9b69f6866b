/*
 * Gives the agent a single tool that reads, binds, builds and edits semantic packs. A call carries
 * an action name and a params map, which execute routes to one handler. Each handler validates its
 * inputs and then calls the pack edit service, the knowledge service, the runtime metric
 * repository, the build task service or the session manager. It answers with a SkillResult whose
 * text guides the model's next step and whose data map holds the structured outcome. Handlers
 * share state through the AgentContext: the selected domains, the ids of runtime metrics read so
 * far, the active build task id and a schema-dirty flag. Edits only reach the runtime after
 * compile, and task actions given no taskId fall back to the task that startBuild or restartTask
 * last recorded.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.aliyun.odps.agentic.tool.schema.SchemaLevelAwareSkill;
import com.aliyun.odps.agentic.tool.schema.ToolSchemaLevel;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.knowledge.SemanticKnowledgeService;
import com.mivelor.server.knowledge.SemanticPackEditService;
import com.mivelor.server.knowledge.SemanticRuntimeRepository;
import com.mivelor.server.knowledge.build.task.BuildTask;
import com.mivelor.server.knowledge.build.task.BuildTaskEvent;
import com.mivelor.server.knowledge.build.task.BuildTaskService;
import com.mivelor.server.knowledge.build.task.BuildTaskStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Tool family that exposes semantic-pack (domain) management to the agent:
 * reading packs, components and runtime metrics, binding packs to the session,
 * driving asynchronous build tasks, and editing terms / entities / metrics.
 *
 * <p>Dispatches on {@code (action, params)} rather than one tool per operation.
 * The slim schema omits the build-task actions; the full schema adds them.
 */
@Component
public class SemanticPackToolFamily implements Skill, SchemaLevelAwareSkill {

    /**
     * Used only by execute's catch-all branch, so only unexpected exceptions are logged with a
     * stack trace; guard and state-conflict failures are returned without logging.
     */
    private static final Logger log = LoggerFactory.getLogger(SemanticPackToolFamily.class);

    /** Lowercase id, 1-64 chars, starting with a letter or digit. */
    private static final Pattern DOMAIN_ID = Pattern.compile("^[a-z0-9][a-z0-9_-]{0,63}$");

    /** Actions advertised at every schema level. */
    private static final Set<String> BASE_ACTIONS = new LinkedHashSet<>(List.of(
            "listPacks", "getPack", "getComponent", "listMetrics", "getMetric", "bindDomains",
            "startBuild", "addEntry", "updateEntry", "deleteEntry", "batchAddEntries",
            "addTables", "removeTable", "compile"));

    /** Build-task actions, advertised only in the full schema. */
    private static final Set<String> TASK_ACTIONS = new LinkedHashSet<>(List.of(
            "inspectTask", "resumeTask", "cancelTask", "restartTask"));

    /** Recent build-task events returned by inspectTask — enough to see what
     * the task just did, small enough to hand back wholesale. */
    private static final int RECENT_EVENT_LIMIT = 12;
    /**
     * Length limit, in UTF-16 chars, for components that getComponent returns as raw text rather
     * than parsed JSON; longer text is cut by truncateAtCodePoint and flagged with truncated=true.
     */
    private static final int MARKDOWN_CHAR_CAP = 8_000;

    /**
     * Collaborators are fixed at construction and never reassigned. featureFlags is tested for
     * null in execute, and a null value leaves the tool enabled.
     */
    private final SemanticPackEditService packEdit;
    private final SemanticKnowledgeService knowledgeService;
    private final BuildTaskService buildTaskService;
    private final SessionManager sessionManager;
    private final AgentFeatureFlags featureFlags;
    private final SemanticRuntimeRepository runtimeRepository;

    /**
     * Being the class's only constructor on a Spring component, this is the one Spring uses to
     * inject all six collaborators.
     */
    public SemanticPackToolFamily(SemanticPackEditService packEdit,
                                  SemanticKnowledgeService knowledgeService,
                                  BuildTaskService buildTaskService,
                                  SessionManager sessionManager,
                                  AgentFeatureFlags featureFlags,
                                  SemanticRuntimeRepository runtimeRepository) {
        this.packEdit = packEdit;
        this.knowledgeService = knowledgeService;
        this.buildTaskService = buildTaskService;
        this.sessionManager = sessionManager;
        this.featureFlags = featureFlags;
        this.runtimeRepository = runtimeRepository;
    }

    @Override
    public String getName() {
        // The same name is written into the generated function definition, and every failure
        // message begins with it so the model can tell which tool replied.
        return "semanticPack";
    }

    @Override
    public String getDescription() {
        // Always returns the long per-action text, whatever the schema level; only
        // toToolDefinition switches to the shorter stub for the slim schema.
        return fullDescription();
    }

    @Override
    public SkillParameter[] getParameters() {
        // Only action is marked required. When params is missing or not an object, execute
        // replaces it with an empty map, and each handler then reports the specific key it lacks.
        return new SkillParameter[]{
                new SkillParameter("action", "string", "semanticPack action name", true),
                new SkillParameter("params", "object", "Action-specific parameters", false)
        };
    }

    // ==================== Gated schema ====================

    public Map<String, Object> toToolDefinition(ToolSchemaLevel level) {
        // Any level other than L2_FULL, including null, yields the slim schema, which has no task
        // actions and no taskId or expectedWaitSeq parameters.
        boolean full = (level == ToolSchemaLevel.L2_FULL);

        // A new list is filled from the constant set so that appending the task actions never
        // changes BASE_ACTIONS. Enum order follows the sets' insertion order: base actions first,
        // then task actions.
        List<String> actionEnum = new ArrayList<>(BASE_ACTIONS);
        if (full) actionEnum.addAll(TASK_ACTIONS);

        Map<String, Object> actionProp = new LinkedHashMap<>();
        actionProp.put("type", "string");
        actionProp.put("description", full ? "Action to perform" : "Semantic-pack action");
        actionProp.put("enum", actionEnum);

        // Holds the union of every action's parameters in one flat object. Which keys a given
        // action needs is stated only in the description strings and is not enforced by any JSON
        // Schema required list; the handlers perform those checks.
        Map<String, Object> paramsProps = new LinkedHashMap<>();

        Map<String, Object> domainProp = new LinkedHashMap<>();
        domainProp.put("type", "string");
        domainProp.put("description",
                "Semantic pack (domain) id. REQUIRED by every action except "
                        + "listPacks / bindDomains / compile{allDomains:true}.");
        paramsProps.put("domain", domainProp);

        Map<String, Object> domainsProp = new LinkedHashMap<>();
        domainsProp.put("type", "array");
        domainsProp.put("items", Map.of("type", "string"));
        domainsProp.put("description", "REQUIRED for bindDomains. Pack ids to activate for this session.");
        paramsProps.put("domains", domainsProp);

        Map<String, Object> componentProp = new LinkedHashMap<>();
        componentProp.put("type", "string");
        // Taking the enum from the edit service keeps the advertised component names in step with
        // what normalizeComponentName accepts in getComponent.
        componentProp.put("enum", SemanticPackEditService.componentNames());
        componentProp.put("description", "REQUIRED for getComponent. Which part of the pack to read.");
        paramsProps.put("component", componentProp);

        Map<String, Object> tablesProp = new LinkedHashMap<>();
        tablesProp.put("type", "array");
        tablesProp.put("items", Map.of("type", "string"));
        tablesProp.put("description", "REQUIRED for startBuild and addTables. Table names to cover.");
        paramsProps.put("tables", tablesProp);

        Map<String, Object> kindProp = new LinkedHashMap<>();
        kindProp.put("type", "string");
        // Same approach for entry kinds: the enum comes from EntryKind, which requireKind and the
        // batch validator use to resolve kind strings.
        kindProp.put("enum", SemanticPackEditService.EntryKind.wireNames());
        kindProp.put("description", "REQUIRED for addEntry/updateEntry/deleteEntry. Which entry list to edit.");
        paramsProps.put("kind", kindProp);

        Map<String, Object> entryProp = new LinkedHashMap<>();
        entryProp.put("type", "object");
        entryProp.put("description", "REQUIRED for addEntry (the new entry) and updateEntry (fields to "
                + "merge). Shape follows the existing entries — read them first with getComponent.");
        paramsProps.put("entry", entryProp);

        Map<String, Object> entriesItemProp = new LinkedHashMap<>();
        entriesItemProp.put("type", "object");
        entriesItemProp.put("description", "{kind:'term'|'entity'|'metric', entry:{...}} — one entry to append.");
        Map<String, Object> entriesProp = new LinkedHashMap<>();
        entriesProp.put("type", "array");
        entriesProp.put("items", entriesItemProp);
        entriesProp.put("description", "REQUIRED for batchAddEntries. A list of {kind, entry} pairs that may mix kinds. "
                + "Validated as a whole: if any entry is malformed NOTHING is written, so you never end up guessing "
                + "which ones landed.");
        paramsProps.put("entries", entriesProp);

        Map<String, Object> idProp = new LinkedHashMap<>();
        idProp.put("type", "string");
        idProp.put("description", "REQUIRED for getMetric/updateEntry/deleteEntry. The metric or entry id.");
        paramsProps.put("id", idProp);
        // These simpler properties are built with Map.of. Its iteration order is unspecified, so
        // their type and description keys may serialize in either order, unlike the
        // LinkedHashMap-built properties.
        paramsProps.put("expectedPackVersion", Map.of("type", "string",
                "description", "getMetric only: version from listMetrics or the prompt. Rejects "
                        + "version drift; reread before using SQL."));
        paramsProps.put("offset", Map.of("type", "integer",
                "description", "listMetrics: start offset (default 0)."));
        // The defaults of 0 and 20 are applied in listMetrics when a value is absent or
        // unparsable. Both values are then passed to the runtime repository unchanged.
        paramsProps.put("limit", Map.of("type", "integer",
                "description", "listMetrics: page size (default 20, max 50)."));

        if (full) {
            // Task-action parameters are only part of the full schema.
            Map<String, Object> taskIdProp = new LinkedHashMap<>();
            taskIdProp.put("type", "string");
            taskIdProp.put("description", "For inspectTask/resumeTask/cancelTask/restartTask. "
                    + "Defaults to the active task.");
            paramsProps.put("taskId", taskIdProp);

            Map<String, Object> waitSeqProp = new LinkedHashMap<>();
            waitSeqProp.put("type", "integer");
            waitSeqProp.put("description", "resumeTask only. The waitSeq from inspectTask; "
                    + "omit to use the task's current value.");
            paramsProps.put("expectedWaitSeq", waitSeqProp);
        }

        // The slim variant carries an extra reminder about domain because its action-level
        // description is the shorter stub.
        Map<String, Object> paramsProp = new LinkedHashMap<>();
        paramsProp.put("type", "object");
        paramsProp.put("description", full
                ? "Action-specific parameters."
                : "Action-specific parameters. Most actions REQUIRE domain.");
        paramsProp.put("properties", paramsProps);

        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("action", actionProp);
        properties.put("params", paramsProp);

        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("type", "object");
        parameters.put("properties", properties);
        // Only action is required at the top level; params stays optional here as well, matching
        // getParameters.
        parameters.put("required", List.of("action"));

        Map<String, Object> function = new LinkedHashMap<>();
        function.put("name", getName());
        // The slim schema gets stubDescription, which names none of the task actions, so the
        // description agrees with the reduced enum.
        function.put("description", full ? fullDescription() : stubDescription());
        function.put("parameters", parameters);

        // Wraps everything in the function-calling tool shape: type "function", plus a function
        // object with name, description and a JSON Schema parameters object.
        Map<String, Object> tool = new LinkedHashMap<>();
        tool.put("type", "function");
        tool.put("function", function);
        return tool;
    }

    /**
     * Short description for the slim schema. It covers reading, binding, metric lookup, building,
     * entry edits and compile, but none of the build-task actions.
     */
    private String stubDescription() {
        return "Inspect, activate, build and maintain semantic packs (domains) — the curated "
                + "business knowledge (terms, entities, metrics, joins) that makes SQL generation "
                + "accurate. Call with {action, params}. Use listPacks/getPack to see what knowledge "
                + "exists, bindDomains to activate a pack for this session before answering "
                + "business questions. Use listMetrics{domain,offset?,limit?} to find current runtime "
                + "ids and getMetric{domain,id,expectedPackVersion?} for a COMPLETE versioned "
                + "definition before writing target-metric SQL; getComponent reads editable files, "
                + "not live definitions. Use startBuild to build a new pack from tables, "
                + "addEntry/updateEntry/deleteEntry to curate terms/entities/metrics, and compile to "
                + "make edits take effect.";
    }

    /**
     * Full description with one line per action, listing its parameters in braces. It also repeats
     * the behavioural rules: builds are asynchronous, and edits need compile.
     */
    private String fullDescription() {
        return "Semantic-pack (domain) controller. Call with {action, params}.\n"
                + "listPacks{} — list every pack with its name, description, status and entry counts, "
                + "and which ones are currently active in this session.\n"
                + "getPack{domain} — pack.json summary plus how many terms / entities / metrics / "
                + "joins / verified queries it holds.\n"
                + "getComponent{domain, component} — read one part of the pack verbatim (component ∈ "
                + "pack, terms, entities, metrics, joins, verified-queries, playbooks, checks, "
                + "causal-templates, instructions). Read before editing so your entry shape matches "
                + "the existing ones; these are editable files, NOT necessarily the current compiled runtime.\n"
                + "listMetrics{domain,offset?,limit?} — paged current-runtime metric ids/names, with source and version.\n"
                + "getMetric{domain,id,expectedPackVersion?} — COMPLETE current-runtime metric definition "
                + "including expression, filters, units, conversions and related joins. Read every target "
                + "definition before writing SQL; never execute excerpts. Version drift rejects the read "
                + "so you can reread.\n"
                + "bindDomains{domains} — activate packs for THIS session, so subsequent planning and "
                + "SQL generation use their terms/metrics/joins. Do this before answering a "
                + "business-metric question when a relevant pack exists; pass an empty list to "
                + "unbind.\n"
                + "startBuild{domain, tables, name?, description?, samplingMode?, enhanceScope?, "
                + "miningWindowDays?} — start building a NEW pack from the given tables. ASYNC and "
                + "multi-stage (mining → draft → enhance → publish) and it PAUSES at WAITING_USER "
                + "checkpoints for decisions. Success only means the task was accepted — never claim "
                + "the pack is ready on this turn; tell the user it is running and point them at the "
                + "semantic build panel.\n"
                + "inspectTask{taskId?} — current stage, progress, waitReason and recent events of a "
                + "build task. Defaults to the active task.\n"
                + "resumeTask{taskId?, expectedWaitSeq?, tables?, enhanceScope?} — advance a task "
                + "parked at WAITING_USER. confirm_tables takes tables (the final table list); "
                + "start_enhance takes enhanceScope; final_review takes nothing and publishes. Call "
                + "inspectTask first to see waitReason.\n"
                + "cancelTask{taskId?} — request cancellation of a running build task.\n"
                + "restartTask{taskId?} — restart an INTERRUPTED/FAILED task; it creates a NEW taskId "
                + "which becomes the active task for this session.\n"
                + "addEntry{domain, kind, entry} / updateEntry{domain, kind, id, entry} / "
                + "deleteEntry{domain, kind, id} — curate a single term / entity / metric. kind ∈ "
                + "term | entity | metric.\n"
                + "batchAddEntries{domain, entries:[{kind, entry}, ...]} — append several entries in ONE "
                + "call, kinds may be mixed. Prefer it over firing addEntry repeatedly: the batch is "
                + "validated as a whole, so a malformed entry rejects everything instead of leaving a "
                + "half-written pack.\n"
                + "addTables{domain, tables, useAiEnhancement?} — extend an existing pack with more "
                + "tables (derives entities/metrics/joins for them). removeTable{domain, table} — the "
                + "inverse.\n"
                + "compile{domain?, allDomains?} — REQUIRED after any edit: it regenerates the runtime "
                + "index, and until it runs your changes do NOT affect query answering.";
    }

    // ==================== Dispatch ====================

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // str trims and maps blank to null, so a missing args map, a missing action and an action
        // of only spaces all get the same failure. When args is null this branch returns before
        // args.get is reached again below.
        String action = str(args == null ? null : args.get("action"));
        if (action == null) {
            return SkillResult.failure("semanticPack: 'action' is required");
        }
        // The feature flag is checked only after a valid action string is present. With a null
        // featureFlags bean the tool stays usable.
        if (featureFlags != null && !featureFlags.isSemanticPackToolEnabled()) {
            return SkillResult.failure("semanticPack is disabled "
                    + "(agent.semantic-pack.enabled=false). The user manages semantic packs in "
                    + "the Semantic Studio panel instead.");
        }
        // A missing or non-object params becomes a fresh empty map, so every handler can call
        // params.get without null checks.
        Map<String, Object> params = asMap(args.get("params"));
        try {
            // Task actions are dispatched here at every schema level; the level decides only what
            // the model is shown, not what it can call.
            return switch (action) {
                case "listPacks" -> listPacks(context);
                case "getPack" -> getPack(params);
                case "getComponent" -> getComponent(params);
                case "listMetrics" -> listMetrics(params);
                case "getMetric" -> getMetric(params, context);
                case "bindDomains" -> bindDomains(params, context);
                case "startBuild" -> startBuild(params, context);
                case "inspectTask" -> inspectTask(params, context);
                case "resumeTask" -> resumeTask(params, context);
                case "cancelTask" -> cancelTask(params, context);
                case "restartTask" -> restartTask(params, context);
                case "addEntry" -> addEntry(params);
                case "batchAddEntries" -> batchAddEntries(params);
                case "updateEntry" -> updateEntry(params);
                case "deleteEntry" -> deleteEntry(params);
                case "addTables" -> addTables(params, context);
                case "removeTable" -> removeTable(params);
                case "compile" -> compile(params);
                // The fallback lists base and task actions alike, so an unknown action gets the
                // full valid set even under the slim schema.
                default -> SkillResult.failure("semanticPack: unknown action '" + action
                        + "'. Valid actions: " + join(BASE_ACTIONS) + ", " + join(TASK_ACTIONS) + ".");
            };
        } catch (IllegalArgumentException e) {
            // Guard rejections carry their own retryable guidance — pass them
            // through with the action prefixed.
            return SkillResult.failure("semanticPack " + action + ": " + e.getMessage());
        } catch (IllegalStateException e) {
            // IllegalStateException from any handler or service call is reported as a state
            // conflict and sends the model to inspectTask. It must be caught before the generic
            // Exception branch, which would otherwise absorb it.
            return SkillResult.failure("semanticPack " + action + ": state conflict — the task was "
                    + "advanced by another client or is in an unexpected state. Call inspectTask"
                    + "{taskId} for the current state before retrying. Detail: " + e.getMessage());
        } catch (Exception e) {
            // Any remaining exception, such as I/O failures from loadComponent, is logged with its
            // stack trace and turned into a failure result, so execute does not throw for
            // exceptions raised inside the handlers.
            log.error("[semanticPack] action {} failed", action, e);
            return SkillResult.failure("semanticPack " + action + " failed: " + e.getMessage());
        }
    }

    // ==================== Read actions ====================

    private SkillResult listPacks(AgentContext context) throws Exception {
        // An exception while listing directories is not caught here and reaches execute's generic
        // handler. Per-pack read errors, by contrast, are contained inside the loop below.
        List<String> ids = packEdit.listDomainDirectories();
        // Active packs are read from the run's context key selectedDomains, which bindDomains also
        // updates, so a bind earlier in the same run shows up here.
        List<String> active = selectedDomains(context);
        List<Map<String, Object>> packs = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("domain", id);
            // A pack whose pack.json fails to load still gets a row carrying only domain and an
            // error text, plus its builtin and active flags, so one broken pack does not hide the
            // others.
            try {
                Map<String, Object> pack = packEdit.loadComponent(id, "pack.json");
                row.put("name", pack.getOrDefault("name", id));
                row.put("description", pack.getOrDefault("description", ""));
                // A pack.json with no status field is reported as active; name falls back to the
                // directory id.
                row.put("status", pack.getOrDefault("status", "active"));
                // tableCount is the length of tableRegistry when that value is a List and 0
                // otherwise, for example when it is absent or an object.
                row.put("tableCount", sizeOf(pack.get("tableRegistry")));
            } catch (Exception e) {
                row.put("error", "pack.json unreadable: " + e.getMessage());
            }
            if (packEdit.isBuiltinDomain(id)) row.put("builtin", true);
            if (active.contains(id)) row.put("active", true);
            packs.add(row);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("packs", packs);
        data.put("count", packs.size());
        data.put("activeDomains", active);

        // Hint selection, for example: no packs gives the startBuild hint; three packs with none
        // in selectedDomains gives the bindDomains hint; any active pack gives no hint at all.
        String hint = packs.isEmpty()
                ? " No packs exist yet — use startBuild{domain, tables} to create one."
                : (active.isEmpty()
                ? " None are active in this session; call bindDomains{domains:[...]} before answering "
                + "business-metric questions with one of them."
                : "");
        return SkillResult.success(packs.size() + " semantic pack(s)." + hint, data);
    }

    private SkillResult getPack(Map<String, Object> params) throws Exception {
        // A missing domain throws IllegalArgumentException, which execute turns into "semanticPack
        // getPack: 'domain' is REQUIRED ..." together with the list of available ids.
        String domain = requireDomain(params, "getPack");
        // Existence is checked before any file is read, so an unknown id gets the friendly list of
        // available packs instead of a load exception.
        if (!packEdit.domainExists(domain)) {
            return unknownDomain(domain, "getPack");
        }
        Map<String, Object> pack = packEdit.loadComponent(domain, "pack.json");
        Map<String, Object> counts = new LinkedHashMap<>();
        // countIn returns 0 when a file is missing, unreadable or lacks the list, so the counts
        // never fail the call. Note that the list key differs per file: queries for
        // verified-queries.json and scenarios for playbooks.json.
        counts.put("terms", countIn(domain, "terms.json", "terms"));
        counts.put("entities", countIn(domain, "entities.json", "entities"));
        counts.put("metrics", countIn(domain, "metrics.json", "metrics"));
        counts.put("joins", countIn(domain, "joins.json", "joins"));
        counts.put("verifiedQueries", countIn(domain, "verified-queries.json", "queries"));
        counts.put("playbooks", countIn(domain, "playbooks.json", "scenarios"));

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("domain", domain);
        data.put("pack", pack);
        data.put("counts", counts);
        if (packEdit.isBuiltinDomain(domain)) data.put("builtin", true);
        // The summary text names only terms, entities, metrics and joins; the verifiedQueries and
        // playbooks counts appear only in data.
        return SkillResult.success("Pack " + domain + ": " + counts.get("terms") + " terms, "
                + counts.get("entities") + " entities, " + counts.get("metrics") + " metrics, "
                + counts.get("joins") + " joins.", data);
    }

    private SkillResult getComponent(Map<String, Object> params) throws Exception {
        String domain = requireDomain(params, "getComponent");
        String component = str(params.get("component"));
        // Maps the requested name to a file name; a null return is treated as an unrecognised or
        // absent component, and that includes a null component after str.
        String fileName = packEdit.normalizeComponentName(component);
        if (fileName == null) {
            return SkillResult.failure("semanticPack getComponent: 'component' is REQUIRED and must be "
                    + "one of " + SemanticPackEditService.componentNames()
                    + " (got: " + component + "). Retry now, e.g. semanticPack{action:'getComponent', "
                    + "params:{domain:'" + domain + "', component:'metrics'}}.");
        }
        // The component is validated before the domain's existence, so a bad component name is
        // reported even when the domain is also unknown.
        if (!packEdit.domainExists(domain)) return unknownDomain(domain, "getComponent");

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("domain", domain);
        data.put("component", fileName);
        data.put("source", "editable_pack_component");
        // JSON components come back parsed as maps. Any other component is returned as raw text,
        // and only that text is subject to the length cap.
        if (fileName.endsWith(".json")) {
            data.put("content", packEdit.loadComponent(domain, fileName));
        } else {
            String raw = packEdit.loadComponentRaw(domain, fileName);
            // For example, a 9,000-char raw file becomes 8,000 chars, or 7,999 if char 7,999 is a
            // high surrogate; a file of exactly 8,000 chars is not marked truncated.
            boolean truncated = raw != null && raw.length() > MARKDOWN_CHAR_CAP;
            data.put("content", truncated ? truncateAtCodePoint(raw, MARKDOWN_CHAR_CAP) : raw);
            if (truncated) data.put("truncated", true);
        }
        return SkillResult.success(domain + "/" + fileName + " editable component loaded. For live "
                + "query definitions use listMetrics/getMetric; edits take effect only after compile.",
                data);
    }

    private SkillResult listMetrics(Map<String, Object> params) {
        // There is no domainExists check here; an unknown or uncompiled domain is detected by the
        // repository returning null below.
        String domain = requireDomain(params, "listMetrics");
        // intOrNull accepts numbers or numeric strings, so offset "40" becomes 40. Absent or
        // unparsable values fall back to 0 and 20 on the next line.
        Integer offset = intOrNull(params.get("offset"));
        Integer limit = intOrNull(params.get("limit"));
        Map<String, Object> catalog = runtimeRepository.getMetricCatalog(domain,
                offset == null ? 0 : offset, limit == null ? 20 : limit);
        // A null catalog means the runtime has no entry for this domain. Editable files may still
        // exist, hence the instruction to compile.
        if (catalog == null) {
            return SkillResult.failure("No current runtime domain '" + domain
                    + "'. Editable pack files are not a live definition; compile and retry.");
        }
        return SkillResult.success("Runtime metric catalog loaded. Use getMetric{domain:'" + domain
                + "',id:'<id>',expectedPackVersion:'<packVersion>'} for each target's complete "
                + "definition; follow nextOffset if hasMore=true.", catalog);
    }

    private SkillResult getMetric(Map<String, Object> params, AgentContext context) {
        String domain = requireDomain(params, "getMetric");
        String id = str(params.get("id"));
        if (id == null) {
            return SkillResult.failure("semanticPack getMetric: 'id' is REQUIRED. Call listMetrics{"
                    + "domain:'" + domain + "'} to find ids, then getMetric{domain:'" + domain
                    + "',id:'<id>'}.");
        }
        // The lookup goes only to the compiled runtime repository, never to the editable pack
        // files that getComponent reads.
        Map<String, Object> record = runtimeRepository.getMetricRecord(domain, id);
        if (record == null) {
            return SkillResult.failure("No current runtime metric '" + domain + "/" + id
                    + "'. Call listMetrics{domain:'" + domain + "'}; do not substitute an "
                    + "editable getComponent definition.");
        }
        String expectedVersion = str(params.get("expectedPackVersion"));
        // The versions are compared as trimmed strings. If the record has no packVersion, str
        // yields null, so any supplied expectedPackVersion fails the check. When no expected
        // version is supplied, no check is made.
        if (expectedVersion != null && !expectedVersion.equals(str(record.get("packVersion")))) {
            return SkillResult.failure("Runtime pack version changed (expected=" + expectedVersion
                    + ", current=" + record.get("packVersion") + "). Reread listMetrics/getMetric "
                    + "before generating target SQL.");
        }

        // Remember which metric definitions were read in this run, per domain.
        if (context != null) {
            // The read-modify-write of the targets map runs while holding the context's monitor,
            // so other code that synchronizes on the same context cannot interleave with it. Only
            // reads that passed the version check get this far and are recorded.
            synchronized (context) {
                // A new map and a new list are built and stored back, instead of mutating what the
                // context holds. For example, {sales:[gmv]} plus a read of sales/orders becomes
                // {sales:[gmv, orders]}, and a second read of gmv adds nothing.
                Map<String, Object> targets = new LinkedHashMap<>(asMap(context.get("__semanticMetricTargets")));
                List<String> ids = new ArrayList<>(orEmpty(asStringList(targets.get(domain))));
                if (!ids.contains(id)) ids.add(id);
                targets.put(domain, ids);
                context.put("__semanticMetricTargets", targets);
            }
        }
        return SkillResult.success("Complete runtime metric " + domain + "/" + id + " loaded. "
                + "Preserve its expression, filters, units, conversions and relationships; resolve "
                + "only task-target tables through real schema tools. Structural checks do not prove "
                + "business meaning or additivity.", record);
    }

    // ==================== Session binding ====================

    private SkillResult bindDomains(Map<String, Object> params, AgentContext context) throws Exception {
        // Null means the key is missing or is not a list. An empty list is valid and unbinds every
        // pack. Blank or null items are dropped by asStringList.
        List<String> requested = asStringList(params.get("domains"));
        if (requested == null) {
            return SkillResult.failure("semanticPack bindDomains: 'domains' is REQUIRED (an array "
                    + "of pack ids; pass [] to unbind). Retry now, e.g. semanticPack{action:"
                    + "'bindDomains', params:{domains:['sales']}}.");
        }
        List<String> unknown = new ArrayList<>();
        // Every id is checked before anything is saved, so one unknown id rejects the whole
        // request and leaves the current binding untouched.
        for (String d : requested) {
            if (!packEdit.domainExists(d)) unknown.add(d);
        }
        if (!unknown.isEmpty()) {
            return SkillResult.failure("semanticPack bindDomains: no such pack(s) " + unknown
                    + ". Available: " + availableDomains() + ". Retry with ids from that list, or "
                    + "call startBuild{domain, tables} to create one.");
        }

        // The session check comes after id validation, so unknown ids are reported even when there
        // is no session.
        String sessionId = context == null ? null : context.getSessionId();
        if (sessionId == null) {
            return SkillResult.failure("semanticPack bindDomains: no session in context — cannot bind.");
        }
        // The persisted binding is written first and then mirrored into the context. The same list
        // object is handed to the session manager, the context and the result data.
        sessionManager.setSelectedDomains(sessionId, requested);
        // Keep the live run in step with the persisted session.
        context.put("selectedDomains", requested);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("selectedDomains", requested);
        // Both messages leave the binding in place; only the wording changes, depending on whether
        // the request was an unbind.
        String msg = requested.isEmpty()
                ? "Semantic packs unbound for this session."
                : "Bound semantic pack(s) " + requested + " to this session — their terms, metrics and"
                + " joins now guide planning and SQL generation. The pack's knowledge is injected on the"
                + " NEXT step, so consult listMetrics/getMetric for current runtime definitions right now"
                + " (getComponent is editable).";
        return SkillResult.success(msg, data);
    }

    // ==================== Build task lifecycle ====================

    private SkillResult startBuild(Map<String, Object> params, AgentContext context) {
        // Unlike the edit actions, a missing domain here produces a failure result directly
        // instead of a thrown IllegalArgumentException.
        String domain = str(params.get("domain"));
        List<String> tables = asStringList(params.get("tables"));
        if (domain == null || tables == null || tables.isEmpty()) {
            return SkillResult.failure("semanticPack startBuild: 'domain' and a non-empty 'tables' are "
                    + "REQUIRED. Retry now, e.g. semanticPack{action:'startBuild', "
                    + "params:{domain:'sales', tables:['dwd_order_di','dim_shop'], name:'Sales Pack'}}.");
        }
        // The id must match DOMAIN_ID. The suggested retry lowercases the id and replaces every
        // other character with an underscore, so "Sales Pack" suggests "sales_pack". The
        // suggestion is not itself re-validated, so it can still be too long or start with an
        // underscore.
        if (!DOMAIN_ID.matcher(domain).matches()) {
            return SkillResult.failure("semanticPack startBuild: invalid domain id '" + domain
                    + "' — only [a-z0-9_-], 1-64 chars, must start with a letter or digit. Retry "
                    + "with e.g. '" + domain.toLowerCase().replaceAll("[^a-z0-9_-]", "_") + "'.");
        }
        // A new build never overwrites an existing pack; extending one goes through addTables
        // instead.
        if (packEdit.domainExists(domain)) {
            return SkillResult.failure("semanticPack startBuild: pack '" + domain + "' already exists. "
                    + "Use addTables{domain, tables} to extend it, or pick a different domain id.");
        }
        // Building samples real tables, so a live connection/project is required.
        String connectionId = context == null ? null : context.getConnectionId();
        // A non-null connectionId and project imply a non-null context, which is why
        // context.getSessionId() below is reached safely.
        String project = context == null ? null : context.getProjectName();
        if (connectionId == null || project == null) {
            return SkillResult.failure("semanticPack startBuild: no active MaxCompute connection/project "
                    + "in this session (connectionId=" + connectionId + ", project=" + project + "). "
                    + "Ask the user to pick a connection first — building samples real tables.");
        }
        // Optional inputs are normalised before the request is built. name and description may be
        // null; samplingMode is reduced to "none" or "light"; enhanceScope becomes an
        // order-preserving set with duplicates removed, empty if absent; miningWindowDays is null
        // if missing or unparsable.
        BuildTaskService.BuildTaskRequest req = new BuildTaskService.BuildTaskRequest(domain,
                str(params.get("name")), str(params.get("description")), connectionId, project, tables,
                samplingMode(params.get("samplingMode")),
                new LinkedHashSet<>(orEmpty(asStringList(params.get("enhanceScope")))),
                intOrNull(params.get("miningWindowDays")), context.getSessionId());
        // The service may hand back a task that was already running for this domain instead of
        // creating one; isExisting tells which case occurred and only changes the wording of the
        // reply.
        BuildTaskService.CreateTaskResult result = buildTaskService.createTask(req);
        BuildTask task = result.task();
        if (context != null) {
            // Recording the task id makes it the default for inspectTask, resumeTask, cancelTask
            // and restartTask when no taskId is passed. Boolean.TRUE is also placed under the
            // __toolSchemasDirty key.
            context.setSemanticPackTaskId(task.taskId());
            context.put("__toolSchemasDirty", Boolean.TRUE);
        }
        String msg = (result.isExisting()
                ? "A build task for '" + domain + "' was already running (taskId=" + task.taskId() + ")"
                : "Semantic pack build task accepted (domain=" + domain + ", taskId=" + task.taskId() + ")")
                + "; it runs asynchronously through mining → draft → enhance → publish and PAUSES at "
                + "WAITING_USER checkpoints for decisions. Do NOT claim the pack is ready. Tell the user it "
                + "is building and that they can follow it in the semantic build panel; call "
                + "inspectTask{taskId:'" + task.taskId() + "'} to see where it is.";
        // The data returned is the compact taskPayload, tagged with a displayKind, rather than the
        // full snapshot used by the other task actions.
        return SkillResult.success(msg, taskPayload("startBuild", task));
    }

    private SkillResult inspectTask(Map<String, Object> params, AgentContext context) {
        // An explicit taskId param wins; otherwise the session's active task is used. A null
        // result means neither is available.
        String taskId = resolveTaskId(params, context);
        if (taskId == null) {
            return SkillResult.failure("semanticPack inspectTask: no taskId given and no active build "
                    + "task in this session.");
        }
        BuildTask task = buildTaskService.findById(taskId).orElse(null);
        if (task == null) {
            return SkillResult.failure("semanticPack inspectTask: task not found: " + taskId);
        }
        List<Map<String, Object>> recent = new ArrayList<>();
        // At most RECENT_EVENT_LIMIT events, in the order the service returns them. A null stage
        // or message is left out rather than sent as null.
        for (BuildTaskEvent e : buildTaskService.findRecentEvents(taskId, RECENT_EVENT_LIMIT)) {
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("type", e.eventType());
            if (e.stage() != null) ev.put("stage", e.stage());
            if (e.message() != null) ev.put("message", e.message());
            recent.add(ev);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", task.taskId());
        data.put("snapshot", snapshot(task));
        data.put("recentEvents", recent);
        // The status hint appended here tells the model what to do next, for example resume, bind
        // or report a failure.
        return SkillResult.success("Build task " + taskId + " (" + task.domain() + ") is "
                + task.status().name() + " at stage " + task.currentStage()
                + " (" + task.overallProgressPct() + "%)" + statusHint(task), data);
    }

    private SkillResult resumeTask(Map<String, Object> params, AgentContext context) {
        String taskId = resolveTaskId(params, context);
        if (taskId == null) {
            return SkillResult.failure("semanticPack resumeTask: no taskId given and no active build "
                    + "task in this session.");
        }
        BuildTask task = buildTaskService.findById(taskId).orElse(null);
        if (task == null) {
            return SkillResult.failure("semanticPack resumeTask: task not found: " + taskId);
        }
        // Only a task parked at WAITING_USER can be resumed; any other status is refused before a
        // payload is even assembled.
        if (task.status() != BuildTaskStatus.WAITING_USER) {
            return SkillResult.failure("semanticPack resumeTask: task " + taskId + " is "
                    + task.status().name() + ", not WAITING_USER — there is nothing to decide right now. "
                    + "Call inspectTask to see progress.");
        }
        // A null waitReason becomes the empty string, which falls into the default branch below
        // and is rejected as unsupported.
        String waitReason = task.waitReason() == null ? "" : task.waitReason();
        List<String> tables = asStringList(params.get("tables"));
        // enhanceScope stays null when the key is absent but becomes an empty set when [] is
        // passed. The start_enhance checkpoint depends on that difference, since [] is the way to
        // skip enhancement.
        Set<String> enhanceScope = null;
        List<String> scope = asStringList(params.get("enhanceScope"));
        if (scope != null) enhanceScope = new LinkedHashSet<>(scope);

        // Each checkpoint needs its own decision payload.
        switch (waitReason) {
            // confirm_tables needs the final, non-empty table list.
            case "confirm_tables":
                if (tables == null || tables.isEmpty()) {
                    return SkillResult.failure("semanticPack resumeTask: this task waits at 'confirm_tables' "
                            + "— 'tables' (the final table list) is REQUIRED. Read the candidates from "
                            + "inspectTask's waitPayload, then retry with params:{taskId:'" + taskId
                            + "', tables:[...]}.");
                }
                break;
            // start_enhance only requires the key to be present; an empty scope is accepted.
            case "start_enhance":
                if (enhanceScope == null) {
                    return SkillResult.failure("semanticPack resumeTask: this task waits at 'start_enhance' "
                            + "— 'enhanceScope' is REQUIRED (pass [] to skip AI enhancement). Retry with "
                            + "params:{taskId:'" + taskId + "', enhanceScope:[]}.");
                }
                break;
            // These two checkpoints take no decision, but any tables or enhanceScope the caller
            // passed are still forwarded in the payload.
            case "final_review":
            case "skip_enhance":
                break;
            // An unrecognised waitReason is never forwarded to the service; only the four named
            // checkpoints can be resumed from here.
            default:
                return SkillResult.failure("semanticPack resumeTask: unsupported waitReason '" + waitReason
                        + "' — advance this task in the semantic build panel instead.");
        }
        // By default the task's waitSeq as read just above is sent. An explicit expectedWaitSeq,
        // such as the value seen earlier in inspectTask, replaces it so the service can compare it
        // with the task's current sequence.
        long expectedWaitSeq = task.waitSeq();
        Long explicit = longOrNull(params.get("expectedWaitSeq"));
        if (explicit != null) expectedWaitSeq = explicit;
        // Only the sequence, tables and enhanceScope are filled; the other positional slots of the
        // payload are passed as null.
        BuildTaskService.ResumePayload payload = new BuildTaskService.ResumePayload(expectedWaitSeq, tables,
                null, null, null, enhanceScope, null);
        // The snapshot in the reply reflects the task as returned by resume, which may already be
        // in a later status or stage.
        BuildTask advanced = buildTaskService.resume(taskId, payload);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", advanced.taskId());
        data.put("snapshot", snapshot(advanced));
        return SkillResult.success("Build task " + taskId + " resumed from '" + waitReason + "'; now "
                + advanced.status().name() + " at stage " + advanced.currentStage()
                + ". It keeps running asynchronously — call inspectTask again rather than assuming it "
                + "finished.", data);
    }

    private SkillResult cancelTask(Map<String, Object> params, AgentContext context) {
        String taskId = resolveTaskId(params, context);
        if (taskId == null) {
            return SkillResult.failure("semanticPack cancelTask: no taskId given and no active build "
                    + "task in this session.");
        }
        // There is no lookup or status check here. Finding the task and deciding whether it can be
        // cancelled is left to the service, and any exception it throws is handled by execute.
        BuildTask task = buildTaskService.cancel(taskId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", taskId);
        data.put("snapshot", snapshot(task));
        // The reply reports the status the service returned, which may not yet be a terminal one.
        return SkillResult.success("Cancellation requested for build task " + taskId
                + " (now " + task.status().name() + ").", data);
    }

    private SkillResult restartTask(Map<String, Object> params, AgentContext context) {
        String taskId = resolveTaskId(params, context);
        if (taskId == null) {
            return SkillResult.failure("semanticPack restartTask: no taskId given and no active build "
                    + "task in this session.");
        }
        BuildTask task = buildTaskService.findById(taskId).orElse(null);
        if (task == null) {
            return SkillResult.failure("semanticPack restartTask: task not found: " + taskId);
        }
        // Only these two statuses qualify. WAITING_USER and COMPLETED get specific redirection
        // text, and every other status gets the same refusal.
        if (task.status() != BuildTaskStatus.INTERRUPTED && task.status() != BuildTaskStatus.FAILED) {
            return SkillResult.failure("semanticPack restartTask: only INTERRUPTED or FAILED tasks can "
                    + "be restarted (task " + taskId + " is " + task.status().name()
                    + "). If it is parked at WAITING_USER, use resumeTask instead; if COMPLETED, "
                    + "the pack is already built — call bindDomains to use it.");
        }
        // restart returns a different task with its own id. The old id stays valid for inspectTask
        // but is no longer the session's default.
        BuildTask restarted = buildTaskService.restart(taskId);
        // The new task becomes the session's active task.
        if (context != null) {
            context.setSemanticPackTaskId(restarted.taskId());
            context.put("__toolSchemasDirty", Boolean.TRUE);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", restarted.taskId());
        data.put("snapshot", snapshot(restarted));
        return SkillResult.success("Build task restarted as new task " + restarted.taskId() + " (domain="
                + restarted.domain() + "); the old task " + taskId
                + " is untouched history. It runs asynchronously — call inspectTask to follow progress.", data);
    }

    // ==================== Entry edits ====================

    private SkillResult addEntry(Map<String, Object> params) throws Exception {
        // requireDomain and requireKind throw IllegalArgumentException, so a missing domain or
        // kind reaches the model through execute's prefixed message.
        String domain = requireDomain(params, "addEntry");
        SemanticPackEditService.EntryKind kind = requireKind(params, "addEntry");
        // A non-object entry, such as a string, is treated as absent, and so is an empty object.
        Map<String, Object> entry = params.get("entry") instanceof Map ? asMap(params.get("entry")) : null;
        if (entry == null || entry.isEmpty()) {
            return SkillResult.failure("semanticPack addEntry: 'entry' is REQUIRED (the object to append). "
                    + "Read the existing ones first with getComponent{domain:'" + domain + "', component:'"
                    + kind.listKey() + "'} so your shape matches, then retry.");
        }
        // guardEditable runs after the shape checks: a built-in pack is refused first, then an
        // unknown one. Nothing is written in either case.
        SkillResult guard = guardEditable(domain, "addEntry");
        if (guard != null) return guard;

        // The service appends field-level warnings to this list. A non-empty list still means the
        // entry was saved; the warnings are passed on in the text and the data.
        List<String> fieldWarnings = new ArrayList<>();
        Map<String, Object> saved;
        try {
            // A rejection from the service comes back as a failure result with its own retry hint
            // rather than propagating to execute.
            saved = packEdit.addEntry(domain, kind, entry, fieldWarnings);
        } catch (IllegalArgumentException e) {
            return SkillResult.failure("semanticPack addEntry: " + e.getMessage() + " Fix the entry and retry now.");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("domain", domain);
        data.put("openDomain", domain);
        data.put("kind", kind.listKey());
        data.put("entry", saved);
        if (!fieldWarnings.isEmpty()) data.put("warnings", fieldWarnings);
        // The id in the message is taken from the saved entry the service returns, not from the
        // input.
        return SkillResult.success("Added " + kind.wireName() + " " + saved.get("id") + " to pack " + domain
                + "." + warningSuffix(fieldWarnings) + compileReminder(domain), data);
    }

    private SkillResult batchAddEntries(Map<String, Object> params) throws Exception {
        String domain = requireDomain(params, "batchAddEntries");
        // asMapList silently drops items that are not objects, so for [1, {..}] the entry reported
        // as entries[0] is the object. Error indexes count only the object items.
        List<Map<String, Object>> rawEntries = asMapList(params.get("entries"));
        if (rawEntries == null || rawEntries.isEmpty()) {
            return SkillResult.failure("semanticPack batchAddEntries: a non-empty 'entries' array is REQUIRED, "
                    + "each item {kind, entry}. Retry now, e.g. semanticPack{action:'batchAddEntries', "
                    + "params:{domain:'" + domain + "', entries:[{kind:'metric', entry:{name:'GMV', "
                    + "expression:'SUM(t.amount)', table:'dwd_order_di'}}, {kind:'term', entry:{term:'GMV', "
                    + "type:'metric'}}]}}.");
        }
        // The editable guard runs before per-item validation, so a built-in or unknown pack is
        // refused without inspecting the entries.
        SkillResult guard = guardEditable(domain, "batchAddEntries");
        if (guard != null) return guard;

        // Validate every item before anything is written.
        List<SemanticPackEditService.BatchEntry> batch = new ArrayList<>();
        for (int i = 0; i < rawEntries.size(); i++) {
            Map<String, Object> item = rawEntries.get(i);
            // Each kind string is trimmed before lookup; an absent, blank or unknown kind resolves
            // to null and fails the whole batch.
            SemanticPackEditService.EntryKind kind = SemanticPackEditService.EntryKind.of(str(item.get("kind")));
            if (kind == null) {
                return SkillResult.failure("semanticPack batchAddEntries: entries[" + i + "].kind must be one of "
                        + SemanticPackEditService.EntryKind.wireNames() + " (got: " + str(item.get("kind"))
                        + "). Nothing was written — fix it and resend the whole array.");
            }
            Map<String, Object> entry = item.get("entry") instanceof Map ? asMap(item.get("entry")) : null;
            if (entry == null || entry.isEmpty()) {
                return SkillResult.failure("semanticPack batchAddEntries: entries[" + i + "].entry is REQUIRED "
                        + "and must be a non-empty object. Nothing was written — fix it and resend the whole array.");
            }
            // Items are collected only after both checks pass. A single bad item returns early, so
            // the service call below is reached only with a fully valid list.
            batch.add(new SemanticPackEditService.BatchEntry(kind, entry));
        }
        List<String> fieldWarnings = new ArrayList<>();
        SemanticPackEditService.BatchAddResult r;
        try {
            // The whole batch goes to the service in one call. Its rejection message is prefixed
            // only with "semanticPack ", not with the action name.
            r = packEdit.batchAddEntries(domain, batch, fieldWarnings);
        } catch (IllegalArgumentException e) {
            return SkillResult.failure("semanticPack " + e.getMessage() + " Fix that entry and retry now.");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("domain", domain);
        data.put("openDomain", domain);
        data.put("added", r.saved().size());
        data.put("countByKind", r.countByKind());
        // Ids are stringified, so a saved entry without an id appears as "null" in the list.
        data.put("ids", r.saved().stream().map(saved -> String.valueOf(saved.get("id"))).toList());
        if (!fieldWarnings.isEmpty()) data.put("warnings", fieldWarnings);
        // For example, countByKind {metric=2, term=1} becomes "2 metric, 1 term", in the iteration
        // order of the map the service returned.
        String breakdown = r.countByKind().entrySet().stream()
                .map(count -> String.valueOf(count.getValue()) + " " + count.getKey())
                .collect(Collectors.joining(", "));
        // The suffix picks singular or plural: exactly one saved entry reads "entry", any other
        // count reads "entries".
        return SkillResult.success("Added " + r.saved().size() + " entr" + (r.saved().size() == 1 ? "y" : "ies")
                + " to pack " + domain + " (" + breakdown + ")." + warningSuffix(fieldWarnings)
                + compileReminder(domain), data);
    }

    private SkillResult updateEntry(Map<String, Object> params) throws Exception {
        String domain = requireDomain(params, "updateEntry");
        SemanticPackEditService.EntryKind kind = requireKind(params, "updateEntry");
        String id = str(params.get("id"));
        // asMap turns a missing or non-object entry into an empty map, so it fails the emptiness
        // check below just as {} does.
        Map<String, Object> updates = asMap(params.get("entry"));
        if (id == null || updates.isEmpty()) {
            return SkillResult.failure("semanticPack updateEntry: 'id' and a non-empty 'entry' (fields to merge) "
                    + "are REQUIRED. Retry now, e.g. semanticPack{action:'updateEntry', params:{domain:'"
                    + domain + "', kind:'" + SemanticPackEditService.EntryKind.wireNames().get(0)
                    + "', id:'<entry id>', entry:{description:'...'}}}.");
        }
        SkillResult guard = guardEditable(domain, "updateEntry");
        if (guard != null) return guard;

        List<String> fieldWarnings = new ArrayList<>();
        try {
            // A false return means no entry with this id exists, while IllegalArgumentException
            // means the merge itself was rejected; the two get different guidance.
            if (!packEdit.updateEntry(domain, kind, id, updates, fieldWarnings)) {
                return SkillResult.failure("semanticPack updateEntry: no " + kind.listKey() + " with id '" + id
                        + "' in pack " + domain + ". List them with getComponent{domain:'" + domain
                        + "', component:'" + kind.listKey() + "'} and retry with a real id.");
            }
        } catch (IllegalArgumentException e) {
            return SkillResult.failure("semanticPack updateEntry: " + e.getMessage()
                    + " The merge was rejected and nothing was written.");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("domain", domain);
        data.put("openDomain", domain);
        data.put("kind", kind.listKey());
        data.put("id", id);
        if (!fieldWarnings.isEmpty()) data.put("warnings", fieldWarnings);
        return SkillResult.success("Updated " + kind.wireName() + " " + id + " in pack " + domain + "."
                + warningSuffix(fieldWarnings) + compileReminder(domain), data);
    }

    private String warningSuffix(List<String> warnings) {
        // For example, ["x unknown", "y renamed"] becomes " NOTE: x unknown; y renamed."; an empty
        // list adds nothing.
        return warnings.isEmpty() ? "" : " NOTE: " + String.join("; ", warnings) + ".";
    }

    private SkillResult deleteEntry(Map<String, Object> params) throws Exception {
        String domain = requireDomain(params, "deleteEntry");
        SemanticPackEditService.EntryKind kind = requireKind(params, "deleteEntry");
        String id = str(params.get("id"));
        if (id == null) {
            return SkillResult.failure("semanticPack deleteEntry: 'id' is REQUIRED. List the entries with "
                    + "getComponent{domain:'" + domain + "', component:'" + kind.listKey() + "'} and retry.");
        }
        SkillResult guard = guardEditable(domain, "deleteEntry");
        if (guard != null) return guard;
        // A false return means the id was not found. No try block wraps this call, so a rejection
        // from the service surfaces through execute's handlers instead.
        if (!packEdit.deleteEntry(domain, kind, id)) {
            return SkillResult.failure("semanticPack deleteEntry: no " + kind.listKey() + " with id '" + id
                    + "' in pack " + domain + ".");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("domain", domain);
        data.put("openDomain", domain);
        data.put("kind", kind.listKey());
        data.put("id", id);
        return SkillResult.success("Deleted " + kind.wireName() + " " + id + " from pack " + domain + "."
                + compileReminder(domain), data);
    }

    private SkillResult addTables(Map<String, Object> params, AgentContext context) {
        // Reuses the same edit guard as the entry actions, so built-in packs can't gain tables
        // either.
        String domain = requireDomain(params, "addTables");
        List<String> tables = asStringList(params.get("tables"));
        if (tables == null || tables.isEmpty()) {
            return SkillResult.failure("semanticPack addTables: a non-empty 'tables' is REQUIRED. Retry now, "
                    + "e.g. semanticPack{action:'addTables', params:{domain:'" + domain
                    + "', tables:['dwd_new_table']}}.");
        }
        // The editable guard runs before the connection check, so a built-in or unknown pack is
        // refused even when no connection is set.
        SkillResult guard = guardEditable(domain, "addTables");
        if (guard != null) return guard;

        String connectionId = context == null ? null : context.getConnectionId();
        String project = context == null ? null : context.getProjectName();
        if (connectionId == null || project == null) {
            return SkillResult.failure("semanticPack addTables: no active MaxCompute connection/project "
                    + "in this session (connectionId=" + connectionId + ", project=" + project + "). "
                    + "Ask the user to pick a connection first — entities/metrics/joins are generated "
                    + "from real column metadata.");
        }
        // useAiEnhancement is on only for true or a case-insensitive "true" string; anything else,
        // including 1 or "yes", turns it off.
        SemanticKnowledgeService.AddTablesResult r = knowledgeService.addTablesToDomain(domain, tables,
                boolFlag(params.get("useAiEnhancement")), connectionId, project);
        // Warnings may be null or empty and are added to data and text only when present.
        boolean hasWarnings = r.warnings() != null && !r.warnings().isEmpty();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("domain", r.domain());
        data.put("openDomain", r.domain());
        data.put("addedTables", r.addedTables());
        // Each derived list is reported as a count, and a null or non-list value counts as 0.
        data.put("newEntities", sizeOf(r.newEntities()));
        data.put("newMetrics", sizeOf(r.newMetrics()));
        data.put("newJoins", sizeOf(r.newJoins()));
        data.put("newTerms", sizeOf(r.newTerms()));
        if (hasWarnings) data.put("warnings", r.warnings());
        return SkillResult.success("Added " + r.addedTables().size() + " table(s) to pack " + r.domain()
                + " (derived " + sizeOf(r.newEntities()) + " entities, " + sizeOf(r.newMetrics()) + " metrics, "
                + sizeOf(r.newJoins()) + " joins, " + sizeOf(r.newTerms()) + " terms)."
                + (hasWarnings ? " Warnings: " + String.join("; ", r.warnings()) : "")
                + compileReminder(r.domain()), data);
    }

    private SkillResult removeTable(Map<String, Object> params) {
        String domain = requireDomain(params, "removeTable");
        // A single table name is expected here, unlike the tables array that addTables takes.
        String table = str(params.get("table"));
        if (table == null) {
            return SkillResult.failure("semanticPack removeTable: 'table' is REQUIRED. Retry now, e.g. "
                    + "semanticPack{action:'removeTable', params:{domain:'" + domain
                    + "', table:'dwd_old_table'}}.");
        }
        SkillResult guard = guardEditable(domain, "removeTable");
        if (guard != null) return guard;

        // A false success is reported as the table not being part of the pack, and nothing else
        // from the result is used.
        SemanticKnowledgeService.RemoveTableResult r = knowledgeService.removeTableFromDomain(domain, table);
        if (!r.success()) {
            return SkillResult.failure("semanticPack removeTable: table '" + table + "' is not in pack " + domain
                    + " — nothing was removed. Call getPack{domain:'" + domain + "'} to see its table list first.");
        }
        // Playbooks the service reports as affected are listed by name in the reply text and data.
        boolean hasAffected = r.affectedPlaybooks() != null && !r.affectedPlaybooks().isEmpty();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("domain", r.domain());
        data.put("openDomain", r.domain());
        data.put("removedTable", r.removedTable());
        data.put("removedEntities", sizeOf(r.removedEntities()));
        data.put("removedMetrics", sizeOf(r.removedMetrics()));
        data.put("removedJoins", sizeOf(r.removedJoins()));
        if (hasAffected) data.put("affectedPlaybooks", r.affectedPlaybooks());
        return SkillResult.success("Removed table " + r.removedTable() + " from pack " + r.domain()
                + " (removed " + sizeOf(r.removedEntities()) + " entities, " + sizeOf(r.removedMetrics())
                + " metrics, " + sizeOf(r.removedJoins()) + " joins)"
                + (hasAffected ? "; affected playbooks: " + String.join(", ", r.affectedPlaybooks()) : "")
                + "." + compileReminder(r.domain()), data);
    }

    private SkillResult compile(Map<String, Object> params) {
        // allDomains is on only for true or a "true" string. When it is on, domain may be null,
        // and both values are passed to the service as they are.
        boolean allDomains = boolFlag(params.get("allDomains"));
        String domain = str(params.get("domain"));
        // At least one target is required; passing both a domain and allDomains:true is not
        // rejected here.
        if (!allDomains && domain == null) {
            return SkillResult.failure("semanticPack compile: pass either 'domain' or allDomains:true. Retry "
                    + "now, e.g. semanticPack{action:'compile', params:{domain:'sales'}}.");
        }
        SemanticKnowledgeService.CompileResult r = knowledgeService.compile(domain, allDomains);
        // Both lists are tested for null as well as emptiness before they are included.
        boolean hasErrors = r.errors() != null && !r.errors().isEmpty();
        boolean hasWarnings = r.warnings() != null && !r.warnings().isEmpty();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("compiled", r.compiled());
        data.put("domains", r.domains());
        if (hasErrors) data.put("errors", r.errors());
        if (hasWarnings) data.put("warnings", r.warnings());
        // A false compiled flag becomes a failure whose text joins the errors, or reads "unknown
        // error" when there are none.
        if (!r.compiled()) {
            return SkillResult.failure("semanticPack compile failed: "
                    + (hasErrors ? String.join("; ", r.errors()) : "unknown error")
                    + ". The runtime index is unchanged, so the pack's previous state is still what queries see.");
        }
        // The domain count treats a null domains list as 0.
        return SkillResult.success("Compiled " + (r.domains() == null ? 0 : r.domains().size())
                + " pack(s); the runtime index is live and edits now affect query answering."
                + (hasWarnings ? " Warnings: " + String.join("; ", r.warnings()) : ""), data);
    }

    // ==================== Task payloads ====================

    private Map<String, Object> taskPayload(String action, BuildTask task) {
        // Compact, display-oriented summary used only by startBuild; displayKind marks it as a
        // task card. currentStage is omitted when null.
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("displayKind", "semantic_pack_task");
        d.put("action", action);
        d.put("taskId", task.taskId());
        d.put("domain", task.domain());
        d.put("status", task.status().name());
        if (task.currentStage() != null) d.put("currentStage", task.currentStage());
        return d;
    }

    /**
     * Full task state for inspect, resume, cancel and restart. currentStage and waitSeq are always
     * present, even when currentStage is null, while the wait and error fields appear only when
     * they are set.
     */
    private Map<String, Object> snapshot(BuildTask task) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("taskId", task.taskId());
        s.put("domain", task.domain());
        s.put("status", task.status().name());
        s.put("currentStage", task.currentStage());
        s.put("stageProgressPct", task.stageProgressPct());
        s.put("overallProgressPct", task.overallProgressPct());
        if (task.waitReason() != null) s.put("waitReason", task.waitReason());
        s.put("waitSeq", task.waitSeq());
        if (task.waitPayloadJson() != null) s.put("waitPayloadJson", task.waitPayloadJson());
        if (task.errorMessage() != null) s.put("errorMessage", task.errorMessage());
        if (task.errorCode() != null) s.put("errorCode", task.errorCode());
        return s;
    }

    /**
     * The specific statuses are tested before isActive, so their hints take precedence whatever
     * isActive reports for them. A status matching none of the branches gets no hint.
     */
    private String statusHint(BuildTask task) {
        if (task.status() == BuildTaskStatus.WAITING_USER) {
            return " — it is PARKED waiting for a decision (waitReason=" + task.waitReason()
                    + "). Advance it with resumeTask, or tell the user to decide in the semantic build panel. "
                    + "Do NOT start another build for this pack.";
        }
        if (task.status() == BuildTaskStatus.COMPLETED) {
            return " — the pack is built and published. Call bindDomains{domains:['" + task.domain()
                    + "']} to use it in this session.";
        }
        if (task.status() == BuildTaskStatus.FAILED) {
            return " — it FAILED: " + task.errorMessage()
                    + ". Report this to the user rather than retrying blindly.";
        }
        if (task.status().isActive()) {
            return " — still running; it is making progress on its own. Do NOT start another build for this "
                    + "pack; either check again later or end your turn.";
        }
        return "";
    }

    // ==================== Helpers ====================

    private String compileReminder(String domain) {
        // Appended to every successful edit, with the domain filled in so the model can issue the
        // compile call verbatim.
        return " This does NOT affect query answering until you call compile{domain:'" + domain + "'}.";
    }

    /** Returns a failure for built-in or unknown packs, or null when the pack may be edited. */
    private SkillResult guardEditable(String domain, String action) {
        // The built-in check comes before the existence check, so the read-only message is
        // returned for a built-in id whether or not it appears in the directory listing.
        if (packEdit.isBuiltinDomain(domain)) {
            return SkillResult.failure("semanticPack " + action + ": '" + domain
                    + "' is a built-in read-only pack and cannot be modified. Create or pick a user pack "
                    + "instead (listPacks shows which are built-in).");
        }
        // Returns null only when the pack exists and is not built-in; callers proceed only on
        // null.
        if (!packEdit.domainExists(domain)) return unknownDomain(domain, action);
        return null;
    }

    private SkillResult unknownDomain(String domain, String action) {
        return SkillResult.failure("semanticPack " + action + ": no such pack '" + domain + "'. Available: "
                + availableDomains() + ". Call listPacks for details, or startBuild{domain, tables} to create one.");
    }

    /**
     * Listing errors are swallowed and give an empty list, so error messages that embed the
     * available ids can always be built.
     */
    private List<String> availableDomains() {
        try {
            return packEdit.listDomainDirectories();
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Throws instead of returning a failure. execute catches the exception and prefixes
     * "semanticPack <action>: ", so the message itself omits the action.
     */
    private String requireDomain(Map<String, Object> params, String action) {
        String domain = str(params.get("domain"));
        if (domain == null) {
            throw new IllegalArgumentException("'domain' is REQUIRED (the semantic pack id). Available: "
                    + availableDomains() + ".");
        }
        return domain;
    }

    private SemanticPackEditService.EntryKind requireKind(Map<String, Object> params, String action) {
        // The kind string is trimmed and resolved through EntryKind.of; a null result covers
        // absent, blank and unknown kinds alike.
        SemanticPackEditService.EntryKind kind = SemanticPackEditService.EntryKind.of(str(params.get("kind")));
        if (kind == null) {
            throw new IllegalArgumentException("'kind' is REQUIRED and must be one of "
                    + SemanticPackEditService.EntryKind.wireNames() + " (got: " + str(params.get("kind")) + ").");
        }
        return kind;
    }

    /** Explicit taskId param first, else the session's active build task. */
    private String resolveTaskId(Map<String, Object> params, AgentContext context) {
        // An explicit taskId always wins, even if it differs from the session's active task.
        String taskId = str(params.get("taskId"));
        if (taskId != null) return taskId;
        return context == null ? null : context.getSemanticPackTaskId();
    }

    @SuppressWarnings("unchecked")
    private List<String> selectedDomains(AgentContext context) {
        // A copy of the context list is returned, so callers can't change the stored selection.
        // Non-list values give an empty immutable list, and elements are assumed to be strings.
        Object raw = context == null ? null : context.get("selectedDomains");
        return raw instanceof List ? new ArrayList<>((List<String>) raw) : List.of();
    }

    private int countIn(String domain, String fileName, String listKey) {
        try {
            // Any load failure yields 0, so a pack without, say, playbooks.json simply shows 0
            // playbooks.
            return sizeOf(packEdit.loadComponent(domain, fileName).get(listKey));
        } catch (Exception e) {
            return 0;
        }
    }

    private int sizeOf(Object raw) {
        // A missing value, a map or a string all count as 0; only a List reports its size.
        return raw instanceof List<?> list ? list.size() : 0;
    }

    private String samplingMode(Object raw) {
        String s = str(raw);
        // Only a case-insensitive "none" keeps sampling off; null, blank or any other value, such
        // as "full", becomes "light".
        return "none".equalsIgnoreCase(s) ? "none" : "light";
    }

    private static <T> List<T> orEmpty(List<T> list) {
        // Lets callers stream or copy a possibly-null list without a separate branch; the empty
        // list returned is immutable.
        return list == null ? List.of() : list;
    }

    private Integer intOrNull(Object raw) {
        // The value is narrowed from long with intValue, which wraps on overflow: 3000000000
        // becomes -1294967296.
        Long v = longOrNull(raw);
        return v == null ? null : Integer.valueOf(v.intValue());
    }

    private Long longOrNull(Object raw) {
        // Any Number is converted with longValue, so 2.9 becomes 2.
        if (raw instanceof Number n) return n.longValue();
        if (raw instanceof String s && !s.isBlank()) {
            try {
                // Strings are trimmed before parsing; "12.5" or "abc" fail to parse and give null
                // rather than an error.
                return Long.parseLong(s.trim());
            } catch (NumberFormatException ignore) {
                return null;
            }
        }
        return null;
    }

    private boolean boolFlag(Object raw) {
        if (raw instanceof Boolean b) return b;
        // A non-Boolean value counts only if its trimmed text equals "true" ignoring case: "TRUE "
        // is true, while "yes" and 1 are false.
        return raw != null && "true".equalsIgnoreCase(String.valueOf(raw).trim());
    }

    private String join(Set<String> actions) {
        // Joins the actions in the set's insertion order, as used in the unknown-action message.
        return String.join(", ", actions);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> asMap(Object o) {
        // A Map is returned as the same object, cast rather than copied. Anything else, null
        // included, gives a new empty mutable map.
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> asMapList(Object o) {
        // Null means the value is not a list at all, while a list holding no objects gives an
        // empty list; callers treat both as missing.
        if (o instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map) out.add((Map<String, Object>) item);
            }
            return out;
        }
        return null;
    }

    private List<String> asStringList(Object o) {
        // Items go through str, so 42 becomes "42" and null or blank items are dropped; a non-list
        // value gives null.
        if (o instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object item : list) {
                String s = str(item);
                if (s != null) out.add(s);
            }
            return out;
        }
        return null;
    }

    /** Trimmed string form, or null when absent or blank. */
    private String str(Object o) {
        if (o == null) return null;
        // For example, "  sales " becomes "sales", 5 becomes "5", and "   " becomes null.
        String s = String.valueOf(o).trim();
        return s.isEmpty() ? null : s;
    }

    /** Cuts to at most {@code cap} chars without splitting a surrogate pair. */
    static String truncateAtCodePoint(String s, int cap) {
        if (s != null && s.length() > cap) {
            // Cap must be at least 1 whenever cutting happens, since the char at cap - 1 is read.
            // If that char is a high surrogate, the cut moves one char earlier so its low
            // surrogate is not left dangling.
            int end = Character.isHighSurrogate(s.charAt(cap - 1)) ? cap - 1 : cap;
            return s.substring(0, end);
        }
        return s;
    }
}
