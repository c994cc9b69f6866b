/*
 * Function name, language, main class and the resources to upload, main entry first.
 */
package com.mivelor.server.udf.register;

import java.util.List;

public record RegisterManifest(
        String functionName,
        String language,
        String mainClass,
        List<ResourceEntry> resources
) {}
