/*
 * Validates a UDF draft before registration and gathers what the register step needs into a
 * PreCheckContext. check() loads the draft and settles the main class for its language. It then
 * validates the function and resource names and points the ODPS client at the draft's project and
 * optional schema. Finally it hashes every manifest resource with MD5 and asks the resource and
 * function services whether the main resource or the function already exists. Failures surface as
 * RegisterPreCheckFailedException with a code, except an existing target without forceUpdate,
 * which raises RegisterAlreadyExistsException.
 */
package com.mivelor.server.udf.register;

import com.aliyun.odps.Odps;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.udf.compile.python.PythonMainClassResolver;
import com.mivelor.server.udf.debug.python.MainClassNotFoundException;
import com.mivelor.server.udf.register.exception.RegisterAlreadyExistsException;
import com.mivelor.server.udf.register.exception.RegisterPreCheckFailedException;
import com.mivelor.server.udf.register.odps.OdpsFunctionService;
import com.mivelor.server.udf.register.odps.OdpsResourceService;
import com.mivelor.server.udf.storage.UdfDraftEntity;
import com.mivelor.server.udf.storage.UdfDraftRepository;
import com.mivelor.server.udf.storage.UdfFileSystemLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PreChecker {

    private static final Logger log = LoggerFactory.getLogger(PreChecker.class);

    /**
     * One ASCII letter followed by up to 127 letters, digits or underscores, so 1 to 128
     * characters; a dot is not allowed.
     */
    private static final java.util.regex.Pattern NAME = java.util.regex.Pattern.compile("^[A-Za-z][A-Za-z0-9_]{0,127}$");
    private static final java.util.regex.Pattern JAVA_FQCN = java.util.regex.Pattern.compile("^[a-zA-Z_$][a-zA-Z\\d_$]*(\\.[a-zA-Z_$][a-zA-Z\\d_$]*)*$");
    /**
     * Unlike JAVA_FQCN, this requires at least one dot, so a bare class name such as "MyUdf" fails
     * while "my_udf.MyUdf" passes.
     */
    private static final java.util.regex.Pattern PY_MAIN = java.util.regex.Pattern.compile("^[a-zA-Z_][a-zA-Z\\d_]*(\\.[a-zA-Z_][a-zA-Z\\d_]*)+$");

    private final UdfDraftRepository drafts;
    private final UdfFileSystemLayout layout;
    private final RegisterManifestService manifestSvc;
    private final OdpsResourceService resourceSvc;
    private final OdpsFunctionService functionSvc;
    private final ConnectionService connections;
    private final PythonMainClassResolver pyMainResolver;

    public PreChecker(UdfDraftRepository drafts,
                      UdfFileSystemLayout layout,
                      RegisterManifestService manifestSvc,
                      OdpsResourceService resourceSvc,
                      OdpsFunctionService functionSvc,
                      ConnectionService connections,
                      PythonMainClassResolver pyMainResolver) {
        this.drafts = drafts;
        this.layout = layout;
        this.manifestSvc = manifestSvc;
        this.resourceSvc = resourceSvc;
        this.functionSvc = functionSvc;
        this.connections = connections;
        this.pyMainResolver = pyMainResolver;
    }

    /**
     * Checks run in a fixed order: local files and names first, then client setup and manifest
     * hashing, and only then the remote existence lookups.
     */
    public PreCheckContext check(String draftId, RegisterOptions opts) {
        UdfDraftEntity d = drafts.findById(draftId)
                .orElseThrow(() -> new RegisterPreCheckFailedException("DRAFT_NOT_FOUND", "draft not found: " + draftId));

        // 1. mainClass / resolve. For Python, recompute mainClass via the resolver against the
        // actual on-disk source rather than trusting d.mainClass() as stored.
        Path draftRoot = layout.draftRoot(d.connectionId(), d.projectName(), d.name());
        // Computed before the language branch because the Python main class is built from the
        // module part of this name.
        String mainResourceName = computeMainResourceName(d, opts);
        String effectiveMainClass;
        if ("PYTHON".equalsIgnoreCase(d.language())) {
            // The Python source path is resolved against the draft root, whereas the Java jar path
            // below is used as stored.
            if (d.sourcePath() == null || !Files.exists(draftRoot.resolve(d.sourcePath()))) {
                throw new RegisterPreCheckFailedException("MISSING_PY_SOURCE", "Python source file missing: " + d.sourcePath());
            }
            String className;
            try {
                String source = Files.readString(draftRoot.resolve(d.sourcePath()));
                className = pyMainResolver.resolve(d.mainClass(), source);
            } catch (MainClassNotFoundException e) {
                throw new RegisterPreCheckFailedException("NO_MAIN_CLASS", e.getMessage());
            } catch (java.io.IOException e) {
                throw new RegisterPreCheckFailedException("MISSING_PY_SOURCE", "failed to read Python source: " + e.getMessage());
            }
            // With no dot, lastIndexOf returns -1 and the whole name is kept; for "pkg.MyUdf" this
            // yields "MyUdf".
            String simpleClass = className.substring(className.lastIndexOf('.') + 1);
            // For draft "my_udf" with no override the resource is "my_udf.py", so the main class
            // becomes "my_udf.MyUdf"; the module part comes from the resource name, not from the
            // source file.
            effectiveMainClass = stripExt(mainResourceName) + "." + simpleClass;
            if (!PY_MAIN.matcher(effectiveMainClass).matches()) {
                throw new RegisterPreCheckFailedException("NO_MAIN_CLASS",
                        "Python mainClass must be 'module.ClassName': " + effectiveMainClass);
            }
        } else {
            effectiveMainClass = d.mainClass();
            if (d.buildJarPath() == null || !Files.exists(Path.of(d.buildJarPath()))) {
                throw new RegisterPreCheckFailedException("MISSING_JAR", "Java build jar missing — run Build first: " + d.buildJarPath());
            }
            if (effectiveMainClass == null || !JAVA_FQCN.matcher(effectiveMainClass).matches()) {
                throw new RegisterPreCheckFailedException("NO_MAIN_CLASS",
                        "Java mainClass must be a valid FQCN: " + effectiveMainClass);
            }
        }

        // 3. name pattern
        String funcName = d.name();
        if (funcName == null || !NAME.matcher(funcName).matches()) {
            throw new RegisterPreCheckFailedException("INVALID_NAME", "UDF name '" + funcName + "' violates ^[A-Za-z][A-Za-z0-9_]{0,127}$");
        }
        // An override such as "lib.v2.jar" strips to "lib.v2", which fails NAME because of the
        // remaining dot.
        if (!NAME.matcher(stripExt(mainResourceName)).matches()) {
            throw new RegisterPreCheckFailedException("INVALID_NAME", "resource name '" + mainResourceName + "' invalid");
        }

        // 4. switch to drafted project context and, when provided, schema
        Odps odps = connections.getClient(d.connectionId());
        // Applied before the existence step, so the lookups at the end receive a client pointed at
        // the draft's project.
        odps.setDefaultProject(d.projectName());
        if (d.schemaName() != null && !d.schemaName().isBlank()) {
            // Looked up reflectively, so a client lacking setCurrentSchema(String) is reported as
            // SDK_NO_SCHEMA_SUPPORT, and only when the draft names a non-blank schema.
            java.lang.reflect.Method setCurrentSchema = resolveSetCurrentSchema(odps);
            try {
                setCurrentSchema.invoke(odps, d.schemaName());
            } catch (java.lang.reflect.InvocationTargetException e) {
                // InvocationTargetException wraps what the SDK threw; its cause carries the useful
                // message, with the wrapper itself as fallback.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                throw new RegisterPreCheckFailedException("SCHEMA_SET_FAILED",
                        "setCurrentSchema(" + d.schemaName() + ") rejected by SDK: " + cause.getMessage());
            } catch (IllegalAccessException e) {
                throw new RegisterPreCheckFailedException("SCHEMA_SET_FAILED",
                        "setCurrentSchema not accessible: " + e.getMessage());
            }
        }

        // 5. assemble manifest + md5 computed on local disk
        RegisterManifest manifest = manifestSvc.assemble(draftId);
        // Keyed by the remote name each entry derives from the draft name; two entries deriving
        // the same name leave only the later hash.
        Map<String, String> md5s = new HashMap<>();
        for (var r : manifest.resources()) {
            String name = r.derivedRemoteName(d.name());
            md5s.put(name, computeMd5(Path.of(r.path())));
        }

        // 6. cross-check existence
        boolean existsR = resourceSvc.exists(odps, mainResourceName);
        boolean existsF = functionSvc.exists(odps, funcName);
        // With forceUpdate the existence flags are passed on in the context instead of aborting
        // the check.
        if ((existsR || existsF) && !opts.forceUpdateOrFalse()) {
            throw new RegisterAlreadyExistsException(existsR, existsF);
        }

        // Map.copyOf makes the hash map unmodifiable; effectiveMainClass, not the draft's stored
        // value, goes to the register step.
        return new PreCheckContext(mainResourceName, funcName, existsR, existsF, d.name(), java.util.Map.copyOf(md5s), odps, manifest, effectiveMainClass);
    }

    private String computeMainResourceName(UdfDraftEntity d, RegisterOptions opts) {
        // A blank override counts as absent; a non-blank one is used verbatim, including its
        // extension.
        if (opts.resourceNameOverride() != null && !opts.resourceNameOverride().isBlank()) return opts.resourceNameOverride();
        return "PYTHON".equalsIgnoreCase(d.language()) ? d.name() + ".py" : d.name() + ".jar";
    }

    /**
     * Only a dot after the first character counts: "my_udf.py" gives "my_udf", "a.b.jar" gives
     * "a.b", and ".py" or "name" come back unchanged.
     */
    private static String stripExt(String name) {
        int i = name.lastIndexOf('.');
        return i > 0 ? name.substring(0, i) : name;
    }

    private static java.lang.reflect.Method resolveSetCurrentSchema(Odps odps) {
        try {
            return odps.getClass().getMethod("setCurrentSchema", String.class);
        } catch (NoSuchMethodException e) {
            throw new RegisterPreCheckFailedException("SDK_NO_SCHEMA_SUPPORT",
                    "odps-sdk-core does not support setCurrentSchema; required for 3-tier project");
        }
    }

    /**
     * Streams the file through a DigestInputStream in 8 KiB reads rather than loading it whole,
     * and returns the digest as lowercase hex.
     */
    private static String computeMd5(Path p) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            try (var in = Files.newInputStream(p); var dis = new java.security.DigestInputStream(in, md)) {
                byte[] buf = new byte[8192];
                while (dis.read(buf) != -1) { /* drain */ }
            }
            return java.util.HexFormat.of().formatHex(md.digest());
        } catch (Exception e) {
            log.warn("md5 failed for {}: {}", p, e.toString());
            throw new RegisterPreCheckFailedException("MD5_FAILED", "failed to compute md5 for " + p + ": " + e.getMessage());
        }
    }
}
