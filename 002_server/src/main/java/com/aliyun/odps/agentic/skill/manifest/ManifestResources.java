package com.aliyun.odps.agentic.skill.manifest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Finds the resources that match a location pattern, such as {@code classpath*:skills/&#42;/SKILL.md}. */
@FunctionalInterface
public interface ManifestResources {

    /**
     * The loader reads each result's stream whole as UTF-8 and keeps its sourcePath on the
     * manifest.
     */
    List<Resource> find(String pattern) throws IOException;

    /** One found resource. */
    interface Resource {
        InputStream getInputStream() throws IOException;

        String sourcePath();
    }
}
