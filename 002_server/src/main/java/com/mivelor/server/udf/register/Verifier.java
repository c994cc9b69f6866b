/*
 * Smoke-tests a function after registration by running a query that references it but returns no
 * rows. The query runs first with the Python version hint cp311 and then with cp27. The cp311 run
 * must succeed, and only its duration is reported; a cp27 failure only puts a warning into
 * VerifyOutcome. SQL goes through a SqlRunnerWithHints; the default one calls SQLTask.run on the
 * client's default project, and tests can supply their own.
 */
package com.mivelor.server.udf.register;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.task.SQLTask;
import com.mivelor.server.udf.register.exception.RegisterOdpsException;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 注册后冒烟验证：{@code SELECT <funcName>(NULL) FROM (SELECT 1) WHERE 1=0;}。
 *
 * <p>{@code WHERE 1=0} 不产出行，但 SQL 仍需解析并加载函数。
 */
@Service
public class Verifier {

    /**
     * For funcName "f" this yields "SELECT f(NULL) FROM (SELECT 1) WHERE 1=0;".
     */
    static String buildSmokeSql(String funcName) {
        return "SELECT " + funcName + "(NULL) FROM (SELECT 1) WHERE 1=0;";
    }

    /**
     * Each run waits up to 60 s, so a call that performs both runs can wait about two minutes in
     * total.
     */
    private static final long TIMEOUT_MS = 60_000;

    /**
     * 冒烟 hint {@code odps.sql.python.version} 的取值：cp311（必须通过）/ cp27（仅 soft warn）。
     */
    private static final String RUNTIME_CP311 = "cp311";
    private static final String RUNTIME_CP27 = "cp27";

    private final SqlRunnerWithHints hintedRunner;

    public Verifier() {
        this((odps, sql, settings) -> SQLTask.run(odps, odps.getDefaultProject(), sql, settings, null));
    }

    /** 测试注入 hint runner。 */
    Verifier(SqlRunnerWithHints hintedRunner) {
        this.hintedRunner = hintedRunner;
    }

    /**
     * 带 hints 执行 SQL；允许测试传入捕获 hints 的 lambda。默认实现用
     * {@code SQLTask.run(...,settings,null)} 把 hints 注入 ODPS task。
     */
    @FunctionalInterface
    interface SqlRunnerWithHints {
        Instance run(Odps odps, String sql, Map<String, String> hints) throws OdpsException;
    }

    public record VerifyOutcome(long durationMs, String defaultRuntimeWarning) {}

    /**
     * 先用 {@code cp311} hint 冒烟，失败抛 {@link RegisterOdpsException}；通过后再用 {@code cp27}
     * hint 跑一次。
     *
     * <p>cp27 冒烟失败不升级为硬失败，仅作为 warning 返给调用方。
     */
    public VerifyOutcome verifyWithDefaultRuntimeCheck(Odps odps, String funcName) {
        String smokeSql = buildSmokeSql(funcName);
        long t0 = System.currentTimeMillis();
        // Only OdpsException is converted into RegisterOdpsException; durationMs covers the cp311
        // run alone.
        try {
            var ins = hintedRunner.run(odps, smokeSql,
                    Map.of("odps.sql.python.version", RUNTIME_CP311));
            ins.waitForSuccess(TIMEOUT_MS);
        } catch (OdpsException e) {
            throw new RegisterOdpsException(e.getErrorCode(), e.getRequestId(), e.getMessage(), e);
        }
        long durationMs = System.currentTimeMillis() - t0;

        String warning = null;
        // Every exception is caught here, so a cp27 failure never makes the call throw.
        try {
            var ins = hintedRunner.run(odps, smokeSql, Map.of("odps.sql.python.version", RUNTIME_CP27));
            ins.waitForSuccess(TIMEOUT_MS);
        } catch (Exception e) {
            String detail = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            // A 500-character message is cut to its first 300 characters plus "…"; a null message
            // falls back to the exception's simple class name.
            if (detail.length() > 300) detail = detail.substring(0, 300) + "…";
            warning = "默认运行时(cp27)冒烟未通过，"
                    + "不带 cp311 hint 的裸 SQL 调用可能失败："
                    + detail;
        }
        return new VerifyOutcome(durationMs, warning);
    }
}
