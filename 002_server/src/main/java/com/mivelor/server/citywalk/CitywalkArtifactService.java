/*
 * Stores Citywalk recordings under the workspace at multimodal/citywalk/<worldId>: one
 * project.json per world, plus versions/<travelId>/version.json and the downloaded MP4 files for
 * each travel. ensureProject and registerVersion create this metadata. archiveTravelAsync then
 * polls the artifact client, downloads each listed video over HTTPS, and moves the version from
 * recording through processing to ready, unavailable or failed. A scheduled sweep shares the
 * inFlight set with that archive path and marks stuck versions unavailable only when no archive
 * for them is running. First-frame images are checked by decodeFirstFrame or inspectFirstFrame
 * before saveFirstFrame stores them with a thumbnail.
 */
package com.mivelor.server.citywalk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.io.SafeFileIo;
import com.mivelor.server.workspace.WorkspaceService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class CitywalkArtifactService {
    private static final Logger log = LoggerFactory.getLogger(CitywalkArtifactService.class);
    /**
     * Together with POLL_INTERVAL_MS this bounds one archive run to 60 polls of 5 seconds, about
     * five minutes, before the version is marked unavailable.
     */
    private static final int MAX_POLLS = 60;
    private static final long POLL_INTERVAL_MS = 5_000L;
    /**
     * Versions still recording or processing whose last update is older than this are swept to
     * unavailable; it is longer than the roughly five-minute poll window of archiveTravelAsync.
     */
    private static final Duration STALE_VERSION_TTL = Duration.ofMinutes(15);
    /**
     * A 4 GiB cap on one downloaded video, checked against Content-Length and again against the
     * bytes actually streamed.
     */
    private static final long MAX_VIDEO_BYTES = 4L * 1024 * 1024 * 1024;
    /**
     * Limit in decoded bytes (6 MiB), applied both to the base64 length estimate and to the raw
     * image bytes.
     */
    static final long MAX_FIRST_FRAME_BYTES = 6 * 1024 * 1024;
    /**
     * The accepted width/height range is inclusive at both ends: 1920x1080 gives 1.78 and passes,
     * 1280x1024 gives 1.25 and is rejected, and 2000x1000 gives exactly 2.0 and passes.
     */
    private static final double MIN_FIRST_FRAME_RATIO = 1.5;
    private static final double MAX_FIRST_FRAME_RATIO = 2.0;

    private final HappyOysterClient client;
    private final WorkspaceService workspaceService;
    private final ObjectMapper mapper;
    /**
     * Holds keys of the form worldId:travelId for archives that are running; archiveTravelAsync
     * uses it to skip duplicate runs, and the sweep uses it to leave running archives alone.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    public CitywalkArtifactService(HappyOysterClient client, WorkspaceService workspaceService, ObjectMapper mapper) {
        this.client = client; this.workspaceService = workspaceService; this.mapper = mapper;
    }

    /**
     * Creates the world directory and its versions folder, then merges into any existing
     * project.json, so extra keys and the first createdAt survive while worldId, name, model and
     * updatedAt are overwritten. An unreadable file is logged and replaced rather than failing the
     * call. A blank worldName falls back to the worldId, and the result is the directory relative
     * to the workspace root.
     */
    public synchronized String ensureProject(String worldId, String worldName, String model) throws IOException {
        Path dir = projectDir(worldId);
        Files.createDirectories(dir.resolve("versions"));
        Path metadata = dir.resolve("project.json");
        Map<String, Object> project = new LinkedHashMap<>();
        if (Files.isRegularFile(metadata)) {
            try { project.putAll(mapper.readValue(Files.readString(metadata), Map.class)); }
            catch (Exception e) { log.warn("Citywalk project metadata unreadable, rebuilding {}: {}", worldId, e.getMessage()); }
        }
        project.put("worldId", worldId);
        project.put("name", blankTo(worldName, worldId));
        project.put("model", model);
        project.putIfAbsent("createdAt", Instant.now().toString());
        project.put("updatedAt", Instant.now().toString());
        SafeFileIo.atomicWriteString(metadata, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(project));
        return relative(dir);
    }

    /**
     * Returns null for a missing or blank string, so callers treat "no first frame" as absence
     * rather than as an error.
     */
    static FirstFrameAsset decodeFirstFrame(String base64) throws IOException {
        if (base64 == null || base64.isBlank()) return null;
        // This is the largest base64 length that can decode to at most the limit: ((6291456 + 2) /
        // 3) * 4 = 8388608 characters, checked before decoding so no oversized array is allocated.
        long maxEncodedLength = ((MAX_FIRST_FRAME_BYTES + 2) / 3) * 4;
        if (base64.length() > maxEncodedLength) throw new IOException("First frame exceeds 6MB limit");
        byte[] bytes;
        // The basic decoder rejects any character outside the standard alphabet, including line
        // breaks and a data-URL prefix, with IllegalArgumentException, which is rethrown here as
        // an IOException.
        try { bytes = Base64.getDecoder().decode(base64); }
        catch (IllegalArgumentException e) { throw new IOException("Invalid first frame base64", e); }
        return inspectFirstFrame(bytes);
    }

    /**
     * Checks run in this order: non-empty, size limit, a PNG or JPEG signature, a successful
     * ImageIO decode, then the aspect ratio; the first failure throws an IOException.
     */
    static FirstFrameAsset inspectFirstFrame(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) throw new IOException("First frame is empty");
        if (bytes.length > MAX_FIRST_FRAME_BYTES) throw new IOException("First frame exceeds 6MB limit");
        String mime; String extension;
        // The format is chosen from the leading bytes, not from any declared type, and it decides
        // the stored file extension.
        if (isPng(bytes)) {
            mime = "image/png"; extension = "png";
        } else if (isJpeg(bytes)) {
            mime = "image/jpeg"; extension = "jpg";
        } else {
            throw new IOException("First frame must be a PNG or JPEG image");
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("First frame image cannot be decoded");
        // Math.max keeps a zero-height image from dividing by zero.
        double ratio = (double) image.getWidth() / Math.max(1, image.getHeight());
        if (ratio < MIN_FIRST_FRAME_RATIO || ratio > MAX_FIRST_FRAME_RATIO) {
            throw new IOException(String.format("First frame aspect ratio must be %.1f-%.1f (current %.2f, %dx%d)",
                    MIN_FIRST_FRAME_RATIO, MAX_FIRST_FRAME_RATIO, ratio, image.getWidth(), image.getHeight()));
        }
        return new FirstFrameAsset(bytes, mime, extension, image.getWidth(), image.getHeight());
    }

    /**
     * Returns null without touching disk when there is no asset; otherwise ensureProject must
     * already have written project.json.
     */
    public synchronized String saveFirstFrame(String worldId, FirstFrameAsset asset) throws IOException {
        if (asset == null) return null;
        Path dir = projectDir(worldId);
        Path metadata = dir.resolve("project.json");
        if (!Files.isRegularFile(metadata)) throw new IOException("Citywalk project metadata is missing");
        // The name is fixed apart from the extension, so a new first frame of the same format
        // overwrites the previous file.
        Path target = dir.resolve("first-frame." + asset.extension()).normalize();
        Path thumbnail = dir.resolve("first-frame-thumb.jpg").normalize();
        // The normalize plus startsWith check keeps both files inside the world directory.
        if (!target.startsWith(dir) || !thumbnail.startsWith(dir)) throw new IOException("Path traversal detected");
        ByteArrayOutputStream thumbnailBytes = new ByteArrayOutputStream();
        // The thumbnail is rendered to memory before any file is written, so an image
        // Thumbnailator cannot read fails the call with nothing on disk. size(320, 180) is a
        // bounding box that keeps the aspect ratio: 1920x1080 becomes 320x180, and 2000x1000
        // becomes 320x160.
        Thumbnails.of(new ByteArrayInputStream(asset.bytes()))
                .size(320, 180)
                .outputFormat("jpg")
                .outputQuality(0.82)
                .toOutputStream(thumbnailBytes);
        SafeFileIo.atomicWrite(target, asset.bytes());
        SafeFileIo.atomicWrite(thumbnail, thumbnailBytes.toByteArray());
        // Metadata is re-read here instead of being reused, so keys written by ensureProject or
        // earlier calls are kept; the instance lock keeps this class's other metadata writers out
        // meanwhile.
        Map<String, Object> project = mapper.readValue(Files.readString(metadata), Map.class);
        String localPath = relative(target);
        project.put("firstFramePath", localPath);
        project.put("firstFrameMime", asset.mime());
        project.put("firstFrameThumbnailPath", relative(thumbnail));
        project.put("updatedAt", Instant.now().toString());
        SafeFileIo.atomicWriteString(metadata, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(project));
        return localPath;
    }

    public synchronized String firstFramePath(String worldId) throws IOException {
        return projectAssetPath(worldId, "firstFramePath");
    }

    public synchronized String firstFrameThumbnailPath(String worldId) throws IOException {
        return projectAssetPath(worldId, "firstFrameThumbnailPath");
    }

    /**
     * Stored paths are relative to the workspace root; they are accepted only when they resolve
     * inside this world's directory and the file still exists. A missing project.json, or a blank
     * or non-string value, also gives null.
     */
    private String projectAssetPath(String worldId, String key) throws IOException {
        Path dir = projectDir(worldId);
        Path metadata = dir.resolve("project.json");
        if (!Files.isRegularFile(metadata)) return null;
        Map<?, ?> project = mapper.readValue(Files.readString(metadata), Map.class);
        if (!(project.get(key) instanceof String stored) || stored.isBlank()) return null;
        Path target = workspaceService.getWorkspaceRootPath().resolve(stored).normalize();
        return target.startsWith(dir) && Files.isRegularFile(target) ? relative(target) : null;
    }

    private static boolean isPng(byte[] bytes) {
        // The input is compared byte by byte against a fixed eight-byte signature; shorter input
        // is never treated as PNG.
        byte[] signature = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
        if (bytes.length < signature.length) return false;
        for (int i = 0; i < signature.length; i++) if (bytes[i] != signature[i]) return false;
        return true;
    }

    private static boolean isJpeg(byte[] bytes) {
        // Only the first three bytes are checked; masking with 0xff lets the signed bytes compare
        // as unsigned values.
        return bytes.length >= 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 && (bytes[2] & 0xff) == 0xff;
    }

    /**
     * Idempotent per travel: if version.json already exists it is returned unchanged, keeping its
     * number and status. A new version is numbered one past the highest existing one, so existing
     * 1, 2 and 4 give 5, and an empty world gives 1. Both id and travelId hold the travelId,
     * status starts as recording, and a blank startedAt becomes the current time.
     */
    public synchronized TravelVersion registerVersion(String model, String worldId, String worldName, String travelId, String startedAt) throws IOException {
        // Refreshes project.json (name, model, updatedAt) on every call, even when the version
        // already exists.
        ensureProject(worldId, worldName, model);
        Path metadata = versionFile(worldId, travelId);
        if (Files.isRegularFile(metadata)) return readVersion(metadata);
        int versionNumber = listVersions(worldId).stream().mapToInt(TravelVersion::versionNumber).max().orElse(0) + 1;
        String now = blankTo(startedAt, Instant.now().toString());
        TravelVersion version = new TravelVersion(travelId, versionNumber, travelId, worldId, blankTo(worldName, worldId), model,
                "recording", now, now, relative(metadata.getParent()), List.of(), null);
        writeVersion(version);
        return version;
    }

    /** Fail-safe aging for the wait window: versions left in recording/processing past the TTL
     *  without an in-flight archive are marked unavailable instead of staying non-terminal forever. */
    @Scheduled(fixedDelay = 60_000, initialDelay = 120_000)
    public synchronized void sweepStaleVersions() {
        // The whole sweep runs under the instance lock, so it does not interleave with the other
        // synchronized metadata methods. A failure while listing directories ends this run and is
        // logged only at debug level; the next run starts 60 seconds after this one finishes.
        try {
            Path root = workspaceService.getWorkspaceRootPath().resolve("multimodal").resolve("citywalk");
            if (!Files.isDirectory(root)) return;
            Instant cutoff = Instant.now().minus(STALE_VERSION_TTL);
            try (Stream<Path> worlds = Files.list(root)) {
                for (Path world : worlds.filter(Files::isDirectory).toList()) {
                    Path versionsDir = world.resolve("versions");
                    if (!Files.isDirectory(versionsDir)) continue;
                    try (Stream<Path> dirs = Files.list(versionsDir)) {
                        // Each version is handled on its own, so one bad version.json does not
                        // stop the rest.
                        for (Path dir : dirs.filter(Files::isDirectory).toList()) sweepStaleVersion(dir, cutoff);
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Citywalk stale version sweep failed: {}", e.getMessage());
        }
    }

    private void sweepStaleVersion(Path versionDirPath, Instant cutoff) {
        Path metadata = versionDirPath.resolve("version.json");
        if (!Files.isRegularFile(metadata)) return;
        try {
            TravelVersion version = readVersion(metadata);
            if (!"recording".equals(version.status()) && !"processing".equals(version.status())) return;
            // updatedAt is used first and createdAt when it is blank; a value Instant.parse cannot
            // read throws, and the catch below skips the version.
            Instant lastUpdate = Instant.parse(blankTo(version.updatedAt(), version.createdAt()));
            if (lastUpdate.isAfter(cutoff)) return;
            // Same key format as archiveTravelAsync; a running archive may still be inside its
            // poll window, so it is not aged out here.
            if (inFlight.contains(version.worldId() + ":" + version.travelId())) return;
            // Keeps any videos already recorded, and withStatus refreshes updatedAt.
            writeVersion(withStatus(version, "unavailable",
                    "录制产物超过等待窗口未就绪（会话可能异常中断）", version.videos()));
            log.info("Citywalk stale version swept: world={}, travel={}", version.worldId(), version.travelId());
        } catch (Exception e) {
            log.debug("Citywalk sweep skip {}: {}", metadata, e.getMessage());
        }
    }

    public synchronized List<TravelVersion> listVersions(String worldId) throws IOException {
        Path versionsDir = projectDir(worldId).resolve("versions");
        if (!Files.isDirectory(versionsDir)) return List.of();
        List<TravelVersion> versions = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(versionsDir)) {
            for (Path dir : dirs.filter(Files::isDirectory).toList()) {
                Path metadata = dir.resolve("version.json");
                if (!Files.isRegularFile(metadata)) continue;
                try { versions.add(readVersion(metadata)); }
                catch (Exception e) { log.warn("Skipping unreadable Citywalk version {}: {}", metadata, e.getMessage()); }
            }
        }
        versions.sort(Comparator.comparingInt(TravelVersion::versionNumber).reversed());
        return versions;
    }

    /**
     * Runs on the citywalkArtifactExecutor pool; only the inFlight check and the metadata calls
     * take the instance lock, so the five-second sleeps do not block other callers.
     */
    @Async("citywalkArtifactExecutor")
    public void archiveTravelAsync(String model, String worldId, String worldName, String travelId) {
        String key = worldId + ":" + travelId;
        // A second call for the same world and travel returns at once while the first is running;
        // the finally block removes the key however the run ends.
        synchronized (this) { if (!inFlight.add(key)) return; }
        try {
            TravelVersion current = registerVersion(model, worldId, worldName, travelId, null);
            // A version that is already ready is not archived again.
            if ("ready".equals(current.status())) return;
            writeVersion(withStatus(current, "processing", null, current.videos()));
            String lastError = null;
            for (int attempt = 0; attempt < MAX_POLLS; attempt++) {
                try {
                    List<ArchivedVideo> videos = archiveAvailableVideos(model, worldId, travelId);
                    if (!videos.isEmpty()) {
                        // The ready record is built from the stored version.json rather than from
                        // current. The run returns on the first poll that yields at least one
                        // video with a URL.
                        writeVersion(withStatus(readVersion(versionFile(worldId, travelId)), "ready", null, videos));
                        log.info("Citywalk travel archived: world={}, travel={}, videos={}", worldId, travelId, videos.size());
                        return;
                    }
                } catch (Exception e) { lastError = e.getMessage(); log.debug("Citywalk artifact not ready: world={}, travel={}, attempt={}, error={}", worldId, travelId, attempt + 1, lastError); }
                // The sleep also follows the last attempt, so an exhausted run waits 60 × 5 = 300
                // seconds before writing unavailable.
                Thread.sleep(POLL_INTERVAL_MS);
            }
            // After all polls, the last polling error, if any, becomes the stored error message.
            TravelVersion pending = readVersion(versionFile(worldId, travelId));
            writeVersion(withStatus(pending, "unavailable",
                    lastError == null ? "录制产物在等待窗口内未就绪" : lastError, pending.videos()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.warn("Citywalk travel archive failed: world={}, travel={}: {}", worldId, travelId, e.getMessage());
            try {
                TravelVersion version = readVersion(versionFile(worldId, travelId));
                writeVersion(withStatus(version, "failed", e.getMessage(), version.videos()));
            } catch (Exception ignored) { /* version metadata may not exist yet */ }
        } finally {
            inFlight.remove(key);
        }
    }

    /**
     * Accepts two response shapes after unwrapData: a "video" object whose field names are the
     * variants, or a "videos" array whose items carry an optional "variant" that defaults to
     * original. Entries without a URL are skipped, and an empty result makes the caller poll
     * again.
     */
    private List<ArchivedVideo> archiveAvailableVideos(String model, String worldId, String travelId) throws Exception {
        JsonNode data = unwrapData(client.travelArtifacts(model, travelId));
        List<Map.Entry<String, JsonNode>> sources = new ArrayList<>();
        JsonNode videoMap = data.path("video");
        if (videoMap.isObject()) videoMap.fields().forEachRemaining(field -> sources.add(Map.entry(field.getKey(), field.getValue())));
        else {
            JsonNode videos = data.path("videos");
            if (videos.isArray()) for (JsonNode video : videos) sources.add(Map.entry(blankTo(video.path("variant").asText(null), "original"), video));
        }
        if (sources.isEmpty()) return List.of();
        List<ArchivedVideo> archived = new ArrayList<>();
        for (Map.Entry<String, JsonNode> entry : sources) {
            JsonNode video = entry.getValue(); String url = video.path("url").asText("");
            if (url.isBlank()) continue;
            String variant = entry.getKey();
            String fileName = artifactFileName(variant);
            Path target = versionDir(worldId, travelId).resolve(fileName);
            // A non-empty file from an earlier poll or run is reused, so retries download only
            // what is missing.
            if (!Files.isRegularFile(target) || Files.size(target) == 0) download(url, target);
            // The state comes from "status", then "state", and defaults to ready; resolution and
            // durationSec stay null when absent.
            archived.add(new ArchivedVideo(variant, relative(target), fileName,
                    blankTo(video.path("status").asText(video.path("state").asText(null)), "ready"),
                    video.path("resolution").asText(null),
                    video.hasNonNull("durationSec") ? video.path("durationSec").asDouble() : null));
        }
        return archived;
    }

    /**
     * Follows redirects by hand and validates each hop before connecting, then streams the body
     * into a temp file in the target directory and moves it into place. On any failure the temp
     * file is removed and an existing target is left as it was.
     */
    private void download(String source, Path target) throws IOException {
        URI uri;
        try { uri = URI.create(source); }
        catch (IllegalArgumentException e) { throw new IOException("Invalid artifact URL", e); }
        HttpURLConnection conn = null; Path tmp = null;
        int redirects = 0;
        try {
            while (true) {
                validateArtifactUri(uri);
                URL url = uri.toURL();
                conn = (HttpURLConnection) url.openConnection();
                // validateArtifactUri allows only https, so this is an HttpsURLConnection; a direct
                // connection checks again the address it actually connects to.
                HttpsURLConnection https = (HttpsURLConnection) conn;
                // Wraps the connection's own factory so the raw socket is checked at connect time
                // against the address it actually reaches.
                https.setSSLSocketFactory(new CheckedSocketFactory(https.getSSLSocketFactory()));
                // Redirects are turned off so that every Location is re-validated by
                // validateArtifactUri on the next pass of the loop.
                conn.setConnectTimeout(15_000); conn.setReadTimeout(120_000); conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", "MaxQuery-Citywalk-Artifact");
                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
                    // Post-increment lets the first five redirects through; the sixth sees
                    // redirects equal to 5 and throws.
                    if (redirects++ >= 5) throw new IOException("Artifact download exceeded redirect limit");
                    String location = conn.getHeaderField("Location");
                    if (location == null || location.isBlank()) throw new IOException("Artifact redirect missing Location");
                    // resolve handles relative Location values against the current URI.
                    URI next = uri.resolve(location);
                    conn.disconnect();
                    // Clearing conn keeps the finally block from disconnecting an already closed
                    // connection if validating the next hop throws.
                    conn = null;
                    uri = next;
                    continue;
                }
                if (status < 200 || status >= 300) throw new IOException("Artifact download HTTP " + status);
                break;
            }
            // The length is -1 when the server sends none, which passes this check; the streaming
            // count below still enforces the limit.
            long contentLength = conn.getContentLengthLong();
            if (contentLength > MAX_VIDEO_BYTES) {
                throw new IOException("Artifact exceeds 4GB limit");
            }
            Files.createDirectories(target.getParent());
            // The temp file sits in the target directory so the final move can be an atomic rename
            // on the same file system.
            tmp = Files.createTempFile(target.getParent(), ".citywalk-", ".part");
            try (InputStream in = conn.getInputStream(); OutputStream out = Files.newOutputStream(tmp)) {
                long total = 0; byte[] buffer = new byte[65536]; int read;
                while ((read = in.read(buffer)) >= 0) {
                    total += read;
                    if (total > MAX_VIDEO_BYTES) {
                        throw new IOException("Artifact exceeds 4GB limit");
                    }
                    out.write(buffer, 0, read);
                }
            }
            // Falls back to a plain replace where the file system cannot move atomically.
            try { Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
            catch (AtomicMoveNotSupportedException e) { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING); }
            // Nulling tmp after a successful move keeps the finally block from deleting the file
            // that is now the target.
            tmp = null;
        } finally {
            if (conn != null) conn.disconnect();
            if (tmp != null) Files.deleteIfExists(tmp);
        }
    }

    /**
     * Rejects non-HTTPS schemes and URIs without a host before any network access, then resolves
     * the host name.
     */
    static void validateArtifactUri(URI uri) throws IOException {
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new IOException("Artifact URL must use HTTPS");
        }
        // Every resolved address of the host is checked, and each redirect hop is re-validated
        // before connecting, so a redirect cannot reach loopback, link-local, site-local or IPv6
        // unique-local hosts. A DNS answer that changes after this check is caught by
        // CheckedSocketFactory on a direct connection; through a proxy, the proxy resolves the host.
        for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
            if (isPrivateAddress(address)) {
                throw new IOException("Artifact URL resolves to a private address");
            }
        }
    }

    /** Wildcard, loopback, link-local, site-local and IPv6 unique-local (fc00::/7) addresses. */
    public static boolean isPrivateAddress(InetAddress address) {
        // The last test masks the first IPv6 byte with 0xfe, so both the fc and fd prefixes match;
        // for fd12::1, 0xfd & 0xfe = 0xfc.
        return address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc;
    }

    /**
     * Gives HttpsURLConnection plain sockets that refuse to connect to a private address, then layers TLS
     * with the connection's own factory (same trust store, SNI and host name check). Only a direct
     * connection asks for these sockets; through an HTTP proxy the JDK opens the proxy socket itself and
     * only the TLS layering comes here.
     */
    private static final class CheckedSocketFactory extends SSLSocketFactory {
        /**
         * The connection's original factory, used for TLS layering and the cipher suite lists.
         */
        private final SSLSocketFactory tls;

        CheckedSocketFactory(SSLSocketFactory tls) { this.tls = tls; }

        /**
         * Returns an unconnected socket whose connect checks the target address. An unresolved
         * InetSocketAddress has a null address and goes straight to the plain connect.
         */
        @Override public Socket createSocket() {
            return new Socket() {
                @Override public void connect(SocketAddress endpoint, int timeout) throws IOException {
                    if (endpoint instanceof InetSocketAddress target && target.getAddress() != null
                            && isPrivateAddress(target.getAddress())) {
                        throw new IOException("Artifact URL resolves to a private address");
                    }
                    super.connect(endpoint, timeout);
                }
            };
        }

        /**
         * Layers TLS over the already checked socket using the original factory.
         */
        @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return tls.createSocket(socket, host, port, autoClose);
        }

        // A socket that resolves and connects on its own would skip the check; HttpsURLConnection asks
        // for one only as a fallback after TLS layering failed, and then reports that first error.
        @Override public Socket createSocket(String host, int port) throws IOException {
            throw new SocketException("Artifact connection must go through a checked socket");
        }

        /**
         * Delegates to the refusing overload, so no variant that takes a host name opens a socket
         * by itself.
         */
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return createSocket(host, port);
        }

        /**
         * The address-based overloads also end in the refusing overload.
         */
        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return createSocket(host.getHostAddress(), port);
        }

        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return createSocket(host.getHostAddress(), port);
        }

        @Override public String[] getDefaultCipherSuites() { return tls.getDefaultCipherSuites(); }

        @Override public String[] getSupportedCipherSuites() { return tls.getSupportedCipherSuites(); }
    }

    /**
     * Unwraps an optional "output" object and then an optional "data" field: {"output":{"data":X}}
     * and {"data":X} both give X, and a response with neither is returned as is.
     */
    private JsonNode unwrapData(JsonNode response) {
        JsonNode envelope = response.has("output") && response.path("output").isObject() ? response.path("output") : response;
        return envelope.has("data") ? envelope.path("data") : envelope;
    }

    /**
     * Creates the version directory if needed and replaces version.json atomically; it is
     * synchronized because the archive thread calls it outside the lock.
     */
    private synchronized void writeVersion(TravelVersion version) throws IOException {
        Path metadata = versionFile(version.worldId(), version.travelId());
        Files.createDirectories(metadata.getParent());
        SafeFileIo.atomicWriteString(metadata, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(version));
    }

    /**
     * Not synchronized; the async archive path reads version files outside the instance lock.
     */
    private TravelVersion readVersion(Path metadata) throws IOException {
        return mapper.readValue(Files.readString(metadata), TravelVersion.class);
    }

    /**
     * Copies every field except status, error and videos, and sets updatedAt to now. List.copyOf
     * makes the stored list unmodifiable and throws on a null list or a null element.
     */
    private TravelVersion withStatus(TravelVersion version, String status, String error, List<ArchivedVideo> videos) {
        return new TravelVersion(version.id(), version.versionNumber(), version.travelId(), version.worldId(), version.worldName(),
                version.model(), status, version.createdAt(), Instant.now().toString(), version.folderPath(), List.copyOf(videos), error);
    }

    /**
     * safeId allows only letters, digits, underscore and hyphen, up to 256 characters, so "../x"
     * fails with IllegalArgumentException before the startsWith check runs.
     */
    private Path projectDir(String worldId) throws IOException {
        String id = safeId(worldId, "worldId");
        Path root = workspaceService.getWorkspaceRootPath().resolve("multimodal").resolve("citywalk").normalize();
        Path dir = root.resolve(id).normalize();
        if (!dir.startsWith(root)) throw new IOException("Path traversal detected");
        return dir;
    }

    /**
     * The travelId is held to the same character rule as the worldId.
     */
    private Path versionDir(String worldId, String travelId) throws IOException {
        return projectDir(worldId).resolve("versions").resolve(safeId(travelId, "travelId"));
    }

    private Path versionFile(String worldId, String travelId) throws IOException {
        return versionDir(worldId, travelId).resolve("version.json");
    }

    /**
     * Paths are stored relative to the workspace root with forward slashes, so a Windows path a\b
     * is stored as a/b.
     */
    private String relative(Path path) { return workspaceService.getWorkspaceRootPath().relativize(path).toString().replace('\\', '/'); }
    private static String safeId(String value, String label) {
        if (value == null || !value.matches("[A-Za-z0-9_-]{1,256}")) throw new IllegalArgumentException("Invalid " + label);
        return value;
    }
    /**
     * Known variants map to fixed names; for any other variant, characters outside letters,
     * digits, underscore and hyphen are replaced, so "low res" becomes low_res.mp4.
     */
    private static String artifactFileName(String variant) {
        return switch (variant) {
            case "original" -> "original.mp4";
            case "withWatermark" -> "with-watermark.mp4";
            case "withInstruction" -> "with-instruction.mp4";
            case "withInstructionAndWatermark" -> "with-instruction-watermark.mp4";
            default -> variant.replaceAll("[^A-Za-z0-9_-]", "_") + ".mp4";
        };
    }
    /**
     * Treats both null and whitespace-only strings as missing.
     */
    private static String blankTo(String value, String fallback) { return value != null && !value.isBlank() ? value : fallback; }

    /**
     * A validated first-frame image as returned by inspectFirstFrame, with its detected MIME type,
     * extension and pixel size.
     */
    record FirstFrameAsset(byte[] bytes, String mime, String extension, int width, int height) {}
    public record ArchivedVideo(String variant, String localPath, String fileName, String state, String resolution, Double durationSec) {}
    /**
     * Serialized as version.json; the code above sets status to recording, processing, ready,
     * unavailable or failed, and folderPath and video paths are relative to the workspace root.
     */
    public record TravelVersion(String id, int versionNumber, String travelId, String worldId, String worldName,
                                String model, String status, String createdAt, String updatedAt,
                                String folderPath, List<ArchivedVideo> videos, String error) {}
}
