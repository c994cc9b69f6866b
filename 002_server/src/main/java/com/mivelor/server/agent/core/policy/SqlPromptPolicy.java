/*
 * Two SQL prompt modes: none, or a short guard.
 */
package com.mivelor.server.agent.core.policy;

public enum SqlPromptPolicy {
  NONE,
  SHORT_GUARD
}
