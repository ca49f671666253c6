// Stand-in for the Paper server: opens plugin jars (or plugins on the class path) and makes their main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Logger;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private static final List<PluginClassLoader> LOADERS = new CopyOnWriteArrayList<>();

    private JavaPluginLoader() {}

    /** A plugin jar's plugin.yml. */
    public static InputStream describe(File jar) throws IOException { return new URL(base(jar), "plugin.yml").openStream(); }

    /** The URL that a plugin's bundled files are resolved against. */
    public static URL base(File jar) throws IOException {
        return new URL("jar:" + jar.toURI().toURL() + "!/");
    }

    /** Makes the main class of the plugin in a jar, through a class loader that sees the other plugins. */
    public static JavaPlugin load(File jar, PluginDescriptionFile description, File dataFolder, Function<String, Logger> loggers) throws Exception {
        PluginClassLoader loader = new PluginClassLoader(jar.toURI().toURL(), JavaPluginLoader.class.getClassLoader());
        LOADERS.add(loader);
        return create(loader, description, dataFolder, jar, base(jar), loggers);
    }

    /** Makes the main class of a plugin whose plugin.yml is found at the given URL on the class path. */
    public static JavaPlugin load(URL pluginYml, PluginDescriptionFile description, File dataFolder, Function<String, Logger> loggers) throws Exception {
        URL base = new URL(pluginYml, ".");
        String path = base.getProtocol().equals("jar") ? base.getPath().substring(0, base.getPath().indexOf("!/")) : base.toString();
        File file = new File(new URL(path).toURI());
        return create(Thread.currentThread().getContextClassLoader(), description, dataFolder, file, base, loggers);
    }

    private static JavaPlugin create(ClassLoader loader, PluginDescriptionFile description, File dataFolder, File file, URL base, Function<String, Logger> loggers) throws Exception {
        Class<?> main = Class.forName(description.getMain(), true, loader);
        if (!JavaPlugin.class.isAssignableFrom(main)) throw new IllegalArgumentException(main + " does not extend JavaPlugin");
        JavaPlugin.PENDING.set(new Object[] {description, dataFolder, file, base, loggers.apply(description.getName())});
        try {
            return (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } finally {
            JavaPlugin.PENDING.remove();
        }
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) { plugin.setEnabled(enabled); }

    /** Forgets every plugin jar's class loader (the server stopped; a next server loads them anew). */
    public static void closeAll() throws IOException {
        for (PluginClassLoader l : LOADERS) l.close();
        LOADERS.clear();
    }

    /** One plugin jar's classes; a class it lacks is looked up in the other plugins' jars. */
    static final class PluginClassLoader extends URLClassLoader {
        static { ClassLoader.registerAsParallelCapable(); }

        PluginClassLoader(URL jar, ClassLoader parent) { super(new URL[] {jar}, parent); }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            try {
                return super.loadClass(name, resolve);
            } catch (ClassNotFoundException e) {
                for (PluginClassLoader other : LOADERS) {
                    if (other == this) continue;
                    Class<?> found = other.own(name);
                    if (found != null) return found;
                }
                throw e;
            }
        }

        private Class<?> own(String name) {
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                try {
                    return findClass(name);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        }
    }
}
