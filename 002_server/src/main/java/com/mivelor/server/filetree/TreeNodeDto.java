package com.mivelor.server.filetree;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 统一节点 DTO：列表 / 搜索 / 变更 / create / move / rename 复用同一结构。
 * sectionKey 是分段展示键，无分段时为 null。
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TreeNodeDto(
    String id,
    String source,
    String path,
    String parentPath,
    String name,
    /** "file" | "directory" */
    String kind,
    Long size,
    Long modifiedAt,
    /** null = 未知 */
    Boolean hasChildren,
    /** 直接子项数；null = 未知 */
    Integer childrenCount,
    /** 递归子项总数；null = 未知 */
    Integer totalCount,
    boolean readOnly,
    TreePermissions permissions,
    String version,
    String sectionKey) {

  /**
   * These are the only two values ever put in kind; the frontend branches on these literal
   * strings.
   */
  public static final String KIND_FILE = "file";
  public static final String KIND_DIRECTORY = "directory";
}
