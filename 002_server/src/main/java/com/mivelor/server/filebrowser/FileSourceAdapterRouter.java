/*
 * Routes every FileSourceAdapter call to one of three backing adapters. For calls that carry a
 * connection id, forConnection picks the adapter once per call and passes all arguments through
 * unchanged. Upload task calls carry only a task id, so cancelUpload and getUploadStatus route by
 * its prefix instead. Marked @Primary, so Spring injects this router wherever a single
 * FileSourceAdapter is requested and other implementations also exist.
 */
package com.mivelor.server.filebrowser;

import com.mivelor.server.service.ConnectionService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * 文件源适配器路由：FS 表 / OSS / 本地文件系统按 connection 分发。
 */
@Component
@Primary
public class FileSourceAdapterRouter implements FileSourceAdapter {

    private static final Logger log = LoggerFactory.getLogger(FileSourceAdapterRouter.class);

    private final FsTableSourceAdapter fsAdapter;
    private final OssFileSourceAdapter ossAdapter;
    private final LocalFsSourceAdapter localFsAdapter;
    private final ConnectionService connectionService;

    public FileSourceAdapterRouter(FsTableSourceAdapter fsAdapter,
                                   ConnectionService connectionService,
                                   LocalFsSourceAdapter localFsAdapter) {
        this.fsAdapter = fsAdapter;
        this.connectionService = connectionService;
        // The OSS adapter is built here from the shared ConnectionService rather than injected, so
        // this router holds the only instance. Cancel and status calls for "oss-" task ids reach
        // that same object.
        this.ossAdapter = new OssFileSourceAdapter(connectionService);
        this.localFsAdapter = localFsAdapter;
    }

    /**
     * The order of checks matters. The literal "local-fs" is tested first, so that id never
     * reaches isObjectStorageConnection. The null guard keeps a null id away from
     * ConnectionService and sends it to the FS table adapter. Any id the service does not report
     * as object storage also falls through to fsAdapter.
     */
    private FileSourceAdapter forConnection(String connectionId) {
        if ("local-fs".equals(connectionId)) {
            return localFsAdapter;
        }
        if (connectionId != null && connectionService.isObjectStorageConnection(connectionId)) {
            return ossAdapter;
        }
        return fsAdapter;
    }

    @Override
    public List<FileBrowserRoot> listRoots(String connectionId, String project) {
        // Each delegating method re-resolves the adapter and forwards connectionId unchanged, so
        // the chosen adapter sees the same id used for routing.
        return forConnection(connectionId).listRoots(connectionId, project);
    }

    @Override
    public ListEntriesResponse listEntries(String connectionId, String project, String rootId,
                                           String parentPath, String afterEntryType,
                                           String afterName, int pageSize) {
        return forConnection(connectionId).listEntries(connectionId, project, rootId, parentPath,
                afterEntryType, afterName, pageSize);
    }

    @Override
    public ListEntriesResponse listEntries(String connectionId, String project, String rootId,
                                           String parentPath, String afterEntryType,
                                           String afterName, int pageSize,
                                           ListEntriesOptions options) {
        // This overload forwards the options object as-is; the routing decision is identical to
        // the plain listEntries.
        return forConnection(connectionId).listEntries(connectionId, project, rootId, parentPath,
                afterEntryType, afterName, pageSize, options);
    }

    @Override
    public FileBrowserEntry getEntry(String connectionId, String project, String rootId, String path) {
        return forConnection(connectionId).getEntry(connectionId, project, rootId, path);
    }

    @Override
    public BlobRefInfo resolveBlobRef(String connectionId, String project, String rootId, String path) {
        return forConnection(connectionId).resolveBlobRef(connectionId, project, rootId, path);
    }

    @Override
    public void createDirectory(String connectionId, String project, String rootId, String path) {
        forConnection(connectionId).createDirectory(connectionId, project, rootId, path);
    }

    @Override
    public void renameEntry(String connectionId, String project, String rootId,
                            String oldPath, String newPath, long version) {
        forConnection(connectionId).renameEntry(connectionId, project, rootId, oldPath, newPath, version);
    }

    @Override
    public void deleteEntry(String connectionId, String project, String rootId,
                            String path, long version) {
        forConnection(connectionId).deleteEntry(connectionId, project, rootId, path, version);
    }

    @Override
    public String uploadEntries(String connectionId, String project, String rootId,
                                String parentPath, List<UploadFileInfo> files) {
        return forConnection(connectionId).uploadEntries(connectionId, project, rootId, parentPath, files);
    }

    @Override
    public String uploadEntries(String connectionId, String project, String rootId,
                                String parentPath, List<UploadFileInfo> files, boolean overwrite) {
        return forConnection(connectionId).uploadEntries(connectionId, project, rootId, parentPath, files, overwrite);
    }

    @Override
    public void createRoot(String connectionId, String project, String storeName, String mode) {
        forConnection(connectionId).createRoot(connectionId, project, storeName, mode);
    }

    /**
     * Task ids starting with "oss-" or "local-" go to those adapters. Any other id, including
     * null, goes to fsAdapter. Those prefixes must match the ids the adapters hand back from
     * uploadEntries.
     */
    @Override
    public void cancelUpload(String taskId) {
        if (taskId != null && taskId.startsWith("oss-")) {
            ossAdapter.cancelUpload(taskId);
        } else if (taskId != null && taskId.startsWith("local-")) {
            localFsAdapter.cancelUpload(taskId);
        } else {
            fsAdapter.cancelUpload(taskId);
        }
    }

    @Override
    public UploadTaskStatus getUploadStatus(String taskId) {
        // Uses the same prefix routing as cancelUpload; the two methods must stay in step or
        // status and cancel would reach different adapters.
        if (taskId != null && taskId.startsWith("oss-")) {
            return ossAdapter.getUploadStatus(taskId);
        }
        if (taskId != null && taskId.startsWith("local-")) {
            return localFsAdapter.getUploadStatus(taskId);
        }
        return fsAdapter.getUploadStatus(taskId);
    }
}
