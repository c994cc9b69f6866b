package com.mivelor.server.workspace;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspaceServiceTest {

    @TempDir
    Path dataDir;

    @Test
    void filesStayUnderTheWorkspaceRoot() throws Exception {
        WorkspaceService ws = new WorkspaceService(dataDir.toString());
        Files.writeString(dataDir.resolve("secret.txt"), "s");

        ws.writeFile("notes/a.md", "hello");
        assertThat(ws.readFile("notes/a.md")).isEqualTo("hello");
        assertThat(ws.readFile("notes/missing.md")).isNull();

        assertThatThrownBy(() -> ws.readFile("../secret.txt")).isInstanceOf(SecurityException.class);
        assertThatThrownBy(() -> ws.writeFile("notes/../../x.md", "x")).isInstanceOf(SecurityException.class);
        assertThatThrownBy(() -> ws.resolveWorkspacePath(dataDir.resolve("secret.txt").toString()))
                .isInstanceOf(SecurityException.class);
        assertThat(Files.exists(dataDir.resolve("x.md"))).isFalse();
    }
}
