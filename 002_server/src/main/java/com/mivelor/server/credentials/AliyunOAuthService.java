package com.mivelor.server.credentials;

import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.account.StsAccount;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * OAuth sign-in for MaxCompute connections. The profiles and their credentials are the ones the
 * Aliyun CLI keeps in {@code ~/.aliyun/config.json}. The browser sign-in itself needs the
 * vendor's OAuth host, which this build cannot reach: this class is a plain stand-in for it, so a
 * started login ends at once as unavailable and only profiles already on disk can be used.
 */
@Service
public class AliyunOAuthService {

    /**
     * Fixed at construction from the user.home system property.
     */
    private final Path configFile = Path.of(System.getProperty("user.home"), ".aliyun", "config.json");
    /**
     * Logins live only in memory. An entry leaves only through cancelLogin.
     */
    private final Map<String, Map<String, Object>> logins = new ConcurrentHashMap<>();

    /** The names of the profiles that hold credentials. */
    public List<Map<String, Object>> listProfiles() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (JsonElement element : profiles()) {
            // Each entry must be a JSON object, or getAsJsonObject throws.
            JsonObject p = element.getAsJsonObject();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", text(p, "name"));
            item.put("mode", text(p, "mode"));
            item.put("regionId", text(p, "region_id"));
            result.add(item);
        }
        return result;
    }

    /**
     * The login is always FAILED at once. The stored map itself is returned, so loginStatus later
     * returns this same instance.
     */
    public Map<String, Object> startLogin(String profileName, String siteType) {
        String loginId = UUID.randomUUID().toString();
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("loginId", loginId);
        login.put("profileName", profileName);
        login.put("siteType", siteType);
        login.put("status", "FAILED");
        login.put("message", "OAuth sign-in service is not available; configure the profile with the Aliyun CLI");
        logins.put(loginId, login);
        return login;
    }

    /**
     * An unknown or cancelled id throws IllegalArgumentException.
     */
    public Map<String, Object> loginStatus(String loginId) {
        Map<String, Object> login = logins.get(loginId);
        if (login == null) {
            throw new IllegalArgumentException("Unknown login: " + loginId);
        }
        return login;
    }

    public void cancelLogin(String loginId) {
        // Removing an unknown id does nothing.
        logins.remove(loginId);
    }

    /** The profile's credentials as an account; fails when the profile has none. */
    public Account credentials(String profileName) {
        for (JsonElement element : profiles()) {
            JsonObject p = element.getAsJsonObject();
            if (!profileName.equals(text(p, "name"))) {
                continue;
            }
            String id = text(p, "access_key_id");
            String secret = text(p, "access_key_secret");
            String token = text(p, "sts_token");
            if (id == null || id.isBlank() || secret == null || secret.isBlank()) {
                break;
            }
            return token == null || token.isBlank() ? new AliyunAccount(id, secret) : new StsAccount(id, secret, token);
        }
        throw new IllegalStateException("No credentials for OAuth profile " + profileName);
    }

    private Iterable<JsonElement> profiles() {
        // A missing file means no profiles, so listProfiles is empty and credentials always
        // throws.
        if (!Files.isRegularFile(configFile)) {
            return List.of();
        }
        try {
            // Malformed JSON, a non-object root or a non-array "profiles" all end in the
            // IllegalStateException below.
            JsonObject root = JsonParser.parseString(Files.readString(configFile, StandardCharsets.UTF_8)).getAsJsonObject();
            return root.has("profiles") ? root.getAsJsonArray("profiles") : List.of();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Aliyun CLI profiles unreadable: " + e.getMessage(), e);
        }
    }

    /**
     * A missing key or a JSON null gives null. Numbers and booleans come back as their text.
     */
    private static String text(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }
}
