/*
 * Five plain constants of access mode, with no behaviour of their own.
 */
package com.mivelor.server.agent.core.profile;

public enum DataAccessMode {
    SCHEMA_FIRST, QUERY_FIRST, KNOWLEDGE_FIRST, HYBRID, NONE
}
