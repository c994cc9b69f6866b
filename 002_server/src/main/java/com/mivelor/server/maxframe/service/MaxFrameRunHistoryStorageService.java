/*
 * Persists one run history entity by passing it straight to the repository's insert, with no
 * checks or changes of its own.
 */
package com.mivelor.server.maxframe.service;

import com.mivelor.server.maxframe.storage.MaxFrameRunHistoryEntity;
import com.mivelor.server.maxframe.storage.MaxFrameRunHistoryRepository;

import org.springframework.stereotype.Service;

/** Writes run history rows. */
@Service
public class MaxFrameRunHistoryStorageService {
    private final MaxFrameRunHistoryRepository repository;

    public MaxFrameRunHistoryStorageService(MaxFrameRunHistoryRepository repository) {
        this.repository = repository;
    }

    /**
     * Each call adds a new row, so recording the same id twice is rejected by the table's primary
     * key instead of updating the row.
     */
    public void record(MaxFrameRunHistoryEntity entity) {
        repository.insert(entity);
    }
}
