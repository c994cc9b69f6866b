package com.mivelor.server.agent.skills.builtin.localexec;

/** 命令执行过程中的进度回调。 */
@FunctionalInterface
public interface CommandProgressSink {
    /** 上报一条进度文本。 */
    void onProgress(String message);
}
