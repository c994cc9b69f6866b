/*
 * Uploads, replaces, deletes and inspects MaxCompute resources through the ODPS SDK, with the Odps
 * client passed in on each call. Create and update both go through uploadOrUpdate, which picks the
 * SDK resource class from the entry's type and streams the local file at the entry's path. A wheel
 * is first exposed as a temporary zip and uploaded as an archive. Checked failures pass through
 * wrap, which keeps the ODPS error code and request ID when an OdpsException is among the causes.
 */
package com.mivelor.server.udf.register.odps;

import com.aliyun.odps.ArchiveResource;
import com.aliyun.odps.FileResource;
import com.aliyun.odps.JarResource;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PyResource;
import com.mivelor.server.udf.register.ResourceEntry;
import com.mivelor.server.udf.register.exception.RegisterOdpsException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.springframework.stereotype.Service;

/**
 * 通过 ODPS Java SDK 操作 **远端**（MaxCompute Resource）生命周期，直接用 {@link Odps#resources()}。
 *
 * <p>SDK 异常与 IO 异常统一翻译为 {@link RegisterOdpsException}
 * （含 ODPS errorCode + requestId）。</p>
 */
@Service
public class OdpsResourceService {

    /**
     * Each upload gets this prefix plus the current instant as its comment, so the comment changes
     * on every create or update.
     */
    private static final String COMMENT_PREFIX = "Uploaded by MaxQuery Studio @";

    public boolean exists(Odps odps, String name) {
        try {
            return odps.resources().exists(name);
        } catch (OdpsException e) {
            throw wrap(e);
        }
    }

    /** 拉远端资源的 contentMd5（用于跳上传比对）。 */
    public String remoteMd5(Odps odps, String name) {
        try {
            // The fetched resource is cast to FileResource to read its MD5. A resource of another
            // kind fails the cast, and the resulting ClassCastException is wrapped like any other
            // unchecked failure, ending as IO_ERROR.
            return ((FileResource) odps.resources().get(name)).getContentMd5();
        } catch (RuntimeException e) {
            throw wrap(e);
        }
    }

    public void create(Odps odps, String remoteName, ResourceEntry r) {
        try {
            uploadOrUpdate(odps, remoteName, r, /* isUpdate */ false);
        } catch (OdpsException e) {
            throw wrap(e);
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public void update(Odps odps, String remoteName, ResourceEntry r) {
        try {
            uploadOrUpdate(odps, remoteName, r, /* isUpdate */ true);
        } catch (OdpsException e) {
            throw wrap(e);
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    public void delete(Odps odps, String name) {
        try {
            odps.resources().delete(name);
        } catch (OdpsException e) {
            throw wrap(e);
        }
    }

    private void uploadOrUpdate(Odps odps, String remoteName, ResourceEntry r, boolean isUpdate)
            throws OdpsException, IOException {
        String comment = COMMENT_PREFIX + Instant.now();
        // Only JAR, FILE and WHEEL are accepted, and FILE is uploaded as a PyResource. Any other
        // type throws IllegalStateException, which neither create nor update wraps.
        switch (r.type()) {
            case "JAR" -> {
                JarResource res = new JarResource();
                res.setName(remoteName);
                res.setComment(comment);
                // The stream is opened before the SDK call, so a missing local file surfaces as an
                // IOException before anything is sent.
                try (InputStream in = Files.newInputStream(Path.of(r.path()))) {
                    if (isUpdate) {
                        odps.resources().update(res, in);
                    } else {
                        odps.resources().create(res, in);
                    }
                }
            }
            case "FILE" -> {
                PyResource res = new PyResource();
                res.setName(remoteName);
                res.setComment(comment);
                try (InputStream in = Files.newInputStream(Path.of(r.path()))) {
                    if (isUpdate) {
                        odps.resources().update(res, in);
                    } else {
                        odps.resources().create(res, in);
                    }
                }
            }
            case "WHEEL" -> {
                // The temporary zip stays on disk until the upload stream and the Packed handle
                // are both closed; closing the handle deletes it whether or not the upload
                // succeeded.
                try (WheelToZipPacker.Packed packed = WheelToZipPacker.pack(Path.of(r.path()))) {
                    ArchiveResource res = new ArchiveResource();
                    res.setName(remoteName);
                    res.setComment(comment);
                    try (InputStream in = Files.newInputStream(packed.zipPath())) {
                        if (isUpdate) {
                            odps.resources().update(res, in);
                        } else {
                            odps.resources().create(res, in);
                        }
                    }
                }
            }
            default -> throw new IllegalStateException("unknown type: " + r.type());
        }
    }

    private static RegisterOdpsException wrap(Throwable e) {
        Throwable next;
        for (Throwable cur = e; cur != null; cur = next) {
            if (cur instanceof OdpsException oe) {
                return new RegisterOdpsException(oe.getErrorCode(), oe.getRequestId(),
                        e.getMessage(), e);
            }
            next = cur.getCause();
            // stop on a self-referencing cause
            if (next == cur) {
                break;
            }
        }
        // With no OdpsException in the chain the code is IO_ERROR, where the function service uses
        // UNKNOWN.
        return new RegisterOdpsException("IO_ERROR", null, e.getMessage(), e);
    }
}
