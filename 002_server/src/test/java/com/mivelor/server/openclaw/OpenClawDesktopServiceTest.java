/*
 * Checks that restarting the OpenClaw gateway takes it from unreachable to healthy, and that
 * installing the acpx runtime makes registration detection report it as installed. The service is
 * subclassed so that each CLI call runs the openclaw script under ../stubs through /usr/bin/env.
 * OPENCLAW_STANDIN_HOME points at a temp directory for each test, so state written by one call is
 * seen by the next.
 */
package com.mivelor.server.openclaw;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenClawDesktopServiceTest {

    @TempDir
    Path cliHome;

    /** Drives the openclaw CLI stand-in (stubs/src/main/scripts) with its config kept in a temp dir. */
    private OpenClawDesktopService service() {
        // The relative path only resolves when tests run with 002_server as the working directory.
        // normalize removes the .. segment before the path is handed to env.
        Path script = Path.of("../stubs/src/main/scripts/openclaw").toAbsolutePath().normalize();
        return new OpenClawDesktopService(null) {
            @Override
            protected CommandResult runOpenClaw(List<String> args) throws IOException, InterruptedException {
                // env sets the variable for the child process only and then runs the script, so
                // the JVM's own environment is never changed. The list is copied because List.of
                // is immutable and the CLI arguments are appended after it.
                List<String> withHome = new ArrayList<>(List.of("OPENCLAW_STANDIN_HOME=" + cliHome, script.toString()));
                withHome.addAll(args);
                return runProcess(Path.of("/usr/bin/env"), withHome, 15_000L);
            }
        };
    }

    @Test
    void gatewayRestartMakesItHealthyAndAcpxInstallIsTrusted() {
        OpenClawDesktopService desktop = service();
        // A fresh temp home holds no gateway state, so the first check must read unreachable. Each
        // later assertion depends on the calls before it having changed that shared home.
        assertThat(desktop.checkConnection().gateway().state()).isEqualTo("unreachable");

        OpenClawDesktopService.OpenClawAcpStatus status = desktop.restartGateway();
        assertThat(status.cli().state()).isEqualTo("healthy");
        assertThat(status.acpx().state()).isEqualTo("missing");
        assertThat(desktop.checkConnection().gateway().state()).isEqualTo("healthy");

        desktop.installAcpxRuntime();
        assertThat(desktop.detectAcpRegistration().acpx().state()).isEqualTo("installed");
    }
}
