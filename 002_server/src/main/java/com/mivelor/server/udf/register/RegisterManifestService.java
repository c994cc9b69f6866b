/*
 * Builds the list of files to upload for a draft's registration from stored draft, dependency and
 * resource-pool records. For Python it lists the source file followed by wheels from referenced
 * pool entries; otherwise it lists the built jar followed by registerable dependency jars. Only
 * the Python source is hashed from disk here, and only the main entry's size is read from disk;
 * the other hashes and sizes come from the stored records.
 */
package com.mivelor.server.udf.register;

import com.mivelor.server.udf.storage.UdfDependencyEntity;
import com.mivelor.server.udf.storage.UdfDependencyRepository;
import com.mivelor.server.udf.storage.UdfDraftEntity;
import com.mivelor.server.udf.storage.UdfDraftRepository;
import com.mivelor.server.udf.storage.UdfDraftResourceRefEntity;
import com.mivelor.server.udf.storage.UdfDraftResourceRefRepository;
import com.mivelor.server.udf.storage.UdfFileSystemLayout;
import com.mivelor.server.udf.storage.UdfProjectResourceRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RegisterManifestService {

    private static final Logger log = LoggerFactory.getLogger(RegisterManifestService.class);

    private final UdfDraftRepository drafts;
    private final UdfDependencyRepository deps;
    private final UdfProjectResourceRepository pool;
    private final UdfDraftResourceRefRepository refs;
    private final UdfFileSystemLayout layout;

    public RegisterManifestService(UdfDraftRepository drafts,
                                   UdfDependencyRepository deps,
                                   UdfProjectResourceRepository pool,
                                   UdfDraftResourceRefRepository refs,
                                   UdfFileSystemLayout layout) {
        this.drafts = drafts;
        this.deps = deps;
        this.pool = pool;
        this.refs = refs;
        this.layout = layout;
    }

    /**
     * Returns an unmodifiable list. The main class is the draft's stored value, unlike the
     * resolved one PreChecker carries separately. A missing draft raises IllegalArgumentException
     * rather than a pre-check code.
     */
    public RegisterManifest assemble(String draftId) {
        UdfDraftEntity d = drafts.findById(draftId).orElseThrow(() -> new IllegalArgumentException("draft not found: " + draftId));
        Path draftRoot = layout.draftRoot(d.connectionId(), d.projectName(), d.name());
        var resources = new java.util.ArrayList<ResourceEntry>();
        if ("PYTHON".equalsIgnoreCase(d.language())) {
            // The source is listed even if it cannot be read, because toResource then yields an
            // empty hash and size 0 instead of failing.
            if (d.sourcePath() != null) resources.add(toResource("FILE", draftRoot.resolve(d.sourcePath()), true));
            for (UdfDraftResourceRefEntity ref : refs.listByDraft(draftId)) {
                var entry = pool.findById(ref.resourceId()).orElse(null);
                // References whose pool entry is gone or has no server wheel path are skipped
                // without error.
                if (entry != null && entry.serverWheelPath() != null) {
                    resources.add(new ResourceEntry("WHEEL", entry.serverWheelPath(), entry.sha256(), entry.sizeBytes(), false));
                }
            }
        } else {
            if (d.buildJarPath() != null) {
                // The jar hash is the one stored on the draft, while its size is read from disk.
                resources.add(new ResourceEntry("JAR", d.buildJarPath(), d.buildJarSha256(),
                        safeSize(Path.of(d.buildJarPath())), true));
            }
            for (UdfDependencyEntity dep : deps.findRegisterableByDraft(draftId)) {
                resources.add(new ResourceEntry("JAR", dep.filePath(), dep.sha256(), dep.sizeBytes(), false));
            }
        }
        return new RegisterManifest(d.name(), d.language(), d.mainClass(), List.copyOf(resources));
    }

    /**
     * Reads the whole file into memory to take its SHA-256 as lowercase hex; any failure is logged
     * and returns an entry with an empty hash and size 0.
     */
    private static ResourceEntry toResource(String type, Path p, boolean main) {
        try {
            byte[] bytes = Files.readAllBytes(p);
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            return new ResourceEntry(type, p.toString(), java.util.HexFormat.of().formatHex(md.digest(bytes)), bytes.length, main);
        } catch (Exception e) {
            log.warn("RegisterManifestService.toResource failed for {} ({}): {}", p, type, e.toString());
            return new ResourceEntry(type, p.toString(), "", 0L, main);
        }
    }

    /**
     * Returns 0 for an unreadable or missing file, matching toResource.
     */
    private static long safeSize(Path p) {
        try {
            return Files.size(p);
        } catch (java.io.IOException e) {
            return 0L;
        }
    }
}
