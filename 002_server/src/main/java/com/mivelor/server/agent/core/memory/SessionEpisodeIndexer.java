package com.mivelor.server.agent.core.memory;

import com.mivelor.server.agent.session.SessionPersistenceService;
import com.mivelor.server.workspace.WorkspaceService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * SDK {@link com.aliyun.odps.agentic.memory.index.SessionEpisodeIndexer} wired to
 * studio session storage. All indexing logic lives in the SDK base class.
 */
@Component
public class SessionEpisodeIndexer extends com.aliyun.odps.agentic.memory.index.SessionEpisodeIndexer {

    /**
     * sessions may be absent; the source then returns null from loadSession. No event broker is
     * passed, so the source's subscribe never delivers changes.
     */
    @Autowired
    public SessionEpisodeIndexer(WorkspaceService workspace,
                                 @Nullable SessionPersistenceService sessions) {
        super(new StudioSessionEpisodeSource(workspace, sessions, null));
    }
}
