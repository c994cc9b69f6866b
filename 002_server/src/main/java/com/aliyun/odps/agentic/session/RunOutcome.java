package com.aliyun.odps.agentic.session;

import com.aliyun.odps.agentic.model.Message;

/** How a run stopped: its last assistant message, and whether it paused (and why). */
public record RunOutcome(Message message, boolean suspended, String suspendReason) {
}
