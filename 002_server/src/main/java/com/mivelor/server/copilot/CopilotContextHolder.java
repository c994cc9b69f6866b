package com.mivelor.server.copilot;

import com.mivelor.server.maxframe.storage.MaxFrameDraftEntity;
import com.mivelor.server.udf.storage.UdfDraftEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * ThreadLocal context propagated from the copilot stream controller into
 * tool execution. Carries the draft and its source version, or the
 * connection, project, CAD or image-grading binding of the current turn.
 */
public final class CopilotContextHolder {

  /**
   * Each setter replaces the whole map, so only one flow's binding is active per thread; the
   * thread must call clear() when a turn ends, or the binding leaks to the next task on a pooled
   * thread.
   */
  private static final ThreadLocal<Map<String, Object>> CONTEXT = new ThreadLocal<>();

  /** Connection identifier for SQL file-mode tools. */
  public static final String KEY_CONNECTION_ID = "__copilot_connection_id__";

  /** Project name for SQL file-mode tools. */
  public static final String KEY_PROJECT_NAME = "__copilot_project_name__";

  /** Bound CAD project identifier. */
  public static final String KEY_CAD_PROJECT_ID = "__copilot_cad_project_id__";

  /** Project identity for image-grading tools. */
  public static final String KEY_IMAGE_GRADE_PROJECT_ID =
      "__copilot_image_grade_project_id__";
  private CopilotContextHolder() {}

  /**
   * Sets the current draft context for a copilot iteration turn of the UDF flow.
   *
   * @param draftId the draft identifier
   * @param draft   UDF draft entity
   */
  public static void set(String draftId, UdfDraftEntity draft) {
    Map<String, Object> map = new HashMap<>();
    map.put("__copilot_draft_id__", draftId);
    map.put("__copilot_draft__", draft);
    // The draft's update time is kept as the source version for the turn.
    map.put("__copilot_source_version__", draft.updatedAt());
    map.put(KEY_CONNECTION_ID, draft.connectionId());
    map.put(KEY_PROJECT_NAME, draft.projectName());
    CONTEXT.set(map);
  }

  /**
   * Sets the current draft context for a MaxFrame generation iteration turn.
   *
   * @param draftId the MaxFrame draft identifier
   * @param draft   MaxFrame draft entity
   */
  public static void setMaxFrame(String draftId, MaxFrameDraftEntity draft) {
    Map<String, Object> map = new HashMap<>();
    map.put("__copilot_maxframe_draft_id__", draftId);
    map.put("__copilot_maxframe_draft__", draft);
    map.put("__copilot_maxframe_source_version__", draft.updatedAt());
    map.put(KEY_CONNECTION_ID, draft.connectionId());
    map.put(KEY_PROJECT_NAME, draft.projectName());
    CONTEXT.set(map);
  }

  /**
   * Sets connection and project context for the file-mode SQL flow.
   *
   * @param connectionId connection identifier
   * @param projectName  project name
   */
  public static void setSqlMode(String connectionId, String projectName) {
    Map<String, Object> map = new HashMap<>();
    map.put(KEY_CONNECTION_ID, connectionId);
    map.put(KEY_PROJECT_NAME, projectName);
    CONTEXT.set(map);
  }

  /**
   * Binds CAD tool invocations to a single project.
   *
   * @param projectId non-blank project identifier
   */
  public static void setCad(String projectId) {
    if (projectId == null || projectId.isBlank()) {
      throw new IllegalArgumentException("CAD project id is required");
    }
    // CAD binding uses an immutable map that holds only the project id, so no connection or
    // project name is visible to tools in this mode.
    CONTEXT.set(Map.of(KEY_CAD_PROJECT_ID, projectId));
  }

  /** Binds image-grading tools to one project identity. */
  public static void setImageGrade(String projectId) {
    if (projectId == null || projectId.isBlank()) {
      throw new IllegalArgumentException("Image grading project id is required");
    }
    // The immutable single-entry map means no draft or connection keys remain from an earlier
    // binding.
    CONTEXT.set(Map.of(KEY_IMAGE_GRADE_PROJECT_ID, projectId));
  }

  /**
   * Returns the current copilot context map, or an empty map if none is set.
   *
   * @return context map keyed by context identifiers
   */
  public static Map<String, Object> get() {
    Map<String, Object> m = CONTEXT.get();
    // An unbound thread gets an empty immutable map rather than null.
    return m != null ? m : Map.of();
  }

  /**
   * Clears the context after a copilot iteration turn.
   */
  public static void clear() {
    CONTEXT.remove();
  }
}
