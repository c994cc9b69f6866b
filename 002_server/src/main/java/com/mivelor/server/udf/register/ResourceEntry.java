package com.mivelor.server.udf.register;

import java.nio.file.Path;

/**
 * manifest 单个 UDF 资源条目（JAR / FILE / WHEEL）。
 *
 * <ul>
 *   <li>{@code type ∈ {JAR, FILE, WHEEL}}</li>
 *   <li>{@code path} — 资源文件路径</li>
 *   <li>{@code sha256} — 文件 sha256</li>
 *   <li>{@code sizeBytes} — 字节大小</li>
 *   <li>{@code main} — 是否主资源</li>
 * </ul>
 *
 * <p>远端名由 {@link #derivedRemoteName(String)} 派生：
 * <ul>
 *   <li>{@code JAR&&main}  → {@code <udf>.jar}</li>
 *   <li>{@code FILE&&main} → {@code <udf>.py}</li>
 *   <li>{@code WHEEL}      → {@code <base>.zip}（{@code WheelResourceNaming.derivedName}）</li>
 *   <li>{@code JAR&&!main} → basename(path) 原名</li>
 * </ul>
 */
public record ResourceEntry(String type, String path, String sha256, long sizeBytes, boolean main) {

    /**
     * 派生 ODPS 远端 {@code RESOURCE_NAME}。
     *
     * @param udfName 用户起的 UDF 名（&lt;udf_name&gt;）；仅 JAR/FILE main 项使用
     */
    public String derivedRemoteName(String udfName) {
        // The basename is computed for every type but is used only by non-main JAR and by WHEEL.
        String base = Path.of(path).getFileName().toString();
        return switch (type) {
            // A main JAR is renamed after the UDF, so different UDFs never share a main jar name;
            // other JARs keep their file name.
            case "JAR"   -> main ? udfName + ".jar" : base;
            case "FILE"  -> {
                if (!main) {
                    throw new IllegalStateException("FILE must be main");
                }
                yield udfName + ".py";
            }
            case "WHEEL" -> {
                if (main) {
                    throw new IllegalStateException("WHEEL cannot be main");
                }
                yield WheelResourceNaming.derivedName(base);
            }
            // Unknown types, a non-main FILE and a main WHEEL all throw, so a manifest has to obey
            // these rules before register starts.
            default -> throw new IllegalStateException("unknown type: " + type);
        };
    }
}
