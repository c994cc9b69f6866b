/*
 * Converts a PPTX file to a Keynote document by running an AppleScript through osascript that
 * opens the input in Keynote, saves it to the target path and closes it. convert first checks
 * isAvailable, which requires macOS plus a Keynote app bundle under /Applications. It then waits
 * up to 180 seconds for the process and maps each failure to a KeynoteException whose code is one
 * of the three public constants, so callers can tell an unavailable host, denied automation and
 * other failures apart.
 */
package com.mivelor.server.aigc;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 将 PPTX 转为 Keynote（.key）：调用本机 macOS Keynote 经 {@code osascript} AppleScript。
 * 仅 macOS 且已安装 Keynote 时可用；否则抛 {@link KeynoteException}（调用方降级为仅 PPTX）。
 */
@Service
public class KeynoteConversionService {

    private static final Logger log = LoggerFactory.getLogger(KeynoteConversionService.class);

    public static final String CODE_NOT_AVAILABLE       = "KEYNOTE_NOT_AVAILABLE";
    public static final String CODE_AUTOMATION_DENIED   = "KEYNOTE_AUTOMATION_DENIED";
    public static final String CODE_CONVERT_FAILED      = "KEYNOTE_CONVERT_FAILED";

    private static final long TIMEOUT_SECONDS = 180;

    /** macOS 且已安装 Keynote 时返回 true。 */
    public boolean isAvailable() {
        return isMacOs() && Files.isDirectory(Path.of("/Applications/Keynote.app"));
    }

    static boolean isMacOs() {
        return System.getProperty("os.name", "").toLowerCase().contains("mac");
    }

    /** 将 {@code pptxAbs} 转为 {@code keyAbs}（均为绝对路径）。失败抛 {@link KeynoteException}。 */
    public void convert(Path pptxAbs, Path keyAbs) {
        if (!isAvailable()) {
            throw new KeynoteException(CODE_NOT_AVAILABLE,
                "Keynote 不可用（仅 macOS 且需安装 Keynote），已降级为仅 PPTX");
        }
        String script = String.join("\n",
            "tell application \"Keynote\"",
            "  set doc to open POSIX file \"" + escape(pptxAbs.toString()) + "\"",
            "  save doc in POSIX file \"" + escape(keyAbs.toString()) + "\"",
            "  close doc saving no",
            "end tell");
        try {
            ProcessBuilder pb = new ProcessBuilder("osascript", "-e", script);
            // Merging stderr into stdout lets the single read below see AppleScript error text,
            // both for classification and for the failure message.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            boolean done = p.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!done) {
                // A timed-out run is killed and reported as CONVERT_FAILED.
                p.destroyForcibly();
                throw new KeynoteException(CODE_CONVERT_FAILED,
                    "Keynote 转换超时（" + TIMEOUT_SECONDS + "s）");
            }
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.exitValue() != 0) {
                // Output containing -1743 or "not authorized" is reported as AUTOMATION_DENIED;
                // any other non-zero exit becomes CONVERT_FAILED with at most 300 characters of
                // output.
                if (out.contains("-1743") || out.toLowerCase().contains("not authorized")) {
                    throw new KeynoteException(CODE_AUTOMATION_DENIED,
                        "系统「自动化」权限被拒：请到 系统设置 › 隐私与安全性 › 自动化 允许本应用控制 Keynote 后重试");
                }
                throw new KeynoteException(CODE_CONVERT_FAILED, "Keynote 转换失败: " + truncate(out, 300));
            }
            // A zero exit alone isn't taken as success; the target file must also exist.
            if (!Files.exists(keyAbs)) {
                throw new KeynoteException(CODE_CONVERT_FAILED, "Keynote 转换未产出 .key 文件");
            }
            log.info("[AIGC] keynote convert ok: {} -> {}", pptxAbs.getFileName(), keyAbs.getFileName());
        } catch (KeynoteException ke) {
            throw ke;
        } catch (Exception e) {
            throw new KeynoteException(CODE_CONVERT_FAILED, "Keynote 转换异常: " + e.getMessage());
        }
    }

    /** 转义 AppleScript 双引号字符串中的反斜杠与双引号。 */
    private static String escape(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // aren't doubled again; a path a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        String t = s.trim();
        // The text is trimmed before measuring, and anything longer than max is cut to max
        // characters plus an ellipsis.
        return t.length() <= max ? t : t.substring(0, max) + "…";
    }

    public static class KeynoteException extends RuntimeException {
        private final String code;
        public KeynoteException(String code, String message) {
            super(message);
            this.code = code;
        }
        public String getCode() { return code; }
    }
}
