/*
 * Copies each skill's files from the classpath under skills/<name>/ into
 * <dataDir>/copilot/bundled-skills/<name>, overwriting files already there. It then throws an
 * IOException if any of that skill's required files is absent. install resolves and creates the
 * root, then walks the fixed bundle list in order. For each bundle it calls copyBundle, which
 * turns every matched resource URL into a path relative to the skill root through relativePath,
 * and then checks the required files with requireFile. Both the skill directory and each copied
 * file must stay under their parent after normalization, so a path containing ".." aborts the
 * install. Files from earlier installs that are no longer bundled are left in place.
 */
package com.mivelor.server.copilot.skill;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/** Installs the bundled AI Coding skills into the server data directory. */
public final class BundledCodingSkillInstaller {
    private static final Logger log = LoggerFactory.getLogger(BundledCodingSkillInstaller.class);

    /**
     * Pairs a skill directory name with the relative paths that must exist as regular files once
     * copying is done.
     */
    private record SkillBundle(String name, List<String> requiredFiles) {}

    /**
     * Bundles are installed in this order, and a failure on one stops install before the later
     * ones, leaving the earlier skills already copied.
     */
    private static final List<SkillBundle> BUNDLES = List.of(
            new SkillBundle(CodingSkillNames.SQL, List.of(
                    "SKILL.md", "references/dialect-and-execution.md", "references/file-editing.md")),
            new SkillBundle(CodingSkillNames.UDF, List.of(
                    "SKILL.md", "references/runtime-compatibility.md",
                    "references/dependencies-and-registration.md")),
            new SkillBundle(CodingSkillNames.MAXFRAME, List.of(
                    "SKILL.md", "scripts/lookup_operator.py", "references/common-workflow.md")));

    private BundledCodingSkillInstaller() {}

    /**
     * Copies the bundled skill resources into the managed discovery root, replacing
     * existing files, and checks that each skill's required files are present.
     */
    public static Path install(Path dataDir) throws IOException {
        // The package-private overload accepts any resolver; this entry point uses Spring's
        // path-matching resolver with its default class loader.
        return install(dataDir, new PathMatchingResourcePatternResolver());
    }

    static Path install(Path dataDir, ResourcePatternResolver resolver) throws IOException {
        // The root is made absolute and normalized first because the startsWith checks below
        // compare normalized paths; for example, "./data" run from /work becomes
        // /work/data/copilot/bundled-skills.
        Path root = dataDir.toAbsolutePath()
                .normalize()
                .resolve("copilot")
                .resolve("bundled-skills");
        Files.createDirectories(root);
        for (SkillBundle bundle : BUNDLES) {
            Path destination = root.resolve(bundle.name()).normalize();
            // Path.startsWith compares whole name elements, so a bundle name that normalizes
            // outside root is rejected instead of written elsewhere.
            if (!destination.startsWith(root)) {
                throw new IOException("Bundled skill escapes destination: " + bundle.name());
            }
            Files.createDirectories(destination);
            // The count is only logged, and zero copied files is not an error by itself; SKILL.md
            // is required by all three bundles, but a copy left by an earlier install still
            // satisfies that check.
            int copied = copyBundle(bundle.name(), destination, resolver);
            for (String required : bundle.requiredFiles()) {
                requireFile(destination, bundle.name(), required);
            }
            log.info("Installed bundled AI Coding skill: name={}, path={}, files={}",
                    bundle.name(), destination, copied);
        }
        return root;
    }

    private static int copyBundle(String skillName, Path destination,
                                  ResourcePatternResolver resolver) throws IOException {
        String resourceRoot = "skills/" + skillName + "/";
        // classpath*: searches every classpath root, directories and jars alike, and ** matches
        // any depth; a relative path found in two roots is copied twice, and the last one returned
        // wins.
        String pattern = "classpath*:" + resourceRoot + "**/*";
        int copied = 0;
        for (Resource resource : resolver.getResources(pattern)) {
            if (!resource.isReadable()) {
                continue;
            }
            String relative = relativePath(resource, resourceRoot);
            // The skill root itself (empty relative path) and directory entries ending in "/" are
            // skipped; the directories they stand for are created later from each file's parent.
            if (relative.isBlank() || relative.endsWith("/")) {
                continue;
            }
            Path target = destination.resolve(relative).normalize();
            if (!target.startsWith(destination)) {
                throw new IOException("Bundled skill resource escapes destination: " + relative);
            }
            // Creates intermediate directories for nested entries such as
            // references/file-editing.md.
            Files.createDirectories(target.getParent());
            try (InputStream in = resource.getInputStream()) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            copied++;
        }
        return copied;
    }

    private static String relativePath(Resource resource, String resourceRoot)
            throws IOException {
        // Backslashes become slashes so that the "skills/<name>/" marker is also found in URLs
        // built from Windows paths.
        String location = resource.getURL().toExternalForm().replace('\\', '/');
        // The last occurrence of the marker is used, so
        // "jar:file:/a/app.jar!/skills/x/references/a.md" yields "references/a.md".
        int root = location.lastIndexOf(resourceRoot);
        if (root < 0) {
            throw new IOException("Unexpected bundled skill resource URL: " + location);
        }
        // The URL suffix below the skill root may be percent-encoded; decode it as UTF-8.
        String encoded = location.substring(root + resourceRoot.length());
        // URLDecoder also turns "+" into a space; the escape check in copyBundle runs on this
        // decoded path.
        return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
    }

    private static void requireFile(Path destination, String skillName, String relative)
            throws IOException {
        // Fails both for a missing path and for a directory at that path, since only a regular
        // file is accepted.
        if (!Files.isRegularFile(destination.resolve(relative))) {
            throw new IOException("Bundled skill " + skillName + " is incomplete: missing " + relative);
        }
    }
}
