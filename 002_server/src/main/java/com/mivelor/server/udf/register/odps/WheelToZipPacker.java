package com.mivelor.server.udf.register.odps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把本地 {@code .whl}（Python wheel）以同目录下带随机后缀的 {@code .zip} 形式暴露，供 MaxCompute 上传。
 *
 * <p>实现优先 {@link Files#createLink(Path, Path)} 硬链接；硬链接不可用时
 * fallback 到 {@link Files#copy(Path, Path, java.nio.file.CopyOption...)} 复制。</p>
 *
 * <p>使用模式：</p>
 * <pre>
 *   try (Packed p = WheelToZipPacker.pack(whlPath)) {
 *       // 上传 p.zipPath() 到 MaxCompute
 *   } // 临时 zip 自动删除
 * </pre>
 */
public final class WheelToZipPacker {

    private static final Logger log = LoggerFactory.getLogger(WheelToZipPacker.class);

    private WheelToZipPacker() {}

    /**
     * 把 {@code wheel} 暴露为临时 {@code .zip}。调用方负责对返回的 {@link Packed}
     * 做 try-with-resources 关闭（关闭时删除临时 zip）。
     */
    public static Packed pack(Path wheel) throws IOException {
        // A random UUID in the zip name keeps concurrent packs of the same wheel from colliding.
        Path zip = deriveZipPath(wheel);
        try {
            // A hard link avoids copying the bytes; it fails across filesystems or where links are
            // unsupported.
            Files.createLink(zip, wheel);
            return new Packed(zip);
        } catch (UnsupportedOperationException | IOException e) {
            log.info("hardlink unavailable for {} ({}); copying instead",
                    wheel, e.toString());
            // A failed link attempt may still have left a file at the zip path, so it is cleared
            // before copying.
            Files.deleteIfExists(zip);
            return packByCopyAt(wheel, zip);
        }
    }

    /** 强制走 copy 路径（绕开硬链接）。 */
    static Packed packByCopy(Path wheel) throws IOException {
        return packByCopyAt(wheel, deriveZipPath(wheel));
    }

    private static Packed packByCopyAt(Path wheel, Path zip) throws IOException {
        Files.deleteIfExists(zip);
        Files.copy(wheel, zip);
        return new Packed(zip);
    }

    private static Path deriveZipPath(Path wheel) {
        String name = wheel.getFileName().toString();
        // The suffix check ignores case, e.g. "pkg-1.0.WHL" becomes "pkg-1.0-<uuid>.zip"; a name
        // without ".whl" keeps its whole name as the stem.
        String stem = (name.toLowerCase().endsWith(".whl"))
                ? name.substring(0, name.length() - 4) : name;
        return wheel.resolveSibling(stem + "-" + UUID.randomUUID() + ".zip");
    }

    public static final class Packed implements AutoCloseable {
        private final Path zipPath;

        Packed(Path zipPath) {
            this.zipPath = zipPath;
        }

        public Path zipPath() { return zipPath; }

        @Override
        public void close() {
            try {
                Files.deleteIfExists(zipPath);
            } catch (IOException e) {
                log.warn("cleanup zip failed: {}", e.toString());
            }
        }
    }
}
