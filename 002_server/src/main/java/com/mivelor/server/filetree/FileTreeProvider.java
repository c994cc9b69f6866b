package com.mivelor.server.filetree;

import java.nio.file.Path;

/** One server-side file tree (a root directory plus its visibility and permission rules). */
public interface FileTreeProvider {

  /** Source name in the URL, e.g. {@code sql} or {@code workspace}. */
  String source();

  /**
   * Every rel passed to the methods below is relative to this directory.
   */
  Path root();

  String rootLabel();

  TreeCapabilities capabilities();

  /** The inclusion predicate shared by listing, search and stats. */
  boolean include(String rel, String name, boolean isDirectory);

  /**
   * The caller passes the result on to permissionsFor as readOnly.
   */
  boolean isReadOnly(String rel, boolean isDirectory);

  TreePermissions permissionsFor(String rel, boolean isDirectory, boolean readOnly);

  /** Section key for grouped display; null when the tree has no sections. */
  default String sectionKeyOf(String rel) {
    return null;
  }
}
