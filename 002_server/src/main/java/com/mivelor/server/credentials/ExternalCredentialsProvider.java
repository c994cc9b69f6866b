/*
 * Gets AccessKey credentials by running an external command and parsing what it prints, caching
 * the resulting account until it is as old as the refresh interval. getOdpsAccount hands out a
 * wrapper whose signer and credentials call back into the synchronized cache on every use, so a
 * long-lived client picks up refreshed keys without being rebuilt. buildOdpsClient prefers the
 * factory set through the static setter and otherwise builds a plain client. Each run of the
 * command is bounded by a timeout, and any failure surfaces as an IllegalStateException.
 */
package com.mivelor.server.credentials;

import com.aliyun.credentials.api.ICredentials;
import com.aliyun.odps.Odps;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.account.RequestSigner;
import com.aliyun.odps.account.StsAccount;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivelor.server.service.OdpsClientFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * AKless credentials: runs an external credential command (the {@code ncs} CLI) and signs with
 * the temporary AccessKey it prints, running it again once the credentials are older than the
 * refresh interval. The command prints either a JSON object ({@code AccessKeyId},
 * {@code AccessKeySecret}, {@code SecurityToken}) or {@code key=value} lines
 * ({@code access_id}, {@code access_key}, {@code sts_token}).
 */
public class ExternalCredentialsProvider {

    /**
     * Bounds both the wait for the process to exit and the wait for its output.
     */
    private static final long COMMAND_TIMEOUT_SECONDS = 30;

    /**
     * Static, so one factory serves every instance; volatile so a factory set on one thread is
     * seen by the others.
     */
    private static volatile OdpsClientFactory globalOdpsClientFactory;

    private final List<String> command;
    private final long refreshMillis;
    /**
     * Together with fetchedAt, read and written only inside the synchronized credentials(); null
     * means nothing has been fetched yet.
     */
    private Account current;
    private long fetchedAt;

    public ExternalCredentialsProvider(String processCommand, long refreshSec) {
        if (processCommand == null || processCommand.isBlank()) {
            throw new IllegalArgumentException("Credential command is empty");
        }
        // Split on whitespace with no shell and no quoting, so "a b c" becomes three arguments and
        // an argument cannot itself contain a space.
        this.command = Arrays.asList(processCommand.trim().split("\\s+"));
        // A refreshSec of 0 makes every credentials() call run the command again, because the
        // elapsed time is always at least zero.
        this.refreshMillis = TimeUnit.SECONDS.toMillis(refreshSec);
    }

    public static void setGlobalOdpsClientFactory(OdpsClientFactory factory) {
        globalOdpsClientFactory = factory;
    }

    /** An account that signs each request with the current credentials, refreshed as needed. */
    public Account getOdpsAccount() {
        // Runs the command once up front, so a broken command fails here rather than on the first
        // request; the account type reported is the one of this first result.
        Account first = credentials();
        return new Account() {
            public AccountProvider getType() {
                return first.getType();
            }

            public RequestSigner getRequestSigner() {
                // Looks up the current credentials on every sign, so keys refreshed between two
                // requests are used by the second.
                return (resource, request) -> credentials().getRequestSigner().sign(resource, request);
            }

            public ICredentials getCredentials() {
                return credentials().getCredentials();
            }

            public String getRegionId() {
                return null;
            }
        };
    }

    public Odps buildOdpsClient(String endpoint, String project) {
        // Read once into a local so a concurrent setter cannot change it between the null check
        // and the call.
        OdpsClientFactory factory = globalOdpsClientFactory;
        if (factory != null) {
            return factory.createOdpsClient(getOdpsAccount(), endpoint, project);
        }
        Odps odps = new Odps(getOdpsAccount());
        odps.setEndpoint(endpoint);
        odps.setDefaultProject(project);
        return odps;
    }

    private synchronized Account credentials() {
        // Refetches when nothing is cached or the cache age has reached the interval, e.g. with
        // 900 s a fetch at t=0 is reused until t=900 s. If run or parse throws, both fields stay
        // as they were and the next call tries again.
        if (current == null || System.currentTimeMillis() - fetchedAt >= refreshMillis) {
            current = parse(run());
            // Stamped after the command finishes, so its run time does not shorten the cache life.
            fetchedAt = System.currentTimeMillis();
        }
        return current;
    }

    private String run() {
        try {
            // stderr is merged into stdout, so both reach the parser and any error message.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // The output is drained on another thread while waiting, so a command that prints more
            // than the pipe buffer can hold does not stall waiting for a reader.
            CompletableFuture<byte[]> reader = CompletableFuture.supplyAsync(() -> {
                try {
                    return process.getInputStream().readAllBytes();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // On timeout the process is killed and no output is parsed.
            if (!process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IllegalStateException("Credential command timed out: " + command.get(0));
            }
            byte[] out;
            try {
                // Reading stays bounded after exit, since the reader thread may still be draining.
                out = reader.get(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (ExecutionException | TimeoutException e) {
                throw new IllegalStateException("Credential command output could not be read: " + command.get(0), e);
            }
            String text = new String(out, StandardCharsets.UTF_8);
            if (process.exitValue() != 0) {
                // A nonzero exit puts the combined output into the message, with no parsing
                // attempted.
                throw new IllegalStateException("Credential command failed (exit " + process.exitValue() + "): "
                        + text.strip());
            }
            return text;
        } catch (IOException e) {
            throw new IllegalStateException("Credential command could not run: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Credential command interrupted", e);
        }
    }

    /**
     * Normalizes keys to lower case without underscores, so AccessKeyId and access_key_id both
     * become accesskeyid. In JSON form, nested objects and arrays are skipped; in line form only
     * the first '=' splits, so a value may contain '=', and lines with no '=' or a leading '=' are
     * ignored.
     */
    static Account parse(String output) {
        Map<String, String> values = new HashMap<>();
        String text = output.strip();
        if (text.startsWith("{")) {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            json.entrySet().forEach(e -> {
                if (e.getValue().isJsonPrimitive()) {
                    values.put(e.getKey().toLowerCase().replace("_", ""), e.getValue().getAsString());
                }
            });
        } else {
            for (String line : text.split("\\R")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    values.put(line.substring(0, eq).trim().toLowerCase().replace("_", ""), line.substring(eq + 1).trim());
                }
            }
        }
        // Each field takes the first non-blank value among its JSON name and its line name, in
        // that order.
        String id = first(values, "accesskeyid", "accessid");
        String secret = first(values, "accesskeysecret", "accesskey");
        String token = first(values, "securitytoken", "ststoken");
        if (id == null || secret == null) {
            throw new IllegalStateException("Credential command printed no AccessKey");
        }
        // A token gives an STS account; without one a plain AccessKey account is built.
        return token != null ? new StsAccount(id, secret, token) : new AliyunAccount(id, secret);
    }

    /**
     * Returns null when every key is missing or blank.
     */
    private static String first(Map<String, String> values, String... keys) {
        for (String key : keys) {
            String v = values.get(key);
            if (v != null && !v.isBlank()) {
                return v;
            }
        }
        return null;
    }
}
