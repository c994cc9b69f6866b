/*
 * Adapts Spring resource pattern lookup into the resource callback that the parent loader takes.
 * For each pattern the parent asks for, the lambda resolves the matching Spring resources and
 * wraps each one as a manifest resource that opens its stream on demand and reports where it came
 * from. The no-arg constructor supplies a PathMatchingResourcePatternResolver, which resolves
 * classpath and file-system patterns.
 */
package com.mivelor.server.agent.skills.manifest;

import com.aliyun.odps.agentic.skill.manifest.ManifestResources;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * MaxQuery subclass of {@link com.aliyun.odps.agentic.skill.manifest.SkillManifestLoader}.
 *
 * <p>Adapts Spring's {@link ResourcePatternResolver#getResources(String)} to the SDK's
 * resource lookup callback.
 */
@Component
public class SkillManifestLoader extends com.aliyun.odps.agentic.skill.manifest.SkillManifestLoader {

    /** Default constructor. Creates its own resolver internally. */
    public SkillManifestLoader() {
        this(new PathMatchingResourcePatternResolver());
    }

    /** Constructor taking the resolver used to look up manifest resources. */
    public SkillManifestLoader(ResourcePatternResolver resolver) {
        // The parent calls this callback once per pattern it resolves. An IOException from
        // getResources is not caught here, so it passes back to the parent loader.
        super(pattern -> {
            List<ManifestResources.Resource> result = new ArrayList<>();
            for (Resource r : resolver.getResources(pattern)) {
                result.add(new ManifestResources.Resource() {
                    @Override public InputStream getInputStream() throws IOException {
                        return r.getInputStream();
                    }

                    @Override public String sourcePath() {
                        // Prefers the resource URL as the source path. Resources whose URL cannot
                        // be resolved fall back to their description string.
                        try { return r.getURL().toString(); }
                        catch (Exception ex) { return r.getDescription(); }
                    }
                });
            }
            return result;
        });
    }
}
