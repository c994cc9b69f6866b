package com.mivelor.server.udf.register;

import java.nio.file.Path;

/**
 * 把 {@code WHEEL} 项的原始 {@code .whl} 文件名映射到 ODPS RESOURCE_NAME（.zip）。
 */
public final class WheelResourceNaming {

    private WheelResourceNaming() {}

    /**
     * 把 {@code .whl} 文件名（或含目录前缀的路径）派生为 ODPS RESOURCE_NAME。
     * 仅取 basename，去掉 {@code .whl} 后缀；结果不以 {@code .zip} 结尾时追加 {@code .zip}。
     */
    public static String derivedName(String wheelFileNameOrPath) {
        String base = Path.of(wheelFileNameOrPath).getFileName().toString();
        // Example: "a/b/x-1.0.whl" gives "x-1.0.zip", and "x.zip.whl" gives "x.zip", with no
        // second ".zip" appended.
        String stem = base.endsWith(".whl") ? base.substring(0, base.length() - 4) : base;
        return stem.endsWith(".zip") ? stem : stem + ".zip";
    }
}
