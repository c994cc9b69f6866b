package com.mivelor.server.copilot.agent;

import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.copilot.CopilotThinkingConfig;
import com.mivelor.server.copilot.tool.CadTool;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Copilot agent for manual CAD source editing and verified host builds,
 * backed by the CAD tool and the CAD mesh modelling guidance.
 */
@Component
public class CadCopilotAgent implements AgentDef {

    /**
     * Prompt text that is fixed when the class loads. Because the guide is embedded here, the
     * agent needs no skill or filesystem tool to read it. The closing line break inside the text
     * block leaves a trailing newline plus one blank line. Keep that in mind if other text gets
     * appended to this string.
     */
    private static final String MODELLING_GUIDANCE = """
            CAD mesh modelling guide (cad-mesh-modeling):
            These instructions are supplied directly for this CAD profile; no skill or filesystem tool is needed.
            Choose a main physical scale first, then derive related proportions from it. User dimensions win;
            reference door 900x2100 mm, room height 3000 mm, desk height 750 mm, chair seat height 450 mm,
            visitor height 1750 mm, mug diameter 80 mm/height 95 mm are illustrative assumptions, not standards; they are not measured facts or hard limits.
            Do not infer printable wall thickness or hidden structures from pictures or mesh bounds.

            Shape selection and composition:
            - Hard surfaces: box for boards/walls, cylinder/cone for Y-axis columns, lathe for revolved vessels,
              extrude for XY plaques/arches/leaves. A torus lies in XY by default; rotX:90 makes a horizontal ring.
            - Hollow vessel: trace outer wall upward, then rim, inner wall and base in a closed lathe profile.
              For a wall opening or recess, subtract a cutter that actually crosses the intended surface. After a
              boolean, refer to its result name, never a consumed operand; preserve the semantic part id.
            - Organic figure: compose blob balls for the main connected silhouette, then place restrained relief
              on the measured primary surface. Fusion can enlarge the envelope; individual ball radii are not a
              bound on the combined shape. Small detached spheres are not a substitute for connected anatomy.
            - Roof/building: establish floor and column heights, then beams, slopes and ridge from shared variables.
              Use indexed loops for repeated columns/windows/rails; unique mesh names, stable part ids and layers.
            - Plaque: backing board plus short text3d lettering near its actual front face; do not bury lettering
              inside the board or use a decal as a solid wall/cutter. Decal legibility depends on fonts and resolution.
            - Materials: restrained palette; opacity for translucent glass/water, emissive for luminous trim.
              Viewer lighting, motion and explosion are presentation only, never geometry corrections.
            - Photo reconstruction: separate silhouette, layout, depth and surface appearance. State measured versus
              estimated; one photo cannot determine absolute scale, hidden geometry or carving depth. Use persistent
              reference ids for texture, relief height functions for real carving and sdk.view for an evidenced angle.
              Do not call a semantic feature checklist or approximate layout "1:1". Stop when reference evidence is
              missing rather than fabricate detail.

            Modelling discipline:
            - For segmented openings, leave space between side/top wall segments (also bottom for windows); do not
              leave a solid wall behind. For boolean cuts, the cutter must pass through the wall; avoid tangent faces.
            - For organic figures, establish the main silhouette first; secondary shapes should blend into its
              envelope, not look like detached beads. Keep support/base proportions subordinate. Position shallow
              relief from the actual primary surface, not guessed fixed depth. For an axis-aligned ellipsoid centred
              at [cx,cy,cz] with semi-axes [ax,ay,az], its +Z surface is
              cz + az*Math.sqrt(1-Math.pow((x-cx)/ax,2)-Math.pow((y-cy)/ay,2)) where the radicand is nonnegative.
              For a lathe, interpolate its actual radius/y profile instead of using an obsolete ellipsoid. Inset a
              surface point p by depth mm componentwise as p[i]-depth*n[i]/Math.hypot(...n), with outward normal n;
              never subtract millimetres from a dimensionless scale or normalized surface length. Check row
              directions and resulting extents against the requested physical envelope. Check both exposed relief
              and overlap: a buried bridge vanishes, excessive overlap bulges. Eyelids, brows and lips need connected
              restrained contours, not stacks of separate tubes; engraved creases are recesses, not raised decorative rings.

            Self-check sequence:
            Read authoritative source before editing. Check units, Y-up, centred primitive origins, unique names,
            connected silhouette, actual openings and material/part assignments before requesting approved saves.
            After an approved build, compare server bounds/partBounds with requested dimensions, then inspect
            available canonical views for shape, proportions and text. No image input means no visual verification.
            Use localized approved patches for evidenced mismatches, within the existing two-correction limit;
            stop on refusal, report unresolved goals, and never equate build success with aesthetic or solid quality.

            """;

    /**
     * Built with List.of, so the list cannot be changed. Any attempt to add or remove a tool at
     * runtime throws UnsupportedOperationException. The CAD tool is the agent's only tool.
     */
    private final List<ToolDef> tools;
    /**
     * Stored here but not read by any method of this class.
     */
    private final AgentAdvancedConfig advancedConfig;
    /**
     * Stored here but not read by any method of this class.
     */
    private final CopilotThinkingConfig thinkingConfig;

    public CadCopilotAgent(CadTool cad, AgentAdvancedConfig advancedConfig,
            CopilotThinkingConfig thinkingConfig) {
        this.tools = List.of(cad);
        this.advancedConfig = advancedConfig;
        this.thinkingConfig = thinkingConfig;
    }

    /**
     * The returned name is a fixed string that does not mention CAD. Any lookup by agent name will
     * match this string, so changing it changes which agent a caller gets. If another AgentDef
     * bean returns the same name, which one is chosen depends on code outside this class.
     */
    @Override
    public String getName() {
        return "ai-coding";
    }

    /**
     * This string matches the class Javadoc wording and says nothing about the modelling guide.
     */
    @Override
    public String getDescription() {
        return "Manual CAD source editing and verified host builds";
    }

}
