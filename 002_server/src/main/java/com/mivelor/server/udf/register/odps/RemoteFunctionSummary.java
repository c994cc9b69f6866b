package com.mivelor.server.udf.register.odps;

import java.util.List;

/** 远端 Function 的最小只读视图（不暴露 SDK 类型）。 */
public record RemoteFunctionSummary(
        String name,
        String classPath,
        List<String> resources,
        String owner,
        long createdTimeMs
) {}
