package com.mivelor.server.filetree;

import com.mivelor.server.io.SafeFileIo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Relative-path helpers of the file trees; paths use {@code /} and the root is {@code ""}. */
public final class FileTreePaths {

  private FileTreePaths() {}

  /** Trims, turns {@code \} into {@code /}, drops empty and {@code .} segments; refuses {@code ..}. */
  public static String normalizeRel(String rel) {
    // A null path means the root "".
    if (rel == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    // The whole string is trimmed, not each segment. For example, " a\\.\\b//c/ " becomes "a/b/c".
    for (String seg : rel.trim().replace('\\', '/').split("/")) {
      if (seg.isEmpty() || seg.equals(".")) {
        continue;
      }
      // ".." is refused rather than collapsed, even in "a/../a".
      if (seg.equals("..")) {
        throw FileTreeException.pathNotAllowed(rel);
      }
      if (sb.length() > 0) {
        sb.append('/');
      }
      sb.append(seg);
    }
    return sb.toString();
  }

  /**
   * Expects a normalized path: parentOf("a/b/c") is "a/b", and a top-level name gives "".
   */
  public static String parentOf(String rel) {
    int slash = rel.lastIndexOf('/');
    return slash < 0 ? "" : rel.substring(0, slash);
  }

  public static String nameOf(String rel) {
    // nameOf("a/b") is "b"; for a path with no '/', the whole string is returned.
    return rel.substring(rel.lastIndexOf('/') + 1);
  }

  /** The absolute path of {@code rel} under {@code root}; refuses any path that leaves the root. */
  public static Path resolveUnder(Path root, String rel) {
    try {
      // A SecurityException maps to pathNotAllowed and an IOException to nodeNotFound.
      return SafeFileIo.resolveContained(root, rel);
    } catch (SecurityException e) {
      throw FileTreeException.pathNotAllowed(rel);
    } catch (IOException e) {
      throw FileTreeException.nodeNotFound(rel);
    }
  }

  public static boolean isReadableDir(Path dir) {
    return Files.isDirectory(dir) && Files.isReadable(dir);
  }
}
