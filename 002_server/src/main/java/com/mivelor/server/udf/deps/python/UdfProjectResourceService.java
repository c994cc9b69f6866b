/*
 * Maintains the per-project pool of wheel resources, kept as repository rows plus server and debug
 * wheel files on disk, with draft links counted in a separate reference repository. listPool pairs
 * each row with its current reference count. unlink and gcIfOrphan drop a row and its files once
 * no draft refers to it, while deletePoolEntry drops row, links and files regardless.
 * uploadPoolEntry pushes the server wheel to ODPS as a WHEEL resource, stamps the upload time and
 * returns the re-read entry.
 */
package com.mivelor.server.udf.deps.python;

import com.aliyun.odps.Odps;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.udf.register.ResourceEntry;
import com.mivelor.server.udf.register.odps.OdpsResourceService;
import com.mivelor.server.udf.storage.UdfDraftResourceRefRepository;
import com.mivelor.server.udf.storage.UdfFileSystemLayout;
import com.mivelor.server.udf.storage.UdfProjectResourceEntity;
import com.mivelor.server.udf.storage.UdfProjectResourceRepository;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Application-level orchestration for the per-project UDF resource pool.
 * Thin wrapper over {@link UdfProjectResourceRepository} +
 * {@link UdfDraftResourceRefRepository} that shapes the pool snapshot.
 */
@Service
public class UdfProjectResourceService {

  private static final org.slf4j.Logger log =
      org.slf4j.LoggerFactory.getLogger(UdfProjectResourceService.class);

  private final UdfProjectResourceRepository resourceRepo;
  private final UdfDraftResourceRefRepository refRepo;
  private final UdfFileSystemLayout layout;
  private final ConnectionService connections;
  private final OdpsResourceService odpsResources;

  public UdfProjectResourceService(
      UdfProjectResourceRepository resourceRepo,
      UdfDraftResourceRefRepository refRepo,
      UdfFileSystemLayout layout,
      ConnectionService connections,
      OdpsResourceService odpsResources) {
    this.resourceRepo = resourceRepo;
    this.refRepo = refRepo;
    this.layout = layout;
    this.connections = connections;
    this.odpsResources = odpsResources;
  }

  /**
   * Flattened pool entry, combining the resource row with the number of
   * drafts that currently reference it.
   */
  public record PoolEntry(
      long id,
      String resourceName,
      String packageName,
      String packageVersion,
      String pypiSpec,
      String kind,
      String sha256,
      long sizeBytes,
      Long uploadedAt,
      int refCount) {
    /**
     * A null uploadedAt means the wheel has not yet been pushed to ODPS.
     */
    public boolean uploaded() {
      return uploadedAt != null;
    }
  }

  /**
   * One count query per row, so a project with N resources costs N + 1 repository calls.
   */
  public List<PoolEntry> listPool(String connectionId, String projectName) {
    List<UdfProjectResourceEntity> entities = resourceRepo.findByProject(connectionId, projectName);
    List<PoolEntry> result = new java.util.ArrayList<>(entities.size());
    for (UdfProjectResourceEntity e : entities) {
      int refCount = refRepo.countByResource(e.id());
      result.add(new PoolEntry(
          e.id(),
          e.resourceName(),
          e.packageName(),
          e.packageVersion(),
          e.pypiSpec(),
          e.kind(),
          e.sha256(),
          e.sizeBytes(),
          e.uploadedAt(),
          refCount));
    }
    return result;
  }

  /** Unlink a pool resource from a draft, and GC the pool row if it is now orphaned. */
  public void unlink(String draftId, long resourceId) {
    // The link is removed first so the orphan check no longer counts this draft.
    refRepo.delete(draftId, resourceId);
    gcIfOrphan(resourceId);
  }

  public void deletePoolEntry(long resourceId) {
    // Files are deleted while the row, which holds their paths, still exists; links go before the
    // row itself.
    resourceRepo.findById(resourceId).ifPresent(this::deleteWheelFiles);
    refRepo.deleteByResource(resourceId);
    resourceRepo.deleteById(resourceId);
  }

  /**
   * If the resource is no longer referenced by any draft, remove both the pool
   * row and its on-disk wheel files.
   */
  public void gcIfOrphan(long resourceId) {
    // Any remaining reference keeps both the row and its files.
    if (refRepo.countByResource(resourceId) > 0) {
      return;
    }
    resourceRepo.findById(resourceId).ifPresent(this::deleteWheelFiles);
    // Runs even when no row was found.
    resourceRepo.deleteById(resourceId);
  }

  public PoolEntry uploadPoolEntry(long resourceId) {
    UdfProjectResourceEntity entry = resourceRepo.findById(resourceId)
        .orElseThrow(() -> new IllegalArgumentException("pool resource not found: " + resourceId));
    // Only the server wheel is uploaded; a row without one cannot be pushed.
    if (entry.serverWheelPath() == null || entry.serverWheelPath().isBlank()) {
      throw new IllegalStateException("pool resource has no server wheel: " + entry.resourceName());
    }

    Odps odps = connections.getClient(entry.connectionId());
    // Sets the default project on the client returned for the connection so the resource calls
    // below address the entry's project.
    odps.setDefaultProject(entry.projectName());
    ResourceEntry wheel = new ResourceEntry(
        "WHEEL",
        entry.serverWheelPath(),
        entry.sha256() == null ? "" : entry.sha256(),
        entry.sizeBytes(),
        false);
    // Existence decides between updating the named resource and creating it.
    if (odpsResources.exists(odps, entry.resourceName())) {
      odpsResources.update(odps, entry.resourceName(), wheel);
    } else {
      odpsResources.create(odps, entry.resourceName(), wheel);
    }
    // Stamped only after create or update returns; an exception from ODPS leaves uploadedAt
    // unchanged.
    resourceRepo.stampUploaded(resourceId, System.currentTimeMillis());

    // Re-read so the returned entry carries the stored timestamp and a fresh reference count.
    UdfProjectResourceEntity refreshed = resourceRepo.findById(resourceId).orElseThrow();
    return new PoolEntry(
        refreshed.id(),
        refreshed.resourceName(),
        refreshed.packageName(),
        refreshed.packageVersion(),
        refreshed.pypiSpec(),
        refreshed.kind(),
        refreshed.sha256(),
        refreshed.sizeBytes(),
        refreshed.uploadedAt(),
        refRepo.countByResource(resourceId));
  }

  private void deleteWheelFiles(UdfProjectResourceEntity e) {
    deleteFileQuietly(e.serverWheelPath());
    deleteFileQuietly(e.debugWheelPath());
  }

  /**
   * Null or blank paths are skipped. I/O errors and runtime errors such as an invalid path are
   * only logged, so callers go on to delete the repository rows.
   */
  private void deleteFileQuietly(String path) {
    if (path == null || path.isBlank()) {
      return;
    }
    try {
      java.nio.file.Path file = java.nio.file.Paths.get(path);
      java.nio.file.Files.deleteIfExists(file);
    } catch (java.io.IOException | RuntimeException ex) {
      log.warn("Failed to delete UDF wheel file {}: {}", path, ex.toString());
    }
  }
}
