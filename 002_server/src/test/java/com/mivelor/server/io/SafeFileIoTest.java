/*
 * Checks that resolveContained keeps a relative path under its root and throws SecurityException
 * for three escapes: a path that climbs out with .., an absolute path elsewhere, and a path
 * through a symbolic link that leads outside.
 */
package com.mivelor.server.io;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeFileIoTest {

    @TempDir
    Path tmp;

    @Test
    void resolveContainedRefusesTraversalAbsoluteAndLinkEscapes() throws Exception {
        Path root = Files.createDirectories(tmp.resolve("root"));
        Path outside = Files.createDirectories(tmp.resolve("outside"));
        Files.createSymbolicLink(root.resolve("link"), outside);

        assertThat(SafeFileIo.resolveContained(root, "a/b.txt")).isEqualTo(root.resolve("a/b.txt"));
        // a/../../outside/x normalizes to tmp/outside/x, which is a sibling of root.
        assertThatThrownBy(() -> SafeFileIo.resolveContained(root, "a/../../outside/x"))
                .isInstanceOf(SecurityException.class);
        assertThatThrownBy(() -> SafeFileIo.resolveContained(root, outside.toString()))
                .isInstanceOf(SecurityException.class);
        // link/new.txt stays under root by its text and names a file that does not exist yet, but
        // it is refused because link points at outside.
        assertThatThrownBy(() -> SafeFileIo.resolveContained(root, "link/new.txt"))
                .isInstanceOf(SecurityException.class);
    }
}
