/*
 * Records the final state of register and unregister runs: the draft's registration columns
 * through UdfDraftRepository, plus one appended log row per outcome. The success, dry-run and
 * unregister writes are transactional on udfTransactionManager, so the draft update and the log
 * insert commit or roll back together. persistFailed has no transaction annotation and only
 * inserts a log row, leaving the draft unchanged. Each method takes one System.currentTimeMillis
 * value and uses it for every timestamp it writes.
 */
package com.mivelor.server.udf.register;

import com.mivelor.server.udf.storage.UdfDraftRepository;
import com.mivelor.server.udf.storage.UdfRegistryLogEntity;
import com.mivelor.server.udf.storage.UdfRegistryLogRepository;

import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 把 register pipeline 终态写库。
 *
 * <p>写 draft 的注册字段 + append-only 的 registry log 行；事务管理器为
 * {@code udfTransactionManager}。
 */
@Service
public class RegistryPersister {

    /**
     * Error text longer than 1000 characters keeps its first 1000 characters plus the 16-character
     * suffix, so at most 1016 characters are stored.
     */
    private static final int MAX_ERR = 1000;
    private static final String TRUNC_SUFFIX = " ... [truncated]";

    private final UdfDraftRepository drafts;
    private final UdfRegistryLogRepository logs;

    public RegistryPersister(UdfDraftRepository drafts, UdfRegistryLogRepository logs) {
        this.drafts = drafts;
        this.logs = logs;
    }

    /**
     * REGISTER 终态写库：UPDATE draft 字段 + INSERT REGISTER log（status=SUCCESS 或 SUCCESS_VERIFY_FAILED）。
     *
     * @return persistedAt epoch ms（与 log 行时间一致）
     */
    @Transactional(transactionManager = "udfTransactionManager", rollbackFor = Exception.class)
    public long persistRegister(String draftId, String resourceName, String functionName,
                                String jarSha256, String status, String warning) {
        // The same value goes to both timestamp arguments of the draft update and to the log row,
        // and it is returned to the caller for the Persisted event.
        long now = System.currentTimeMillis();
        drafts.updateRegistration(draftId, resourceName, functionName, now, now);
        logs.insert(new UdfRegistryLogEntity(
                UUID.randomUUID().toString(), draftId, "REGISTER",
                resourceName, functionName, jarSha256,
                status, warning, now));
        return now;
    }

    /** dryRun 模式：仅 INSERT 一条 DRY_RUN_OK log；不改 draft。 */
    @Transactional(transactionManager = "udfTransactionManager", rollbackFor = Exception.class)
    public long persistDryRun(String draftId, String resourceName, String functionName) {
        long now = System.currentTimeMillis();
        logs.insert(new UdfRegistryLogEntity(
                UUID.randomUUID().toString(), draftId, "REGISTER",
                resourceName, functionName, /*jarSha*/ null,
                "DRY_RUN_OK", /*error*/ null, now));
        return now;
    }

    /** UNREGISTER 终态写库：清注册字段 + INSERT UNREGISTER log（status=SUCCESS）。 */
    @Transactional(transactionManager = "udfTransactionManager", rollbackFor = Exception.class)
    public void persistUnregister(String draftId, String resourceName, String functionName) {
        long now = System.currentTimeMillis();
        // Passes null for the resource, the function and the first timestamp, and now for the last
        // timestamp, so only the registration data is cleared.
        drafts.updateRegistration(draftId, null, null, null, now);
        logs.insert(new UdfRegistryLogEntity(
                UUID.randomUUID().toString(), draftId, "UNREGISTER",
                resourceName, functionName, /*jarSha*/ null,
                "SUCCESS", null, now));
    }

    /**
     * 写 REGISTER_FAILED 行（status=FAILED_AT_&lt;stage&gt;）；不改 draft。
     * error 字段前缀 {@code [code]}（code 非 null 时）+ 1000 字符截断。
     */
    public void persistFailed(String draftId, String resourceName, String functionName,
                              String jarSha256, String stage, String code, String message) {
        long now = System.currentTimeMillis();
        // With code "X" and a null message the body is "[X] ". With no code and a null message the
        // body is "" and the error column is stored as null. The status becomes, for example,
        // FAILED_AT_CREATE_FUNCTION.
        String body = code == null ? nullSafe(message) : "[" + code + "] " + nullSafe(message);
        String truncated = body.isEmpty() ? null : truncate(body);
        logs.insert(new UdfRegistryLogEntity(
                UUID.randomUUID().toString(), draftId, "REGISTER_FAILED",
                resourceName, functionName, jarSha256,
                "FAILED_AT_" + stage, truncated, now));
    }

    private static String nullSafe(String s) {
        return s == null ? "" : s;
    }

    /**
     * For example, a 1200-character body becomes its first 1000 characters followed by " ...
     * [truncated]".
     */
    private static String truncate(String s) {
        if (s == null) return null;
        if (s.length() <= MAX_ERR) return s;
        return s.substring(0, MAX_ERR) + TRUNC_SUFFIX;
    }
}
