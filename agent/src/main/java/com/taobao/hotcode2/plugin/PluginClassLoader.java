/*
 * Class loader for one plugin's jars. The constructor reads plugin.properties through its own
 * resource path and fails when that file is missing. isPluginEnable and getPlugin read keys from
 * those properties, and getPlugin instantiates the named class through loadClass. loadClass asks
 * the parent first, then defines the class from this plugin's resources under a protection domain
 * with every permission, and last falls back to standard delegation.
 */
package com.taobao.hotcode2.plugin;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.resource.ClassLoaderResourcePath;
import com.taobao.hotcode2.util.ResourceUtils;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Properties;

public class PluginClassLoader extends URLClassLoader {

    private final String pluginsBase;

    private final String pluginName;

    private final Properties pluginProperties;

    private final ClassLoaderResourcePath classLoaderResourcePath;

    /**
     * One shared collection holding AllPermission, attached to every class this loader defines.
     */
    private static final PermissionCollection PERMISSION_COLLECTION;

    private static final String PLUGIN_CLASS_MAIN_KEY = "pluginClass";

    private static final String PLUGIN_ENABLE_KEY = "pluginEnable";

    static {
        AllPermission all = new AllPermission();
        PERMISSION_COLLECTION = all.newPermissionCollection();
        // The collection is created empty by newPermissionCollection, so the permission must be
        // added explicitly.
        PERMISSION_COLLECTION.add(all);
    }

    public PluginClassLoader(String pluginsBase, String pluginName) {
        // The jar URLs are those ResourceUtils lists for this plugin under the base directory.
        this(pluginsBase, pluginName, ResourceUtils.listJarsFromPluginPath(pluginsBase, pluginName));
    }

    public PluginClassLoader(String pluginsBase, String pluginName, URL[] pluginUrls) {
        super(pluginUrls);
        this.pluginsBase = pluginsBase;
        this.pluginName = pluginName;
        // Built on this loader, so plugin.properties and class bytes are looked up through the
        // plugin's own URLs.
        classLoaderResourcePath = new ClassLoaderResourcePath(this);
        pluginProperties = ResourceUtils.loadProperties(classLoaderResourcePath.getResource("plugin.properties"));
        if (pluginProperties == null) {
            // Construction fails outright, so every live loader has properties and the getters
            // never see null.
            throw new RuntimeException("failed to load plugin.properties from pluginBase<" + pluginsBase + "> pluginName<" + pluginName + ">.");
        }
    }

    public String getPluginsBase() {
        return pluginsBase;
    }

    public String getPluginName() {
        return pluginName;
    }

    public boolean isPluginEnable() {
        // Only the text "true", in any case, enables the plugin; a missing key means disabled.
        return "true".equalsIgnoreCase(pluginProperties.getProperty(PLUGIN_ENABLE_KEY));
    }

    /**
     * Returns null when the key is missing, when the class does not implement Plugin, or when
     * loading or instantiation throws; newInstance requires an accessible no-arg constructor.
     */
    public Plugin getPlugin() {
        String pluginClassName = pluginProperties.getProperty(PLUGIN_CLASS_MAIN_KEY);
        if (pluginClassName == null) {
            HotCodeSDKLogger.getLogger().warn("make sure pluginClass " + pluginClassName + " existed in pluin.properties for plugin " + getPluginName());
            return null;
        }
        try {
            Class<?> pluginClass = loadClass(pluginClassName);
            if (!Plugin.class.isAssignableFrom(pluginClass)) {
                return null;
            }
            return (Plugin) pluginClass.newInstance();
        } catch (Throwable e) {
            HotCodeSDKLogger.getLogger().error("failed to create plugin " + getPluginName() + " : " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public synchronized Class<?> loadClass(String name) throws ClassNotFoundException {
        // Parent first: a class the parent can see is never defined by this loader, even if the
        // plugin jars contain it.
        if (getParent() != null) {
            try {
                Class<?> c = getParent().loadClass(name);
                if (c != null) {
                    return c;
                }
            } catch (ClassNotFoundException e) {
                //skip
            }
        }
        // Returns an already-defined class, because calling defineClass twice for one name throws
        // LinkageError.
        Class<?> result = findLoadedClass(name);
        if (result != null) {
            return result;
        }
        URL url = classLoaderResourcePath.getClassResource(name);
        if (url != null) {
            byte[] code = null;
            try {
                code = ResourceUtils.urlToBytes(url);
            } catch (Throwable e) {
                HotCodeSDKLogger.getLogger().error("failed to transform to bytes for url " + url + " while loading class " + name + " : " + e.getMessage(), e);
            }
            if (code != null) {
                // The code source carries no certificates, and the class gets the shared
                // all-permission collection.
                return defineClass(name, code, 0, code.length,
                        new ProtectionDomain(new CodeSource(url, (Certificate[]) null), PERMISSION_COLLECTION));
            }
        }
        // Reached when no bytes were found or they could not be read; this uses the inherited
        // parent-then-URL lookup and throws ClassNotFoundException if both fail.
        return super.loadClass(name);
    }

}
