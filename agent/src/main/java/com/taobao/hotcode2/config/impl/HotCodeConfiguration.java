/*
 * Holds the agent's runtime settings and uses them to redirect class and resource lookups to
 * workspace files. It answers per-class questions (escaped, verified), reports dump, plugin and
 * stdout options, and holds the resource mappings. getMappedClassFile, findMappedResource and
 * findMappedResources each loop over the resource mappings. For each mapping they call
 * mappingResource, which applies the package filter and the remote-cache and auto-config
 * redirections, then returns an existing file or null. When several mappings produce candidates,
 * LCSProblem picks the URL most similar to the one the class loader found. Loading the class
 * deletes the dump and auto-config directories under the user's home.
 */
package com.taobao.hotcode2.config.impl;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.adapter.SysoutMethodInfoAdapter;
import com.taobao.hotcode2.adapter.jdk.classloader.ClassLoaderHelper;
import com.taobao.hotcode2.config.Configuration;
import com.taobao.hotcode2.config.LCSProblem;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.res.remote.RemoteResourceManager;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.StringUtils;
import com.taobao.hotcode2.util.HotCodeEnv;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HotCodeConfiguration implements Configuration{
    private static final Logger logger = LoggerFactory.getLogger(HotCodeConfiguration.class);
    public final static String WEB_ROOT = "webroot";
    public final static String WEB_APP = "webapp";
    /**
     * Default dump directory; the static block below deletes it whenever this class is
     * initialised.
     */
    private static String CLASS_DUMP_PATH = System.getProperty("user.home") + File.separator + ".norbetro" + File.separator + "classdump";
    public static String AUTO_CONFIG_PATH = System.getProperty("user.home") + File.separator + ".norbetro" + File.separator + "autoconfig";
    public static String REMOTE_FILE_PATH = RemoteResourceManager.REMOTE_FILE_PATH;

    static {
        // Each delete is wrapped on its own and its IOException is swallowed, so a failed delete
        // never stops the class from loading and never prevents the second delete.
        try {
            File classDumpPath = new File(CLASS_DUMP_PATH);
            if (classDumpPath.exists()) {
                FileUtils.forceDelete(classDumpPath);
            }
        } catch (IOException e) {
        }
        try {
            File autoconfigPath = new File(AUTO_CONFIG_PATH);
            if (autoconfigPath.exists()) {
                FileUtils.forceDelete(autoconfigPath);
            }
        } catch (IOException e) {
        }
    }

    private boolean enableAutoconf = false;              // 是否优先使用自动配置目录中的文件

    private boolean isVerify = false;                    // 是否校验class
    /**
     * The default matches every name, so setVerify(true, null) verifies all classes.
     */
    private Pattern verifyPattern = Pattern.compile(".*");
    /**
     * Null means no class is escaped; isEscapedClass checks for this first.
     */
    private Pattern escapedPattern = null;    // escaped

    private boolean enableDump = false;                  // 是否dump class和字节码文件（),false:disable, true:enalbe

    private String dumpPath = CLASS_DUMP_PATH;            // dump path
    private boolean isSkipResource = true;               // 是否跳过资源文件的处理
    /**
     * These entries are matched with endsWith in isResourceSkipped; "/" covers names such as the
     * root "/". The list is an anonymous subclass with an instance initialiser, which is why it
     * declares a serialVersionUID.
     */
    private List<String> notSkipResExts = new ArrayList<String>() {   // 不跳过的资源的扩展名
		private static final long serialVersionUID = -8801568693254302599L;
		{
            add("/");
            add(".class");
            add(".vm");
            add(".html");
            add(".htm");
            add(".ico");
            add(".jsp");
            add(".css");
            add(".js");
            add(".png");
            add(".gif");
            add(".jpg");
        }
    };

    /**
     * Keyed by mapping name. findMappedResource gives keys that start with WEB_ROOT special
     * handling, and the key is also passed to LCSProblem as a label.
     */
    private Map<String, WorkspaceResourceMapping> resourceMappings = new HashMap<String, WorkspaceResourceMapping>();
    private Set<String> plugins = new HashSet<String>();
    private Set<String> earlyInitPlugins = new HashSet<String>();
    /**
     * Filled by addConfigedEarlyInitPlugin, and by addPlugin while enableAllPlugins is set.
     */
    private Set<String> configedEarlyInitPlugins = new HashSet<String>();

    private String remote = null;
    private boolean enableAllPlugins = false;       // 是否启用所有的HOTCODE拓展插件,false:disable,true：enable

    /**
     * Null means no package filter; entries are stored in slash form by setPacakges.
     */
    private List<String> packages = null;
	private Map<SysoutMethodInfoAdapter.Type, Boolean> sysouts = new HashMap<SysoutMethodInfoAdapter.Type, Boolean>();

    public HotCodeConfiguration() {
        // The default mapping points at the working directory; calling setResourceMappings
        // replaces the whole map, including this entry.
        resourceMappings.put("src-default", new WorkspaceResourceMapping("." + File.separator));
    }

    public void setEnableAutoconf(boolean enableAutoconf) {
        this.enableAutoconf = enableAutoconf;
    }

    @Override
    public boolean isEscapedClass(String className) {
        if (escapedPattern == null) {
            return false;
        }
        Matcher matcher = escapedPattern.matcher(className);
        // matches() requires the entire class name to match, not a substring.
        return matcher.matches();
    }

    public void setEscaped(String classNamePattern) {
        // Null or empty input keeps the previous pattern; an invalid regex is logged and the
        // previous pattern also stays.
        if (StringUtils.isEmpty(classNamePattern)) {
            return;
        }
        try {
        	escapedPattern = Pattern.compile(classNamePattern);
        } catch (Exception e) {
            logger.error("Failed to set escaped classNamePattern", e);
        }
    }

    @Override
    public boolean isSkipResource() {
        return isSkipResource;
    }

    public void setSkipResource(boolean skip) {
        isSkipResource = skip;
    }

    /**
     * Entries are appended after the defaults without trimming, so "a, b" adds ".a"-style suffix
     * "a" and " b" with its space; defaults cannot be removed this way.
     */
    public void setNotSkipResExt(String notSkipResExts) {
        if (notSkipResExts != null) {
            String[] exts = notSkipResExts.split(",");
            for (String ext : exts) {
                this.notSkipResExts.add(ext);
            }
        }
    }

    @Override
    public boolean isVerify(String className) {
        if (!isVerify) {
            return false;
        }
        Matcher matcher = verifyPattern.matcher(className);
        return matcher.matches();
    }

    public void setVerify(boolean isVerify, String classNamePattern) {
        // A false flag returns without touching state, so verification, once enabled, stays
        // enabled.
        if (!isVerify) {
            return;
        }
        if (!StringUtils.isEmpty(classNamePattern)) {
            try {
                // If the regex is invalid, the error is logged, the previous pattern is kept, and
                // verification is still switched on below.
                verifyPattern = Pattern.compile(classNamePattern);
            } catch (Exception e) {
                logger.error("Failed to set verify classNamePattern", e);
            }
        }
        this.isVerify = true;
    }

    public void setEnableDump(boolean enableDump) {
        this.enableDump = enableDump;
    }

    @Override
    public boolean isEnableDump() {
        return enableDump;
    }

    public void setDumpPath(String dumpPath) {
        this.dumpPath = dumpPath;
    }

    @Override
    public String getDumpPath() {
        return dumpPath;
    }

    public void setResourceMappings(Map<String, WorkspaceResourceMapping> resourceMappings) {
        this.resourceMappings = resourceMappings;
    }

    @Override
    public Map<String, WorkspaceResourceMapping> getResourceMappings() {
        return resourceMappings;
    }

    @Override
    public void addEarlyInitPlugin(String pluginName) {
    	earlyInitPlugins.add(pluginName);
    }

    public void addConfigedEarlyInitPlugin(String pluginName) {
    	configedEarlyInitPlugins.add(pluginName);
    }

    @Override
    public Set<String> getEarlyInitPlugins() {
    	return earlyInitPlugins;
    }

    @Override
    public Set<String> getConfigedEarlyInitPlugins() {
    	return configedEarlyInitPlugins;
    }

    @Override
    public void addPlugin(String pluginName) {
    	plugins.add(pluginName);
    	// Only plugins added after setEnableAllPlugins go into the configured early-init set;
    	// earlier ones are not added afterwards.
    	if (enableAllPlugins) {
    	    configedEarlyInitPlugins.add(pluginName);
    	    HotCodeSDKLogger.getLogger().info("success to add early init plugin: " + pluginName);
    	}
    }

    @Override
    public Set<String> getPlugins() {
    	return plugins;
    }

    public void setEnableAllPlugins() {
    	this.enableAllPlugins = true;
    	HotCodeSDKLogger.getLogger().info("enable all plugins.");
    }

    public void setSysouts(SysoutMethodInfoAdapter.Type t, boolean b) {
		sysouts.put(t, b);
	}

    @Override
    public boolean isSysout(SysoutMethodInfoAdapter.Type type) {
        Boolean b = sysouts.get(type);
        // A type that was never set reads as false.
        if (b == null) {
            return false;
        }
        return b;
    }

    @Override
	public String getRemote() {
		return remote;
	}

	public void setRemote(String remote) {
	    // The first non-null value wins and later calls are ignored; setRemote(null) leaves the
	    // field open for a later value.
	    if (this.remote == null) {
	    	this.remote = remote;
	    }
	}

	public void setPacakges(String pkgs) {
	    if (pkgs == null) {
            return;
        }
		// Example: "com.a,org.b" becomes ["com/a", "org/b"]; later prefix checks use startsWith,
		// so "com/a" also matches "com/abc/X".
		String[] packages = pkgs.split(",");
		this.packages = new ArrayList<String>();
		for (String p : packages) {
			this.packages.add(p.replace(".", "/"));
		}
	}

    /**
     * Resolves name against one mapping's dest and returns the file only if it exists, otherwise
     * null; any exception is logged and yields null.
     */
    private File mappingResource(String dest, String name) {
        File result = null;
        try {
            // The package filter applies only to .class names; other resources always go through
            // to the lookup.
            if (name.endsWith(".class") && packages != null) {
                boolean needMapping = false;
                for (String pkg : packages) {
                    if (name.startsWith(pkg)) {
                        needMapping = true;
                        break;
                    }
                }
                if (!needMapping) {
                    return result;
                }
            }
            if (getRemote() != null) {
                // With a remote configured, dest is moved under the local remote cache. That
                // combined path is then used as the key into dest2To, and its value, if present,
                // replaces dest entirely.
                dest = REMOTE_FILE_PATH + File.separator + dest;
                String to = RemoteResourceInitHelper.dest2To.get(dest);
                if (to != null) {
                    dest = to;
                }
            }
            // A copy under AUTO_CONFIG_PATH/dest/name takes precedence over the regular file.
            if (enableAutoconf) {
                // 优先自动配置的外部文件路径
                File configFile = new File(AUTO_CONFIG_PATH + File.separator + dest + File.separator + name);
                if (configFile.exists()) {
                    return configFile;
                }
            }
            File tmp = new File(dest + File.separator + name);
            if (tmp.exists()) {
                result = tmp;
            }
        } catch (Exception e) {
            logger.error(Tag.MAP_RES, "Failed to getMappedFile", e);
        }
        return result;
    }

    @Override
    public File getMappedClassFile(String className, ClassLoader classLoader) {
        // The filter is checked here on the dotted name converted to slashes, e.g. "com.a.B$1"
        // becomes "com/a/B$1"; mappingResource checks it again on the .class name.
        if (packages != null) {
            String internalName = className.replace(".", "/");
            boolean needMapping = false;
            for (String pkg : packages) {
                if (internalName.startsWith(pkg)) {
                    needMapping = true;
                    break;
                }
            }
            if (!needMapping) {
                return null;
            }
        }
        String resourceName = className;
        if (classLoader instanceof URLClassLoader) {
            // For URLClassLoaders the name goes through ClassLoaderHelper before the lookup; other
            // loaders use className unchanged.
            resourceName = ClassLoaderHelper.transformAnonymousInnerClassName(className, (URLClassLoader)classLoader);
        }
        // The first mapping that yields a file wins; HashMap iteration order decides which mapping
        // that is.
        for (WorkspaceResourceMapping mapping : getResourceMappings().values()) {
            // Example: "com.a.B" becomes "com/a/B.class" resolved against the mapping's dest.
            File result = mappingResource(mapping.getDest(), resourceName.replace('.', '/') + ".class");
            if (result != null && result.exists()) {
                logger.info(Tag.MAP_CLS, "Return mapped class file from " + result.getAbsolutePath() + " for " + className);
                return result;
            }
        }
        return null;
    }

    @Override
    public URL findMappedResource(URL src, String name, ClassLoader classLoader) {
        if (src == null) {
            return src;
        }
        // Skipped and internal resources fall through to the class loader's own URL.
        if (isResourceSkipped(name)) {
			return src;
		}

		if (isInternalSkipResourceName(src, name)) {
            return src;
        }

        try {
            Map<URL, String> resourceUrls = new HashMap<URL, String>();
            // For the JNDI root "/", only WEB_ROOT-prefixed mappings are tried, and the first
            // existing file is returned at once without a similarity choice.
            if (src.getProtocol().equals("jndi") && name.equals("/")) {
                for (String s : getResourceMappings().keySet()) {
                    if (s != null && s.startsWith(WEB_ROOT)) {
                        WorkspaceResourceMapping mapping = getResourceMappings().get(s);
                        File result = mappingResource(mapping.getDest(), name);
                        if (result != null && result.exists()) {
                            URL url = result.toURI().toURL();
                            logger.debug(Tag.MAP_RES, "Find mapped resource file from " + result.getAbsolutePath() + " for " + name + "(" + src + ")");
                            return url;
                        }
                    }
                }
            } else {
                // Collects every mapping that resolves, paired with its mapping key for the
                // similarity step.
                for (Map.Entry<String, WorkspaceResourceMapping> entry : getResourceMappings().entrySet()) {
                    File result = mappingResource(entry.getValue().getDest(), name);
                    if (result != null && result.exists()) {
                        resourceUrls.put(result.toURI().toURL(), entry.getKey());
                        logger.debug(Tag.MAP_RES, "Find mapped resource file from " +result.getAbsolutePath() + " for " + name + "(" + src + ")");
                    }
                }
            }
            if (resourceUrls.isEmpty()) {
                return src;
            }
            // 挑选相似度最高的URL
            URL r = null;
            // A single candidate is used directly; with several, LCSProblem chooses the one
            // closest to src.
            if (resourceUrls.size() == 1) {
                r = resourceUrls.keySet().iterator().next();
            } else {
                r = LCSProblem.getSimilarityURL(src, resourceUrls);
            }
            logger.info(Tag.MAP_RES, "Return mapped resource from " + r.toExternalForm() + " for " + name + "(" +  src + ")");
            return r;
        } catch (MalformedURLException e) {
            logger.error(Tag.MAP_RES, "Failed to toURL", e);
        }
        return src;
    }

    @Override
    public Enumeration<URL> findMappedResources(Enumeration<URL> srcs, String name, ClassLoader classLoader) {
        // hasMoreElements does not consume an element, so returning srcs here hands back an intact
        // enumeration.
        if (srcs == null || !srcs.hasMoreElements()) {
            return srcs;
        }
        if (isResourceSkipped(name)) {
			return srcs;
		}

        Map<URL, String> resourceUrls = new HashMap<URL, String>();
        // If an exception stops collection, it is logged and the candidates gathered before it are
        // still used.
        try {
            for (Map.Entry<String, WorkspaceResourceMapping> entry : getResourceMappings().entrySet()) {
                File result = mappingResource(entry.getValue().getDest(), name);
                if (result != null && result.exists()) {
                    resourceUrls.put(result.toURI().toURL(), entry.getKey());
                    logger.debug(Tag.MAP_RES, "Find mapped resources file from " + result.getAbsolutePath() + " for " + name);
                }
            }
        } catch (Exception e) {
            logger.error(Tag.MAP_RES, "Failed to toURL", e);
        }
        if (resourceUrls.isEmpty()) {
            return srcs;
        }

        // 挑选相似度最高的URL，去掉重复的URL
        List<URL> srcUrls = new ArrayList<URL>();
        // This drains srcs, so every path below returns a new enumeration.
        while (srcs.hasMoreElements()) {
            URL url = srcs.nextElement();
            srcUrls.add(url);
        }
        // With one source URL, the result has one element: the best mapped candidate for it.
        if (srcUrls.size() == 1) {
            URL r = LCSProblem.getSimilarityURL(srcUrls.get(0), resourceUrls);
            Vector<URL> v = new Vector<URL>();
            v.add(r);
            return v.elements();
        }

        // 多个原URL时，每个原URL最多只对应一个映射URL
        Map<URL/*org url*/, URL/*mapped url*/> tmp = new HashMap<URL, URL>();
        // Each mapped URL, labelled "url-key", picks its closest source URL. The first to claim a
        // source keeps it and later ones are dropped with a warning; which one comes first depends
        // on HashMap order.
        for (Map.Entry<URL, String> entry : resourceUrls.entrySet()) {
            URL r = entry.getKey();
            URL s = LCSProblem.getSimilarityURL(r.toString() + "-" + entry.getValue(), srcUrls);
            if (tmp.containsKey(s)) {
                logger.warn(Tag.MAP_RES, "Ignore mapped resources(has been mapped) from " + r.toExternalForm() + " for " + name
                        + "(" + s.toExternalForm() + ")");
            } else {
                tmp.put(s, r);
                logger.info(Tag.MAP_RES, "Return mapped resources from " + r.toExternalForm() + " for " + name + "(" + s.toExternalForm() + ")");
            }
        }
        Vector<URL> v = new Vector<URL>();
        // The output keeps the order and count of the source URLs, swapping in mapped ones. E.g.
        // sources [a.jar!/x, b.jar!/x] with one mapped m closest to b give [a.jar!/x, m].
        for (URL s : srcUrls) {
            if (tmp.containsKey(s)) {
                v.add(tmp.get(s));
            } else {
                v.add(s);
            }
        }
        return v.elements();
    }

    /**
     * A name ending in any listed suffix is never skipped; otherwise isSkipResource decides. By
     * default "a.css" is processed and "x.properties" is skipped.
     */
    private boolean isResourceSkipped(String name) {
        for (String ext : notSkipResExts) {
        	if (name.endsWith(ext)) {
        		return false;
        	}
        }
        return isSkipResource;
    }

    private static boolean isInternalSkipResourceName(URL src, String name) {
        // Names containing META-INF pass only if they end in ".xml"; e.g. "META-INF/MANIFEST.MF"
        // is skipped.
        if (name.contains("META-INF")) {
            // only META-INF/*.xml is mapped
            if (!name.endsWith(".xml")) {
                return true;
            }
        }

        // JBoss: skip internal deployments and management consoles
        if (HotCodeEnv.getWebContainer() == HotCodeEnv.WebContainer.JBoss) {
            String urlString = src.toString();
            if (urlString.contains(".sar/") || urlString.contains(".deployer/")
                    || urlString.contains("/jmx-console.war/")
                    || (name.equals("/WEB-INF/web.xml")
                    && (urlString.contains("jbossmq-httpil")
                    || urlString.contains("web-console")
                    || urlString.contains("jmx-console")
                    || urlString.contains("jbossws")
                    || urlString.contains("invoker")))) {
                return true;
            }
        }

        return false;
    }

}
