/*
 * Checks, creates, updates, deletes and lists MaxCompute functions through the ODPS SDK, with the
 * Odps client passed in on each call so the service holds no state. Create and update share build,
 * which turns a name, class path and resource list into an SDK Function. Every failure is passed
 * to wrap, which keeps the ODPS error code and request ID when an OdpsException is found.
 */
package com.mivelor.server.udf.register.odps;

import com.aliyun.odps.Function;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.mivelor.server.udf.register.exception.RegisterOdpsException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 通过 ODPS Java SDK 操作 **远端**（MaxCompute Function）生命周期。
 * 所有失败统一翻译为 {@link RegisterOdpsException}。
 */
@Service
public class OdpsFunctionService {

    public boolean exists(Odps odps, String name) {
        try {
            return odps.functions().exists(name);
        } catch (OdpsException e) {
            throw wrap(e);
        }
    }

    /** 创建 RemoteFunction。classPath = {@code com.example.MyUdf}（不带 .java 后缀）。 */
    public void create(Odps odps, String funcName, String classPath, List<String> resources) {
        // The Function is built before the try block, so only the remote call is translated by
        // wrap.
        Function f = build(funcName, classPath, resources);
        try {
            odps.functions().create(f);
        } catch (OdpsException e) {
            throw wrap(e);
        }
    }

    public void update(Odps odps, String funcName, String classPath, List<String> resources) {
        Function f = build(funcName, classPath, resources);
        try {
            odps.functions().update(f);
        } catch (OdpsException e) {
            throw wrap(e);
        }
    }

    public void delete(Odps odps, String name) {
        try {
            odps.functions().delete(name);
        } catch (OdpsException e) {
            throw wrap(e);
        }
    }

    /** 列现有 RemoteFunction。 */
    public List<RemoteFunctionSummary> list(Odps odps) {
        try {
            List<RemoteFunctionSummary> out = new ArrayList<>();
            // The loop can only throw unchecked exceptions, so the method catches RuntimeException
            // and lets wrap look for an OdpsException among the causes.
            for (Function f : odps.functions()) {
                // A missing creation time becomes 0 in the summary rather than a null.
                Date created = f.getCreatedTime();
                out.add(new RemoteFunctionSummary(
                        f.getName(),
                        f.getClassPath(),
                        f.getResourceNames(),
                        safeGetOwner(f),
                        created != null ? created.getTime() : 0L
                ));
            }
            return out;
        } catch (RuntimeException e) {
            throw wrap(e);
        }
    }

    private static String safeGetOwner(Function f) {
        // Any failure reading the owner yields null, so one unreadable owner does not abort the
        // whole listing.
        try { return f.getOwner(); } catch (Exception ignored) { return null; }
    }

    private static Function build(String name, String classPath, List<String> resources) {
        Function f = new Function();
        f.setName(name);
        f.setClassPath(classPath);
        f.setResources(resources);
        return f;
    }

    /**
     * The code and request ID come from the first OdpsException in the cause chain, while the
     * message and cause stay those of the outer exception. When no OdpsException is found, the
     * code is UNKNOWN and the request ID is null.
     */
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
        return new RegisterOdpsException("UNKNOWN", null, e.getMessage(), e);
    }
}
