/*
 * Caller choices for a registration, each flag nullable so that absent JSON fields mean false;
 * NON_NULL keeps nulls out of serialized output.
 */
package com.mivelor.server.udf.register;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record RegisterOptions(
        Boolean forceUpdate,        // default false
        Boolean dryRun,             // default false
        String resourceNameOverride,
        Boolean verify              // default false
) {
    /**
     * A null and a false flag both read as false here.
     */
    public boolean forceUpdateOrFalse() { return forceUpdate != null && forceUpdate; }
    public boolean dryRunOrFalse()      { return dryRun      != null && dryRun;      }
    public boolean verifyOrFalse()      { return verify      != null && verify;      }

    public static RegisterOptions defaults() { return new RegisterOptions(false, false, null, false); }
}
