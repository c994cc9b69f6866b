package com.mivelor.server.workspace;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspaceSweeperServiceTest {

    @TempDir
    Path dataDir;

    @Test
    void sweepDeletesExpiredSessionsAndKeepsFreshOnes() throws Exception {
        WorkspaceService ws = new WorkspaceService(dataDir.toString());
        long now = System.currentTimeMillis();
        ws.saveSessionState("old", Map.of("id", "old", "updatedAt", now - 40L * 24 * 3600 * 1000));
        ws.saveSessionState("fresh", Map.of("id", "fresh", "updatedAt", now));
        ws.writeFile("sessions/old-sub-1/notes.txt", "child of old");

        assertThat(new WorkspaceSweeperService(ws, 30, 10240, true).performSweep(now).ttlExpired()).isEqualTo(1);
        assertThat(ws.loadSessionState("old")).isNotNull();

        WorkspaceSweeperService.SweepResult result = new WorkspaceSweeperService(ws, 30, 10240, false).performSweep(now);

        assertThat(result.totalSessions()).isEqualTo(2);
        assertThat(result.ttlExpired()).isEqualTo(1);
        assertThat(ws.listDirectories("sessions")).containsExactlyInAnyOrder("fresh", "old-sub-1");
    }
}
