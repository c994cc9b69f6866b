/*
 * Three plain constants naming where an intent came from, with no behaviour.
 */
package com.mivelor.server.agent.core.profile;

public enum IntentSource {
    DEFAULT, KEYWORD_MATCH, CONTEXT_ENHANCED
}
