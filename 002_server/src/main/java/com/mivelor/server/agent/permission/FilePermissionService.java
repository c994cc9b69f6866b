package com.mivelor.server.agent.permission;

import com.aliyun.odps.agentic.permission.Action;
import com.aliyun.odps.agentic.permission.PermissionEngine;
import com.aliyun.odps.agentic.permission.Rule;
import com.mivelor.server.filebrowser.LocalPathGuard;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Per-session file access grants layered on top of the OS-specific {@link PermissionEngine} rules.
 *
 * <ul>
 *   <li>{@code scope=once}: allow rules kept in the once bucket, removed again by {@link #clearOnce};</li>
 *   <li>{@code scope=always}: allow rules kept in the always bucket for the rest of the session.</li>
 * </ul>
 */
@Component
public class FilePermissionService {

    private static final Logger log = LoggerFactory.getLogger(FilePermissionService.class);

    private final Map<String, List<Rule>> alwaysRules = new ConcurrentHashMap<>();
    private final Map<String, List<Rule>> onceRules = new ConcurrentHashMap<>();

    /**
     * Evaluate {@code (permission, target)} against the OS-specific rulesets plus any
     * per-session grants. Sensitive-path targets are unconditionally {@link Action#DENY}.
     */
    public Action evaluate(String sessionId, String permission, String target) {
        // Sensitive paths are checked before any grant is consulted, so no once or always rule can
        // ever open them.
        if (LocalPathGuard.isSensitiveForAiPath(target)) {
            return Action.DENY;
        }
        // Always-rules come before once-rules in the combined list; the order they are matched in
        // is up to PermissionEngine.
        List<Rule> combined = new ArrayList<>();
        appendSessionRules(combined, alwaysRules, sessionId);
        appendSessionRules(combined, onceRules, sessionId);
        // A new engine is built on every call, so grants added or cleared since the last call take
        // effect at once.
        return PermissionEngine.forCurrentOs(combined).evaluate(permission, target);
    }

    /**
     * Grant access for the given permission and target.
     *
     * @param isDir when {@code true}, adds a {@code "<target>/**"} companion rule so any child
     *              path matches; when {@code false}, adds a {@code "<parent>/*"} sibling rule
     *              for the entries directly under the target's parent.
     * @param scope {@code "always"} puts the rules into the always bucket; anything else puts
     *              them into the once bucket.
     */
    public void grant(String sessionId, String permission, String target, boolean isDir, String scope) {
        if (sessionId == null || permission == null || target == null) return;
        // Null, blank or any unknown scope falls through to once, so a mistyped scope never yields
        // a lasting grant.
        boolean always = "always".equalsIgnoreCase(scope);
        Map<String, List<Rule>> bucket = always ? alwaysRules : onceRules;
        // Lists are synchronized because grant, clearOnce and evaluate may run at the same time
        // for one session.
        List<Rule> list = bucket.computeIfAbsent(sessionId, k -> Collections.synchronizedList(new ArrayList<>()));
        list.add(Rule.allow(permission, target));
        if (isDir) {
            list.add(Rule.allow(permission, target + "/**"));
        } else {
            String siblings = siblingGlob(target);
            if (siblings != null) {
                list.add(Rule.allow(permission, siblings));
            }
        }
        log.info("[FilePermission] grant session={}, permission={}, target={}, isDir={}, scope={}",
                sessionId, permission, target, isDir, always ? "always" : "once");
    }

    /**
     * Compute the {@code <parent>/*} pattern matching the entries directly under
     * {@code target}'s parent. Returns {@code null} when the target is not a valid path or
     * has no usable parent.
     */
    private static String siblingGlob(String target) {
        Path parent;
        try {
            parent = Path.of(target).getParent();
        } catch (InvalidPathException e) {
            return null;
        }
        if (parent == null) return null;
        String p = parent.toString();
        if (p.isEmpty()) return null;
        return p.endsWith("/") ? p + "*" : p + "/*";
    }

    /** Remove the once-rules for a single (permission, target); safe to call when nothing was granted. */
    public void clearOnce(String sessionId, String permission, String target, boolean isDir) {
        if (sessionId == null || permission == null || target == null) return;
        List<Rule> list = onceRules.get(sessionId);
        if (list == null) return;
        synchronized (list) {
            // Removal depends on Rule.allow giving values that compare equal to the ones stored by
            // grant.
            list.remove(Rule.allow(permission, target));
            if (isDir) {
                list.remove(Rule.allow(permission, target + "/**"));
            } else {
                String siblings = siblingGlob(target);
                if (siblings != null) {
                    list.remove(Rule.allow(permission, siblings));
                }
            }
            // The two-argument remove drops the entry only if it still maps to this same list. An
            // empty list keeps nothing alive, and grant can later put a fresh list under this
            // session.
            if (list.isEmpty()) onceRules.remove(sessionId, list);
        }
        log.debug("[FilePermission] cleared once-grant session={}, permission={}, target={}",
                sessionId, permission, target);
    }

    /** Drop the per-session bucket for both scopes. */
    public void clearSession(String sessionId) {
        if (sessionId == null) return;
        alwaysRules.remove(sessionId);
        onceRules.remove(sessionId);
    }

    private void appendSessionRules(List<Rule> out, Map<String, List<Rule>> bucket, String sessionId) {
        if (sessionId == null) return;
        List<Rule> list = bucket.get(sessionId);
        if (list == null) return;
        // The copy is taken under the list's lock so a grant or clear running at the same time
        // cannot cause a ConcurrentModificationException while it is copied.
        synchronized (list) {
            out.addAll(list);
        }
    }
}
