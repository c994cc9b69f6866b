/*
 * Holds per-node action flags. full() grants every action, while the workspace tree builds a
 * narrower set from the node's read-only flag.
 */
package com.mivelor.server.filetree;

import com.fasterxml.jackson.annotation.JsonInclude;

/** 节点权限——由树能力与 readOnly 组合计算得出。 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TreePermissions(
    boolean open,
    boolean createFile,
    boolean createDirectory,
    boolean rename,
    boolean move,
    boolean delete,
    /** 是否允许加入对话 */
    boolean addToChat) {

  public static TreePermissions full() {
    return new TreePermissions(true, true, true, true, true, true, true);
  }
}
