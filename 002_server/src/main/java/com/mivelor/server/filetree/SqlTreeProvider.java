/*
 * Presents the SQL script directory as a browsable tree in which every node is writable. root()
 * resolves the directory: a fixed path in tests, otherwise the service's configured directory made
 * absolute and normalized. include() keeps directories, .sql files and JSON under the milvus
 * branch, and hides .git. sectionKeyOf() groups nodes by their top-level engine directory. No node
 * is reported read-only, and every node gets full permissions.
 */
package com.mivelor.server.filetree;

import com.mivelor.server.service.SqlFileSystemService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * SQL 目录文件树。只暴露 {@code *.sql} 脚本（以及 {@code milvus/} 下的 {@code *.json} 查询），
 * 隐藏 {@code .git}。顶层引擎目录（{@link #ENGINE_DIRS}）经 {@link #sectionKeyOf} 作为分段键。
 * 所有节点均可读写。
 */
@Component
public class SqlTreeProvider implements FileTreeProvider {

  /** SQL 根下作为分段的引擎目录。 */
  public static final Set<String> ENGINE_DIRS = Set.of("hologres", "starrocks", "milvus");

  /** Spring 注入用：从 {@link SqlFileSystemService} 取目录。 */
  private final SqlFileSystemService sqlFileSystemService;
  /** 仅测试注入：固定根目录（生产路径恒 null）。 */
  private final Path fixedRoot;

  @Autowired
  public SqlTreeProvider(SqlFileSystemService sqlFileSystemService) {
    this.sqlFileSystemService = sqlFileSystemService;
    this.fixedRoot = null;
  }

  /** 测试用构造：直接指定根目录。 */
  SqlTreeProvider(Path root) {
    this.sqlFileSystemService = null;
    this.fixedRoot = root;
  }

  @Override
  public String source() {
    return "sql";
  }

  @Override
  public Path root() {
    // The fixed root returns first, so the test constructor never touches its null service.
    if (fixedRoot != null) return fixedRoot;
    // The path is resolved on each call rather than stored at construction.
    return Paths.get(sqlFileSystemService.getSqlDirectory()).toAbsolutePath().normalize();
  }

  @Override
  public String rootLabel() {
    return "SQL";
  }

  @Override
  public TreeCapabilities capabilities() {
    return new TreeCapabilities(true, true, /*recursiveStats*/true,
        /*supportsMove*/true, /*supportsCreateDirectory*/true, /*supportsAddToChat*/true,
        /*managedReadOnlyPaths*/false);
  }

  @Override
  public boolean include(String rel, String name, boolean isDirectory) {
    if (name.equals(".git")) return false;
    // Every directory is kept, even one with no visible files, so .git is the only directory
    // pruned.
    if (isDirectory) return true;
    if (name.endsWith(".sql")) return true;
    if (name.endsWith(".json")) {
      // 只有 milvus/ 下的 JSON 查询可见
      String parent = FileTreePaths.parentOf(rel);
      // Both checks together match JSON directly in milvus/ (parent "milvus") and deeper down,
      // e.g. "milvus/a/q.json" has parent "milvus/a", while "milvusx/q.json" is rejected.
      return parent.equals("milvus") || parent.startsWith("milvus/");
    }
    return false;
  }

  @Override
  public boolean isReadOnly(String rel, boolean isDirectory) {
    return false;
  }

  @Override
  public TreePermissions permissionsFor(String rel, boolean isDirectory, boolean readOnly) {
    return TreePermissions.full();
  }

  /**
   * SQL 树的引擎段：顶层目录在 {@link #ENGINE_DIRS} 中时即为分段键，否则 null。
   */
  @Override
  public String sectionKeyOf(String rel) {
    if (rel == null || rel.isEmpty()) return null;
    int slash = rel.indexOf('/');
    // Example: "starrocks/ddl/t.sql" gives top "starrocks", which is its key; "notes.sql" has no
    // slash, so the whole name is tested and the result is null.
    String top = slash < 0 ? rel : rel.substring(0, slash);
    return ENGINE_DIRS.contains(top) ? top : null;
  }
}
