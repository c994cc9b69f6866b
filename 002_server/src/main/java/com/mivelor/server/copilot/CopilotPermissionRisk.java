/*
 * Sorts a permission request into a risk level, and decides whether it needs a grant or an
 * explicit confirmation. The checks match exact permission strings built from the tool name, an
 * action and the request target. Any request that matches no known pattern, or that lacks a
 * permission or a tool, is rated DESTRUCTIVE, so new actions start at the highest risk.
 */
package com.mivelor.server.copilot;

import com.aliyun.odps.agentic.permission.PermissionMode;
import com.aliyun.odps.agentic.permission.PermissionRequest;

import java.util.Set;

final class CopilotPermissionRisk {
    private CopilotPermissionRisk() {}
    /**
     * A grant is needed for reading text files in the local file browser and for every permission
     * that also needs explicit confirmation, such as "cad:saveSpec:x".
     */
    static boolean requiresGrant(PermissionRequest request) {
        return "localFileBrowser:readTextFile".equals(request.permission()) || requiresExplicitConfirmation(request.permission());
    }
    static boolean requiresExplicitConfirmation(String permission) {
        return permission != null && permission.startsWith("cad:saveSpec:");
    }
    /**
     * A request with a null permission or tool stops at the first check.
     */
    static PermissionMode.Risk classify(PermissionRequest request) {
        String p = request.permission(), t = request.target();
        if (p == null || request.tool() == null) return PermissionMode.Risk.DESTRUCTIVE;
        // A CAD action counts as a local write only when the permission names the exact target, so
        // with target "p1" the permission "cad:build:p1" is LOCAL_WRITE. A permission of
        // "cad:build:p2" falls through and ends as DESTRUCTIVE.
        if ("cad".equals(request.tool()) && t != null)
            for (String action : Set.of("saveSource", "patchSource", "build", "cancel"))
                if (p.equals("cad:" + action + ":" + t)) return PermissionMode.Risk.LOCAL_WRITE;
        if ("imageGrade".equals(request.tool()) && t != null)
            for (String action : Set.of("applyCandidate", "applyAdjustments", "restoreVersion", "export"))
                if (p.equals("imageGrade:" + action + ":" + t)) return PermissionMode.Risk.LOCAL_WRITE;
        // This branch always returns, so "localFileBrowser:readTextFile" and any unlisted action
        // are rated DESTRUCTIVE.
        if ("localFileBrowser".equals(request.tool()))
            return switch (p) {
                case "localFileBrowser:addTags", "localFileBrowser:removeTags", "localFileBrowser:organizeMove",
                        "localFileBrowser:quarantineFiles", "localFileBrowser:executeRename",
                        "localFileBrowser:moveFiles" -> PermissionMode.Risk.LOCAL_WRITE;
                default -> PermissionMode.Risk.DESTRUCTIVE;
            };
        // Any other tool must name itself as the permission; otherwise treat it as destructive
        if (!p.equals(request.tool())) return PermissionMode.Risk.DESTRUCTIVE;
        return switch (p) {
            case "write", "edit", "editNotebookCell", "addDependency", "runBuild", "runDebug" -> PermissionMode.Risk.LOCAL_WRITE;
            // A UDF registration is a remote write only for the "default" target.
            case "registerUdf" -> "default".equals(t) ? PermissionMode.Risk.REMOTE_WRITE : PermissionMode.Risk.DESTRUCTIVE;
            case "runMaxFrameNotebook" -> PermissionMode.Risk.REMOTE_WRITE;
            case "runSql" -> sqlRisk(t);
            default -> PermissionMode.Risk.DESTRUCTIVE;
        };
    }
    /**
     * The SQL target must start with "conn:". "conn:a:milvus:write:UPSERT" is REMOTE_WRITE, and
     * "conn:a:milvus:write:DROP" is DESTRUCTIVE.
     */
    private static PermissionMode.Risk sqlRisk(String t) {
        if (t == null || !t.startsWith("conn:")) return PermissionMode.Risk.DESTRUCTIVE;
        if (t.endsWith(":risk:R2_REMOTE_WRITE")) return PermissionMode.Risk.REMOTE_WRITE;
        for (String op : Set.of("INSERT", "UPSERT", "CREATE_COLLECTION", "LOAD_COLLECTION", "RELEASE_COLLECTION"))
            if (t.endsWith(":milvus:write:" + op)) return PermissionMode.Risk.REMOTE_WRITE;
        return PermissionMode.Risk.DESTRUCTIVE;
    }
}
