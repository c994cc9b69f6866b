/*
 * Manages the files in a per-draft data directory. Each public method first calls dataDir, which
 * creates the directory if missing, and then passes the caller's relative path through the
 * layout's resolveDraftFile before touching the filesystem. Returned paths are relative to the
 * data root and always use forward slashes. Filesystem failures are wrapped in
 * IllegalStateException, while invalid names or paths raise IllegalArgumentException.
 */
package com.mivelor.server.maxframe.service;

import com.mivelor.server.maxframe.api.dto.MaxFrameDataFile;
import com.mivelor.server.maxframe.storage.MaxFrameFileSystemLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

/**
 * Access to a draft's {@code data/} directory: listing, upload, directory
 * creation, deletion and resolving files for reading.
 *
 * <p>Paths are resolved through {@link MaxFrameFileSystemLayout#resolveDraftFile}.
 */
@Service
public class MaxFrameDataFileService {
    /** Folder name under a draft directory for the draft data area. */
    public static final String DATA_DIR = "data";

    /**
     * Passed to Files.walk, where the root is depth 0, so entries up to five segments below the
     * root are listed.
     */
    private static final int MAX_DEPTH = 5;
    private static final int MAX_ENTRIES = 1000;

    private final MaxFrameDraftService draftService;
    private final MaxFrameFileSystemLayout layout;

    public MaxFrameDataFileService(MaxFrameDraftService draftService, MaxFrameFileSystemLayout layout) {
        this.draftService = draftService;
        this.layout = layout;
    }

    /** The draft's {@code data/} directory, created on demand. */
    public Path dataDir(String draftId) {
        Path dir = layout.resolveDraftFile(draftService.getDraftDir(draftId), DATA_DIR);
        try {
            Files.createDirectories(dir);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to create MaxFrame data directory " + dir, exception);
        }
        return dir;
    }

    /** Recursive listing of files and directories, up to {@code MAX_DEPTH} levels and {@code MAX_ENTRIES}, directories first. */
    public List<MaxFrameDataFile> list(String draftId) {
        Path root = dataDir(draftId);
        List<MaxFrameDataFile> out = new ArrayList<>();
        // try-with-resources closes the walk stream and releases its directory handles.
        try (Stream<Path> walk = Files.walk(root, MAX_DEPTH)) {
            walk.filter(path -> !path.equals(root))
                    .forEach(path -> {
                        // Reaching the cap does not stop the walk; later entries are visited and
                        // ignored. The kept set is therefore the first 1000 in walk order, sorted
                        // only afterwards.
                        if (out.size() >= MAX_ENTRIES) {
                            return;
                        }
                        MaxFrameDataFile entry = describe(root, path);
                        // Entries whose attributes cannot be read are skipped rather than failing
                        // the listing.
                        if (entry != null) {
                            out.add(entry);
                        }
                    });
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to list MaxFrame data directory " + root, exception);
        }
        // Booleans sort false before true, so reversing puts directories first; ties are ordered
        // by path, ignoring case.
        out.sort(Comparator.comparing(MaxFrameDataFile::directory).reversed()
                .thenComparing(MaxFrameDataFile::path, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * Writes an uploaded {@code fileName} under {@code data/} at
     * {@code relativeDir} (a nested path below the data root; blank means the
     * root itself). Only the last path segment of the file name is used.
     */
    public String upload(String draftId, String relativeDir, String fileName, InputStream content) {
        // The name is checked before dataDir runs, so an invalid name fails before any directory
        // is created.
        String safeName = sanitizeFileName(fileName);
        Path root = dataDir(draftId);
        // Example: relativeDir "in\raw/" and name "x.csv" resolve as "in/raw/x.csv".
        Path target = resolveWithin(root, joinRelative(relativeDir, safeName));
        try {
            Files.createDirectories(target.getParent());
            // An existing file at the target is overwritten, and the input stream is left open for
            // the caller to close.
            Files.copy(content, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to write MaxFrame data file " + target, exception);
        }
        return relativeOf(root, target);
    }

    /** Creates a directory (and any missing parents) under {@code data/} at {@code relativePath}. */
    public String createDirectory(String draftId, String relativePath) {
        Path root = dataDir(draftId);
        Path target = resolveWithin(root, requireRelative(relativePath));
        try {
            Files.createDirectories(target);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to create MaxFrame data directory " + target, exception);
        }
        return relativeOf(root, target);
    }

    /** Deletes a file, or a directory recursively, under {@code data/}. */
    public void delete(String draftId, String relativePath) {
        Path root = dataDir(draftId);
        Path target = resolveWithin(root, requireRelative(relativePath));
        // A path that resolves to the data root itself is rejected so the whole area cannot be
        // removed through this call.
        if (target.equals(root)) {
            throw new IllegalArgumentException("Refusing to delete the data directory itself");
        }
        // Deleting a missing path is a no-op rather than an error.
        if (!Files.exists(target)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(target)) {
            // Reverse path order lists children before their parents, so each directory is already
            // empty when it is deleted; toList collects all paths before any deletion starts.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to delete MaxFrame data file " + target, exception);
        }
    }

    /** Resolves an existing regular data file. */
    public Path readableFile(String draftId, String relativePath) {
        Path root = dataDir(draftId);
        Path target = resolveWithin(root, requireRelative(relativePath));
        // Missing paths and directories are both rejected.
        if (!Files.isRegularFile(target)) {
            throw new IllegalArgumentException("Not a MaxFrame data file: " + relativePath);
        }
        return target;
    }

    /**
     * Directories report size 0, and an attribute read failure returns null so list can skip the
     * entry.
     */
    private MaxFrameDataFile describe(Path root, Path path) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
            return new MaxFrameDataFile(
                    relativeOf(root, path),
                    path.getFileName().toString(),
                    attrs.isDirectory(),
                    attrs.isDirectory() ? 0L : attrs.size(),
                    attrs.lastModifiedTime().toMillis()
            );
        } catch (IOException exception) {
            return null;
        }
    }

    private static String relativeOf(Path root, Path path) {
        return root.relativize(path).toString().replace('\\', '/');
    }

    private Path resolveWithin(Path root, String relativePath) {
        return layout.resolveDraftFile(root, relativePath);
    }

    private static String requireRelative(String relativePath) {
        // Blank paths are rejected here, unlike upload, where a blank directory means the data
        // root.
        if (relativePath == null || relativePath.isBlank()) {
            throw new IllegalArgumentException("MaxFrame data path must not be blank");
        }
        return relativePath;
    }

    private static String joinRelative(String dir, String name) {
        if (dir == null || dir.isBlank()) {
            return name;
        }
        // Backslashes become slashes and trailing slashes are dropped before the name is appended;
        // "a/b//" with "x.csv" gives "a/b/x.csv".
        return dir.replace('\\', '/').replaceAll("/+$", "") + "/" + name;
    }

    /**
     * Keeps only the last segment after any slash or backslash, then trims it. "C:\tmp\a.csv"
     * becomes "a.csv", while "dir/" (empty last segment) and " .. " are rejected.
     */
    private static String sanitizeFileName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            throw new IllegalArgumentException("Uploaded file must have a name");
        }
        String last = fileName.replace('\\', '/');
        int slash = last.lastIndexOf('/');
        if (slash >= 0) {
            last = last.substring(slash + 1);
        }
        last = last.trim();
        if (last.isEmpty() || ".".equals(last) || "..".equals(last)) {
            throw new IllegalArgumentException("Invalid uploaded file name: " + fileName);
        }
        return last;
    }
}
