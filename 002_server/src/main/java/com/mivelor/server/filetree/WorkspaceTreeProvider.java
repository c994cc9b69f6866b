/*
 * Exposes the agent workspace directory as a tree in which every entry is visible. Read-only
 * status comes from an injected predicate, and permissionsFor turns that flag into per-action
 * permissions. The production constructor only adapts WorkspaceService into that root and
 * predicate, so tests can supply both directly.
 */
package com.mivelor.server.filetree;

import com.mivelor.server.workspace.WorkspaceService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Workspace（Agent 工作目录）文件树：
 * <ul>
 *   <li>底层是一个常规目录，所有条目都可见。</li>
 *   <li>托管只读路径复用 {@link WorkspaceService#isManagedReadOnlyPath}；只读节点不可创建、移动、删除，
 *       任何节点都不可重命名。</li>
 * </ul>
 */
@Component
public class WorkspaceTreeProvider implements FileTreeProvider {

  private final Path root;
  private final Predicate<String> readOnlyFn;

  @Autowired
  public WorkspaceTreeProvider(WorkspaceService workspaceService) {
    this(Paths.get(workspaceService.getWorkspaceRoot()).toAbsolutePath().normalize(),
        workspaceService::isManagedReadOnlyPath);
  }

  /** 测试用构造：注入根目录与只读判定，免去完整 WorkspaceService。 */
  WorkspaceTreeProvider(Path root, Predicate<String> readOnlyFn) {
    this.root = root;
    this.readOnlyFn = readOnlyFn;
  }

  @Override
  public String source() {
    return "workspace";
  }

  @Override
  public Path root() {
    return root;
  }

  @Override
  public String rootLabel() {
    return "Workspace";
  }

  @Override
  public TreeCapabilities capabilities() {
    return new TreeCapabilities(true, true, true, true, true, true, true);
  }

  @Override
  public boolean include(String rel, String name, boolean isDirectory) {
    return true;
  }

  @Override
  public boolean isReadOnly(String rel, boolean isDirectory) {
    // The empty relative path is the root itself, which is never read-only whatever the predicate
    // says, so the root stays writable.
    return !rel.isEmpty() && readOnlyFn.test(rel);
  }

  @Override
  public TreePermissions permissionsFor(String rel, boolean isDirectory, boolean readOnly) {
    // Open and add-to-chat stay allowed on read-only nodes, and rename is false for every node
    // regardless of the flag.
    return new TreePermissions(true, !readOnly, !readOnly, false, !readOnly, !readOnly, true);
  }
}
