package com.mivelor.server.coding.job;

/**
 * 子 job 结果就绪时的回调入口。
 */
public interface ParentResumeTrigger {

    /**
     * 子 job 的结果已就绪。
     *
     * @param childJobId 结果就绪的子 job id
     */
    void onChildOutcomeReady(String childJobId);
}
