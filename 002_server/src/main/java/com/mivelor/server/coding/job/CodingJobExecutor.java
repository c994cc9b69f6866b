package com.mivelor.server.coding.job;

import com.mivelor.server.agent.core.AgentContext;

/**
 * coding_job 的执行扩展点，由具体执行方式实现。
 */
public interface CodingJobExecutor {

    /**
     * 入队一个作业交给实现方执行。
     */
    void enqueue(CodingJob job, CodingJobRequest request, AgentContext context);

    /** 取消正在执行的作业。返回 true 表示识别并已请求停止。 */
    boolean cancel(String jobId);

    /** 该 job 是否仍挂在本执行器上。 */
    boolean isAttached(String jobId);
}
