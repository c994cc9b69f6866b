/*
 * Unchecked exception for an unregister on a draft that was never registered; the message embeds
 * the draft ID.
 */
package com.mivelor.server.udf.register.exception;

/**
 * unregister 时 draft 尚未注册。
 */
public class UnregisterNotRegisteredException extends RuntimeException {
    public UnregisterNotRegisteredException(String draftId) {
        super("draft not registered: " + draftId);
    }
}
