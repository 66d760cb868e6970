// Stand-ins' class loader for one plug-in jar: as on the real servers, a class not in the jar is looked up in the other plug-ins' jars.
package standin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

public class PluginJarLoader extends URLClassLoader {
    private final List<PluginJarLoader> others;

    /** Joins the given list, which the host keeps for all its plug-in jars. */
    public PluginJarLoader(File jar, ClassLoader parent, List<PluginJarLoader> others) throws MalformedURLException {
        super(new URL[] {jar.toURI().toURL()}, parent);
        this.others = others;
        others.add(this);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            for (PluginJarLoader other : others) {
                if (other == this) continue;
                try {
                    return other.findOwn(name);
                } catch (ClassNotFoundException ignored) {
                    // not in that jar either
                }
            }
            throw e;
        }
    }

    private Class<?> findOwn(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : super.findClass(name);
        }
    }
}
