package com.aliyun.odps.agentic.config;

import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Whether the configured model can take images. A forced setting ({@code on}/{@code off}) wins;
 * otherwise the answer a probe gave before is kept in the preferences per endpoint and model.
 * While it is unknown the model counts as text-only and one probe runs in the background.
 */
public class ModelVisionCapabilityResolver implements AutoCloseable {

    /** Where probe results are remembered. */
    public interface Preferences {
        String get(String key);

        void set(String key, String value);
    }

    /** What is known about a model. */
    public enum Capability {
        VISION, TEXT_ONLY, UNKNOWN;

        public boolean canSendImages() {
            return this == VISION;
        }
    }

    private static final String KEY_PREFIX = "model.vision.";

    private final VisionCapabilityProbe probe;
    private final Preferences preferences;
    private final String force;
    /**
     * Keys with a probe queued or running; add() fails for a key already present, so one probe per
     * key at a time.
     */
    private final Set<String> probing = ConcurrentHashMap.newKeySet();
    /**
     * One daemon thread: probes run one after another and never keep the JVM alive.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().daemon().name("vision-probe").factory());

    public ModelVisionCapabilityResolver(VisionCapabilityProbe probe, Preferences preferences, String force) {
        this.probe = probe;
        this.preferences = preferences;
        // Null means auto. A word not listed in known() also leads to the stored answer or a
        // probe.
        this.force = force == null ? "auto" : force.trim().toLowerCase(Locale.ROOT);
    }

    public Capability known(AIConfigSnapshot snap) {
        switch (force) {
            case "on", "true", "vision", "image" -> {
                return Capability.VISION;
            }
            case "off", "false", "text", "none" -> {
                return Capability.TEXT_ONLY;
            }
            default -> {
            }
        }
        // Without a model there is no key to store an answer under.
        if (snap == null || snap.modelName() == null) return Capability.UNKNOWN;
        String key = key(snap);
        String stored = preferences == null ? null : preferences.get(key);
        if ("vision".equals(stored)) return Capability.VISION;
        if ("text".equals(stored)) return Capability.TEXT_ONLY;
        // probing.add comes last, so a key is only marked when a probe is really submitted.
        if (probe != null && preferences != null && snap.isValid() && probing.add(key)) {
            background.submit(() -> {
                try {
                    // Stored only when the probe returns; a later call reads it from the
                    // preferences.
                    preferences.set(key, probe.probe(snap) ? "vision" : "text");
                } catch (RuntimeException e) {
                    // Unknown stays unknown; a later call may probe again.
                } finally {
                    // In finally so a failed probe frees the key for another try.
                    probing.remove(key);
                }
            });
        }
        // Returned even while a probe is pending; callers treat it as text-only.
        return Capability.UNKNOWN;
    }

    private static String key(AIConfigSnapshot snap) {
        // Built-in configs share one key whatever their URL. Hex encoding, two digits per UTF-8
        // byte, keeps URL characters out of the key.
        String id = (snap.useBuiltinAI() ? "builtin" : String.valueOf(snap.normalizedApiUrl())) + "|" + snap.modelName();
        return KEY_PREFIX + HexFormat.of().formatHex(id.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // Interrupts a running probe and drops queued ones.
        background.shutdownNow();
    }
}
