/*
 * Finds the PATH a user's shell would set by running it as a login, interactive shell and cutting
 * the value out from between two marker strings in its stdout. The shell's entries come first,
 * followed by any of the common fallback directories that are not already present. A missing
 * shell, timeout, exception or unparsable output returns only the fallback directories.
 * resolvePath caches the result per instance using double-checked locking on two volatile fields,
 * and invalidate clears the cache. On Windows it returns null without running anything.
 */
package com.mivelor.server.agent.env;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 解析用户登录 shell 的 PATH。
 * <p>
 * 本类通过启动用户的登录 shell（{@code $SHELL -lic 'echo $PATH'}）拿到 PATH，
 * 并与兜底常用目录合并，缓存结果。失败时退回到合并后的兜底目录。
 */
@Component
public class ShellPathResolver {

    private static final Logger log = LoggerFactory.getLogger(ShellPathResolver.class);

    /** 用于从 shell 输出中抽取 PATH 的哨兵，避免 rc 输出干扰。 */
    private static final String SENTINEL = "__MAXQ_PATH_7f3a__";

    /** 常用 macOS/Linux 用户工具目录兜底（按优先级排列）。 */
    private static final List<String> FALLBACK_DIRS = List.of(
        "/opt/homebrew/bin",
        "/usr/local/bin",
        "/usr/bin",
        "/bin",
        "/usr/sbin",
        "/sbin"
    );

    /** 解析超时（毫秒）。 */
    private static final long RESOLVE_TIMEOUT_MS = 5000;

    /**
     * cached is written before resolved. A thread that reads resolved as true through the volatile
     * field is then sure to see the finished cached value.
     */
    private volatile boolean resolved;
    private volatile String cached;

    /**
     * 返回解析后的 PATH。第一次调用触发解析并缓存。
     * <p>Windows 直接返回 null。
     */
    public String resolvePath() {
        if (isWindows()) return null;
        // This lock-free fast path serves the common case. The second check inside the lock stops
        // two threads from each starting a shell.
        if (resolved) return cached;
        synchronized (this) {
            if (resolved) return cached;
            cached = doResolve();
            resolved = true;
            return cached;
        }
    }

    /** 清除缓存，下次调用时重新解析。 */
    public synchronized void invalidate() {
        resolved = false;
        cached = null;
    }

    private String doResolve() {
        String shell = pickShell();
        // Computed up front so every failure path can return it. It is just the fallback
        // directories joined with colons.
        String fallback = mergeWithFallback(null);
        if (shell == null) {
            log.warn("[ShellPathResolver] no usable shell found, using fallback PATH");
            return fallback;
        }
        Process process = null;
        try {
            // `-l` 登录（加载 ~/.zprofile / ~/.bash_profile），`-i` 交互（加载 ~/.zshrc / ~/.bashrc）。
            // 用哨兵包裹 PATH，避免 rc 文件里 echo 干扰。
            String script = "echo " + SENTINEL + ":$PATH:" + SENTINEL;
            // "-lic" combines login, interactive and command mode. The script prints the marker,
            // then the PATH, then the marker again, each joined by colons.
            ProcessBuilder pb = new ProcessBuilder(shell, "-lic", script);
            // stderr is kept apart from stdout, so rc-file warnings do not mix into the text that
            // is parsed.
            pb.redirectErrorStream(false);
            process = pb.start();

            StringBuilder out = new StringBuilder();
            Process finalProcess = process;
            // A separate thread drains stdout so that a shell printing a lot cannot block on a
            // full pipe while this thread waits. The buffer is guarded by synchronized because
            // this thread reads it afterwards.
            Thread reader = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(finalProcess.getInputStream(), StandardCharsets.UTF_8))) {
                    char[] buf = new char[4096];
                    int n;
                    while ((n = br.read(buf)) != -1) {
                        synchronized (out) { out.append(buf, 0, n); }
                    }
                } catch (Exception ignored) {
                }
            }, "shell-path-reader");
            // Set as a daemon so a stuck reader cannot keep the JVM running.
            reader.setDaemon(true);
            reader.start();

            // Waits at most RESOLVE_TIMEOUT_MS. On timeout the shell is killed and the fallback is
            // returned.
            boolean done = process.waitFor(RESOLVE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!done) {
                log.warn("[ShellPathResolver] shell '{}' timed out after {}ms, using fallback", shell, RESOLVE_TIMEOUT_MS);
                process.destroyForcibly();
                return fallback;
            }
            // Gives the reader up to 500 ms to take in output that was left after the process
            // exited.
            reader.join(500);

            String raw;
            synchronized (out) { raw = out.toString(); }
            String parsed = extractBetweenSentinels(raw);
            if (parsed == null || parsed.isBlank()) {
                log.warn("[ShellPathResolver] could not parse PATH from shell '{}' output, using fallback", shell);
                return fallback;
            }

            String merged = mergeWithFallback(parsed);
            log.info("[ShellPathResolver] resolved PATH via '{}' ({} entries)", shell, merged.split(":").length);
            return merged;
        } catch (Exception e) {
            log.warn("[ShellPathResolver] resolve failed ({}), using fallback PATH", e.getMessage());
            if (process != null) process.destroyForcibly();
            return fallback;
        }
    }

    /** 从哨兵之间抽取 PATH 内容。 */
    private String extractBetweenSentinels(String raw) {
        if (raw == null) return null;
        // Uses the first and last marker, so rc output printed before or after the markers is
        // ignored. If the marker occurs only once, last equals first and null is returned.
        int first = raw.indexOf(SENTINEL);
        int last = raw.lastIndexOf(SENTINEL);
        if (first < 0 || last <= first) return null;
        String inner = raw.substring(first + SENTINEL.length(), last);
        // 剥掉首尾可能残留的冒号（我们用 :$PATH: 包了一圈）
        int start = 0;
        int end = inner.length();
        // Removes one colon at each end. For raw output "noise SENTINEL:/a:/b:SENTINEL", inner is
        // ":/a:/b:" and the result is "/a:/b". An empty PATH gives "::", which becomes "", so the
        // fallback is used.
        if (start < end && inner.charAt(start) == ':') start++;
        if (end > start && inner.charAt(end - 1) == ':') end--;
        return inner.substring(start, end).trim();
    }

    /** 把 shell PATH 和兜底常用目录合并：shell PATH 优先（保留用户自定义顺序），兜底目录补齐缺失项。 */
    private String mergeWithFallback(String parsedPath) {
        // A LinkedHashSet keeps first-seen order and drops duplicates. For example,
        // "/usr/bin:/custom" becomes
        // "/usr/bin:/custom:/opt/homebrew/bin:/usr/local/bin:/bin:/usr/sbin:/sbin".
        Set<String> ordered = new LinkedHashSet<>();
        if (parsedPath != null && !parsedPath.isBlank()) {
            for (String p : parsedPath.split(":")) {
                if (!p.isBlank()) ordered.add(p);
            }
        }
        ordered.addAll(FALLBACK_DIRS);
        return String.join(":", ordered);
    }

    private String pickShell() {
        String env = System.getenv("SHELL");
        // $SHELL is used only if it names an executable file. Otherwise zsh, bash and sh are tried
        // in that order, and null is returned if none is executable.
        if (env != null && !env.isBlank() && new File(env).canExecute()) return env;
        for (String candidate : List.of("/bin/zsh", "/bin/bash", "/bin/sh")) {
            if (new File(candidate).canExecute()) return candidate;
        }
        return null;
    }

    private boolean isWindows() {
        // A missing os.name property becomes "", so the check does not treat the system as
        // Windows.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }
}
