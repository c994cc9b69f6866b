/*
 * Passes reads and saves straight to ImageGenConfigRepository, so the single-latest-row and
 * key-encryption rules there apply unchanged.
 */
package com.mivelor.server.imagegen;

import org.springframework.stereotype.Service;

@Service
public class ImageGenConfigService {

    private final ImageGenConfigRepository repository;

    public ImageGenConfigService(ImageGenConfigRepository repository) {
        this.repository = repository;
    }

    public ImageGenConfig getLatest() {
        return repository.findLatest();
    }

    public ImageGenConfig save(ImageGenConfig config) {
        return repository.save(config);
    }
}
