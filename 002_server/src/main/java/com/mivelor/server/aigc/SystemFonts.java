/*
 * Lists the font family names of the local graphics environment, sorted, deduplicated and without
 * dot-prefixed or logical families, computing them once and returning the same unmodifiable list
 * on every later call.
 */
package com.mivelor.server.aigc;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public final class SystemFonts {
    private SystemFonts() {}
    private static final Set<String> LOGICAL = Set.of("Dialog", "DialogInput", "Monospaced", "SansSerif", "Serif", "Default");
    /**
     * volatile lets the double-checked lock in list publish the computed list to other threads
     * without each read taking the lock.
     */
    private static volatile List<String> cached;

    public static List<String> list() {
        List<String> local = cached;
        if (local == null) {
            synchronized (SystemFonts.class) {
                local = cached;
                if (local == null) cached = local = compute();
            }
        }
        return local;
    }

    private static List<String> compute() {
        String[] families;
        try {
            families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.getDefault());
        } catch (Throwable t) {
            return Collections.emptyList();
        }
        TreeSet<String> sorted = new TreeSet<>();
        for (var f : families)
            if (f != null) {
                var name = f.trim();
                // Names starting with a dot and the Java logical families are skipped; the TreeSet
                // drops duplicates and sorts case-sensitively in natural String order.
                if (!name.isEmpty() && name.charAt(0) != '.' && !LOGICAL.contains(name)) sorted.add(name);
            }
        return Collections.unmodifiableList(Arrays.asList(sorted.toArray(String[]::new)));
    }
}
