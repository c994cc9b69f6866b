package com.mivelor.server.udf.register;

import com.aliyun.odps.Odps;

import java.util.Map;

/** Result of PreChecker.check(), carried into the register step. */
public record PreCheckContext(
        String resourceName,
        String functionName,
        boolean existsR,
        boolean existsF,
        String udfName,
        Map<String, String> localMd5ByRemoteName,
        Odps odps,
        RegisterManifest manifest,
        String mainClass
) {}
