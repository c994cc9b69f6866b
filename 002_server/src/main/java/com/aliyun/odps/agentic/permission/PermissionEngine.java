package com.aliyun.odps.agentic.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Evaluates permission rules. The last rule whose permission and target glob match wins; with no
 * match the answer is {@link Action#ASK}. On Windows, targets match with either separator and
 * without regard to case.
 */
public final class PermissionEngine {

    private final List<Rule> rules;
    private final boolean windows;

    PermissionEngine(List<Rule> rules, boolean windows) {
        // Copied, so later changes to the caller's list do not affect evaluation. A null list
        // means no rules, so every answer is ASK.
        this.rules = new ArrayList<>(rules == null ? List.of() : rules);
        this.windows = windows;
    }

    public static PermissionEngine forCurrentOs(List<Rule> rules) {
        // The OS is read once, when the engine is built.
        return new PermissionEngine(rules, System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows"));
    }

    public Action evaluate(String permission, String target) {
        Action result = Action.ASK;
        // There is no early exit, so a later rule overrides an earlier one. Example: allow "*"
        // then deny "bash" gives DENY for bash.
        for (Rule rule : rules) {
            if (matches(rule.permission(), permission, false) && matches(rule.pattern(), target, true)) {
                result = rule.action();
            }
        }
        return result;
    }

    private boolean matches(String glob, String value, boolean path) {
        // A null glob or value never matches.
        if (glob == null || value == null) return false;
        if (path && windows) {
            // Only targets are normalized on Windows. Permission names stay case-sensitive.
            glob = glob.replace('\\', '/').toLowerCase(Locale.ROOT);
            value = value.replace('\\', '/').toLowerCase(Locale.ROOT);
        }
        return toRegex(glob, path).matcher(value).matches();
    }

    /** {@code **} matches anything; {@code *} matches anything but a slash in a path, and anything in a permission name. */
    static Pattern toRegex(String glob, boolean path) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*') {
                // Both stars are consumed here.
                if (i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
                    i++;
                    // "dir/**" also matches "dir" itself.
                    if (re.length() >= 1 && re.charAt(re.length() - 1) == '/' && i + 1 == glob.length()) {
                        re.setLength(re.length() - 1);
                        re.append("(/.*)?");
                    } else {
                        re.append(".*");
                    }
                } else {
                    re.append(path ? "[^/]*" : ".*");
                }
            } else if (c == '?') {
                re.append(path ? "[^/]" : ".");
            } else if (c == '/' || Character.isLetterOrDigit(c)) {
                re.append(c);
            } else {
                re.append('\\').append(c);
            }
        }
        // DOTALL lets ".*" span line breaks inside targets.
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }
}
