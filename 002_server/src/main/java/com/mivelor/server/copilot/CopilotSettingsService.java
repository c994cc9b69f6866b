/*
 * Stores per-conversation coding copilot settings in a copilot_settings table and resolves them
 * against the active global AI config into the reasoning options a run should use. Every read goes
 * through readSettings, which seeds a default row the first time a conversation is seen and binds
 * that conversation to one coding profile. update validates a patch, bumps the revision and
 * re-reads through get. resolve and resolveEffective merge the stored overrides with the
 * CopilotModelFactory snapshot, model capability controls and thinking budgets into an Effective
 * record that also says why thinking or depth may be off. Runs report the revision they used
 * through publishApplied, which advances applied_revision and notifies any listener registered for
 * that run id; get, permissionMode, requestSnapshot, globalEffective and update are synchronized
 * on the service, while applied relies on the SQL MAX to stay monotonic.
 */
package com.mivelor.server.copilot;

import com.aliyun.odps.agentic.HarnessEngine;
import com.aliyun.odps.agentic.agent.ReasoningOptions;
import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.aliyun.odps.agentic.config.AgentAdvancedSettings;
import com.aliyun.odps.agentic.config.ModelCapabilityRegistry;
import com.aliyun.odps.agentic.config.ThinkingBudget;
import com.aliyun.odps.agentic.llm.Model;
import com.aliyun.odps.agentic.llm.ModelLimit;
import com.aliyun.odps.agentic.llm.ProviderOptions;
import com.aliyun.odps.agentic.permission.PermissionMode;
import com.aliyun.odps.agentic.skill.SkillInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.config.ThinkingBudgetConfig;
import com.mivelor.server.copilot.skill.CodingSkillNames;
import com.mivelor.server.service.AIConfigService;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;

@Service
public class CopilotSettingsService {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The only coding profiles validateIdentity accepts; any other profile string is rejected
     * before the database is touched.
     */
    private static final Set<String> PROFILES = Set.of("sql","udf","maxframe","cad","imageGrade","localFiles");
    private final JdbcTemplate jdbc;
    private final ObjectProvider<HarnessEngine> engines;
    private final AIConfigService aiConfig;
    private final ThinkingBudget budgets;
    private final CopilotModelFactory modelFactory;
    /**
     * Listeners keyed by run id, so a run can watch for its own applied settings; a concurrent map
     * because registration and publishing are not synchronized.
     */
    private final ConcurrentHashMap<String, java.util.function.Consumer<Settings>> appliedListeners =
        new ConcurrentHashMap<>();
    /**
     * A second registration for the same run id replaces the earlier listener; stopObserving must
     * be called to drop it.
     */
    public void observeRun(String runId, java.util.function.Consumer<Settings> listener) {
        appliedListeners.put(runId, listener);
    }
    public void stopObserving(String runId) { appliedListeners.remove(runId); }
    /**
     * Persists the applied revision first, then hands the listener a copy whose effective value is
     * the one passed in and whose appliedRevision equals the settings' own revision.
     */
    public void publishApplied(String runId, String conversationId, Settings settings, Effective effective) {
        applied(conversationId, settings.revision());
        var listener = appliedListeners.get(runId);
        if (listener != null) {
            listener.accept(new Settings(
                settings.revision(), settings.thinking(), settings.effort(), settings.skills(),
                settings.profile(), settings.catalog(), effective, settings.revision(),
                settings.model(), settings.contextLength(), settings.limits(), settings.permissionMode()));
        }
    }
    public record CatalogItem(String name, String description, String digest) {}
    public record Settings(long revision,String thinking,String effort,List<String> skills,String profile,
                           List<CatalogItem> catalog,Effective effective,long appliedRevision,
                           String model,int contextLength,Map<String,AgentAdvancedSettings.Bound> limits,
                           PermissionMode permissionMode){
        /**
         * List.copyOf and Map.copyOf make the record immutable and throw on a null collection or
         * null element, so callers must pass empty lists rather than null.
         */
        public Settings{skills=List.copyOf(skills);catalog=List.copyOf(catalog);
            limits=Map.copyOf(limits);Objects.requireNonNull(permissionMode,"permissionMode");}}
    public record Patch(String thinking,String effort,List<String> skills,String model,
                        Integer contextLength,String permissionMode) {}
    public record Effective(Boolean enableThinking,Integer thinkingBudget,String reasoningEffort,
                            String reason,String model,String effort,int contextLength,
                            boolean thinkingSupported,boolean depthSupported){
        /**
         * Converts the resolved values into the agent's ReasoningOptions; any of the three may be
         * null when the provider does not take that option.
         */
        public ReasoningOptions options(){return new ReasoningOptions(enableThinking,thinkingBudget,reasoningEffort);}}
    public record RequestSnapshot(Settings settings, Model model, AIConfigSnapshot aiConfig) {}
    public CopilotSettingsService(@Qualifier("udfJdbcTemplate") JdbcTemplate jdbc,
                                  ObjectProvider<HarnessEngine> engines,
                                  AIConfigService aiConfig,ThinkingBudgetConfig budgets,
                                  CopilotModelFactory modelFactory){
        this.jdbc=jdbc;this.engines=engines;this.aiConfig=aiConfig;this.budgets=budgets;
        this.modelFactory=modelFactory;}
    @PostConstruct
    void initialize(){
        // Creates the table with every column; the addColumnIfMissing calls below add the later
        // columns to a table that already exists without them, keeping their defaults.
        jdbc.execute("""
            CREATE TABLE IF NOT EXISTS copilot_settings (
                conv_id TEXT PRIMARY KEY, profile TEXT NOT NULL, revision INTEGER NOT NULL,
                thinking TEXT NOT NULL, effort TEXT NOT NULL, skills_json TEXT NOT NULL,
                applied_revision INTEGER NOT NULL DEFAULT 0,
                model TEXT NOT NULL DEFAULT '', context_length INTEGER NOT NULL DEFAULT 0,
                permission_mode TEXT NOT NULL DEFAULT 'AUTO'
            )
            """);
        addColumnIfMissing("model", "TEXT NOT NULL DEFAULT ''");
        addColumnIfMissing("context_length", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing("permission_mode", "TEXT NOT NULL DEFAULT 'AUTO'");
    }
    private void addColumnIfMissing(String column, String typeAndDefault){
        ResultSetExtractor<Boolean> anyRow = rs -> rs.next();
        Boolean exists = jdbc.query(
            "SELECT 1 FROM pragma_table_info(?) WHERE name = ?",
            (PreparedStatementSetter) ps -> { ps.setString(1, "copilot_settings"); ps.setString(2, column); },
            anyRow);
        // Boolean.TRUE.equals treats a null result the same as no row.
        if (!Boolean.TRUE.equals(exists)) {
            // The column name is concatenated into the DDL, so it must stay one of the constant
            // names passed from initialize.
            jdbc.execute("ALTER TABLE copilot_settings ADD COLUMN " + column + " " + typeAndDefault);
        }
    }
    /**
     * Reading may insert a default row, then the stored values are merged with the current global
     * snapshot, so the result reflects config changes made since the last update.
     */
    public synchronized Settings get(String conversationId,String profile){Settings stored=readSettings(conversationId,profile);
        CopilotModelFactory.Snapshot global=modelFactory.snapshot(aiConfig.getActiveConfigSnapshot());
        return resolve(stored,global);}
    /**
     * Unlike get, this never creates a row: an unknown conversation yields AUTO, while a stored
     * but unreadable value decodes to ASK.
     */
    public synchronized PermissionMode permissionMode(String conversationId){
        validateConversationId(conversationId);
        return jdbc.query(
            "SELECT permission_mode FROM copilot_settings WHERE conv_id=?",
            rs -> rs.next() ? decodePermissionMode(rs.getString("permission_mode"))
                           : PermissionMode.AUTO,
            conversationId);
    }
    /**
     * Builds everything one request needs from a single global snapshot, so the settings, the
     * model and the AI config cannot disagree if the global config changes mid-call. The copied
     * AIConfigSnapshot carries the resolved model name instead of the global one, and the model's
     * output budget is adjusted for the resolved provider effort.
     */
    public synchronized RequestSnapshot requestSnapshot(String conversationId,String profile){
        Settings stored=readSettings(conversationId,profile);
        CopilotModelFactory.Snapshot global=modelFactory.snapshot(aiConfig.getActiveConfigSnapshot());
        Settings resolved=resolve(stored,global);
        var ai=global.aiConfig();
        var effective=ai==null?null:new AIConfigSnapshot(
            ai.originalApiUrl(),ai.normalizedApiUrl(),ai.apiKey(),resolved.effective().model(),
            ai.loadedAt(),ai.useBuiltinAI());
        return new RequestSnapshot(resolved,
            modelFactory.withReasoningOutputBudget(
                modelFactory.fromSnapshot(global,stored.model(),stored.contextLength()),
                resolved.effective().reasoningEffort()),
            effective);
    }
    /**
     * Shows what a fresh conversation would get: thinking and effort "auto", no model override and
     * context length 0, the same values a newly seeded row holds.
     */
    public synchronized Effective globalEffective(){
        CopilotModelFactory.Snapshot global=modelFactory.snapshot(aiConfig.getActiveConfigSnapshot());
        if(global.aiConfig()==null)
            return new Effective(null,null,null,"ai_config_unavailable","","auto",0,false,false);
        String model=global.aiConfig().modelName()==null?"":global.aiConfig().modelName();
        var limit=modelFactory.limits(global,0);
        Settings defaults=new Settings(0,"auto","auto",List.of(),
            "sql",List.of(),null,0,"",0,limits(),PermissionMode.AUTO);
        // Context is passed as limit.context()/1000 with integer division, e.g. 131072 becomes
        // 131.
        return resolveEffective(defaults,global,model,limit.context()/1000,limit.output());}
    /**
     * INSERT OR IGNORE seeds revision 1 with "auto" thinking and effort and no skills, and leaves
     * an existing row untouched; catalog and effective stay empty here and are filled by resolve.
     */
    private Settings readSettings(String conversationId,String profile){validateIdentity(conversationId,profile);
        jdbc.update("""
            INSERT OR IGNORE INTO copilot_settings
                (conv_id,profile,revision,thinking,effort,skills_json,applied_revision)
                VALUES (?,?,1,'auto','auto','[]',0)
            """,conversationId,profile);
        Settings s=jdbc.queryForObject("SELECT * FROM copilot_settings WHERE conv_id=?",
            (rs,i)->new Settings(rs.getLong("revision"),rs.getString("thinking"),rs.getString("effort"),
                decodeSkills(rs.getString("skills_json")),rs.getString("profile"),List.of(),null,
                rs.getLong("applied_revision"),rs.getString("model"),rs.getInt("context_length"),
                limits(),decodePermissionMode(rs.getString("permission_mode"))),conversationId);
        // The profile is fixed by the first insert, so reading the same conversation under another
        // profile fails instead of mixing skill sets.
        if(!profile.equals(s.profile()))throw new IllegalArgumentException("CONTEXT_MISMATCH: conversation uses another coding profile");
        return s;}
    /**
     * All patch fields are validated before readSettings, so a rejected patch never seeds a row;
     * null fields keep their previous values.
     */
    public synchronized Settings update(String conversationId,String profile,Patch p){
        if(p==null)throw new IllegalArgumentException("Settings are required");
        PermissionMode nextPermissionMode=p.permissionMode()==null?null
            :validatePermissionMode(p.permissionMode());
        if(p.thinking()!=null&&!Set.of("auto","on","off").contains(p.thinking()))throw new IllegalArgumentException("Invalid thinking mode");
        if(p.effort()!=null&&!Set.of("auto","fast","balanced","deep").contains(p.effort()))throw new IllegalArgumentException("Invalid reasoning effort");
        if(p.model()!=null)validateModel(p.model());
        if(p.contextLength()!=null)CopilotModelFactory.validateContextLength(p.contextLength());
        Settings previous=readSettings(conversationId,profile);
        List<String>skills=p.skills()==null?previous.skills():List.copyOf(p.skills());
        // The catalog only holds skills named exactly CodingSkillNames.forProfile(profile), so
        // this set has at most one name; with the distinct and subset checks, the only accepted
        // skill lists are empty or that single name, and only empty when no AI config or engine is
        // available.
        Set<String>allowed=catalog(profile).stream().map(CatalogItem::name).collect(Collectors.toSet());
        if(skills.size()>8||skills.stream().distinct().count()!=skills.size()||!allowed.containsAll(skills))
            throw new IllegalArgumentException("Skill is unavailable for this coding profile");
        // The revision is incremented on every successful update, even when no value changes, so
        // clients can tell that a new revision needs to be applied.
        jdbc.update("""
            UPDATE copilot_settings SET revision=revision+1,thinking=?,effort=?,skills_json=?,
                model=?,context_length=?,permission_mode=? WHERE conv_id=?
            """,p.thinking()==null?previous.thinking():p.thinking(),p.effort()==null?previous.effort():p.effort(),
            encode(skills),p.model()==null?previous.model():p.model(),
            p.contextLength()==null?previous.contextLength():p.contextLength(),
            (nextPermissionMode==null?previous.permissionMode():nextPermissionMode).name(),conversationId);
        return get(conversationId,profile);}
    /**
     * MAX keeps applied_revision from moving backwards when runs report out of order; for a
     * conversation with no row this updates nothing.
     */
    public void applied(String conversationId,long revision){jdbc.update("UPDATE copilot_settings"
        +" SET applied_revision=MAX(applied_revision,?) WHERE conv_id=?",revision,conversationId);}
    /**
     * Skills are offered only while an active AI config exists.
     */
    public List<CatalogItem>catalog(String profile){
        return catalog(profile,aiConfig.getActiveConfigSnapshot()!=null);}
    private List<CatalogItem>catalog(String profile,boolean configured){
        String included=CodingSkillNames.forProfile(profile);
        if(included==null||!configured)return List.of();
        var engine=engines.getIfAvailable();
        if(engine==null)return List.of();
        // Each skill's digest is the SHA-256 of its content, so a changed skill body shows up as a
        // new digest under the same name; distinct drops records that match in name, description
        // and digest.
        return engine.getSkillLoader().discover().stream()
            .filter(skill->included.equals(skill.name()))
            .map(skill->new CatalogItem(skill.name(),skill.description(),digest(skill)))
            .distinct().toList();
    }

    /**
     * Applies global AI Config as defaults and DB overrides as the authoritative thread state.
    */
    private Settings resolve(Settings stored,CopilotModelFactory.Snapshot global){
        // A non-empty stored override wins, then the global model name, else an empty string.
        String model=!stored.model().isEmpty()?stored.model()
            :global.aiConfig()!=null&&global.aiConfig().modelName()!=null
                ?global.aiConfig().modelName():"";
        var limit=modelFactory.limits(global,stored.contextLength());
        Effective effective=resolveEffective(stored,global,model,limit.context()/1000,limit.output());
        // The returned model field stays the stored override, possibly empty, while
        // effective.model carries the name actually used.
        return new Settings(stored.revision(),stored.thinking(),stored.effort(),stored.skills(),
            stored.profile(),catalog(stored.profile(),global.aiConfig()!=null),effective,
            stored.appliedRevision(),stored.model(),stored.contextLength(),stored.limits(),
            stored.permissionMode());
    }

    private Effective resolveEffective(
            Settings settings,
            CopilotModelFactory.Snapshot global,
            String modelName,
            int contextLength,
            int maxOutput
    ){
        // Capability controls are always looked up under the "dashscope" provider for the resolved
        // model name.
        var controls = ModelCapabilityRegistry.controls("dashscope", modelName);
        // Thinking counts as supported if the model can be switched, is always on, or accepts any
        // effort level; depth needs a budget control or efforts.
        boolean supported = controls.thinkingSwitch()
            || controls.thinkingAlwaysOn()
            || !controls.efforts().isEmpty();
        boolean depthSupported = controls.thinkingBudget() || !controls.efforts().isEmpty();
        // An "auto" effort follows the global reasoning profile through inheritedEffort.
        String effort = "auto".equals(settings.effort())
            ? inheritedEffort(global)
            : settings.effort();
        // A global fixed profile with depth NONE disables thinking for conversations left on
        // "auto".
        boolean inheritedNone = "fixed".equals(global.reasoningProfile())
            && "NONE".equals(global.fixedReasoningDepth());
        // Explicit "on"/"off" win; "auto" turns thinking on unless the global config pins NONE or
        // marks reasoning capability as "unsupported".
        boolean requested = switch (settings.thinking()) {
            case "on" -> true; case "off" -> false;
            default -> !inheritedNone
                && !"unsupported".equals(global.reasoningCapabilityMode());
        };
        // Always-on models stay enabled even when "off" is requested, but nothing is enabled on a
        // model with no thinking controls.
        boolean enabled = (requested || controls.thinkingAlwaysOn()) && supported;
        // "balanced" and any other effort fall to the planner budget; the deep multiply is done in
        // long so doubling cannot overflow before the ceiling caps it.
        int desiredBudget = switch (effort) {
            case "fast" -> budgets.getToolCallBudget();
            case "deep" -> (int) Math.min(
                budgets.getPlannerBudget() * 2L, budgets.getAdaptiveBudgetCeiling());
            default -> budgets.getPlannerBudget();
        };
        // Keep the thinking budget within the model's output limit, leaving 1024 tokens spare.
        desiredBudget=Math.min(Math.max(1,desiredBudget),Math.max(1,maxOutput-1024));
        // Maps the depth name to the provider's effort string, which may be null when the model
        // has no matching effort.
        String desiredEffort = controls.effortForDepth(effort);
        Integer exclusiveBudget=null;
        // For models that take either a budget or an effort but not both, depth is expressed only
        // as a budget that is a share of the output limit.
        if(enabled&&controls.budgetAndEffortExclusive()){
            double ratio=desiredEffort==null?.6:switch(desiredEffort){
                case "low"->.25;case "medium"->.5;case "xhigh","max"->.8;default->.6;};
            // Preserve a bounded executable room, then run the requested depth at that ceiling.
            int reserve=Math.min(4000,Math.max(1024,maxOutput/4));
            int actionFloor=Math.max(1,maxOutput-reserve);
            exclusiveBudget=Math.max(1,Math.min((int)Math.floor(maxOutput*ratio),actionFloor));}
        // The budget is sent only when thinking is enabled and the model has a budget control,
        // preferring the exclusive budget; effort is sent only when enabled.
        var options = ProviderOptions.compute(
            "dashscope",
            modelName,
            new ProviderOptions.ModelConfig(
                "dashscope", modelName,
                enabled&&controls.thinkingBudget()?exclusiveBudget!=null?exclusiveBudget:desiredBudget:null,
                enabled ? desiredEffort : null, null, null, maxOutput, enabled
            )
        );
        // The keys that survive under "openaiCompatible" tell which knobs the provider actually
        // accepts; anything that is not a map counts as accepting none.
        var compatible = options.get("openaiCompatible");
        Map<?, ?> actual = compatible instanceof Map<?, ?> values ? values : Map.of();
        // Always-on models report true; otherwise the switch is reported only if the provider
        // takes enableThinking, and is null when it does not.
        Boolean thinking = controls.thinkingAlwaysOn()
            ? Boolean.valueOf(true)
            : actual.containsKey("enableThinking") ? enabled : null;
        // The exclusive budget wins; otherwise desiredBudget is reported only when enabled and the
        // provider kept thinkingBudget.
        Integer budget=exclusiveBudget!=null?exclusiveBudget:actual.containsKey("thinkingBudget")&&enabled?desiredBudget:null;
        // Effort is never reported alongside an exclusive budget, matching the either-or rule
        // above.
        String providerEffort=exclusiveBudget==null&&actual.containsKey("reasoningEffort")&&enabled?desiredEffort:null;
        // The first matching reason wins, e.g. "on" for a model with no thinking controls gives
        // requested true and supported false, so "model_not_reasoning_capable"; null means nothing
        // was lost.
        String reason=!requested&&controls.thinkingAlwaysOn()?"model_thinking_always_on"
            :requested&&!supported?"model_not_reasoning_capable"
            :enabled&&thinking==null&&budget==null&&providerEffort==null?"provider_options_unavailable"
            :enabled&&budget==null&&providerEffort==null?"depth_not_supported":null;
        return new Effective(thinking, budget, providerEffort, reason,
            modelName, effort, contextLength, supported, depthSupported);
    }
    private static String inheritedEffort(CopilotModelFactory.Snapshot global){
        // Fixed depths map LIGHT to "fast", MEDIUM to "balanced" and DEEP to "deep"; NONE, null or
        // unknown depths become "auto".
        if("fixed".equals(global.reasoningProfile()))
            return switch(global.fixedReasoningDepth()==null?"":global.fixedReasoningDepth()){
                case "NONE"->"auto";case "LIGHT"->"fast";case "MEDIUM"->"balanced";
                case "DEEP"->"deep";default->"auto";};
        String profile=global.reasoningProfile();
        // A non-fixed profile is used as the effort only if it is literally "fast", "balanced" or
        // "deep".
        return profile!=null&&Set.of("fast","balanced","deep").contains(profile)?profile:"auto";}
    /**
     * Only the contextLength bound from AgentAdvancedConfig is exposed to clients.
     */
    private static Map<String,AgentAdvancedSettings.Bound>limits(){return Map.of("contextLength",AgentAdvancedConfig.limits().get("contextLength"));}

    private static void validateModel(String model){
        // length() counts UTF-16 units, so the 256 limit is in units; an unpaired surrogate
        // appears as a SURROGATE code point and is rejected, while valid pairs pass as one code
        // point.
        if(model.length()>256||model.codePoints().anyMatch(c->Character.isWhitespace(c)
                || Character.isSpaceChar(c) || Character.isISOControl(c)
                || Character.getType(c)==Character.FORMAT || Character.getType(c)==Character.SURROGATE)){
            throw new IllegalArgumentException("Invalid model identifier");}}
    /**
     * Matching is exact and case-sensitive, so "auto" is rejected.
     */
    private static PermissionMode validatePermissionMode(String value) {
        return switch (value) {
            case "AUTO" -> PermissionMode.AUTO;
            case "ASK" -> PermissionMode.ASK;
            case "FULL_ACCESS" -> PermissionMode.FULL_ACCESS;
            default -> throw new IllegalArgumentException("Invalid permission mode");
        };
    }

    /**
     * A null or unrecognised stored value falls back to ASK rather than the column default AUTO.
     */
    private static PermissionMode decodePermissionMode(String value) {
        if (value == null) {
            return PermissionMode.ASK;
        }
        try {
            return validatePermissionMode(value);
        } catch (IllegalArgumentException e) {
            return PermissionMode.ASK;
        }
    }

    private static void validateIdentity(String conversationId,String profile){
        validateConversationId(conversationId);
        if(!PROFILES.contains(profile))throw new IllegalArgumentException("Invalid coding conversation");}
    private static void validateConversationId(String conversationId) {
        // Allows 1 to 256 characters: a leading letter or digit, then letters, digits, underscore,
        // dot, colon or hyphen.
        if(conversationId==null||!conversationId.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,255}"))
            throw new IllegalArgumentException("Invalid coding conversation");
    }
    /**
     * A stored value that is not a JSON string list is reported as an IllegalStateException, a
     * server fault, unlike encode's IllegalArgumentException.
     */
    private static List<String>decodeSkills(String value){try{return JSON.readValue(value,new TypeReference<List<String>>(){});}catch(Exception e){throw new IllegalStateException("Invalid stored coding settings",e);}}
    private static String encode(Object value){try{return JSON.writeValueAsString(value);}catch(Exception e){throw new IllegalArgumentException("Invalid coding settings",e);}}
    /**
     * HexFormat.of() gives lowercase hex, so the digest is always 64 lowercase characters.
     */
    private static String digest(SkillInfo skill){try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(skill.content().getBytes(StandardCharsets.UTF_8)));}catch(NoSuchAlgorithmException e){throw new IllegalStateException(e);}}
}
