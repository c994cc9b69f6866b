/*
 * Returns one syntax pack from the SyntaxPackLoader as structured data. The data holds the pack's
 * metadata and session flags and, depending on section, its constraints and SQL skeletons, plus a
 * message with counts. The loader is the only state: getParameters reads its pack ids to list the
 * choices, and execute looks a pack up by exact id, then by a match that ignores case and
 * underscore versus dash in the request.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.syntax.SyntaxPack;
import com.mivelor.server.agent.core.syntax.SyntaxPackLoader;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * On-demand access to the MaxCompute syntax packs: returns a pack's session flags,
 * constraints and SQL skeletons for advanced feature areas (Delta Table, VECTOR
 * search, AI functions, ...).
 */
public class ReadSyntaxPackSkill implements Skill {
    private static final String NAME = "readSyntaxPack";
    private static final String DESCRIPTION = "Read the full MaxCompute syntax pack "
            + "(all constraints + ready-to-adapt SQL skeletons) for an advanced feature area "
            + "such as Delta Table, VECTOR search or AI functions. Call this when you must "
            + "write such SQL and the injected hard-constraints block is not enough.";

    /**
     * May be null; getParameters and execute both treat a null loader like one with no packs.
     */
    private final SyntaxPackLoader loader;

    public ReadSyntaxPackSkill(SyntaxPackLoader loader) {
        this.loader = loader;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public SkillParameter[] getParameters() {
        // With no loader or no packs, the parameter text lists a fixed set of ids, while execute
        // then fails for any id.
        String available = loader == null || loader.isEmpty()
                ? "delta-table, vector, ai-function"
                : String.join(", ", loader.getPacks().keySet());
        return new SkillParameter[]{
                SkillParameter.string("packId",
                        "Syntax pack id. Available: " + available, true),
                SkillParameter.string("section",
                        "Optional: 'constraints' (rules only) or 'skeletons' (SQL templates only). Default returns both.",
                        false)
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        if (loader == null || loader.isEmpty()) {
            return SkillResult.failure("No syntax packs are loaded on this server.");
        }
        String packId = SkillArgUtils.asString(args != null ? args.get("packId") : null, null);
        if (packId == null || packId.isBlank()) {
            // This failure message and the unknown-id one both list every loaded pack id.
            return SkillResult.failure("Missing required parameter: packId. Available: "
                    + String.join(", ", loader.getPacks().keySet()));
        }
        // Trimmed before the exact lookup, so surrounding spaces do not cause a miss.
        packId = packId.trim();
        SyntaxPack pack = loader.getPack(packId);
        if (pack == null) {
            // tolerate case/underscore-vs-dash variations the model might send
            String normalized = packId.toLowerCase(Locale.ROOT).replace('_', '-');
            for (Map.Entry<String, SyntaxPack> e : loader.getPacks().entrySet()) {
                if (e.getKey().toLowerCase(Locale.ROOT).equals(normalized)) {
                    pack = e.getValue();
                    break;
                }
            }
        }
        if (pack == null) {
            return SkillResult.failure("Unknown packId '" + packId + "'. Available: "
                    + String.join(", ", loader.getPacks().keySet()));
        }

        // Any section other than constraints or skeletons, compared ignoring case, returns both;
        // e.g. "Constraints" gives wantConstraints true and wantSkeletons false.
        String section = SkillArgUtils.asString(args != null ? args.get("section") : null, "all");
        boolean wantConstraints = !"skeletons".equalsIgnoreCase(section);
        boolean wantSkeletons = !"constraints".equalsIgnoreCase(section);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("packId", pack.getPackId());
        data.put("title", pack.getTitle());
        data.put("version", pack.getVersion());
        data.put("sources", pack.getSources());

        // Session flags are included whatever section was asked for.
        List<Map<String, Object>> flags = new ArrayList<>();
        for (SyntaxPack.SessionFlag f : pack.getSessionFlags()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("statement", f.toStatement());
            m.put("requiredWhen", f.getRequiredWhen());
            // Optional fields such as note, bad and good are left out of the map when null rather
            // than written as null.
            if (f.getNote() != null) m.put("note", f.getNote());
            flags.add(m);
        }
        data.put("sessionFlags", flags);

        if (wantConstraints) {
            List<Map<String, Object>> constraints = new ArrayList<>();
            for (SyntaxPack.Constraint c : pack.getConstraints()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", c.getId());
                m.put("severity", c.getSeverity());
                m.put("text", c.getText());
                if (c.getBad() != null) m.put("bad", c.getBad());
                if (c.getGood() != null) m.put("good", c.getGood());
                constraints.add(m);
            }
            data.put("constraints", constraints);
        }
        if (wantSkeletons) {
            List<Map<String, Object>> skeletons = new ArrayList<>();
            for (SyntaxPack.Skeleton s : pack.getSkeletons()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", s.getId());
                m.put("when", s.getWhen());
                m.put("sql", s.getSql());
                skeletons.add(m);
            }
            data.put("skeletons", skeletons);
        }

        // The counts come from the whole pack, so they include constraints or skeletons that the
        // section filter left out of the data.
        String message = "Syntax pack " + pack.getPackId() + ": "
                + pack.getConstraints().size() + " constraints, "
                + pack.getSkeletons().size() + " SQL skeletons, "
                + pack.getSessionFlags().size() + " required session flags. "
                + "Adapt the skeletons to the real table and column names — do not run them verbatim.";
        return SkillResult.success(message, data);
    }
}
