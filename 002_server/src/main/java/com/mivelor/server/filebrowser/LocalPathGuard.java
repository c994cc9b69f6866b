package com.mivelor.server.filebrowser;

import com.mivelor.server.io.SafeFileIo;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Canonicalize every user-supplied local path and confine IO to the allowed
 * roots ($HOME, its common content folders and the OS top-level roots).
 * Rejects `..` traversal and, for AI access, sensitive locations such as the
 * data directory, credential dotfiles and system directories.
 */
@Component
public class LocalPathGuard {

    private static final Logger log = LoggerFactory.getLogger(LocalPathGuard.class);

    /**
     * Cached list of path prefixes the current OS user is allowed to touch.
     *
     * <p>The guard confines the agent, not the user: every allowed root and
     * all of its subfolders are reachable, while {@link #isSensitiveForAi}
     * excludes the control plane (data directory, credential dotfiles, shell
     * history and system directories). Refreshed on class init and whenever
     * {@link #listRoots()} is called.
     */
    private static volatile List<Path> allowedRoots;

    static {
        // Runs at class load so allowedRoots is never null before canonicalize, rootOf or
        // isAllowed iterate it.
        refreshAllowedRoots();
    }

    /**
     * Per-user data directory ({@code maxquery.data.dir}; default
     * {@code $HOME/.maxquery}) captured when Spring wires the guard bean. Only
     * its application-content subtrees are open to the agent.
     */
    private static volatile Path configuredDataDirectory;

    /**
     * Dedicated SQL root for app data. When set it replaces
     * {@code <dataDir>/SQL} as application content.
     */
    private static volatile Path configuredSqlDirectory;

    @Autowired
    void configureDataDirectory(
            @Value("${maxquery.data.dir:${user.home}/.maxquery}")
            String dataDir) {
        // An instance method that writes a static field, so Spring sets it when it wires the bean.
        // Until then, isSensitiveForAi and canonicalizeForMutation fall back to $HOME/.maxquery.
        configuredDataDirectory = Paths.get(dataDir).toAbsolutePath().normalize();
    }

    /** Captures the configured SQL root. */
    public static void setConfiguredSqlDirectory(Path sqlRoot) {
        configuredSqlDirectory = sqlRoot == null ? null : sqlRoot.toAbsolutePath().normalize();
    }

    /** Re-snapshot the user's visible top-level folders. Safe to call again. */
    public static void refreshAllowedRoots() {
        List<Path> roots = new ArrayList<>();
        String os = System.getProperty("os.name", "").toLowerCase();
        String home = System.getProperty("user.home");
        if (home != null) {
            roots.add(Paths.get(home));          // $HOME itself (top-level dotfiles)
            // Well-known per-user content dirs are listed as explicit roots
            // when they exist.
            for (String sub : new String[] { "Documents", "Downloads", "Desktop" }) {
                Path p = Paths.get(home, sub);
                if (Files.isDirectory(p)) {
                    roots.add(p);
                }
            }
        }
        if (os.contains("windows")) {
            for (File root : File.listRoots()) {
                roots.add(root.toPath());        // each drive root, e.g. C:\
            }
        } else if (os.contains("mac") || os.contains("darwin")) {
            roots.add(Paths.get("/"));
            // Every mounted volume under /Volumes becomes an explicit root.
            Path volumes = Paths.get("/Volumes");
            if (Files.isDirectory(volumes)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(volumes)) {
                    for (Path vol : stream) {
                        roots.add(vol);
                    }
                } catch (IOException e) {
                    log.debug("Failed to enumerate /Volumes: {}", e.getMessage());
                }
            }
        } else {
            // Linux / *nix: the filesystem root.
            roots.add(Paths.get("/"));
        }
        // The list is built locally and then published in one volatile write. Readers iterate a
        // complete snapshot, and the list is never changed after it is assigned.
        allowedRoots = roots;
        log.info("[LocalPathGuard] {} allowed roots: {}",
                roots.size(),
                roots.stream().map(Path::toString).limit(5).reduce((a, b) -> a + ", " + b).orElse("(none)")
                        + (roots.size() > 5 ? " ..." : ""));
    }

    /**
     * Resolve {@code raw} against the FS and reject anything that escapes
     * the allowed roots. Returns the absolute, normalized path on success
     * (symlinks are not followed).
     *
     * @throws SecurityException when the path is missing, contains {@code ..}
     *                           or is outside {@code allowedRoots}.
     */
    public static Path canonicalize(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new SecurityException("path required");
        }
        // Reject any literal ".." segment before inspecting existence, so the
        // rejection does not depend on host filesystem state.
        Path rawPath = Paths.get(raw);
        // This check must run before normalize(), which would fold "a/../b" into "b" and hide the
        // traversal. Iterating a Path yields its name elements, so only a whole ".." segment
        // matches, not a name like "..foo".
        for (Path seg : rawPath) {
            if ("..".equals(seg.toString())) {
                throw new SecurityException("path traversal not allowed: " + raw);
            }
        }
        // Existing paths go through toRealPath without following links;
        // not-yet-existing ones fall back to the absolute-normalized path.
        Path canonical;
        try {
            // With NOFOLLOW_LINKS a symlink at the leaf is not followed, so the allowed-root check
            // sees where the link sits, not where it points. canonicalizeForWrite checks the
            // target separately.
            canonical = rawPath.toRealPath(LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            // A relative raw path resolves against the JVM working directory here.
            canonical = rawPath.toAbsolutePath().normalize();
        }
        if (!isAllowed(canonical)) {
            throw new SecurityException("path outside allowed roots: " + raw + " (canonical: " + canonical + ")");
        }
        return canonical;
    }

    /** The allowed roots, re-snapshotted before returning. */
    public static List<Path> listRoots() {
        // Re-snapshot before serving so newly mounted volumes show up.
        refreshAllowedRoots();
        return new ArrayList<>(allowedRoots);
    }

    /**
     * The deepest allowed root that contains {@code canonical}.
     *
     * <p>Returns {@code null} when no root contains it.
     */
    public static Path rootOf(Path canonical) {
        Path best = null;
        for (Path root : allowedRoots) {
            // The deepest root wins. For /Users/a/Documents/x, the root /Users/a/Documents (3
            // names) beats /Users/a (2 names) and / (0 names).
            if (canonical.startsWith(root) && (best == null || root.getNameCount() > best.getNameCount())) {
                best = root;
            }
        }
        return best;
    }

    private static boolean isAllowed(Path canonical) {
        for (Path root : allowedRoots) {
            // Path.startsWith compares whole components, so /etcx is not under /etc.
            if (canonical.startsWith(root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cheap "is this path readable to the JVM?" probe. Returns false rather
     * than throwing.
     */
    public static boolean isReadable(Path p) {
        try {
            return Files.isReadable(p);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * OS-critical system roots that AI access must never touch.
     */
    private static List<Path> sensitiveSystemRoots() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("windows")) {
            return List.of(
                    Paths.get("C:\\Windows"),
                    Paths.get("C:\\Program Files"),
                    Paths.get("C:\\Program Files (x86)"),
                    Paths.get("C:\\ProgramData"));
        }
        // macOS + Linux share the POSIX system dirs.
        return List.of(
                Paths.get("/System"),
                Paths.get("/etc"),
                Paths.get("/private/etc"),
                Paths.get("/private/var/db"),
                Paths.get("/private/var/root"),
                Paths.get("/bin"),
                Paths.get("/sbin"),
                Paths.get("/usr"),
                Paths.get("/boot"),
                Paths.get("/Library"));
    }

    /**
     * Canonicalize an AI-tool path and confine it to the agent-editable scope:
     * the allowed roots minus sensitive locations. Used for AI write and
     * read-content boundaries. Symlinks at the leaf or in intermediate
     * directories are resolved and re-checked.
     *
     * @throws SecurityException when the path or its resolved form is outside
     *                           the allowed roots or in a sensitive location.
     */
    public static Path canonicalizeForWrite(String raw) {
        Path canonical = canonicalize(raw);
        if (isSensitiveForAi(canonical)) {
            throw new SecurityException(
                    "path is in a sensitive location, not eligible for AI write/read-content: "
                            + raw + " (canonical: " + canonical + ")");
        }
        // Resolve the path following all links and re-apply the sensitive-location
        // check, so a link cannot redirect into a credential / system dir.
        // Null if it doesn't exist yet.
        Path resolved;
        try {
            resolved = canonical.toRealPath();
        } catch (IOException e) {  // doesn't exist yet → only the lexical check applies
            resolved = null;
        }
        // If resolved equals canonical, no link was involved and the lexical check above already
        // covered the path.
        if (resolved != null && !resolved.equals(canonical) && isSensitiveForAi(resolved)) {
            throw new SecurityException(
                    "path resolves via symlink to a sensitive location: "
                            + raw + " (canonical: " + canonical + " -> resolved: " + resolved + ")");
        }
        // Dangling symlink: toRealPath() fails, so read the link value one hop and
        // check its target. An absolute target is taken as is; a relative one is
        // resolved against the link's real parent directory. An unreadable link is refused.
        if (resolved == null && Files.isSymbolicLink(canonical)) {
            try {
                Path linkTarget = Files.readSymbolicLink(canonical);
                Path target;
                if (linkTarget.isAbsolute()) {
                    target = linkTarget.normalize();
                } else {
                    // A relative link target resolves against the directory that contains the link.
                    Path physicalParent = canonical.getParent().toRealPath();
                    target = physicalParent.resolve(linkTarget).normalize();
                }
                if (isSensitiveForAi(target)) {
                    throw new SecurityException(
                            "dangling symlink targets a sensitive location: "
                                    + raw + " (link target: " + linkTarget + ")");
                }
            } catch (IOException ioe) {
                // Only IOException is caught here, so the SecurityException thrown above
                // propagates unchanged.
                throw new SecurityException("unreadable symlink, refused for AI access: " + raw);
            }
        }
        // Intermediate-component symlink: a directory on the way to a not-yet-existing
        // path may be a link into a sensitive location. Walk up to the nearest existing
        // ancestor, resolve it physically, re-append the remainder and check the result.
        if (resolved == null && !Files.isSymbolicLink(canonical)) {
            Path nearest = canonical.getParent();
            // Walks up until an ancestor exists. nearest is null only when not even the root
            // exists, and then only the lexical check applies.
            while (nearest != null && !Files.exists(nearest)) {
                nearest = nearest.getParent();
            }
            if (nearest != null) {
                try {
                    Path realAncestor = nearest.toRealPath();
                    // For example, with canonical /a/b/c/d and nearest /a/b (2 names), subpath(2,
                    // 4) gives c/d, which is re-appended to /a/b's real path.
                    Path remainder = canonical.subpath(nearest.getNameCount(), canonical.getNameCount());
                    Path effective = realAncestor.resolve(remainder).normalize();
                    if (!effective.equals(canonical) && isSensitiveForAi(effective)) {
                        throw new SecurityException(
                                "path resolves via intermediate symlink to a sensitive location: "
                                        + raw + " (effective: " + effective + ")");
                    }
                } catch (IOException ioe) {
                    // Ancestors that cannot be resolved fail closed. The sensitive-location
                    // exception above is not an IOException and passes through.
                    throw new SecurityException("unresolvable ancestors, refused for AI access: " + raw);
                }
            }
        }
        return canonical;
    }

    /**
     * Canonicalize a path and reject application control-plane data itself.
     * Create/overwrite/edit/paste/delete/rename/relocate are filesystem
     * mutations, so these targets are refused outright.
     */
    public static Path canonicalizeForMutation(String raw) {
        // Mutation checks are applied on top of every write/read-content rule.
        Path canonical = canonicalizeForWrite(raw);
        Path dataDir = configuredDataDirectory;
        if (dataDir == null) {
            dataDir = Paths.get(System.getProperty("user.home"), ".maxquery")
                    .toAbsolutePath().normalize();
        }
        try {
            Path realDataDir = SafeFileIo.realContainmentPath(dataDir);
            Path realTarget = SafeFileIo.realContainmentPath(canonical);
            // Check both the lexical and the real forms of data directory and target.
            for (Path root : java.util.List.of(dataDir, realDataDir)) {
                Path workspace = root.resolve("workspace");
                for (Path target : java.util.List.of(canonical, realTarget)) {
                    // This catches the workspace itself or any ancestor of it, for example
                    // deleting or renaming the data directory.
                    if (workspace.startsWith(target)) {
                        throw new SecurityException(
                                "mutation would affect the application workspace: " + raw);
                    }
                    if (target.startsWith(workspace)) {
                        // workspace/sessions and workspace/sessions/<id> are protected;
                        // deeper content is mutable.
                        Path relative = workspace.relativize(target);
                        // Blocks "sessions" (1 name) and "sessions/<id>" (2 names). Deeper paths
                        // pass this check. confirmations and checkpoints are already refused
                        // through canonicalizeForWrite.
                        if (relative.getNameCount() <= 2
                                && "sessions".equals(relative.getName(0).toString())) {
                            throw new SecurityException(
                                    "mutation would affect session control-plane data: " + raw);
                        }
                    }
                }
            }
            return canonical;
        } catch (IOException e) {
            throw new SecurityException("cannot safely resolve mutation path: " + raw, e);
        }
    }

    /**
     * True when {@code raw} is refused by {@link #canonicalizeForWrite}.
     */
    public static boolean isSensitiveForAiPath(String raw) {
        try {
            canonicalizeForWrite(raw);
            return false;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * True when {@code canonical} lies under
     * {@code <workspaceTree>/sessions/<id>/(confirmations|checkpoints)}.
     */
    private static boolean isControlPlaneUnderWorkspace(Path workspaceTree, Path canonical) {
        Path rel;
        try {
            rel = workspaceTree.relativize(canonical);
        } catch (Exception e) {
            return false;
        }
        // For example, sessions/42/checkpoints/x has "checkpoints" as its third name.
        if (rel.getNameCount() >= 3 && "sessions".equals(rel.getName(0).toString())) {
            String third = rel.getName(2).toString();
            return "confirmations".equals(third) || "checkpoints".equals(third);
        }
        return false;
    }

    /**
     * Paths that are application content: the SQL root and the workspace,
     * except the session control-plane subtrees.
     */
    private static boolean isApplicationContentPath(Path dataDir, Path target) {
        Path workspace = dataDir.resolve("workspace");
        // The configured SQL root, or <dataDir>/SQL when none is configured.
        Path sqlRoot = configuredSqlDirectory != null
                ? configuredSqlDirectory : dataDir.resolve("SQL");
        return target.startsWith(sqlRoot)
                || (target.startsWith(workspace)
                        && !isControlPlaneUnderWorkspace(workspace, target));
    }

    /**
     * The deny policy shared by AI read-content and write boundaries:
     * protects the application control plane, credential dotfiles, shell
     * history, credential-named files and system directories.
     */
    private static boolean isSensitiveForAi(Path canonical) {
        // A filesystem root such as / or C:\ has zero name elements and is always refused.
        if (canonical.getNameCount() == 0) return true;
        Path dataDir = configuredDataDirectory;
        if (dataDir == null) {
            dataDir = Paths.get(System.getProperty("user.home"), ".maxquery")
                    .toAbsolutePath().normalize();
        }
        // Resolve the data directory to its physical form as well, so paths
        // reaching it through a link are caught too.
        final Path realDataDir;
        try {
            realDataDir = SafeFileIo.realContainmentPath(dataDir);
        } catch (IOException | SecurityException e) {
            // If the data directory cannot be resolved, the answer is "sensitive", so the check
            // fails closed.
            return true;
        }
        boolean applicationContent = isApplicationContentPath(dataDir, canonical)
                || isApplicationContentPath(realDataDir, canonical);
        // Inside the data directory, anything that is not SQL-root or workspace content is
        // refused, whether it is reached lexically or through the physical path.
        if ((canonical.startsWith(dataDir) || canonical.startsWith(realDataDir)) && !applicationContent) {
            // Inside the data directory only application content goes on to
            // the remaining checks.
            return true;
        }

        // $HOME-rooted sensitive dirs, checked against $HOME's real path.
        // If resolution fails, fall back to the logical path.
        String homeRaw = System.getProperty("user.home");
        String home = homeRaw;
        if (homeRaw != null) {
            try {
                // Compares against the physical home path, so a home reached through a link still
                // matches canonical paths produced by toRealPath.
                home = Paths.get(homeRaw).toRealPath().toString();
            } catch (Exception ignored) {
                // keep the logical home path
            }
        }
        if (home != null) {
            for (String rel : SENSITIVE_HOME_DIRS) {
                // .maxquery is skipped only for application content, so the SQL root and the
                // workspace stay reachable.
                if (canonical.startsWith(Paths.get(home, rel))
                        && !(applicationContent && ".maxquery".equals(rel))) return true;
            }
            for (String file : SENSITIVE_HOME_FILES) {
                if (canonical.startsWith(Paths.get(home, file))) return true;
            }
            // macOS Keychain + the rest of Application Support hold
            // credentials / tokens.
            String os = System.getProperty("os.name", "").toLowerCase();
            if ((os.contains("mac") || os.contains("darwin"))
                    && (canonical.startsWith(Paths.get(home, "Library", "Keychains"))
                        || (canonical.startsWith(Paths.get(home, "Library", "Application Support"))
                            && !applicationContent))) return true;
        }

        // Any path segment that is a known credential directory, anywhere in
        // the tree.
        for (Path seg : canonical) {
            if (SENSITIVE_NAME_SEGMENTS.contains(seg.toString())
                    && !(".maxquery".equals(seg.toString()) && applicationContent)) return true;
        }

        // Credential-named files, case-insensitive on the basename.
        Path name = canonical.getFileName();
        if (name != null) {
            String lower = name.toString().toLowerCase(Locale.ROOT);
            // startsWith catches variants such as .env.local. The "credential" match applies
            // anywhere in the lowercased basename.
            if (lower.startsWith(".env") || lower.contains("credential")) return true;
        }

        // OS trees that must never be written or exposed.
        for (Path sys : sensitiveSystemRoots()) {
            // These system roots are matched lexically. On Windows they are fixed to the C: drive.
            if (canonical.startsWith(sys)) return true;
        }
        return false;
    }

    /** Credential dirs under $HOME (forward slashes; joined via Paths). */
    private static final List<String> SENSITIVE_HOME_DIRS = List.of(
            ".ssh", ".gnupg", ".aws", ".kube", ".docker", ".maxquery", ".git-credentials",
            ".netrc", ".npmrc", ".config/gh", ".config/git", ".config/aliyun", ".ossutilconfig");
    /**
     * Segment-name credential blocklist, matched anywhere in the path.
     * {@code .maxquery} is exempt for application content.
     */
    private static final Set<String> SENSITIVE_NAME_SEGMENTS = Set.of(
            ".ssh", ".gnupg", ".aws", ".kube", ".docker", ".maxquery", ".aliyun",
            ".git-credentials", ".gitconfig");
    /** Known shell/REPL history files directly under $HOME, by exact name. */
    private static final List<String> SENSITIVE_HOME_FILES = List.of(
            ".bash_history", ".zsh_history", ".sh_history", ".mysql_history", ".psql_history");
}
