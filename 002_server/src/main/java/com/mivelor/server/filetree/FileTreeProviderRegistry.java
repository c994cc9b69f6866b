/*
 * Indexes the injected provider beans in a map keyed by each provider's source name, in injection
 * order.
 */
package com.mivelor.server.filetree;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/** Looks up the {@link FileTreeProvider} beans by their source name. */
@Component
public class FileTreeProviderRegistry {

  private final Map<String, FileTreeProvider> providers = new LinkedHashMap<>();

  public FileTreeProviderRegistry(List<FileTreeProvider> providers) {
    // When two providers share a source, the later one replaces the earlier but keeps the
    // earlier's map position.
    for (FileTreeProvider p : providers) {
      this.providers.put(p.source(), p);
    }
  }

  public FileTreeProvider get(String source) {
    FileTreeProvider p = providers.get(source);
    // An unknown or null source throws here instead of returning null.
    if (p == null) {
      throw FileTreeException.unknownSource(source);
    }
    return p;
  }
}
