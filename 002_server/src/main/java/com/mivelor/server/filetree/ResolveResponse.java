package com.mivelor.server.filetree;

import java.util.List;

/** One node plus its ancestors, root-first (the root itself excluded). */
public record ResolveResponse(TreeNodeDto node, List<TreeNodeDto> ancestors) {}
