/*
 * Pins how PermissionEngine matches rule path patterns. A single star covers one folder level, and
 * a double star covers a whole tree including its root. A DENY for a subfolder beats a broader
 * ALLOW, and anything unmatched falls to ASK. With the flag on, matching accepts either separator
 * and ignores case.
 */
package com.aliyun.odps.agentic.permission;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;

class PermissionEngineTest {

    @Test
    void singleStarStaysInOneFolderAndDoubleStarCoversTheTree() {
        PermissionEngine engine = new PermissionEngine(List.of(
                Rule.allow("file:read", "/data/*"),
                Rule.allow("file:write", "/work/**"),
                new Rule("file:write", "/work/secret/*", Action.DENY)), false);

        assertThat(engine.evaluate("file:read", "/data/a.csv")).isEqualTo(Action.ALLOW);
        assertThat(engine.evaluate("file:read", "/data/sub/a.csv")).isEqualTo(Action.ASK);
        assertThat(engine.evaluate("file:write", "/work")).isEqualTo(Action.ALLOW);
        assertThat(engine.evaluate("file:write", "/work/x/y/z.txt")).isEqualTo(Action.ALLOW);
        assertThat(engine.evaluate("file:write", "/work/secret/k")).isEqualTo(Action.DENY);
        // Rules apply per permission, so a write rule gives no read access.
        assertThat(engine.evaluate("file:read", "/work/x")).isEqualTo(Action.ASK);
    }

    @Test
    void windowsMatchesEitherSeparatorAndAnyCase() {
        // The true flag switches this engine to Windows-style matching. A forward-slash,
        // mixed-case rule then still matches a lower-case, backslash path.
        PermissionEngine engine = new PermissionEngine(List.of(Rule.allow("file:read", "C:/Users/Me/**")), true);

        assertThat(engine.evaluate("file:read", "c:\\users\\me\\Docs\\a.txt")).isEqualTo(Action.ALLOW);
    }
}
