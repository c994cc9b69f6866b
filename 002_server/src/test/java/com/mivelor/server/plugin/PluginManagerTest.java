/*
 * Exercises PluginManager's discovery of plugin jars. It compiles a small Plugin at test time,
 * packs it with a ServiceLoader registration file into ~/.maxquery/plugins, and points user.home
 * at a temp directory before initialize. One test checks that the plugin's auth provider appears
 * next to a built-in one and disappears on unload. The other checks that a plugin registering an
 * id already held by a built-in does not replace it. user.home is restored after each test because
 * it is JVM-wide state.
 */
package com.mivelor.server.plugin;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;

class PluginManagerTest {

    @TempDir
    Path home;

    /**
     * Captured when the test instance is created, before any test changes it, so restoreHome can
     * put back the real value.
     */
    private final String savedHome = System.getProperty("user.home");

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    /** Compiles a plugin that registers an auth provider under {@code authId}, and jars it into the plugins folder. */
    private void buildPluginJar(String authId) throws Exception {
        Path src = Files.createDirectories(home.resolve("src/demo"));
        // The provider is a java.lang.reflect.Proxy that answers by method name, so
        // DemoPlugin.class is the only class that must go into the jar. getPriority answers 1,
        // while the built-in mock answers 100.
        Files.writeString(src.resolve("DemoPlugin.java"), """
                package demo;
                import com.mivelor.server.plugin.*;
                import java.lang.reflect.Proxy;
                public class DemoPlugin implements Plugin {
                    public String getId() { return "demo"; }
                    public String getName() { return "Demo"; }
                    public String getVersion() { return "1.0"; }
                    public void onLoad(PluginContext ctx) {
                        ctx.registerAuthProvider((AuthProviderExtension) Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[]{AuthProviderExtension.class}, (p, m, a) -> switch (m.getName()) {
                                case "getId" -> "%s"; case "getDisplayName" -> "Demo auth";
                                case "getPriority" -> 1; case "isAvailable" -> true; default -> null; }));
                    }
                    public void onUnload() {}
                }
                """.formatted(authId));
        Path classes = Files.createDirectories(home.resolve("classes"));
        // Compiles against the test classpath so the plugin API types resolve. The null streams
        // mean the compiler uses the standard in, out and err. A non-zero return code fails the
        // assertion before a jar is built.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
                "-cp", System.getProperty("java.class.path"), src.resolve("DemoPlugin.java").toString());
        assertThat(rc).isZero();
        // The jar goes under .maxquery/plugins in the temp home. It is written before startManager
        // switches user.home, so it already exists when initialize runs.
        Path jar = Files.createDirectories(home.resolve(".maxquery/plugins")).resolve("demo.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // This is the standard java.util.ServiceLoader provider-configuration entry, named
            // after the Plugin interface and listing one implementation class per line.
            out.putNextEntry(new JarEntry("META-INF/services/" + Plugin.class.getName()));
            out.write("demo.DemoPlugin\n".getBytes());
            // The entry path must match the package, so demo.DemoPlugin is stored as
            // demo/DemoPlugin.class.
            out.putNextEntry(new JarEntry("demo/DemoPlugin.class"));
            Files.copy(classes.resolve("demo/DemoPlugin.class"), out);
        }
    }

    private PluginManager startManager(AuthProviderExtension builtin) {
        // Set before both construction and initialize, so whichever of them reads user.home sees
        // the temp home.
        System.setProperty("user.home", home.toString());
        // Only the built-in auth provider list is supplied. The other three constructor arguments
        // are null in these tests.
        PluginManager manager = new PluginManager(List.of(builtin), null, null, null);
        manager.initialize();
        return manager;
    }

    private static AuthProviderExtension builtin(String id) {
        // The mock answers only id, availability and priority 100. Any other call returns
        // Mockito's default.
        AuthProviderExtension p = Mockito.mock(AuthProviderExtension.class);
        Mockito.when(p.getId()).thenReturn(id);
        Mockito.when(p.isAvailable()).thenReturn(true);
        Mockito.when(p.getPriority()).thenReturn(100);
        return p;
    }

    @Test
    void loadsPluginJarFromPluginsFolderAndRegistersItsAuthProvider() throws Exception {
        buildPluginJar("DEMO_AUTH");
        PluginManager manager = startManager(builtin("AK_SK"));

        // containsExactly also requires exactly one plugin, so loading the same jar twice would
        // fail here.
        assertThat(manager.getInstalledPlugins()).extracting(PluginInfo::id).containsExactly("demo");
        assertThat(manager.getAvailableAuthProviders()).extracting(AuthProviderExtension::getId)
                .containsExactly("AK_SK", "DEMO_AUTH");

        manager.unloadPlugin("demo");
        // getAllAuthProviders is checked rather than the available list, so the plugin's provider
        // must be gone entirely, not merely unavailable.
        assertThat(manager.getAllAuthProviders()).extracting(AuthProviderExtension::getId).containsExactly("AK_SK");
    }

    @Test
    void pluginCannotReplaceBuiltinAuthProvider() throws Exception {
        buildPluginJar("AK_SK");
        AuthProviderExtension builtin = builtin("AK_SK");
        PluginManager manager = startManager(builtin);

        assertThat(manager.getInstalledPlugins()).hasSize(1);
        // containsSame compares the Optional's content by reference, so a different provider with
        // the same id AK_SK fails this check. hasSize(1) above shows the plugin itself still
        // loaded.
        assertThat(manager.getAuthProvider("AK_SK")).containsSame(builtin);
    }
}
