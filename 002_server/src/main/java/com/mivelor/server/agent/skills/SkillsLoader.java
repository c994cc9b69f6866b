/*
 * Binds the manifest catalog to three skill directories: user, public and legacy. It also guards
 * every path handed out for the user directory. The Spring constructor takes the user directory
 * from an explicit override, else from the workspace root's skills folder, else from a folder
 * under the user's home, and resolves the public directory through its own rules.
 * requireUserSkillsPath and getEffectivePublicSkillsDir both go through containmentPath, so
 * containment is judged on link-resolved paths as well as lexical ones. initialize first validates
 * the public directory, then scans, then rewrites old image-tool names in the visibility file.
 */
package com.mivelor.server.agent.skills;

import com.aliyun.odps.agentic.skill.manifest.ManifestCatalog;
import com.aliyun.odps.agentic.skill.manifest.SkillManifestLoader;
import com.aliyun.odps.agentic.skill.manifest.SkillManifestValidator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.io.SafeFileIo;
import com.mivelor.server.workspace.WorkspaceService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Skills loader — thin Spring binding over the framework {@link ManifestCatalog}.
 *
 * <p>This adapter supplies the user skills directory resolved from the workspace
 * root (or the {@code maxquery.skills.user-dir} override) and the public skills
 * directory (or the {@code maxquery.skills.public-dir} override).
 */
@Service
public class SkillsLoader extends ManifestCatalog {

    private static final Logger log = LoggerFactory.getLogger(SkillsLoader.class);

    @Autowired
    public SkillsLoader(SkillManifestLoader loader,
                        SkillManifestValidator validator,
                        @Autowired(required = false) WorkspaceService workspaceService,
                        @Value("${maxquery.skills.user-dir:#{null}}") String userDirOverride,
                        @Value("${maxquery.skills.public-dir:}") String publicDirOverride) {
        // Precedence for the user directory: the userDirOverride property, then the workspace root
        // plus "skills", then ~/.maxquery/skills when no WorkspaceService bean exists.
        this(loader,
                validator,
                userDirOverride != null
                        ? Path.of(userDirOverride)
                        : workspaceService != null
                                ? workspaceService.getWorkspaceRootPath().resolve("skills")
                                : Path.of(System.getProperty("user.home"), ".maxquery", "skills"));
        // Set after the delegating constructor because this(...) must be the first statement; the
        // public directory is resolved by its own override rules.
        setPublicSkillsDir(resolvePublicSkillsDir(publicDirOverride));
    }

    /** Direct directory override, no workspace resolution. */
    public SkillsLoader(SkillManifestLoader loader,
                        SkillManifestValidator validator,
                        Path userSkillsDir) {
        super(loader, validator, userSkillsDir);
        // Legacy skills directory under the user's home (~/.maxquery/skills).
        setLegacySkillsDirectory(Path.of(System.getProperty("user.home"), ".maxquery", "skills"));
    }

    /**
     * Resolve the public (universal) skills directory from the configured
     * override. {@code none} or {@code -} disables it; blank or unset defaults
     * to {@code ~/.agents/skills}.
     */
    static Path resolvePublicSkillsDir(String override) {
        // Examples: " none", "NONE" or "-" return null and disable the directory; "/opt/skills" is
        // used as given; null, "" or "   " fall back to ~/.agents/skills.
        if (override != null) {
            String v = override.trim();
            if ("none".equalsIgnoreCase(v) || "-".equals(v)) {
                return null;
            }
            if (!v.isEmpty()) {
                return Path.of(v);
            }
        }
        return Path.of(System.getProperty("user.home"), ".agents", "skills");
    }

    public Path resolveUserSkillDir(String skillName) {
        // The pattern accepts names like "my-skill_2" but rejects ".", "..", "a/b" and a leading
        // "_" or "-". The name is therefore a single directory segment, and the resolved path
        // still goes through the full containment check.
        if (skillName == null || !skillName.matches("[A-Za-z0-9][A-Za-z0-9_-]*")) {
            throw new IllegalArgumentException(
                    "非法的 skill 名称：仅允许字母数字起头及字母数字、_、-");
        }
        return requireUserSkillsPath(getUserSkillsDir().toAbsolutePath().normalize().resolve(skillName));
    }

    /** Public skills directory, or null when unset, unsafe or the same as the user directory. */
    public Path getEffectivePublicSkillsDir() {
        Path pub = getPublicSkillsDir();
        if (pub == null) {
            return null;
        }
        Path normalized = pub.toAbsolutePath().normalize();
        final Path realPublic;
        try {
            realPublic = containmentPath(normalized);
        } catch (IllegalArgumentException e) {
            log.warn("[SkillsLoader] Disabling unsafe public skills directory {}: {}",
                    normalized, e.getMessage());
            // The bad directory is also cleared from the catalog, so this getter has a side effect
            // and later calls return null at once.
            setPublicSkillsDir(null);
            return null;
        }
        // Guard against a public dir pointed at the same place as user dir.
        // If that's the case, never report it as "public" — the user-dir
        // check wins and leaves the entry editable.
        if (realPublic.equals(containmentPath(getUserSkillsDir()))) {
            return null;
        }
        // Callers get the normalized, unresolved path; requireUserSkillsPath tests both it and its
        // resolved form.
        return normalized;
    }

    public Path requireUserSkillsPath(Path target) {
        // Three checks in order. First, the lexical target must lie under the user root in either
        // its lexical or its resolved form. Second, the resolved target must lie under the
        // resolved root, which catches links that point elsewhere. Third, neither form may fall
        // inside the effective public directory. Example: with root /home/u/skills and a link
        // /home/u/skills/x pointing to /tmp/x, the first check passes and the second throws.
        Path root = getUserSkillsDir().toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        Path realRoot = containmentPath(root);
        // Accepting realRoot as well covers a target that was already resolved, for example the
        // return value of an earlier call when the root itself lies behind a link.
        if (!normalizedTarget.startsWith(root) && !normalizedTarget.startsWith(realRoot)) {
            throw new IllegalArgumentException("路径超出自有 Skills 目录");
        }
        Path realTarget = containmentPath(normalizedTarget);
        if (!realTarget.startsWith(realRoot)) {
            throw new IllegalArgumentException("路径链接超出自有 Skills 目录");
        }
        // Matters when the public directory sits inside the user directory: entries there stay
        // read-only even though they pass the user-root checks.
        Path effectivePublic = getEffectivePublicSkillsDir();
        if (effectivePublic != null
                && (normalizedTarget.startsWith(effectivePublic)
                || realTarget.startsWith(containmentPath(effectivePublic)))) {
            throw new IllegalArgumentException("公共 Skills 目录只读");
        }
        return realTarget;
    }

    /**
     * Rejects a dangling link anywhere on the path from the target up to the filesystem root, then
     * resolves through SafeFileIo.realContainmentPath. IO and security failures are rethrown as
     * IllegalArgumentException, so callers handle a single exception type.
     */
    private static Path containmentPath(Path path) {
        Path normalized = path.toAbsolutePath().normalize();
        for (Path p = normalized; p != null; p = p.getParent()) {
            if (Files.isSymbolicLink(p) && !Files.exists(p)) {
                throw new IllegalArgumentException("无法解析 Skills 路径链接");
            }
        }
        try {
            return SafeFileIo.realContainmentPath(normalized);
        } catch (IOException | SecurityException e) {
            throw new IllegalArgumentException("无法安全解析 Skills 路径", e);
        }
    }

    @Override
    @PostConstruct
    public void initialize() {
        // Validate the public skills dir before the first scan; an unsafe one is disabled.
        getEffectivePublicSkillsDir();
        super.initialize();
        // Runs after the first scan because it may reload the catalog that was just loaded.
        migrateImageVisibility();
    }

    /**
     * Rewrites disabledSkills in skills-visibility.json, replacing generateImage and editImage
     * with a single image entry. Example: [generateImage, foo] becomes [foo, image], and [image,
     * editImage] becomes [image]. A missing file, a non-list value or a list with neither old name
     * leaves the file untouched, so repeated startups change nothing. An IOException becomes
     * IllegalStateException, which fails initialize.
     */
    private void migrateImageVisibility() {
        Path visibility = getUserSkillsDir().resolve("skills-visibility.json");
        if (!Files.exists(visibility)) {
            return;
        }
        try {
            ObjectMapper json = new ObjectMapper();
            Map<String, Object> config = json.readValue(visibility.toFile(),
                    new TypeReference<Map<String, Object>>() {});
            if (!(config.get("disabledSkills") instanceof List<?> old)) {
                return;
            }
            List<Object> disabled = new ArrayList<>(old);
            boolean hadGeneration = disabled.remove("generateImage");
            boolean hadEditing = disabled.remove("editImage");
            if (!hadGeneration && !hadEditing) {
                return;
            }
            if (!disabled.contains("image")) {
                disabled.add("image");
            }
            config.put("disabledSkills", disabled);
            SafeFileIo.atomicWriteString(visibility,
                    json.writerWithDefaultPrettyPrinter().writeValueAsString(config));
            // Reload so the catalog picks up the rewritten visibility list.
            super.reload();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot migrate image tool visibility safely", e);
        }
    }

    /** Wire a skill registry to this loader. */
    public void attachToRegistry(SkillRegistry registry) {
        // A null registry is ignored; otherwise the registry gets this loader and an error log
        // path in the user skills directory's .logs folder.
        if (registry == null) {
            return;
        }
        registry.attachManifests(this);
        registry.setSkillErrorLogPath(getUserSkillsDir().resolve(".logs/execution-errors.jsonl"));
    }
}
