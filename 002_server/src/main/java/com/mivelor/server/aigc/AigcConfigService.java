/*
 * Thin Spring service that passes reads and saves of the AIGC config straight to
 * AigcConfigRepository, adding no checks or caching.
 */
package com.mivelor.server.aigc;

import org.springframework.stereotype.Service;

@Service
public class AigcConfigService {

    private final AigcConfigRepository repository;

    public AigcConfigService(AigcConfigRepository repository) {
        this.repository = repository;
    }

    public AigcConfig getLatest() {
        return repository.findLatest();
    }

    public AigcConfig save(AigcConfig config) {
        return repository.save(config);
    }
}
