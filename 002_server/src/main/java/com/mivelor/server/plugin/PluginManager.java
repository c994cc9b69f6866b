/*
 * Keeps in-memory registries of auth, data source, object storage and vector store providers, and
 * manages plugins loaded from jar files. When the container calls initialize, built-in providers
 * injected by Spring are registered first, then every jar in the plugins directory is scanned with
 * ServiceLoader. Each plugin gets its own context, through which it can register auth providers
 * and look up Spring beans. Unloading a plugin, whether singly or for all plugins at shutdown,
 * removes only the auth provider ids recorded in that plugin's context, then closes its class
 * loader. All registries are concurrent maps keyed by provider or plugin id.
 */
package com.mivelor.server.plugin;

import com.mivelor.server.plugin.objectstorage.ObjectStorageProvider;
import com.mivelor.server.plugin.vectorstore.VectorStoreProvider;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Plugin manager for discovering and loading plugins.
 * Handles plugin lifecycle and provider registration.
 */
@Service
public class PluginManager {

    private static final Logger logger = LoggerFactory.getLogger(PluginManager.class);

    /**
     * A folder named plugins inside a hidden folder in the user's home directory, fixed when the
     * manager is constructed.
     */
    private final Path pluginsDir;
    /**
     * Keyed by Plugin.getId(); for a given id, the plugin loaded first is kept.
     */
    private final Map<String, LoadedPlugin> loadedPlugins = new ConcurrentHashMap<>();
    /**
     * Holds built-in and plugin auth providers together in one map, so a later registration under
     * the same id replaces the earlier one.
     */
    private final Map<String, AuthProviderExtension> authProviders = new ConcurrentHashMap<>();
        private final Map<String, DataSourceProvider> dataSourceProviders = new ConcurrentHashMap<>();
        private final Map<String, ObjectStorageProvider> objectStorageProviders = new ConcurrentHashMap<>();
        private final Map<String, VectorStoreProvider> vectorStoreProviders = new ConcurrentHashMap<>();

    /**
     * Used both to register built-ins at startup and to stop plugins from registering an auth id
     * that a built-in already uses.
     */
    private final List<AuthProviderExtension> builtinAuthProviders;
    private final List<DataSourceProvider> builtinDataSourceProviders;
        private final List<ObjectStorageProvider> builtinObjectStorageProviders;
        private final List<VectorStoreProvider> builtinVectorStoreProviders;

    /**
     * Field-injected, so it is only set after construction; getService relies on it.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * With required = false, Spring passes null when no bean of a type exists, so each null is
     * replaced by an empty list and the loops in initialize need no null checks.
     */
    public PluginManager(
            @Autowired(required = false) List<AuthProviderExtension> builtinAuthProviders,
            @Autowired(required = false) List<DataSourceProvider> builtinDataSourceProviders,
                        @Autowired(required = false) List<ObjectStorageProvider> builtinObjectStorageProviders,
                        @Autowired(required = false) List<VectorStoreProvider> builtinVectorStoreProviders) {
        this.pluginsDir = Paths.get(System.getProperty("user.home"), ".maxquery", "plugins");
        this.builtinAuthProviders = builtinAuthProviders != null ? builtinAuthProviders : List.of();
        this.builtinDataSourceProviders = builtinDataSourceProviders != null ? builtinDataSourceProviders : List.of();
                this.builtinObjectStorageProviders = builtinObjectStorageProviders != null ? builtinObjectStorageProviders : List.of();
                this.builtinVectorStoreProviders = builtinVectorStoreProviders != null ? builtinVectorStoreProviders : List.of();
    }

    /**
     * If the directory cannot be created, the error is only logged, and loadAllPlugins then finds
     * no directory and loads nothing.
     */
    @PostConstruct
    public void initialize() {
        logger.info("Initializing plugin manager...");

        // Create plugins directory
        try {
            Files.createDirectories(pluginsDir);
            logger.info("Plugin directory: {}", pluginsDir);
        } catch (IOException e) {
            logger.error("Failed to create plugins directory", e);
        }

        // Register built-in providers (Spring injected)
        for (AuthProviderExtension provider : builtinAuthProviders) {
            // A null context marks the provider as built-in, so it skips the built-in id check and
            // is not tracked for unloading.
            registerAuthProvider(provider, null);
        }
        for (DataSourceProvider provider : builtinDataSourceProviders) {
            registerDataSourceProvider(provider);
        }
        for (ObjectStorageProvider provider : builtinObjectStorageProviders) {
            registerObjectStorageProvider(provider);
        }
        for (VectorStoreProvider provider : builtinVectorStoreProviders) {
            registerVectorStoreProvider(provider);
        }

        // Scan and load external plugins
        loadAllPlugins();

        logger.info("Plugin manager initialized. Loaded {} plugins, {} auth providers, {} data source providers, {} object storage providers, {} vector store providers",
                loadedPlugins.size(), authProviders.size(), dataSourceProviders.size(), objectStorageProviders.size(), vectorStoreProviders.size());
    }

    @PreDestroy
    public void shutdown() {
        logger.info("Shutting down plugin manager...");

        // Unload all plugins
        for (String pluginId : new ArrayList<>(loadedPlugins.keySet())) {
            unloadPlugin(pluginId);
        }
    }

    /**
     * Load all plugins from the plugins directory.
     */
    private void loadAllPlugins() {
        // Guards against the directory being absent, for example after createDirectories failed.
        if (!Files.exists(pluginsDir)) {
            return;
        }

        try (Stream<Path> paths = Files.list(pluginsDir)) {
            // Files.list is not recursive, so the data subfolder is ignored, and the suffix match
            // is case-sensitive, so a file ending in ".JAR" is skipped. Listing order is
            // unspecified, which decides which jar wins when two jars provide the same plugin id.
            paths.filter(p -> p.toString().endsWith(".jar"))
                    .forEach(this::loadPluginFromJar);
        } catch (IOException e) {
            logger.error("Failed to list plugins directory", e);
        }
    }

    /**
     * Load a single plugin from a JAR file.
     */
    private void loadPluginFromJar(Path jarPath) {
        logger.info("Loading plugin from: {}", jarPath);

        try {
            // Create plugin classloader
            PluginClassLoader classLoader = new PluginClassLoader(
                    jarPath.getFileName().toString(),
                    jarPath,
                    getClass().getClassLoader()
            );

            // Load plugins using ServiceLoader
            ServiceLoader<Plugin> serviceLoader = ServiceLoader.load(Plugin.class, classLoader);

            for (Plugin plugin : serviceLoader) {
                String pluginId = plugin.getId();

                // First come, first kept: a later plugin with an existing id is skipped without
                // calling onLoad.
                if (loadedPlugins.containsKey(pluginId)) {
                    logger.warn("Plugin {} already loaded, skipping", pluginId);
                    continue;
                }

                // Create plugin context
                PluginContextImpl context = new PluginContextImpl(plugin, jarPath, this);

                // Initialize plugin
                try {
                    // onLoad runs before the plugin is recorded, so a plugin whose onLoad throws
                    // is logged and never appears in loadedPlugins or getInstalledPlugins.
                    plugin.onLoad(context);
                    LoadedPlugin loaded = new LoadedPlugin(plugin, classLoader, context, jarPath);
                    loadedPlugins.put(pluginId, loaded);
                    logger.info("Loaded plugin: {} v{}", plugin.getName(), plugin.getVersion());
                } catch (Exception e) {
                    logger.error("Failed to load plugin: {}", pluginId, e);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to load plugin from JAR: {}", jarPath, e);
        }
    }

    /**
     * Unload a plugin.
     */
    public void unloadPlugin(String pluginId) {
        // Removing first makes unknown ids and repeated calls return with no effect.
        LoadedPlugin loaded = loadedPlugins.remove(pluginId);
        if (loaded == null) {
            return;
        }

        logger.info("Unloading plugin: {}", pluginId);

        try {
            // Errors from the plugin's own shutdown are logged and unloading continues, so its
            // providers and class loader are still released.
            loaded.plugin().onUnload();
        } catch (Exception e) {
            logger.error("Error during plugin unload: {}", pluginId, e);
        }

        // Remove registered auth providers
        authProviders.entrySet().removeIf(e -> loaded.context().getRegisteredAuthProviders().contains(e.getKey()));

        try {
            // Closed after the provider entries are removed.
            loaded.classLoader().close();
        } catch (IOException e) {
            logger.error("Failed to close plugin classloader: {}", pluginId, e);
        }
    }

    /**
     * Register an auth provider.
     */
    void registerAuthProvider(AuthProviderExtension provider, PluginContextImpl context) {
        String authId = provider.getId();

        // Example: if a built-in provider has id "x" and a plugin registers "x", the plugin's
        // provider is dropped and not recorded in its context, so unloading that plugin leaves the
        // built-in in place.
        if (context != null
                && builtinAuthProviders.stream().anyMatch(builtin -> builtin.getId().equals(authId))) {
            logger.info("Ignoring plugin auth provider {}: a built-in provider already owns this id", authId);
            return;
        }

        if (authProviders.containsKey(authId)) {
            logger.warn("Auth provider {} already registered, overwriting", authId);
        }

        // Otherwise the newest registration wins: two plugins registering the same id leave the
        // second one in the map, with a warning.
        authProviders.put(authId, provider);
        if (context != null) {
            context.getRegisteredAuthProviders().add(authId);
        }

        logger.info("Registered auth provider: {} ({})", authId, provider.getDisplayName());
    }

    /**
     * Get all available auth providers sorted by priority.
     */
    public List<AuthProviderExtension> getAvailableAuthProviders() {
        // Unavailable providers are dropped, then the rest are sorted by descending priority, e.g.
        // priorities 5, 10, 1 come out as 10, 5, 1. The order of equal priorities follows map
        // iteration and is not fixed.
        return authProviders.values().stream()
                .filter(AuthProviderExtension::isAvailable)
                .sorted(Comparator.comparingInt(AuthProviderExtension::getPriority).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Get all registered auth providers.
     */
    public List<AuthProviderExtension> getAllAuthProviders() {
        // Same ordering as getAvailableAuthProviders, but unavailable providers are included.
        return authProviders.values().stream()
                .sorted(Comparator.comparingInt(AuthProviderExtension::getPriority).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Get an auth provider by ID.
     */
    public Optional<AuthProviderExtension> getAuthProvider(String authId) {
        // Empty Optional for an unknown id. A null id makes ConcurrentHashMap.get throw
        // NullPointerException.
        return Optional.ofNullable(authProviders.get(authId));
    }

    /**
     * Register a data source provider.
     */
    void registerDataSourceProvider(DataSourceProvider provider) {
        // In the code here, only initialize calls this, for Spring-injected providers. A duplicate
        // id replaces the earlier provider with a warning.
        String id = provider.getId();
        if (dataSourceProviders.containsKey(id)) {
            logger.warn("Data source provider {} already registered, overwriting", id);
        }
        dataSourceProviders.put(id, provider);
        logger.info("Registered data source provider: {} ({})", id, provider.getDisplayName());
    }

    /**
     * Get all available data source providers sorted by priority.
     */
    public List<DataSourceProvider> getAvailableDataSourceProviders() {
        // Same filter and descending-priority sort as for auth providers.
        return dataSourceProviders.values().stream()
                .filter(DataSourceProvider::isAvailable)
                .sorted(Comparator.comparingInt(DataSourceProvider::getPriority).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Get a data source provider by ID.
     */
    public Optional<DataSourceProvider> getDataSourceProvider(String providerId) {
        return Optional.ofNullable(dataSourceProviders.get(providerId));
    }

        /**
         * Register an object storage provider.
         */
        void registerObjectStorageProvider(ObjectStorageProvider provider) {
                // Same overwrite-with-warning rule as data source registration; only initialize
                // calls this, for built-ins.
                String id = provider.getId();
                if (objectStorageProviders.containsKey(id)) {
                        logger.warn("Object storage provider {} already registered, overwriting", id);
                }
                objectStorageProviders.put(id, provider);
                logger.info("Registered object storage provider: {} ({})", id, provider.getDisplayName());
        }

        /**
         * Get all available object storage providers sorted by priority.
         */
        public List<ObjectStorageProvider> getAvailableObjectStorageProviders() {
                // Filters out unavailable providers, then sorts highest priority first.
                return objectStorageProviders.values().stream()
                                .filter(ObjectStorageProvider::isAvailable)
                                .sorted(Comparator.comparingInt(ObjectStorageProvider::getPriority).reversed())
                                .collect(Collectors.toList());
        }

        /**
         * Get an object storage provider by ID.
         */
        public Optional<ObjectStorageProvider> getObjectStorageProvider(String providerId) {
                return Optional.ofNullable(objectStorageProviders.get(providerId));
        }

        /**
     * Register a vector store provider.
     */
    void registerVectorStoreProvider(VectorStoreProvider provider) {
        // Duplicate ids replace the earlier provider with a warning; called from initialize for
        // built-ins.
        String id = provider.getId();
        if (vectorStoreProviders.containsKey(id)) {
            logger.warn("Vector store provider {} already registered, overwriting", id);
        }
        vectorStoreProviders.put(id, provider);
        logger.info("Registered vector store provider: {} ({})", id, provider.getDisplayName());
    }

    /**
     * Get all available vector store providers sorted by priority.
     */
    public List<VectorStoreProvider> getAvailableVectorStoreProviders() {
        // Filters out unavailable providers, then sorts highest priority first.
        return vectorStoreProviders.values().stream()
                .filter(VectorStoreProvider::isAvailable)
                .sorted(Comparator.comparingInt(VectorStoreProvider::getPriority).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Get a vector store provider by ID.
     */
    public Optional<VectorStoreProvider> getVectorStoreProvider(String providerId) {
        return Optional.ofNullable(vectorStoreProviders.get(providerId));
    }

    /**
     * Get all loaded plugins.
     */
    public List<PluginInfo> getInstalledPlugins() {
        // Lists only jar-loaded plugins, each reported as enabled with its jar path; built-in
        // providers do not appear.
        return loadedPlugins.values().stream()
                .map(lp -> PluginInfo.from(lp.plugin(), true, lp.jarPath().toString()))
                .collect(Collectors.toList());
    }

    /**
     * Get the plugins directory path.
     */
    public Path getPluginsDirectory() {
        return pluginsDir;
    }

    /**
     * Get a Spring bean.
     */
    <T> T getService(Class<T> serviceClass) {
        // Any failure, such as no matching bean or several candidates, is turned into null, so
        // callers, including plugins through their context, must check for null.
        try {
            return applicationContext.getBean(serviceClass);
        } catch (Exception e) {
            return null;
        }
    }

    // Internal data classes

    private record LoadedPlugin(
            Plugin plugin,
            PluginClassLoader classLoader,
            PluginContextImpl context,
            Path jarPath
    ) {}

    /**
     * Per-plugin view of the manager, created just before onLoad and kept in LoadedPlugin so
     * unloadPlugin can read which auth ids this plugin registered.
     */
    private static class PluginContextImpl implements PluginContext {
        private final Plugin plugin;
        private final Path jarPath;
        private final PluginManager pluginManager;
        private final Path dataDir;
        /**
         * A plain HashSet, filled through registerAuthProvider calls made via this context and
         * read by unloadPlugin.
         */
        private final Set<String> registeredAuthProviders = new HashSet<>();

        PluginContextImpl(Plugin plugin, Path jarPath, PluginManager pluginManager) {
            this.plugin = plugin;
            this.jarPath = jarPath;
            this.pluginManager = pluginManager;
            // Each plugin gets plugins/data/<plugin id> as its private directory.
            this.dataDir = pluginManager.pluginsDir.resolve("data").resolve(plugin.getId());

            try {
                // A creation failure is ignored, so the returned data directory may not exist.
                Files.createDirectories(dataDir);
            } catch (IOException e) {
                // Ignore
            }
        }

        @Override
        public PluginInfo getPluginInfo() {
            return PluginInfo.from(plugin, true, jarPath.toString());
        }

        @Override
        public Path getDataDirectory() {
            return dataDir;
        }

        @Override
        public void registerAuthProvider(AuthProviderExtension provider) {
            pluginManager.registerAuthProvider(provider, this);
        }

        @Override
        public <T> T getService(Class<T> serviceClass) {
            return pluginManager.getService(serviceClass);
        }

        @Override
        public String getConfig(String key, String defaultValue) {
            // No configuration source is consulted; the caller's default is always returned.
            return defaultValue;
        }

        Set<String> getRegisteredAuthProviders() {
            return registeredAuthProviders;
        }
    }
}
