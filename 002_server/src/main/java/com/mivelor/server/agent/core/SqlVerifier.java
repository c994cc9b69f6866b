/*
 * Checks SQL before it is executed and decides whether to block it. verify rejects null, blank and
 * block-comment-only text, turns linter findings with severity error into blocking messages and
 * all other findings into warnings, and then, only if nothing blocks, adds warnings from the JOIN
 * fan-out and partition guards. quickVerify runs only the blank, comment and error checks and
 * never returns warnings. A linter or guard that throws is logged and does not block.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.core.guard.JoinFanoutGuard;
import com.mivelor.server.agent.core.guard.PartitionEnforcementGuard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * SQL 前置校验器。
 *
 * 执行前先通过 MaxComputeSqlLinter 做静态分析，
 * 将确定性错误拦截在执行前面。
 */
@Component
public class SqlVerifier {

    private static final Logger log = LoggerFactory.getLogger(SqlVerifier.class);

    private final MaxComputeSqlLinter linter;
    private final AgentFeatureFlags featureFlags;

    /** 纯注释模式：整段 SQL 只有块注释和空白 */
    private static final Pattern EMPTY_OR_COMMENT_ONLY =
            Pattern.compile("^\\s*((?>/\\*.*?\\*/)\\s*)*$", Pattern.DOTALL);

    /**
     * Without feature flags, both runtime guards below run.
     */
    public SqlVerifier(MaxComputeSqlLinter linter) {
        this(linter, null);
    }

    @Autowired
    public SqlVerifier(MaxComputeSqlLinter linter, @Nullable AgentFeatureFlags featureFlags) {
        this.linter = linter;
        this.featureFlags = featureFlags;
    }

    /**
     * pass is set independently of the lists: warn passes with warnings, and fail fails with
     * errors. Both lists are stored as given.
     */
    public static class VerificationResult {
        private final boolean pass;
        private final List<String> errors;
        private final List<String> warnings;

        public VerificationResult(boolean pass, List<String> errors, List<String> warnings) {
            this.pass = pass;
            this.errors = errors;
            this.warnings = warnings;
        }

        public static VerificationResult pass() {
            return new VerificationResult(true, Collections.emptyList(), Collections.emptyList());
        }

        public static VerificationResult fail(List<String> errors) {
            return new VerificationResult(false, errors, Collections.emptyList());
        }

        public static VerificationResult warn(List<String> warnings) {
            return new VerificationResult(true, Collections.emptyList(), warnings);
        }

        public boolean isPass() { return pass; }
        public boolean hasErrors() { return !errors.isEmpty(); }
        public boolean hasWarnings() { return !warnings.isEmpty(); }
        public List<String> getErrors() { return errors; }
        public List<String> getWarnings() { return warnings; }
        /**
         * Returns the first error only, or null when there are none, which includes every passing
         * result built by the factories.
         */
        public String getBlockReason() {
            if (errors.isEmpty()) return null;
            return errors.get(0);
        }
    }

    public VerificationResult verify(String sql, AgentContext context) {
        if (sql == null || sql.isBlank()) {
            return VerificationResult.fail(List.of("SQL 参数为空，无法执行"));
        }

        // The pattern covers block comments only, so text made only of line comments goes on to
        // the linter instead of failing here.
        if (EMPTY_OR_COMMENT_ONLY.matcher(sql).matches()) {
            return VerificationResult.fail(List.of("SQL 只包含注释，缺少实际查询语句"));
        }

        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        try {
            List<MaxComputeSqlLinter.LintWarning> lintResults = linter.lint(sql, null);
            for (MaxComputeSqlLinter.LintWarning lint : lintResults) {
                // Only the exact severity string error blocks. Any other severity becomes a
                // warning that holds the message without its suggestion.
                if ("error".equals(lint.getSeverity())) {
                    errors.add(lint.getMessage() + " → " + lint.getSuggestion());
                } else {
                    warnings.add(lint.getMessage());
                }
            }
        } catch (Exception e) {
            // A failing linter is turned into a warning, and checking continues with the guards.
            log.warn("[SqlVerifier] Linter failed: {}", e.getMessage());
            warnings.add("SQL 预检服务暂时不可用");
        }

        // Static errors return before the guards run, so a blocked result carries no warnings.
        if (!errors.isEmpty()) {
            log.warn("[SqlVerifier] Static errors detected: {}", errors);
            return VerificationResult.fail(errors);
        }

        // 运行时防护：JOIN 放大 + 分区裁剪强制，异常只记日志，不阻断主流程
        try {
            // With null featureFlags each guard runs; otherwise a guard runs only when its own
            // switch is on. Both guards share one try block, so if the JOIN guard throws, the
            // partition guard is skipped.
            if (featureFlags == null || featureFlags.isJoinFanoutGuardEnabled()) {
                warnings.addAll(JoinFanoutGuard.analyze(sql));
            }
            if (featureFlags == null || featureFlags.isPartitionEnforcementEnabled()) {
                warnings.addAll(PartitionEnforcementGuard.analyzeMissingPartitionFilters(sql, context));
            }
        } catch (Exception e) {
            log.warn("[SqlVerifier] Guard analysis failed (non-blocking): {}", e.getMessage());
        }

        // errors is always empty here, so this is a pass that may carry warnings.
        return new VerificationResult(true, errors, warnings);
    }

    public VerificationResult quickVerify(String sql) {
        if (sql == null || sql.isBlank()) {
            return VerificationResult.fail(List.of("SQL 参数为空"));
        }
        if (EMPTY_OR_COMMENT_ONLY.matcher(sql).matches()) {
            return VerificationResult.fail(List.of("SQL 只包含注释"));
        }
        try {
            List<MaxComputeSqlLinter.LintWarning> lintResults = linter.lint(sql, null);
            List<String> errors = lintResults.stream()
                    .filter(l -> "error".equals(l.getSeverity()))
                    .map(l -> l.getMessage() + " → " + l.getSuggestion())
                    .toList();
            if (!errors.isEmpty()) {
                return VerificationResult.fail(errors);
            }
        } catch (Exception e) {
            // Unlike in verify, a linter failure here ends in a plain pass with no warning.
            log.warn("[SqlVerifier] Quick verify linter failed: {}", e.getMessage());
        }
        return VerificationResult.pass();
    }
}
