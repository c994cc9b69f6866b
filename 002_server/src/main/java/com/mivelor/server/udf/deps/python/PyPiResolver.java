/*
 * Turns one pip requirement spec into a wheel for the server and a wheel for local debugging, then
 * installs the debug wheel into the draft's site-packages. It first tries a server wheel pinned to
 * manylinux x86_64 and CPython 3.11. If pip finds no match, it retries without a platform and
 * accepts the result only as a pure py3 or py2.py3 'any' wheel, which then serves both sides.
 * Otherwise a separate debug wheel is downloaded for the local interpreter. Progress goes to
 * phaseSink, and the result holds UdfDependencyEntity records built from each wheel's file name,
 * size and SHA-256.
 */
package com.mivelor.server.udf.deps.python;

import com.mivelor.server.udf.storage.UdfDependencyEntity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class PyPiResolver {

    private final EmbeddedPipRunner pip;

    /**
     * Either both is set alone, or server and debug are set together with both null; resolve never
     * returns any other mix.
     */
    public record ResolvedDependency(UdfDependencyEntity server, UdfDependencyEntity debug, UdfDependencyEntity both) {}

    public PyPiResolver(EmbeddedPipRunner pip) { this.pip = pip; }

    /**
     * phaseSink receives RESOLVING, DOWNLOADING_SERVER, DOWNLOADING_DEBUG (only for a
     * platform-specific server wheel), INSTALLING_DEBUG and finally OK; a thrown exception stops
     * the sequence at the phase that failed.
     */
    public ResolvedDependency resolve(String draftId, String spec, Path serverDir, Path debugDir, Path sitePackagesDir,
                                      Consumer<String> phaseSink) throws Exception {
        phaseSink.accept("RESOLVING");

        // 步骤 1: 下载 server wheel（manylinux_2_17_x86_64 + cp311）
        // 失败时检查 stderr 是否含 "No matching distribution"，是才调不带 --platform 的兜底命令
        phaseSink.accept("DOWNLOADING_SERVER");
        // Each download folder is emptied first, so onlyWheel sees only this run's wheel and fails
        // on zero or several.
        clearDir(serverDir);
        var serverResult = pip.runDownloadServer(spec, serverDir);
        boolean both = false;
        Path serverWheel;
        if (serverResult.exitCode() == 0) {
            serverWheel = onlyWheel(serverDir);
        } else if (containsNoMatching(serverResult.stderr())) {
            // 兜底：接受纯 Python wheel
            clearDir(serverDir);
            // The fallback drops the platform pins, so pip picks a wheel for the local
            // interpreter.
            var fbResult = pip.runDownloadServerPureFallback(spec, serverDir);
            if (fbResult.exitCode() != 0) {
                if (containsNoMatching(fbResult.stderr())) {
                    // A second "No matching distribution" means pip found no wheel at all for the
                    // spec.
                    throw new NoBinaryWheelException("no binary wheel for " + spec
                            + " (likely sdist-only): " + fbResult.stderr());
                }
                throw new PypiResolveFailedException("pip download failed: " + spec, fbResult.stderr());
            }
            serverWheel = onlyWheel(serverDir);
            // Tags come from the file name: pkg-1.0-py3-none-any.whl gives py3 and any, which
            // passes the check below.
            String pyTag = parseWheelPyTag(serverWheel);
            // Only py3 and py2.py3 with platform any count as pure; for example a cp312 wheel or a
            // py3 wheel with a local platform tag from the fallback is rejected.
            if ((!"py3".equals(pyTag) && !"py2.py3".equals(pyTag)) || !"any".equals(parseWheelPlatform(serverWheel))) {
                throw new NoMatchingServerWheelException("only platform-specific wheel (tag " + pyTag + ") for " + spec
                        + " — no manylinux/pure wheel for ODPS server");
            }
            // A pure wheel runs on both sides, so the debug step reuses it and a single BOTH
            // entity is returned.
            both = true;
        } else {
            throw new PypiResolveFailedException("pip download failed: " + spec, serverResult.stderr());
        }

        // 步骤 2: 下载本地 debug wheel（仅当 server 不是 both 时）
        Path debugWheel;
        if (both) {
            // 纯 Python wheel 本地也能跑——直接复用
            debugWheel = serverWheel;
        } else {
            phaseSink.accept("DOWNLOADING_DEBUG");
            clearDir(debugDir);
            var debugResult = pip.runDownloadDebug(spec, debugDir);
            if (debugResult.exitCode() != 0) {
                if (containsNoMatching(debugResult.stderr())) {
                    throw new NoMatchingDebugWheelException("no debug wheel for local arch: " + spec + ": " + debugResult.stderr());
                }
                throw new PypiResolveFailedException("pip download (debug) failed", debugResult.stderr());
            }
            debugWheel = onlyWheel(debugDir);
        }

        // 步骤 3: 装 debug wheel 到 site-packages（local 跑用）
        // install 前先删根级 {package}/ + {package}-{version}.dist-info/
        phaseSink.accept("INSTALLING_DEBUG");
        // pip install --target without --upgrade leaves an existing package folder in place, so
        // the old copy is removed first.
        cleanSitePackagesForPackage(sitePackagesDir, parseWheelPackage(debugWheel), parseWheelVersion(debugWheel));
        var installResult = pip.runInstallDebug(debugWheel, sitePackagesDir);
        // A failed install throws after the old folder has already been removed.
        if (installResult.exitCode() != 0) {
            throw new PypiResolveFailedException("pip install failed: " + spec, installResult.stderr());
        }

        phaseSink.accept("OK");

        // All entities from this call share one timestamp.
        long now = System.currentTimeMillis();
        if (both) {
            // The platform is fixed to "any", which the fallback check has already required.
            var bothEntity = makeEntity(draftId, serverWheel, "BOTH", "any", parseWheelPyTag(serverWheel), now);
            return new ResolvedDependency(null, null, bothEntity);
        } else {
            var serverEntity = makeEntity(draftId, serverWheel, "SERVER",
                    parseWheelPlatform(serverWheel), parseWheelPyTag(serverWheel), now);
            var debugEntity = makeEntity(draftId, debugWheel, "DEBUG",
                    parseWheelPlatform(debugWheel), parseWheelPyTag(debugWheel), now);
            return new ResolvedDependency(serverEntity, debugEntity, null);
        }
    }

    private static boolean containsNoMatching(String stderr) {
        // Matches pip's "No matching distribution found" text; a null stderr counts as no match.
        return stderr != null && stderr.contains("No matching distribution");
    }

    private static Path onlyWheel(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // Only .whl files are counted, and any other files in the folder are ignored.
            List<Path> wheels = s.filter(p -> p.getFileName().toString().endsWith(".whl")).toList();
            if (wheels.isEmpty()) throw new IOException("no wheel found in " + dir);
            if (wheels.size() > 1) throw new IOException("expected exactly one wheel in " + dir + ", found " + wheels.size() + ": " + wheels);
            return wheels.get(0);
        }
    }

    private static void clearDir(Path dir) throws IOException {
        // A missing folder is created; an existing one is kept but each direct entry in it is
        // deleted.
        if (!Files.exists(dir)) { Files.createDirectories(dir); return; }
        try (var s = Files.list(dir)) {
            for (Path p : s.toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    private static UdfDependencyEntity makeEntity(String draftId, Path wheel, String usage,
                                                  String platformTag, String pyTag, long now) throws IOException {
        // Size, hash, package and version are read from the wheel on disk, so the file must still
        // exist at this point.
        long size = Files.size(wheel);
        String sha = sha256(wheel);
        String pkg = parseWheelPackage(wheel);
        String ver = parseWheelVersion(wheel);
        // The first and seventh constructor arguments are passed as null, and the kind
        // "PYTHON_WHEEL" and the source "PYPI" are fixed.
        return new UdfDependencyEntity(
                null,
                draftId,
                "PYTHON_WHEEL",
                wheel.toString(),
                sha,
                size,
                null,
                pyTag,
                platformTag,
                pkg,
                ver,
                usage,
                "PYPI",
                now
        );
    }

    private static String sha256(Path p) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(p)) {
                // Reads in 64 KiB chunks, so a large wheel is never held whole in memory; the
                // digest becomes 64 lowercase hex characters.
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String[] splitWheelName(Path wheel) {
        String n = wheel.getFileName().toString();
        // Example: pkg-1.0-2-py3-none-any.whl loses its 4-character ".whl" and splits into [pkg,
        // 1.0, 2, py3, none, any].
        if (n.endsWith(".whl")) n = n.substring(0, n.length() - 4);
        return n.split("-");
    }

    // wheel 命名: {distribution}-{version}(-{build})?-{python tag}-{abi tag}-{platform tag}.whl
    // 取 [0] = dist，[1] = ver，[-3] = py tag，[-1] = platform tag
    static String parseWheelPackage(Path w) { return splitWheelName(w)[0]; }
    static String parseWheelVersion(Path w) { return splitWheelName(w)[1]; }
    /**
     * Counting from the end skips the optional build tag: in the example above, s.length - 3 is
     * index 3, which is "py3".
     */
    static String parseWheelPyTag(Path w) { String[] s = splitWheelName(w); return s[s.length - 3]; }
    static String parseWheelPlatform(Path w) { String[] s = splitWheelName(w); return s[s.length - 1]; }

    /**
     * 在装新 wheel 之前删除 site-packages 中该包的顶层目录和对应 dist-info。
     */
    private static void cleanSitePackagesForPackage(Path sp, String pkg, String version) throws IOException {
        // There is nothing to clean when site-packages does not exist yet.
        if (!Files.exists(sp)) return;
        // {pkg}/ 顶层目录
        Path topPkg = sp.resolve(pkg);
        if (Files.isDirectory(topPkg)) deleteRecursively(topPkg);
        // {pkg}-{version}.dist-info/
        Path distInfo = sp.resolve(pkg + "-" + version + ".dist-info");
        if (Files.isDirectory(distInfo)) deleteRecursively(distInfo);
    }

    private static void deleteRecursively(Path p) throws IOException {
        // Unlike the assembler's version, this one has no existence check, so both callers test
        // isDirectory first; the deepest-first sort empties each directory before it is deleted.
        try (var s = Files.walk(p)) {
            s.sorted((a, b) -> b.getNameCount() - a.getNameCount())
             .forEach(x -> { try { Files.deleteIfExists(x); } catch (IOException ignore) {} });
        }
    }
}
