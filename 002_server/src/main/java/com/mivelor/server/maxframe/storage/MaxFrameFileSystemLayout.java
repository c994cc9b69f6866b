/*
 * Computes all MaxFrame file locations from one root, the configured data directory plus maxframe.
 * Most methods only build paths and touch no files. ensureDraftDirectories creates a draft's src,
 * data and run log folders, and resolveDraftFile turns a caller's relative path into an absolute
 * path inside a draft root.
 */
package com.mivelor.server.maxframe.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Paths of the MaxFrame drafts: ${maxquery.data.dir}/maxframe/drafts/{id}. */
@Component
public class MaxFrameFileSystemLayout {

    private final Path maxframeRoot;

    /**
     * Without the maxquery.data.dir property, the data directory falls back to .maxquery under the
     * user's home.
     */
    public MaxFrameFileSystemLayout(@Value("${maxquery.data.dir:${user.home}/.maxquery}") String dataDir) {
        this.maxframeRoot = Paths.get(dataDir).resolve("maxframe");
    }

    public Path draftRoot(String draftId) {
        // The draft id is used as the name of one directory under drafts.
        return maxframeRoot.resolve("drafts").resolve(draftId);
    }

    /** The older layout keyed by connection, project and draft name. */
    public Optional<Path> legacyDraftRoot(String connectionId, String project, String name) {
        // Any missing part of the old key yields empty rather than a partial path.
        if (connectionId == null || project == null || name == null) return Optional.empty();
        return Optional.of(maxframeRoot.resolve(connectionId).resolve(project).resolve(name));
    }

    /**
     * The trash directory sits directly under the maxframe root, beside drafts and the legacy
     * connection folders.
     */
    public Path trashDir() { return maxframeRoot.resolve(".trash"); }

    public Path trashEntry(String name) { return trashDir().resolve(name); }

    /** Run logs of the notebook kernel and the runs. */
    public Path runLogsDir(Path draftRoot) { return draftRoot.resolve(".run-logs"); }

    public void ensureDraftDirectories(Path draftRoot) {
        // createDirectories also builds missing parents and does nothing for folders that already
        // exist, so repeated calls are harmless. Failures surface as an unchecked
        // IllegalStateException.
        try {
            Files.createDirectories(draftRoot.resolve("src"));
            Files.createDirectories(draftRoot.resolve("data"));
            Files.createDirectories(runLogsDir(draftRoot));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create MaxFrame draft directories under " + draftRoot, e);
        }
    }

    /** Resolves a path relative to the draft root; a path that leaves the root is refused. */
    public Path resolveDraftFile(Path draftRoot, String relativePath) {
        // Both sides are normalized before the check, so dot-dot segments are collapsed first.
        // Root /d/x with ../y resolves to /d/y and is refused. An absolute relative path replaces
        // the root and passes only if it lies inside it. startsWith compares whole name elements,
        // so /d/x2 does not count as inside /d/x.
        Path root = draftRoot.toAbsolutePath().normalize();
        Path resolved = root.resolve(relativePath).normalize();
        if (!resolved.startsWith(root)) {
            throw new IllegalArgumentException("Path escapes the draft directory: " + relativePath);
        }
        return resolved;
    }
}
