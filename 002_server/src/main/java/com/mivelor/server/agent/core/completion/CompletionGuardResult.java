/*
 * Immutable outcome of a completion check: pass() carries no reason and empty lists, while fail()
 * carries a reason, the unfinished items and optional suggested actions.
 */
package com.mivelor.server.agent.core.completion;

import java.util.Collections;
import java.util.List;

/** 完成守卫/检查结果 — 包含原因和补救建议 */
public final class CompletionGuardResult {

        /** 是否通过了检查 */
        public final boolean passed;

        /** 未通过的原因 */
        public final String reason;

        /** 不完整的项目列表 */
        public final List<String> incompleteItems;

        /** 建议的补救操作 */
        public final List<String> suggestedActions;

        private CompletionGuardResult(boolean passed, String reason, List<String> incompleteItems,
                        List<String> suggestedActions) {
                // Both lists are copied with List.copyOf, so later caller changes don't reach
                // them. A null list becomes an empty one, so only reason can be null.
                this.passed = passed;
                this.reason = reason;
                this.incompleteItems = incompleteItems != null && !incompleteItems.isEmpty() ? List.copyOf(incompleteItems)
                                : Collections.emptyList();
                this.suggestedActions = suggestedActions != null ? List.copyOf(suggestedActions) : List.of();
        }

        public static CompletionGuardResult pass() {
                return new CompletionGuardResult(true, null, null, List.of());
        }

        public static CompletionGuardResult fail(String reason, List<String> incompleteItems) {
                // The two-argument form attaches no suggested actions.
                return fail(reason, incompleteItems, List.of());
        }

        public static CompletionGuardResult fail(String reason, List<String> incompleteItems,
                        List<String> suggestedActions) {
                return new CompletionGuardResult(false, reason, incompleteItems, suggestedActions);
        }
}
