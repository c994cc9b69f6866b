/*
 * Checks, registers, unregisters and restarts a local agent setup by running the `openclaw`
 * command-line tool as a child process and by probing a fixed loopback HTTP health endpoint. Each
 * public entry point builds status records from small probes: a `--version` call, `config get`
 * reads, a `plugins info` inspection and an HTTP GET. Config writes are JSON patches written to a
 * temporary file and applied with `config patch`. The register, unregister and restart operations
 * first require `--version` to succeed, and each ends by calling detectAcpRegistration, so callers
 * get fresh status after a change. The CLI, the sidecar jar and the Java runtime are located from
 * environment variables, system properties and well-known directories, searched in a fixed order.
 */
package com.mivelor.server.openclaw;

import com.aliyun.odps.agentic.net.NetworkTransport;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class OpenClawDesktopService {

    /**
     * Shared mapper, used only to decode single JSON string literals in parseJsonStringList.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Source of the token file path passed to the sidecar; sidecarJvmArgs accepts null here and
     * then omits the token flag.
     */
    private final OpenClawTokenManager tokenManager;

    /**
     * Loopback address of the bridge, reported as `bridgeUrl` and quoted in status details;
     * HEALTH_URL is the only URL actually requested.
     */
    static final String EXPECTED_BASE_URL = "http://127.0.0.1:8899";
    static final String HEALTH_URL = EXPECTED_BASE_URL + "/api/v1/health";
    static final String ACPX_PLUGIN_PACKAGE = "@openclaw/acpx";
    static final String ACPX_PLUGIN_ID = "acpx";
    /**
     * Used as the package spec for `plugins install`, optionally suffixed with `@<version>`, and
     * matched against the `Spec:` line of `plugins info` output.
     */
    static final String ACPX_INSTALL_SPEC = "@openclaw/acpx";
    // ACP agent identity registered in the acpx config.
    static final String ACP_AGENT_ID = "odps";
    static final String ACP_AGENT_DISPLAY_NAME = "odps";
    static final String ACP_AGENT_ALIAS_ZH = "欧弟";
    // Agent id used before `odps`; register, unregister and status handle its leftovers.
    static final String LEGACY_ACP_AGENT_ID = "maxquery";
    /**
     * Dotted config path of the agent entry: appending `.command` or `.args` reads one field, and
     * `config unset` on the bare prefix removes the whole entry.
     */
    static final String ACP_AGENT_CONFIG_PREFIX = "plugins.entries.acpx.config.agents." + ACP_AGENT_ID;
    static final String LEGACY_ACP_AGENT_CONFIG_PREFIX =
            "plugins.entries.acpx.config.agents." + LEGACY_ACP_AGENT_ID;

    public OpenClawDesktopService(OpenClawTokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    /**
     * `state` is one of the strings this class emits (healthy, unreachable, missing,
     * misconfigured, installed, enabled, incomplete, registered); `checkedAt` is epoch
     * milliseconds, shared by every check made within one public call.
     */
    public record OpenClawStatusCheck(String state, String detail, long checkedAt) {}

    /**
     * `supported` is true in every instance this class builds.
     */
    public record OpenClawConnectionStatus(
            boolean supported,
            OpenClawStatusCheck gateway,
            OpenClawStatusCheck connection) {}

    public record MaxQueryHealthStatus(
            boolean supported,
            String endpoint,
            OpenClawStatusCheck health) {}

    /**
     * The path fields are null when the sidecar jar or Java runtime could not be resolved; the
     * five checks are reported together.
     */
    public record OpenClawAcpStatus(
            boolean supported,
            String agentId,
            String displayName,
            String aliasZh,
            String sidecarJar,
            String javaExecutable,
            String bridgeUrl,
            OpenClawStatusCheck cli,
            OpenClawStatusCheck java,
            OpenClawStatusCheck sidecar,
            OpenClawStatusCheck acpx,
            OpenClawStatusCheck registration) {}

    /**
     * Outcome of one HTTP probe: `detail` is a sentence suitable for a status message.
     */
    protected record BackendHealthProbe(boolean healthy, String detail) {}
    /**
     * `success` means exit code 0; both output strings are trimmed by runProcess.
     */
    protected record CommandResult(boolean success, String stdout, String stderr) {}

    /**
     * The gateway is probed first, and the HTTP bridge is probed only when the gateway reports
     * healthy; otherwise the connection check is marked unreachable and carries the gateway's
     * detail without any HTTP call.
     */
    public OpenClawConnectionStatus checkConnection() {
        long checkedAt = nowMs();
        OpenClawStatusCheck gateway = gatewayStatus(checkedAt);
        if (!"healthy".equals(gateway.state())) {
            return new OpenClawConnectionStatus(
                    true,
                    gateway,
                    status("unreachable", "OpenClaw gateway is not running. " + gateway.detail(), checkedAt));
        }

        BackendHealthProbe bridgeHealth = probeBackendHealth(HEALTH_URL);
        OpenClawStatusCheck connection = bridgeHealth.healthy()
                ? status("healthy",
                "OpenClaw gateway is running and MaxQuery responded on " + EXPECTED_BASE_URL + ". "
                        + bridgeHealth.detail(), checkedAt)
                : status("unreachable",
                "MaxQuery bridge is not reachable at " + EXPECTED_BASE_URL + ". " + bridgeHealth.detail(),
                checkedAt);
        return new OpenClawConnectionStatus(true, gateway, connection);
    }

    /**
     * Checks only the HTTP endpoint and never runs the CLI, so it works even when the gateway is
     * down.
     */
    public MaxQueryHealthStatus checkMaxQueryHealth() {
        long checkedAt = nowMs();
        BackendHealthProbe probe = probeBackendHealth(HEALTH_URL);
        OpenClawStatusCheck health = probe.healthy()
                ? status("healthy", probe.detail(), checkedAt)
                : status("unreachable", probe.detail(), checkedAt);
        return new MaxQueryHealthStatus(true, HEALTH_URL, health);
    }

    /**
     * Either returns true or throws: the failure thrown inside the try is caught by the outer
     * handler and rethrown with the same message through safeMessage, while exceptions without a
     * message fall back to the generic text.
     */
    public boolean openDashboard() {
        try {
            CommandResult result = runOpenClaw(List.of("dashboard"));
            if (!result.success()) {
                throw new IllegalStateException("Failed to open OpenClaw dashboard: "
                        + summarizeFailure(result));
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(safeMessage(e,
                    "Failed to open OpenClaw dashboard."));
        }
    }

    // ---- ACP registration ----

    public OpenClawAcpStatus detectAcpRegistration() {
        // One timestamp is taken up front so every sub-check in the returned status carries the
        // same `checkedAt`.
        long checkedAt = nowMs();
        Optional<Path> sidecarJar = resolveSidecarJar();
        String sidecarPath = sidecarJar.map(this::normalizePath).orElse(null);

        Optional<Path> javaExecutable = resolveJavaExecutable();
        String javaPath = javaExecutable.map(this::normalizePath).orElse(null);

        OpenClawStatusCheck sidecar = sidecarJar.isPresent()
                ? status("healthy",
                        "Bundled Java ACP sidecar found at " + sidecarPath + ".",
                        checkedAt)
                : status("missing",
                        "Java ACP sidecar (odps-acp-sidecar.jar) was not found.",
                        checkedAt);

        OpenClawStatusCheck javaRuntime = javaExecutable.isPresent()
                ? status("healthy", "Java runtime resolved at " + javaPath + ".", checkedAt)
                : status("missing",
                        "Java runtime for the ACP sidecar was not found.",
                        checkedAt);

        // An exception (CLI not found, timeout, interrupt) and a non-zero exit both map to
        // `missing`; the not-found message lists every searched location.
        OpenClawStatusCheck cli;
        try {
            CommandResult cliResult = runOpenClaw(List.of("--version"));
            cli = cliResult.success()
                    ? status("healthy", summarizeSuccess(cliResult), checkedAt)
                    : status("missing", summarizeFailure(cliResult), checkedAt);
        } catch (Exception e) {
            cli = status("missing", safeMessage(e, openclawNotFoundMessage()), checkedAt);
        }
        // The acpx and registration probes both need the CLI, so when it is unavailable the CLI
        // check is reused in those two slots and no further commands run.
        if (!"healthy".equals(cli.state())) {
            return new OpenClawAcpStatus(true, ACP_AGENT_ID, ACP_AGENT_DISPLAY_NAME, ACP_AGENT_ALIAS_ZH,
                    sidecarPath, javaPath, EXPECTED_BASE_URL,
                    cli, javaRuntime, sidecar, cli, cli);
        }

        OpenClawStatusCheck acpx = probeAcpxRuntime(checkedAt);
        OpenClawStatusCheck registration = probeAcpRegistration(checkedAt, javaPath, sidecarPath);

        return new OpenClawAcpStatus(
                true, ACP_AGENT_ID, ACP_AGENT_DISPLAY_NAME, ACP_AGENT_ALIAS_ZH,
                sidecarPath, javaPath, EXPECTED_BASE_URL,
                cli, javaRuntime, sidecar, acpx, registration);
    }

    /**
     * Steps run in a fixed order: resolve the jar and Java (throwing if either is absent), confirm
     * the CLI, extend `plugins.allow` if needed, reinstall acpx when the `trusted` flag is false,
     * drop the legacy agent, then write one patch that adds the agent, enables acp with the acpx
     * backend and sets the allow-list. Any failing step throws IllegalStateException, leaving
     * earlier writes applied.
     */
    public OpenClawAcpStatus registerAcpAgent() {
        Path sidecarJar = resolveSidecarJar()
                .orElseThrow(() -> new IllegalStateException(
                        "Bundled Java ACP sidecar (odps-acp-sidecar.jar) was not found."));
        String sidecarPath = normalizePath(sidecarJar);
        String javaExecutable = resolveJavaExecutable()
                .map(this::normalizePath)
                .orElseThrow(() -> new IllegalStateException(
                        "Java runtime for the ACP sidecar was not found."));

        CommandResult cliResult = runOpenClawOrThrow(List.of("--version"),
                "OpenClaw CLI is unavailable: ");
        if (!cliResult.success()) {
            throw new IllegalStateException("OpenClaw CLI is unavailable: "
                    + summarizeFailure(cliResult));
        }

        // If plugins.allow is active, ensure acpx is included so the plugin loads.
        LinkedHashSet<String> pluginsAllow = currentPluginsAllow();
        // An empty list means no allow-list is set, so nothing is written; `add` returns false
        // when acpx is already listed, which also skips the write. Example: `["a"]` becomes
        // `["a","acpx"]` and is patched back.
        if (!pluginsAllow.isEmpty() && pluginsAllow.add(ACPX_PLUGIN_ID)) {
            writeConfigPatch("{\"plugins\":{\"allow\":"
                    + toJsonArray(new ArrayList<>(pluginsAllow)) + "}}");
        }

        // The flag is false both when acpx is absent and when `plugins info` fails, so either case
        // triggers a forced install.
        AcpxInstallInspection acpxInstall = inspectAcpxInstall();
        if (!acpxInstall.trusted()) {
            installAcpxRuntime();
        }

        // Remove the legacy `maxquery` agent before wiring in `odps`.
        removeAgentRegistration(LEGACY_ACP_AGENT_CONFIG_PREFIX, LEGACY_ACP_AGENT_ID);

        // Read after the legacy entry is unset; insertion order is kept, so existing ids stay
        // first and `odps` is appended only if it was not already present.
        LinkedHashSet<String> agents = currentAllowedAgents();
        agents.remove(LEGACY_ACP_AGENT_ID);
        agents.add(ACP_AGENT_ID);

        // Builds, for example,
        // `{"plugins":{"entries":{"acpx":{"enabled":true,"config":{"agents":{"odps":{"command":"/jdk/bin/java","args":["-jar","/app/sidecar.jar"]}}}}}},"acp":{"enabled":true,"backend":"acpx","allowedAgents":["odps"]}}`;
        // paths go through toJsonString so backslashes and quotes are escaped.
        String patch = "{\"plugins\":{\"entries\":{\"" + ACPX_PLUGIN_ID + "\":"
                + "{\"enabled\":true,\"config\":{\"agents\":{\"" + ACP_AGENT_ID + "\":"
                + "{\"command\":" + toJsonString(javaExecutable) + ",\"args\":"
                + toJsonArray(sidecarJvmArgs(sidecarPath))
                + "}}}}}},\"acp\":{\"enabled\":true,\"backend\":" + toJsonString(ACPX_PLUGIN_ID)
                + ",\"allowedAgents\":" + toJsonArray(new ArrayList<>(agents)) + "}}";
        writeConfigPatch(patch);

        return detectAcpRegistration();
    }

    protected void installAcpxRuntime() {
        List<String> specs = new ArrayList<>();
        String version = detectCliVersion();
        if (version != null) {
            specs.add(ACPX_INSTALL_SPEC + "@" + version);
        }
        specs.add(ACPX_INSTALL_SPEC);

        StringBuilder errors = new StringBuilder();
        for (String spec : specs) {
            CommandResult result = runOpenClawOrThrow(
                    List.of("plugins", "install", spec, "--pin", "--force"),
                    "Failed to install the acpx runtime: ");
            if (result.success()) {
                return;
            }
            // Collects one `spec -> reason; ` entry per failed attempt so the final exception
            // shows why each spec failed.
            errors.append(spec).append(" -> ").append(summarizeFailure(result)).append("; ");
        }
        throw new IllegalStateException("Failed to install the acpx runtime: " + errors);
    }

    /**
     * True when {@code configuredArgs} are zero or more {@code -D} flags followed by
     * {@code -jar <expectedSidecar>}.
     */
    static boolean sidecarArgsMatch(List<String> configuredArgs, String expectedSidecar) {
        // Needs at least `-jar` and the path, compared exactly as strings. Examples:
        // `["-Dk=v","-jar","/s.jar"]` and `["-jar","/s.jar"]` match; `["-Xmx1g","-jar","/s.jar"]`
        // fails because a leading argument does not start with `-D`, and a different jar path
        // fails even if it names the same file.
        if (expectedSidecar == null || configuredArgs == null || configuredArgs.size() < 2) {
            return false;
        }
        int last = configuredArgs.size() - 1;
        if (!"-jar".equals(configuredArgs.get(last - 1)) || !expectedSidecar.equals(configuredArgs.get(last))) {
            return false;
        }
        // `limit(last - 1)` keeps only the arguments before `-jar`; with two arguments it keeps
        // none, and allMatch on an empty stream is true.
        return configuredArgs.stream().limit(last - 1L).allMatch(arg -> arg.startsWith("-D"));
    }

    /**
     * JVM arguments for the sidecar command: the token file location via
     * {@code -Dmaxquery.openclaw.tokenFile} when known, then {@code -jar <sidecar>}.
     */
    private List<String> sidecarJvmArgs(String sidecarPath) {
        List<String> args = new ArrayList<>();
        // The absolute form is written because the sidecar is launched by another process whose
        // working directory may differ; it is passed as its own array element, so spaces need no
        // quoting.
        Path tokenFile = tokenManager != null ? tokenManager.getTokenFile() : null;
        if (tokenFile != null) {
            args.add("-Dmaxquery.openclaw.tokenFile=" + tokenFile.toAbsolutePath());
        }
        args.add("-jar");
        args.add(sidecarPath);
        return args;
    }

    /**
     * Removes both the current and the legacy agent entries, then strips both ids from
     * `acp.allowedAgents`. It leaves `acp.enabled`, the backend and the acpx plugin as they are.
     */
    public OpenClawAcpStatus unregisterAcpAgent() {
        CommandResult cliResult = runOpenClawOrThrow(List.of("--version"),
                "OpenClaw CLI is unavailable: ");
        if (!cliResult.success()) {
            throw new IllegalStateException("OpenClaw CLI is unavailable: "
                    + summarizeFailure(cliResult));
        }

        removeAgentRegistration(ACP_AGENT_CONFIG_PREFIX, ACP_AGENT_ID);
        removeAgentRegistration(LEGACY_ACP_AGENT_CONFIG_PREFIX, LEGACY_ACP_AGENT_ID);

        LinkedHashSet<String> agents = currentAllowedAgents();
        boolean changed = agents.remove(ACP_AGENT_ID);
        // `|=` is not short-circuiting, so the legacy id is removed even when the current one was
        // already found; the allow-list is rewritten only if either removal changed it.
        changed |= agents.remove(LEGACY_ACP_AGENT_ID);
        if (changed) {
            writeAllowedAgents(agents);
        }

        return detectAcpRegistration();
    }

    /**
     * Restarts through the CLI's `daemon restart`; a non-zero exit throws, and the returned status
     * is re-detected after the restart.
     */
    public OpenClawAcpStatus restartGateway() {
        CommandResult cliResult = runOpenClawOrThrow(List.of("--version"),
                "OpenClaw CLI is unavailable: ");
        if (!cliResult.success()) {
            throw new IllegalStateException("OpenClaw CLI is unavailable: "
                    + summarizeFailure(cliResult));
        }

        CommandResult restart = runOpenClawOrThrow(List.of("daemon", "restart"),
                "Failed to restart the OpenClaw gateway: ");
        if (!restart.success()) {
            throw new IllegalStateException("Failed to restart the OpenClaw gateway: "
                    + summarizeFailure(restart));
        }

        return detectAcpRegistration();
    }

    /**
     * Overridable clock for the `checkedAt` values.
     */
    protected long nowMs() {
        return Instant.now().toEpochMilli();
    }

    protected CommandResult runOpenClaw(List<String> args) throws IOException, InterruptedException {
        Path executable = resolveOpenClawExecutable()
                .orElseThrow(() -> new IOException(openclawNotFoundMessage()));
        // A plugin install downloads over the network, so it is not bound by the usual CLI timeout.
        boolean install = args.size() > 1 && "install".equals(args.get(1));
        // An install is recognised by `install` as the second argument, as in `plugins install
        // <spec>`; it waits without a limit, while every other command gets 15 seconds.
        return runProcess(executable, args, install ? Long.MAX_VALUE : 15_000L);
    }

    /**
     * Starts the command and returns once it exits or the timeout passes. Both output pipes are
     * drained on separate virtual threads while waiting, so a child that fills one pipe is not
     * blocked by an unread buffer. A timeout becomes IOException, and the process is destroyed in
     * every case.
     */
    CommandResult runProcess(Path executable, List<String> args, long timeoutMs)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(executable.toString());
        command.addAll(args);

        ProcessBuilder processBuilder = NetworkTransport.processBuilder(command);
        // The child's PATH is replaced by the executable's own directory followed by the existing
        // common binary directories (which include the current PATH entries), so tools the CLI
        // starts in turn are found from the same places.
        String augmentedPath = buildAugmentedPath(executable.getParent());
        if (augmentedPath != null && !augmentedPath.isBlank()) {
            processBuilder.environment().put("PATH", augmentedPath);
        }

        Process process = processBuilder.start();
        var stdout = new FutureTask<String>(() -> readFully(process.getInputStream()));
        var stderr = new FutureTask<String>(() -> readFully(process.getErrorStream()));
        Thread.ofVirtual().name("openclaw-stdout-reader").start(stdout);
        Thread.ofVirtual().name("openclaw-stderr-reader").start(stderr);

        try {
            boolean completed = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            if (!completed) {
                throw new IOException("Timed out while running OpenClaw CLI.");
            }
            // The one-second waits apply after the process has exited, when the readers only need
            // to finish at end of stream.
            return new CommandResult(process.exitValue() == 0,
                    stdout.get(1, TimeUnit.SECONDS).trim(),
                    stderr.get(1, TimeUnit.SECONDS).trim());
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before rethrowing so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw interrupted;
        } catch (ExecutionException failure) {
            throw new IOException("Failed to read OpenClaw CLI output.", failure.getCause());
        } catch (TimeoutException timeout) {
            throw new IOException("Timed out while reading OpenClaw CLI output.", timeout);
        } finally {
            // Runs on success too; after a normal exit the forcible destroy has nothing to stop,
            // and cancelling the reader tasks ends any reader still blocked.
            process.destroyForcibly();
            stdout.cancel(true);
            stderr.cancel(true);
        }
    }

    /**
     * Returns the first candidate that passes the spawn check, so candidate order sets precedence.
     */
    private Optional<Path> resolveOpenClawExecutable() {
        for (Path candidate : openclawExecutableCandidates()) {
            if (isSpawnableCommandCandidate(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * A bare command name (one segment, not absolute) is checked by actually running `<name>
     * --version` with the server's own PATH; it counts as usable if it finishes within 5 seconds,
     * whatever its exit code. A start failure or interrupt means not usable. Any path with
     * directories only has to exist.
     */
    private boolean isSpawnableCommandCandidate(Path candidate) {
        if (candidate == null) {
            return false;
        }
        if (candidate.getNameCount() == 1 && !candidate.isAbsolute()) {
            try {
                Process process = NetworkTransport.processBuilder(new String[]{candidate.toString(), "--version"}).start();
                // Output is never read; try-with-resources closes the two pipes once the wait
                // ends.
                try (var ignoredStdout = process.getInputStream();
                     var ignoredStderr = process.getErrorStream()) {
                    boolean finished = process.waitFor(5, TimeUnit.SECONDS);
                    if (!finished) {
                        process.destroyForcibly();
                    }
                    return finished;
                }
            } catch (IOException | InterruptedException ignored) {
                return false;
            }
        }
        return Files.exists(candidate);
    }

    /**
     * Order is: the two environment variables (MAXQUERY_OPENCLAW_BIN first), the bundle wrapper in
     * the home directory, bare command names, then each common directory combined with each name.
     * The LinkedHashSet keeps the first occurrence of a repeated path. On Windows the names are
     * tried as `.exe`, `.cmd`, `.bat`, then plain.
     */
    private List<Path> openclawExecutableCandidates() {
        LinkedHashSet<Path> candidates = new LinkedHashSet<>();

        for (String envName : List.of("MAXQUERY_OPENCLAW_BIN", "OPENCLAW_BIN")) {
            String value = System.getenv(envName);
            if (value != null && !value.isBlank()) {
                candidates.add(Paths.get(value.trim()));
            }
        }

        String home = System.getProperty("user.home");
        if (home != null && !home.isBlank()) {
            Path homePath = Paths.get(home);
            candidates.add(homePath.resolve(".openclaw-bundle/wrapper/openclaw"));
        }

        String[] executableNames = isWindows()
                ? new String[]{"openclaw.exe", "openclaw.cmd", "openclaw.bat", "openclaw"}
                : new String[]{"openclaw"};
        for (String executableName : executableNames) {
            candidates.add(Paths.get(executableName));
        }
        for (Path dir : commonBinaryDirs()) {
            for (String executableName : executableNames) {
                candidates.add(dir.resolve(executableName));
            }
        }
        return new ArrayList<>(candidates);
    }

    /**
     * Recomputed on every call, with no caching: PATH entries first, then fixed Unix directories,
     * per-user tool directories under the home directory, per-version subdirectories, and on
     * Windows the environment-based directories. Only directories that exist at call time are
     * returned.
     */
    private List<Path> commonBinaryDirs() {
        LinkedHashSet<Path> dirs = new LinkedHashSet<>();
        String pathEnv = System.getenv("PATH");
        if (pathEnv != null && !pathEnv.isBlank()) {
            for (String raw : pathEnv.split(File.pathSeparator)) {
                if (!raw.isBlank()) {
                    dirs.add(Paths.get(raw));
                }
            }
        }

        for (String raw : List.of(
                "/opt/homebrew/bin",
                "/opt/homebrew/sbin",
                "/opt/homebrew/opt/node/bin",
                "/usr/local/bin",
                "/usr/local/sbin",
                "/usr/bin",
                "/bin")) {
            dirs.add(Paths.get(raw));
        }

        String home = System.getProperty("user.home");
        if (home != null && !home.isBlank()) {
            Path homePath = Paths.get(home);
            dirs.add(homePath.resolve(".openclaw-bundle/wrapper"));
            dirs.add(homePath.resolve(".openclaw-bundle/openclaw/node_modules/.bin"));
            dirs.add(homePath.resolve(".local/bin"));
            dirs.add(homePath.resolve(".npm-global/bin"));
            dirs.add(homePath.resolve(".bun/bin"));
            dirs.add(homePath.resolve(".cargo/bin"));
            dirs.add(homePath.resolve(".volta/bin"));
            dirs.add(homePath.resolve(".asdf/shims"));
            // Adds `<root>/<version>/bin` for each version folder under the first root, and
            // `<root>/<version>/installation/bin` under the second.
            dirs.addAll(discoverVersionedBinDirs(homePath.resolve(".nvm/versions/node"), "bin"));
            dirs.addAll(discoverVersionedBinDirs(homePath.resolve(".fnm/node-versions"), "installation", "bin"));
        }

        if (isWindows()) {
            addEnvDir(dirs, "APPDATA", "npm");
            addEnvDir(dirs, "APPDATA", "npm", "node_modules", ".bin");
            addEnvDir(dirs, "LOCALAPPDATA", "npm");
            addEnvDir(dirs, "ProgramFiles", "nodejs");
            addEnvDir(dirs, "ProgramFiles(x86)", "nodejs");
            addEnvDir(dirs, "ProgramW6432", "nodejs");
            if (home != null && !home.isBlank()) {
                Path homePath = Paths.get(home);
                dirs.add(homePath.resolve("AppData/Roaming/npm"));
                dirs.add(homePath.resolve("scoop/shims"));
            }
        }

        return dirs.stream().filter(Files::exists).toList();
    }

    /**
     * Appends segments to an environment variable's value, e.g. APPDATA plus `npm`,
     * `node_modules`, `.bin` gives `<APPDATA>/npm/node_modules/.bin`. A missing or blank variable
     * adds nothing; existence is checked later by the caller's filter.
     */
    private void addEnvDir(LinkedHashSet<Path> dirs, String envName, String... segments) {
        String value = System.getenv(envName);
        if (value == null || value.isBlank()) {
            return;
        }
        Path dir = Paths.get(value.trim());
        for (String segment : segments) {
            dir = dir.resolve(segment);
        }
        dirs.add(dir);
    }

    /**
     * Only direct children of `root` are visited. An IO error while listing returns an empty list
     * and discards anything found so far.
     */
    private List<Path> discoverVersionedBinDirs(Path root, String... suffix) {
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        List<Path> discovered = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path entry : stream) {
                Path candidate = entry;
                for (String segment : suffix) {
                    candidate = candidate.resolve(segment);
                }
                if (Files.isDirectory(candidate)) {
                    discovered.add(candidate);
                }
            }
        } catch (IOException ignored) {
            return List.of();
        }
        return discovered;
    }

    /**
     * A bare name such as `openclaw` has no parent, so only the common directories are used.
     * Directories that no longer exist are dropped; if none remain the result is an empty string,
     * which runProcess treats like null and leaves PATH unchanged.
     */
    private String buildAugmentedPath(Path resolvedParent) {
        Set<Path> dirs = new LinkedHashSet<>();
        if (resolvedParent != null) {
            dirs.add(resolvedParent);
        }
        dirs.addAll(commonBinaryDirs());
        if (dirs.isEmpty()) {
            return null;
        }
        List<String> values = dirs.stream()
                .filter(Files::exists)
                .map(Path::toString)
                .toList();
        return String.join(File.pathSeparator, values);
    }

    /**
     * `health --json` is tried first and `status` second, and either exit code 0 counts as
     * healthy. When both fail, the detail comes from the health command's output. A thrown
     * exception, including a CLI timeout, maps to `missing`.
     */
    private OpenClawStatusCheck gatewayStatus(long checkedAt) {
        try {
            CommandResult healthResult = runOpenClaw(List.of("health", "--json"));
            if (healthResult.success()) {
                return status("healthy", summarizeSuccess(healthResult), checkedAt);
            }

            CommandResult statusResult = runOpenClaw(List.of("status"));
            if (statusResult.success()) {
                return status("healthy", summarizeSuccess(statusResult), checkedAt);
            }

            return status("unreachable",
                    "OpenClaw gateway is not running or not reachable. " + summarizeFailure(healthResult),
                    checkedAt);
        } catch (Exception e) {
            return status("missing", safeMessage(e, openclawNotFoundMessage()), checkedAt);
        }
    }

    /**
     * Uses a 5-second connect timeout and a 5-second request timeout, and discards the body. Any
     * 2xx status is healthy, other statuses report the code, and every failure becomes an
     * unhealthy probe instead of an exception.
     */
    protected BackendHealthProbe probeBackendHealth(String endpoint) {
        HttpClient client;
        try {
            client = NetworkTransport.httpClientBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .build();
        } catch (Exception e) {
            return new BackendHealthProbe(false, "Failed to initialize HTTP client: "
                    + safeMessage(e, "unknown error") + ".");
        }

        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();
        } catch (IllegalArgumentException e) {
            return new BackendHealthProbe(false, "Invalid MaxQuery health endpoint: "
                    + endpoint + ".");
        }

        try {
            HttpResponse<Void> response = client.send(request, HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                return new BackendHealthProbe(true, "MaxQuery bridge responded on " + endpoint + ".");
            }
            return new BackendHealthProbe(false,
                    "MaxQuery bridge returned HTTP " + response.statusCode() + ".");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new BackendHealthProbe(false,
                    "Interrupted while reaching MaxQuery bridge: "
                            + safeMessage(e, "unknown error") + ".");
        } catch (IOException e) {
            return new BackendHealthProbe(false,
                    "Failed to reach MaxQuery bridge: " + safeMessage(e, "unknown error") + ".");
        }
    }

    /**
     * Returns the last non-blank output line, or null when the command fails or throws, or when
     * the value is blank, `null` or `undefined`; callers treat null as "not set".
     */
    private String readConfigValue(String path) {
        try {
            CommandResult result = runOpenClaw(List.of("config", "get", path));
            if (!result.success()) {
                return null;
            }
            String normalized = normalizeCliValue(result.stdout());
            return normalized == null || normalized.isBlank() ? null : normalized;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Turns launch, timeout and interrupt failures into IllegalStateException with the given
     * prefix; exit codes are not checked here, so callers test `success()` themselves.
     */
    private CommandResult runOpenClawOrThrow(List<String> args, String prefix) {
        try {
            return runOpenClaw(args);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(prefix + safeMessage(e, "Failed to run OpenClaw CLI."));
        }
    }

    /**
     * An entry counts as present only when its `.command` value is readable and non-empty;
     * otherwise nothing is unset and no error is raised.
     */
    private void removeAgentRegistration(String configPrefix, String agentId) {
        boolean registered = readConfigValue(configPrefix + ".command") != null;
        if (!registered) {
            return;
        }
        CommandResult result = runOpenClawOrThrow(List.of("config", "unset", configPrefix),
                "Failed to remove ACP agent `" + agentId + "`: ");
        if (!result.success()) {
            throw new IllegalStateException("Failed to remove ACP agent `" + agentId + "`: "
                    + summarizeFailure(result));
        }
    }

    /**
     * An acpx install counts as trusted only when it is bundled or comes from the official npm package.
     */
    private record AcpxInstallInspection(boolean installed, boolean trusted) {}

    private AcpxInstallInspection inspectAcpxInstall() {
        try {
            CommandResult result = runOpenClaw(List.of("plugins", "info", ACPX_PLUGIN_ID));
            if (!result.success()) {
                return new AcpxInstallInspection(false, false);
            }

            String metadata = String.join("\n",
                    result.stdout() != null ? result.stdout() : "",
                    result.stderr() != null ? result.stderr() : "");
            boolean bundled = Pattern
                    .compile("(?im)^\\s*(?:Origin|Source):\\s*bundled\\s*$")
                    .matcher(metadata)
                    .find();
            boolean officialNpm = Pattern
                    .compile("(?im)^\\s*Source:\\s*npm\\s*$")
                    .matcher(metadata)
                    .find()
                    && Pattern
                    .compile("(?im)^\\s*Spec:\\s*" + ACPX_INSTALL_SPEC
                            + "(?:@\\S+)?\\s*$")
                    .matcher(metadata)
                    .find();
            boolean trusted = bundled || officialNpm;
            return new AcpxInstallInspection(true, trusted);
        } catch (Exception e) {
            return new AcpxInstallInspection(false, false);
        }
    }

    /**
     * Checked in order: not installed gives `missing`, a false `trusted` flag gives
     * `misconfigured`, and otherwise `plugins.entries.acpx.enabled` must read exactly `true` for
     * `enabled`; any other value gives `installed`.
     */
    private OpenClawStatusCheck probeAcpxRuntime(long checkedAt) {
        AcpxInstallInspection inspection = inspectAcpxInstall();
        if (!inspection.installed()) {
            return status("missing", "acpx runtime (@openclaw/acpx) is not installed.", checkedAt);
        }
        if (!inspection.trusted()) {
            return status("misconfigured",
                    "acpx runtime is loaded from an untrusted source; register again to replace it with the official npm package.",
                    checkedAt);
        }

        String enabled = readConfigValue("plugins.entries.acpx.enabled");
        if ("true".equals(enabled)) {
            return status("enabled",
                    "acpx runtime is installed from a trusted source and enabled.",
                    checkedAt);
        }
        return status("installed",
                "acpx runtime is installed from a trusted source but not enabled.",
                checkedAt);
    }

    /**
     * Checks are ordered: a missing command gives `misconfigured` if legacy wiring exists, else
     * `missing`; a command or args mismatch gives `misconfigured`; leftover legacy wiring gives
     * `incomplete`; `acp.enabled` not `true` or the id not allow-listed gives `incomplete`; only
     * then `registered`. A null expected Java path can never match, so it always yields
     * `misconfigured` once a command is configured.
     */
    private OpenClawStatusCheck probeAcpRegistration(long checkedAt, String expectedJava, String expectedSidecar) {
        String agentCommand = readConfigValue(ACP_AGENT_CONFIG_PREFIX + ".command");
        String legacyCommand = readConfigValue(LEGACY_ACP_AGENT_CONFIG_PREFIX + ".command");
        String acpEnabled = readConfigValue("acp.enabled");
        LinkedHashSet<String> allowedAgents = currentAllowedAgents();
        boolean allowlisted = allowedAgents.contains(ACP_AGENT_ID);
        boolean legacyAllowlisted = allowedAgents.contains(LEGACY_ACP_AGENT_ID);

        if (agentCommand == null) {
            if (legacyCommand != null || legacyAllowlisted) {
                return status("misconfigured",
                        "Legacy ACP agent `" + LEGACY_ACP_AGENT_ID + "` is still configured; register `"
                                + ACP_AGENT_ID + "` to migrate.",
                        checkedAt);
            }
            return status("missing", "ACP agent `" + ACP_AGENT_ID
                    + "` is not registered in acpx config.", checkedAt);
        }

        // Args are read as raw output rather than through readConfigValue, because the value is a
        // JSON array that may span several lines.
        List<String> configuredArgs = parseJsonStringList(readConfigRaw(ACP_AGENT_CONFIG_PREFIX + ".args"));
        boolean commandMatches = expectedJava != null && expectedJava.equals(agentCommand);
        boolean argsMatch = sidecarArgsMatch(configuredArgs, expectedSidecar);

        if (!commandMatches || !argsMatch) {
            return status("misconfigured",
                    "ACP agent `" + ACP_AGENT_ID + "` is not configured for the bundled Java sidecar.",
                    checkedAt);
        }

        if (legacyCommand != null || legacyAllowlisted) {
            return status("incomplete",
                    "ACP agent `" + ACP_AGENT_ID + "` is registered, but legacy `"
                            + LEGACY_ACP_AGENT_ID + "` wiring remains.",
                    checkedAt);
        }

        // `acpEnabled` may be null and then appears as `acp.enabled=null` in the detail.
        if (!"true".equals(acpEnabled) || !allowlisted) {
            return status("incomplete",
                    "ACP agent entry exists but needs attention (acp.enabled=" + acpEnabled
                            + ", allowlisted=" + allowlisted + ").",
                    checkedAt);
        }

        return status("registered",
                "ACP agent `" + ACP_AGENT_ID + "` (alias `" + ACP_AGENT_ALIAS_ZH
                        + "`) uses the bundled Java sidecar and is allow-listed.",
                checkedAt);
    }

    /**
     * Search order: the two environment variables, then the jar under the `maxquery.app.resources`
     * directory, then a walk up from the working directory. A variable pointing at a missing file
     * is skipped, not treated as an error, and any hit is returned absolute and normalised.
     */
    protected Optional<Path> resolveSidecarJar() {
        for (String envName : List.of("MAXQUERY_ACP_SIDECAR_PATH", "MAXQUERY_ACP_SIDECAR_JAR")) {
            String value = System.getenv(envName);
            if (value != null && !value.isBlank()) {
                Path candidate = Paths.get(value.trim());
                if (Files.isRegularFile(candidate)) {
                    return Optional.of(candidate.toAbsolutePath().normalize());
                }
            }
        }

        String appResources = System.getProperty("maxquery.app.resources");
        if (appResources != null && !appResources.isBlank()) {
            Path bundled = Paths.get(appResources.trim())
                    .resolve("acp-sidecar/odps-acp-sidecar.jar");
            if (Files.isRegularFile(bundled)) {
                return Optional.of(bundled.toAbsolutePath().normalize());
            }
        }

        Path userDir = Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
        // Climbs to the filesystem root; e.g. from `/a/b` it tries `/a/b/acp-sidecar/target/...`,
        // then `/a/...`, then `/...`.
        for (Path cursor = userDir; cursor != null; cursor = cursor.getParent()) {
            Path candidate = cursor.resolve("acp-sidecar/target/odps-acp-sidecar.jar");
            if (Files.isRegularFile(candidate)) {
                return Optional.of(candidate.toAbsolutePath().normalize());
            }
        }

        return Optional.empty();
    }

    /**
     * The three environment variables are checked in order, then the `bin/java` (or `java.exe` on
     * Windows) of the JVM running this server.
     */
    protected Optional<Path> resolveJavaExecutable() {
        for (String envName : List.of("MAXQUERY_ACP_JAVA_BIN", "MAXQUERY_JAVA_BIN", "JAVA_BIN")) {
            String value = System.getenv(envName);
            if (value != null && !value.isBlank()) {
                Path candidate = Paths.get(value.trim());
                if (Files.isRegularFile(candidate)) {
                    return Optional.of(candidate.toAbsolutePath().normalize());
                }
            }
        }

        String javaHome = System.getProperty("java.home");
        if (javaHome != null && !javaHome.isBlank()) {
            Path candidate = Paths.get(javaHome).resolve("bin")
                    .resolve(isWindows() ? "java.exe" : "java");
            if (Files.isRegularFile(candidate)) {
                return Optional.of(candidate.toAbsolutePath().normalize());
            }
        }

        return Optional.empty();
    }

    /**
     * Empty when the key is unset, unreadable or holds no quoted strings.
     */
    private LinkedHashSet<String> currentAllowedAgents() {
        return new LinkedHashSet<>(parseJsonStringList(readConfigRaw("acp.allowedAgents")));
    }

    /**
     * An empty result is what registerAcpAgent reads as "no plugin allow-list".
     */
    private LinkedHashSet<String> currentPluginsAllow() {
        return new LinkedHashSet<>(parseJsonStringList(readConfigRaw("plugins.allow")));
    }

    /**
     * Each double-quoted JSON string literal in the text is decoded with Jackson, trimmed and kept
     * if non-empty, in order of appearance. Example: `["odps", " x "]` gives `[odps, x]`. A
     * fragment that fails to decode is skipped; null input gives an empty list.
     */
    private List<String> parseJsonStringList(String raw) {
        List<String> values = new ArrayList<>();
        if (raw == null) {
            return values;
        }
        Matcher matcher = Pattern.compile("\"(?:\\\\.|[^\"\\\\])*\"").matcher(raw);
        while (matcher.find()) {
            try {
                String value = JSON.readValue(matcher.group(), String.class).trim();
                if (!value.isEmpty()) {
                    values.add(value);
                }
            } catch (Exception ignored) {
                // Skip malformed value fragments.
            }
        }
        return values;
    }

    /**
     * Unlike readConfigValue, returns the whole stdout unchanged, or null on failure.
     */
    private String readConfigRaw(String path) {
        try {
            CommandResult result = runOpenClaw(List.of("config", "get", path));
            return result.success() ? result.stdout() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Replaces the array as a whole; an empty set writes `[]`.
     */
    private void writeAllowedAgents(LinkedHashSet<String> agents) {
        writeConfigPatch("{\"acp\":{\"allowedAgents\":" + toJsonArray(new ArrayList<>(agents)) + "}}");
    }

    /**
     * The patch is written as UTF-8 to a temporary file and passed with `--file`, then the file is
     * deleted in every case, with deletion errors ignored. Write errors and a failing patch both
     * become IllegalStateException.
     */
    private void writeConfigPatch(String json) {
        Path tmp = null;
        try {
            tmp = Files.createTempFile("maxquery-acp-patch", ".json");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            CommandResult result = runOpenClawOrThrow(
                    List.of("config", "patch", "--file", tmp.toString()),
                    "Failed to apply ACP config: ");
            if (!result.success()) {
                throw new IllegalStateException("Failed to apply ACP config: "
                        + summarizeFailure(result));
            }
        } catch (IOException e) {
            throw new IllegalStateException(safeMessage(e,
                    "Failed to write ACP config patch."));
        } finally {
            if (tmp != null) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Takes the first `dddd.n.n` match in stdout, e.g. `openclaw 1234.5.6` gives `1234.5.6`. Any
     * other format, a non-zero exit or an exception gives null, and installAcpxRuntime then tries
     * only the unpinned spec.
     */
    private String detectCliVersion() {
        try {
            CommandResult result = runOpenClaw(List.of("--version"));
            if (!result.success()) {
                return null;
            }
            Matcher m = Pattern.compile("(\\d{4}\\.\\d+\\.\\d+)")
                    .matcher(result.stdout());
            if (!m.find()) {
                return null;
            }
            return m.group(1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Backslashes are escaped before quotes; in the other order the backslash added in front of
     * each quote would be doubled. Example: `C:\jdk\java.exe` becomes `"C:\\jdk\\java.exe"`.
     */
    private String toJsonString(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Example: `[a, b]` becomes `["a","b"]`; an empty list becomes `[]`.
     */
    private String toJsonArray(List<String> values) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(toJsonString(values.get(i)));
        }
        return sb.append("]").toString();
    }

    private OpenClawStatusCheck status(String state, String detail, long checkedAt) {
        return new OpenClawStatusCheck(state, detail, checkedAt);
    }

    /**
     * Prefers stdout and falls back to stderr, the reverse of summarizeFailure, which prefers
     * stderr; both end with a fixed sentence when neither stream has text.
     */
    private String summarizeSuccess(CommandResult result) {
        if (result == null) {
            return "OpenClaw command completed.";
        }
        if (result.stdout() != null && !result.stdout().isBlank()) {
            return result.stdout();
        }
        if (result.stderr() != null && !result.stderr().isBlank()) {
            return result.stderr();
        }
        return "OpenClaw command completed.";
    }

    private String summarizeFailure(CommandResult result) {
        if (result == null) {
            return "OpenClaw command failed.";
        }
        if (result.stderr() != null && !result.stderr().isBlank()) {
            return result.stderr();
        }
        if (result.stdout() != null && !result.stdout().isBlank()) {
            return result.stdout();
        }
        return "OpenClaw command failed.";
    }

    /**
     * Keeps only the last non-blank line, so notices printed before the value are ignored.
     * Example: `notice\ntrue\n` gives `true`. `null` and `undefined` are treated as unset in any
     * letter case.
     */
    private String normalizeCliValue(String value) {
        if (value == null) {
            return null;
        }
        String[] lines = value.split("\n");
        String lastMeaningfulLine = null;
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            if (!line.isEmpty()) {
                lastMeaningfulLine = line;
                break;
            }
        }
        if (lastMeaningfulLine == null || lastMeaningfulLine.isBlank()
                || "null".equalsIgnoreCase(lastMeaningfulLine)
                || "undefined".equalsIgnoreCase(lastMeaningfulLine)) {
            return null;
        }
        return lastMeaningfulLine;
    }

    /**
     * Only two platforms are told apart; any other OS name gives `unknown`, so isWindows is false
     * and the Unix executable names are searched.
     */
    private String platformName() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (osName.contains("mac")) {
            return "macos";
        }
        if (osName.contains("win")) {
            return "windows";
        }
        return "unknown";
    }

    private boolean isWindows() {
        return "windows".equals(platformName());
    }

    /**
     * Rebuilds the full candidate list, directory scans included, and shows each path absolute, so
     * bare names appear resolved against the working directory.
     */
    private String openclawNotFoundMessage() {
        List<String> searched = openclawExecutableCandidates().stream()
                .map(this::normalizePath)
                .toList();
        return "OpenClaw CLI was not found. Searched: " + String.join(", ", searched);
    }

    private String normalizePath(Path path) {
        return path.toAbsolutePath().normalize().toString();
    }

    /**
     * Reads to end of stream and closes it; output is decoded as UTF-8.
     */
    private String readFully(InputStream inputStream) throws IOException {
        try (inputStream) {
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Falls back when the exception is null or its message is null or blank, so the status details
     * never show `null`.
     */
    private String safeMessage(Exception e, String fallback) {
        if (e == null) {
            return fallback;
        }
        String message = e.getMessage();
        return message == null || message.isBlank() ? fallback : message;
    }
}
