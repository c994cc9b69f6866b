/*
 * Spring component that builds the shared vision capability resolver from three inputs: a probe, a
 * preferences adapter that forwards get and set calls to the repository, and a force setting that
 * defaults to "auto". Spring calls close on container shutdown.
 */
package com.mivelor.server.agent.core.profile;

import com.mivelor.server.agent.llm.VisionCapabilityProbe;
import com.mivelor.server.repository.PreferenceRepository;

import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring-bound view over the shared vision capability resolver.
 * Supplies the server wiring (the
 * {@link com.mivelor.server.agent.llm.VisionCapabilityProbe} and an adapter
 * over {@link PreferenceRepository}); closes the resolver on shutdown.
 */
@Component
public class ModelVisionCapabilityResolver
    extends com.aliyun.odps.agentic.config.ModelVisionCapabilityResolver {

    public ModelVisionCapabilityResolver(
            VisionCapabilityProbe probe,
            PreferenceRepository preferenceRepository,
            @Value("${agent.multimodal.force-capability:auto}") String force) {
        // A null repository passes null preferences to the superclass instead of an adapter.
        super(probe,
                preferenceRepository == null ? null :
                        new com.aliyun.odps.agentic.config.ModelVisionCapabilityResolver.Preferences() {
                            @Override
                            public String get(String key) {
                                return preferenceRepository.get(key);
                            }

                            @Override
                            public void set(String key, String value) {
                                preferenceRepository.set(key, value);
                            }
                        },
                force);
    }

    @Override
    @PreDestroy
    public void close() {
        super.close();
    }
}
