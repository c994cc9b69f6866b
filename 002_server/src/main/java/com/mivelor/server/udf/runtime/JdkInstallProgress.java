package com.mivelor.server.udf.runtime;

/** Phase reports during JDK install. */
public record JdkInstallProgress(
    String phase,
    long bytesDone,
    long bytesTotal,
    String message
) {}
