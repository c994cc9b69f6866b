/*
 * Installs a Python runtime by unpacking a gzipped tar, found on the classpath under runtimes/,
 * into a target directory. An install first compares a marker file, which names the resource and
 * the bundle revision, and returns early when it matches. Otherwise it extracts into a fresh
 * directory beside the target, writes the marker there, and swaps that directory in. Any previous
 * install is moved aside as a backup and restored if the swap fails. The public entry points are
 * synchronized, and reinstall skips the marker check.
 */
package com.mivelor.server.udf.runtime;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

/**
 * Extracts a versioned Python runtime tarball from classpath resources into a local directory.
 */
@Service
public class EmbeddedPythonInstaller {

    private static final String MARKER = "INSTALLED";
    /**
     * This value is part of the marker text, so changing it makes every existing install look
     * stale and forces re-extraction on the next install call.
     */
    private static final String BUNDLE_REVISION = "maxframe-2.8.0.post0-v1";

    public synchronized void installFromClasspath(String resourceName, Path targetDir) throws IOException {
        installFromClasspath(resourceName, targetDir, false);
    }

    public synchronized void reinstallFromClasspath(String resourceName, Path targetDir) throws IOException {
        installFromClasspath(resourceName, targetDir, true);
    }

    /**
     * Returns true only when the marker is a regular file whose whole content equals the expected
     * text; an unreadable marker counts as not installed.
     */
    boolean isCurrentInstallation(String resourceName, Path targetDir) {
        Path marker = targetDir.resolve(MARKER);
        try {
            return Files.isRegularFile(marker)
                    && expectedMarker(resourceName).equals(Files.readString(marker));
        } catch (IOException ignored) {
            return false;
        }
    }

    private void installFromClasspath(String resourceName, Path targetDir, boolean force) throws IOException {
        if (!force && isCurrentInstallation(resourceName, targetDir)) return;

        ClassPathResource res = new ClassPathResource("runtimes/" + resourceName);
        if (!res.exists()) {
            throw new FileNotFoundException("Embedded python resource not found: runtimes/" + resourceName);
        }

        Path normalizedTarget = targetDir.toAbsolutePath().normalize();
        Path parent = normalizedTarget.getParent();
        if (parent == null) {
            throw new IOException("Python runtime target must have a parent directory: " + targetDir);
        }
        Files.createDirectories(parent);
        // Staging in the target's own parent keeps the later moves within one directory. For a
        // target named py this creates py.install- followed by a random suffix.
        Path staged = Files.createTempDirectory(parent, normalizedTarget.getFileName() + ".install-");
        // The UUID keeps the backup name from colliding with any leftover; the backup is only
        // created when a previous install exists.
        Path backup = parent.resolve(normalizedTarget.getFileName() + ".backup-" + UUID.randomUUID());
        try {
            extract(res, staged);
            Files.writeString(staged.resolve(MARKER), expectedMarker(resourceName));
            swapInstallation(normalizedTarget, staged, backup);
        } finally {
            // After a successful swap, staging no longer exists and the backup holds the old
            // install, so the old install is removed here. After a failure, this clears whatever
            // staging or backup directory still exists.
            deleteRecursivelyBestEffort(staged);
            deleteRecursivelyBestEffort(backup);
        }
    }

    private static void extract(ClassPathResource resource, Path targetDir) throws IOException {
        Path normalizedTarget = targetDir.toAbsolutePath().normalize();
        try (InputStream in = resource.getInputStream();
             GZIPInputStream gin = new GZIPInputStream(in);
             TarArchiveInputStream tin = new TarArchiveInputStream(gin)) {
            TarArchiveEntry entry;
            while ((entry = tin.getNextEntry()) != null) {
                // Each entry path is normalized against the target, so a name such as ../x
                // resolves outside it and is rejected before anything is written.
                Path out = targetDir.resolve(entry.getName()).toAbsolutePath().normalize();
                if (!out.startsWith(normalizedTarget)) {
                    throw new IOException("Tar slip detected: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }
                Path parent = out.getParent();
                if (parent != null) Files.createDirectories(parent);
                if (entry.isSymbolicLink()) {
                    Path linkTarget = Path.of(entry.getLinkName());
                    // Absolute link targets are refused, and relative ones must land inside the
                    // target once resolved against the link's own directory. For example,
                    // bin/python pointing to ../lib/x resolves to lib/x.
                    if (linkTarget.isAbsolute()
                            || !parent.resolve(linkTarget).normalize().startsWith(normalizedTarget)) {
                        throw new IOException("Unsafe symlink target: "
                                + entry.getName() + " -> " + entry.getLinkName());
                    }
                    Files.deleteIfExists(out);
                    try {
                        Files.createSymbolicLink(out, linkTarget);
                    } catch (IOException | UnsupportedOperationException | SecurityException linkFailure) {
                        // Without link support, the link is replaced by a copy of what it points
                        // to. This works only if that file or directory was already extracted from
                        // an earlier entry.
                        Path resolvedSource = parent.resolve(linkTarget).normalize();
                        if (resolvedSource.startsWith(normalizedTarget) && Files.exists(resolvedSource)) {
                            copyRecursively(resolvedSource, out);
                            continue;
                        }
                        throw new IOException("Cannot materialize symlink without link support: "
                                + entry.getName() + " -> " + entry.getLinkName(), linkFailure);
                    }
                    continue;
                }
                try (OutputStream fo = Files.newOutputStream(out)) {
                    tin.transferTo(fo);
                }
                // Octal 0100 is the owner-execute bit of the tar mode; when it is set, the file is
                // made executable for all users, not just the owner.
                if ((entry.getMode() & 0100) != 0) {
                    out.toFile().setExecutable(true, false);
                }
            }
        }
    }

    /**
     * Moves any existing target to the backup, then moves the staged tree into place. If either
     * move fails after a backup was made, the partly placed target is deleted and the backup moved
     * back. A restore failure is attached to the original error as suppressed.
     */
    private static void swapInstallation(Path target, Path staged, Path backup) throws IOException {
        boolean backedUp = false;
        try {
            if (Files.exists(target)) {
                move(target, backup);
                backedUp = true;
            }
            move(staged, target);
        } catch (IOException failure) {
            if (backedUp && Files.exists(backup)) {
                deleteRecursively(target);
                try {
                    move(backup, target);
                } catch (IOException restoreFailure) {
                    failure.addSuppressed(restoreFailure);
                }
            }
            throw failure;
        }
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target);
        }
    }

    private static void deleteRecursively(Path root) throws IOException {
        if (root == null || !Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            // A child's path sorts after its parent's, so reverse order lists contents before the
            // directories that hold them and each directory is empty when it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    private static void copyRecursively(Path source, Path target) throws IOException {
        if (!Files.isDirectory(source)) {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path p : walk.toList()) {
                Path dest = target.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Path destParent = dest.getParent();
                    if (destParent != null) Files.createDirectories(destParent);
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteRecursivelyBestEffort(Path root) {
        try {
            deleteRecursively(root);
        } catch (IOException ignored) {
            // best effort: leftovers are ignored
        }
    }

    /**
     * For a resource named py.tgz this gives resource=py.tgz, then revision= with the bundle
     * revision, each on its own newline-terminated line.
     */
    private static String expectedMarker(String resourceName) {
        return "resource=" + resourceName + "\nrevision=" + BUNDLE_REVISION + "\n";
    }
}
