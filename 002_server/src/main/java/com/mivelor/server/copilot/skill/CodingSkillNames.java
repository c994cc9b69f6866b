/*
 * Maps the short profile keys "sql", "udf" and "maxframe" to the full skill directory names that
 * the bundled installer uses.
 */
package com.mivelor.server.copilot.skill;

import java.util.Map;

/** Names of the built-in AI Coding skills. */
public final class CodingSkillNames {
    public static final String SQL = "alibabacloud-odps-maxcompute-sql-coding";
    public static final String UDF = "alibabacloud-odps-maxcompute-udf-coding";
    public static final String MAXFRAME = "alibabacloud-odps-maxframe-coding";

    private static final Map<String, String> BY_PROFILE = Map.of(
            "sql", SQL,
            "udf", UDF,
            "maxframe", MAXFRAME);

    private CodingSkillNames() {}

    public static String forProfile(String profile) {
        // The null check is needed because an immutable Map.of map throws on a null key. Lookups
        // are case-sensitive, so "SQL" or any unknown profile returns null.
        return profile == null ? null : BY_PROFILE.get(profile);
    }
}
