/*
 * Runs OCR through a PowerShell helper script that is extracted from a classpath resource into
 * workDir, and reports whether this host can use it. probe computes a capability once and caches
 * it: a non-Windows host fails straight away, and otherwise the helper runs with -Probe and its
 * output must contain "zh-". Both ocr and doProbe call provision first. provision rewrites the
 * script only when the resource hash no longer matches the stamp file or either file is missing.
 * Batch OCR passes the powershell command and the full image list to ProcessOcrSupport.runBatch in
 * a single call.
 */
package com.mivelor.server.knowledge.vision;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认 OCR：调用系统内置 WinRT Windows.Media.Ocr（{@code winrt-ocr.ps1}）。
 * <p>
 * helper 脚本从资源解压到 workDir。系统未装中文 OCR 语言包时 {@link #probe()} 不通过。
 */
public final class WinRtOcrProvider implements OcrProvider {

    private static final Logger log = LoggerFactory.getLogger(WinRtOcrProvider.class);

    private final Path workDir;
    /**
     * Null until the first probe finishes. It is volatile so the unlocked fast path in probe sees
     * a value that another thread wrote under the lock.
     */
    private volatile OcrCapability capability; // 探测结果缓存

    public WinRtOcrProvider(Path workDir) {
        this.workDir = workDir;
    }

    @Override
    public String name() {
        return "winrt";
    }

    @Override
    public OcrCapability probe() {
        // This is double-checked locking. The field is read once into a local, and only on null
        // does the code lock and re-check, so concurrent callers share one doProbe result. A
        // negative result is cached for the life of the instance as well, so a language pack
        // installed later is not seen by this instance.
        OcrCapability c = capability;
        if (c != null) return c;
        synchronized (this) {
            if (capability == null) {
                capability = doProbe();
            }
            return capability;
        }
    }

    @Override
    public List<OcrResult> ocr(List<Path> images) throws Exception {
        // provision runs on every call, so a deleted or changed script is restored before the
        // batch starts.
        Path script = provision();
        // 批量模式：单条 powershell 处理全部图片
        return ProcessOcrSupport.runBatch(List.of(
                "powershell", "-NoProfile", "-ExecutionPolicy", "Bypass",
                "-File", script.toString()), images);
    }

    private OcrCapability doProbe() {
        // The "" default means a missing os.name property counts as non-Windows instead of
        // throwing.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (!os.contains("win")) {
            return new OcrCapability(false, "非 Windows");
        }
        try {
            Path script = provision();
            // 跑 -Probe，stdout/stderr 写入文件后再读取
            Path probeOut = workDir.resolve("winrt-probe-out.txt");
            Process p = new ProcessBuilder(
                    "powershell", "-NoProfile", "-ExecutionPolicy", "Bypass",
                    "-File", script.toString(), "-Probe")
                    .redirectErrorStream(true)
                    .redirectOutput(probeOut.toFile())
                    .start();
            boolean done = p.waitFor(60, TimeUnit.SECONDS);
            // The placeholder text is used both on timeout and when the process finished without
            // creating the output file.
            String out = done && Files.exists(probeOut) ? Files.readString(probeOut) : "(probe timeout)";
            if (!done) {
                // A timed-out helper is killed before returning, so it does not keep running past
                // the probe.
                p.destroyForcibly();
                return new OcrCapability(false, "WinRT 探测超时");
            }
            // helper 自身异常 ≠ 没装语言包；别被误判为缺包。
            if (p.exitValue() != 0) {
                return new OcrCapability(false, "WinRT 探测失败: " + out.strip());
            }
            // helper 输出扫语言列表：含 zh- 才算就绪
            if (!out.contains("zh-")) {
                return new OcrCapability(false, "系统未安装中文 OCR 语言包（设置 → 语言和区域 → 添加中文）");
            }
            return new OcrCapability(true, null);
        } catch (Exception e) {
            // Any exception from provisioning, process start or reading the output becomes a
            // negative capability instead of propagating; a null message shows up as the text
            // "null".
            return new OcrCapability(false, "helper 不可用: " + e.getMessage());
        }
    }

    /** 解压脚本到 workDir（hash 未变且文件在 → 跳过） */
    private Path provision() throws Exception {
        Files.createDirectories(workDir);
        Path target = workDir.resolve("winrt-ocr.ps1");
        Path stamp = workDir.resolve("winrt-ocr.srcsha");
        // When this hash is null, the up-to-date check below can never pass and no stamp is
        // written, so every call copies the script again.
        String srcHash = VisionOcrProvider.hashResource("/ocr/winrt-ocr.ps1");
        if (srcHash != null && Files.isRegularFile(target) && Files.isRegularFile(stamp)
                && Files.readString(stamp).strip().equals(srcHash)) {
            return target;
        }
        try (InputStream in = getClass().getResourceAsStream("/ocr/winrt-ocr.ps1")) {
            if (in == null) {
                throw new IllegalStateException("OCR 脚本资源缺失");
            }
            // The script is written before the stamp. A failure between the two steps leaves an
            // old or missing stamp, and the next call copies the script again rather than reusing
            // it.
            VisionOcrProvider.atomicCopy(in, target);
            if (srcHash != null) {
                Files.writeString(stamp, srcHash);
            }
            log.info("[OCR] WinRT 脚本就位: {}", target);
            return target;
        }
    }
}
