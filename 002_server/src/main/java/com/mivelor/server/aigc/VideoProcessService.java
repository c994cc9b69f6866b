/*
 * Wraps the ffmpeg and ffprobe command-line tools for audio transcoding to WAV, first and last
 * frame grabs, video and audio concatenation, in-place loudness normalization, start trimming and
 * audio bitrate probing. Every ffmpeg call goes through one helper that prepends overwrite and
 * quiet-logging flags, creates the output's parent directory from the last argument and throws
 * IOException on a non-zero exit. Processes run synchronously with stdout and stderr merged and a
 * ten-minute wait. Whether ffmpeg is available is probed once and cached.
 */
package com.mivelor.server.aigc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * ffmpeg / ffprobe 封装：音频转 WAV、首尾帧、视频/音频拼接、响度归一、裁头、码率探测。
 */
@Service
public class VideoProcessService {

    private static final Logger log = LoggerFactory.getLogger(VideoProcessService.class);
    private static final long TIMEOUT_MINUTES = 10;

    /**
     * Null until the first probe; volatile so every thread sees the cached answer, though two
     * threads can both probe before it is set.
     */
    private volatile Boolean ffmpegAvailable;

    public boolean isFfmpegAvailable() {
        Boolean cached = ffmpegAvailable;
        if (cached == null) {
            try {
                // Any start failure, such as ffmpeg missing from PATH, counts as unavailable and
                // is cached as false, so it is not retried.
                cached = run(List.of("ffmpeg", "-version")).exit == 0;
            } catch (Exception e) {
                cached = false;
            }
            ffmpegAvailable = cached;
        }
        return cached;
    }

    /** 任意音频 → 16-bit PCM WAV，最多 maxSeconds 秒。 */
    public void transcodeAudioToWav(Path in, double maxSeconds, Path out) throws IOException {
        // -t caps output length, e.g. maxSeconds 30 becomes 30.000; -vn drops any video stream.
        ffmpeg("-i", in.toString(), "-t", seconds(maxSeconds), "-vn", "-acodec", "pcm_s16le", out.toString());
    }

    public void extractFirstFrame(Path video, Path out) throws IOException {
        ffmpeg("-i", video.toString(), "-frames:v", "1", out.toString());
    }

    public void extractLastFrame(Path video, Path out) throws IOException {
        // -sseof -0.5 seeks to half a second before the end of the input, and a single frame is
        // written to one image file.
        ffmpeg("-sseof", "-0.5", "-i", video.toString(), "-update", "1", "-frames:v", "1", out.toString());
    }

    public void concatVideos(List<Path> parts, Path out) throws IOException {
        // Both video and audio are re-encoded, to H.264 in yuv420p and AAC, rather than
        // stream-copied.
        concat(parts, out, List.of("-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac"));
    }

    public void concatAudio(List<Path> parts, Path out) throws IOException {
        concat(parts, out, List.of("-vn"));
    }

    /** 响度归一到 -14 LUFS，原地替换；成功返回 true。 */
    public boolean loudnessNormalize(Path file) throws IOException {
        String name = file.getFileName().toString();
        // The temporary output sits beside the original, so the later move stays within one
        // directory.
        Path tmp = file.resolveSibling("loudnorm-" + name);
        try {
            // Targets integrated loudness of -14 LUFS, true peak of -1.5 dBTP and loudness range
            // 11; -c:v copy passes any video through unchanged.
            ffmpeg("-i", file.toString(), "-af", "loudnorm=I=-14:TP=-1.5:LRA=11", "-c:v", "copy", tmp.toString());
            Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // The method returns true or throws; it has no path that returns false.
            return true;
        } finally {
            // Also runs after a successful move, when tmp is already gone; on failure it deletes
            // the partial output and leaves the original in place.
            Files.deleteIfExists(tmp);
        }
    }

    /** 去掉视频开头 seconds 秒（重新编码以保证从关键帧开始）。 */
    public void trimVideoStart(Path in, double seconds, Path out) throws IOException {
        // -ss placed before -i seeks the input, and re-encoding lets the output begin at a frame
        // that is not a keyframe in the source.
        ffmpeg("-ss", seconds(seconds), "-i", in.toString(), "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", out.toString());
    }

    public int probeAudioBitrateKbps(Path file) throws IOException {
        // Prints only the first audio stream's bit_rate, with no key or section wrapper, so
        // successful output is a bare integer in bits per second.
        Result r = run(List.of("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                "stream=bit_rate", "-of", "default=nw=1:nk=1", file.toString()));
        String text = r.output.trim();
        // A non-zero exit, empty output or any non-digit text all yield 0, which callers must read
        // as unknown.
        if (r.exit != 0 || text.isEmpty() || !text.chars().allMatch(Character::isDigit)) return 0;
        // Integer division to kilobits: 128000 gives 128, and anything under 1000 gives 0.
        return (int) (Long.parseLong(text) / 1000);
    }

    private void concat(List<Path> parts, Path out, List<String> codec) throws IOException {
        if (parts == null || parts.isEmpty()) throw new IllegalArgumentException("no input to concat");
        Path list = Files.createTempFile("ffconcat-", ".txt");
        try {
            StringBuilder sb = new StringBuilder();
            for (Path p : parts) {
                // Each path is written absolute, inside single quotes, and any embedded quote
                // becomes '\'' to fit the list's quoting.
                sb.append("file '").append(p.toAbsolutePath().toString().replace("'", "'\\''")).append("'\n");
            }
            Files.writeString(list, sb.toString(), StandardCharsets.UTF_8);
            // -safe 0 is needed for the list to accept absolute paths.
            List<String> args = new ArrayList<>(List.of("-f", "concat", "-safe", "0", "-i", list.toString()));
            args.addAll(codec);
            args.add(out.toString());
            ffmpeg(args.toArray(String[]::new));
        } finally {
            Files.deleteIfExists(list);
        }
    }

    private void ffmpeg(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-hide_banner", "-loglevel", "error"));
        cmd.addAll(List.of(args));
        // The output path is taken from the last argument, so every caller must put it last.
        Path out = Path.of(cmd.get(cmd.size() - 1));
        if (out.getParent() != null) Files.createDirectories(out.getParent());
        Result r = run(cmd);
        if (r.exit != 0) {
            log.warn("[ffmpeg] failed: {} → {}", cmd, r.output);
            throw new IOException("ffmpeg failed (exit " + r.exit + "): " + r.output.trim());
        }
    }

    private static String seconds(double s) {
        return String.format(Locale.ROOT, "%.3f", s);
    }

    private record Result(int exit, String output) {
    }

    private static Result run(List<String> cmd) throws IOException {
        // Stderr is merged into stdout so that one read drains both and the child cannot stall on
        // a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try {
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The timeout only starts once output reaches EOF, because readAllBytes blocks until
            // the process closes its streams.
            if (!p.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                p.destroyForcibly();
                throw new IOException("ffmpeg timed out: " + cmd);
            }
            return new Result(p.exitValue(), output);
        } catch (InterruptedException e) {
            // After killing the child, the interrupt flag is restored so the caller's thread can
            // still see it.
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }
}
