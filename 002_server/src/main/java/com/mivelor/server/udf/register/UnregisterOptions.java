package com.mivelor.server.udf.register;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 反注册选项。{@code dropResource} 三态：
 *
 * <ul>
 *   <li>缺省（未传）= {@code dropResource=true}（默认跟删 ODPS resource）</li>
 *   <li>{@code dropResource=false} → 保留 ODPS resource</li>
 *   <li>{@code dropResource=true}  → 显式跟删（与缺省等价）</li>
 * </ul>
 *
 * <p>{@link #dropResourceOrTrue()} 统一处理 null → true。
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record UnregisterOptions(Boolean dropResource) {

    public boolean dropResourceOrTrue() {
        // A missing value means drop the resource; only an explicit false keeps it.
        return dropResource == null || dropResource;
    }

    public static UnregisterOptions defaults() {
        return new UnregisterOptions(true);
    }
}
