/*
 * Builds the single process-wide Configuration from JVM system properties and workspace XML.
 * getInstance creates a HotCodeConfiguration, fills it in initConfiguration and then runs
 * autoconfig, which reflectively calls doAutoConfig, loaded through AutoRemoteUtil's loader, with
 * each mapping's dest. initConfiguration picks one source (an explicit file, a remote workspace or
 * a base directory) and then applies the remaining hotcode.* properties. A missing or malformed
 * workspace file ends the JVM through System.exit.
 */
package com.taobao.hotcode2.config;

import com.taobao.hotcode2.adapter.SysoutMethodInfoAdapter;
import com.taobao.hotcode2.common.AutoParseUtil;
import com.taobao.hotcode2.common.XmlUtil;
import com.taobao.hotcode2.config.impl.HotCodeConfiguration;
import com.taobao.hotcode2.config.impl.RemoteResourceInitHelper;
import com.taobao.hotcode2.config.impl.WorkspaceResourceMapping;
import com.taobao.hotcode2.logging.Level;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.third.party.lib.nanoxml.XMLElement;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.IOUtils;
import com.taobao.hotcode2.util.HotCodeEnv;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfigurationFactory {
    /**
     * Logs under HotCodeConfiguration's name, so this class's messages appear with that logger's
     * output.
     */
    private static final Logger     log        = LoggerFactory.getLogger(HotCodeConfiguration.class);

    /**
     * Suffix counter for de-duplicating mapping keys in getDefaultSrc. It is static and never
     * reset, so suffixes keep rising across all parsed mappings rather than restarting per file.
     */
    private static final AtomicInteger srcIndex = new AtomicInteger();

    private static Configuration    instance   = null;

    /**
     * Null when the class or method could not be found, which turns autoconfig into a no-op.
     */
    private static Method AUTO_CONFIG_METHOD;

    static {
        try {
            // If AutoRemoteUtil failed to build its loader, the field is null and this call throws
            // NullPointerException, which the catch logs like any other lookup failure.
            Class<?> autoConfigUtil = AutoRemoteUtil.AUTO_REMOTE_CLASSLOADER
                    .loadClass("com.taobao.hotcode2.antx.AutoConfigUtil");
            AUTO_CONFIG_METHOD = autoConfigUtil.getDeclaredMethod("doAutoConfig", new Class<?>[] {
                    String[].class, String[].class });
        } catch (Throwable e) {
            log.error("Failed to prepare autoconfig for norbetro", e);
        }
    }

    /**
     * The object is assigned to instance only after both setup steps, so no caller sees a
     * half-filled configuration. If a step throws, instance stays null and the next call starts
     * over.
     */
    public synchronized static Configuration getInstance() {
        if (null == instance) {
            HotCodeConfiguration tmp = new HotCodeConfiguration();
            initConfiguration(tmp);

            // autoconfig
            autoconfig(tmp);

            instance = tmp;
        }

        return instance;
    }

    private static void autoconfig(HotCodeConfiguration config) {
        // Skipped in test mode, when the reflective method is unavailable, or when resource
        // handling is switched off.
        if (!HotCodeEnv.isTestModel() && AUTO_CONFIG_METHOD != null && !config.isSkipResource()) {
            Map<String, WorkspaceResourceMapping> mappings = config.getResourceMappings();
            if (mappings.size() > 0) {
                String[] srcs = new String[mappings.size()];
                String[] dests = new String[mappings.size()];
                int i = 0;
                // srcs and dests are filled in the same pass, so index i pairs each dest with its
                // copy under AUTO_CONFIG_PATH; e.g. "/w/classes" goes with AUTO_CONFIG_PATH +
                // "/w/classes". Map keys play no part.
                for (WorkspaceResourceMapping mapping : mappings.values()) {
                    srcs[i] = mapping.getDest();
                    dests[i] = HotCodeConfiguration.AUTO_CONFIG_PATH + mapping.getDest();
                    i++;
                }
                try {
                    Object enableAutoConf = null;
                    ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
                    try {
                        // The context loader is pointed at the auto-remote loader, so lookups
                        // through it inside doAutoConfig see the extracted jars. The finally block
                        // restores the caller's loader even when invoke throws.
                        Thread.currentThread().setContextClassLoader(
                                AUTO_CONFIG_METHOD.getDeclaringClass().getClassLoader());
                        enableAutoConf = AUTO_CONFIG_METHOD.invoke(null, srcs, dests);
                    } finally {
                        Thread.currentThread().setContextClassLoader(oldClassLoader);
                    }
                    // A null or non-Boolean result leaves the setting untouched. Exceptions thrown
                    // inside doAutoConfig arrive wrapped by invoke and are only logged.
                    if (enableAutoConf != null && enableAutoConf instanceof Boolean) {
                        config.setEnableAutoconf((Boolean) enableAutoConf);
                    }
                } catch (Exception e) {
                    log.error("Failed to autoconfig", e);
                }
            }
        }
    }

    private static void initConfiguration(HotCodeConfiguration config) {
        String configFile = System.getProperty("hotcode.confFile");
        String remote = System.getProperty("hotcode.remote");
        String remoteConfigFile = null;
        String base = System.getProperty("hotcode.base");

        // Only one source is used. hotcode.confFile wins, then hotcode.remote when
        // RemoteResourceInitHelper maps it to a local workspace file, then hotcode.base. A remote
        // that cannot be mapped falls through to the base branch without being stored.
        if (configFile != null) {
            parseConfiguration(configFile, config);
        } else if (remote != null
                && (remoteConfigFile = RemoteResourceInitHelper.mappingWorkspaceXml(remote)) != null) {
            config.setRemote(remote);
            parseConfiguration(remoteConfigFile, config);
        } else if (base != null) {
            Map<String, WorkspaceResourceMapping> mappings = new HashMap<String, WorkspaceResourceMapping>();

            // Keys come straight from AutoParseUtil, and values are wrapped without path
            // resolution. The XML built here is only printed as a template and is never parsed.
            Map<String, String> dests = AutoParseUtil.parseMappings(base);
            StringBuilder local = new StringBuilder(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>                                               \n");
            local.append(
                    "<workspace>                                                                    \n")
                    .append("    <!-- packages used to filter classes, then container start faster! -->     \n")
                    .append("    <deploy packages=\"com.alibaba\">                                           \n");
            if (AutoParseUtil.hasDuplicateMapping()) {
                local.append("        <!-- mappings has duplicate webroot, WEB-INF/classes or templates, please remove unuse mapping -->\n");
            }
            for (Map.Entry<String, String> entry : dests.entrySet()) {
                String dest = entry.getValue();
                // A space follows the key inside the src quotes, e.g. src="core.jar ". If the
                // printed text is saved and later read by parseConfiguration, trimToNull removes
                // it.
                local.append("        <mapping src=\"" + entry.getKey() + " " + "\" dest=\"" + dest
                        + "\" />\n");
                mappings.put(entry.getKey(), new WorkspaceResourceMapping(dest));
            }
            local.append("    </deploy>\n                                                                          \n")
                    .append("    <plugins>                                                                            \n")
                    .append("        <plugin name=\"spring_plugin\"></plugin>                                         \n")
                    .append("        <plugin name=\"ibatis_plugin\"></plugin>                                         \n")
                    .append("        <plugin name=\"webx3_plugin\"></plugin>                                          \n")
                    .append("    </plugins>                                                                           \n")
                    .append("</workspace>                                                                             \n");
            System.out.println("\nYou can define workspace.xml like this: \n" + local.toString());
            config.setResourceMappings(mappings);
            // set plugins
            String plugins = System.getProperty("hotcode.plugins");
            if (plugins != null) {
                // Names are split on commas without trimming, so "a, b" registers "a" and " b".
                String[] ps = plugins.split(",");
                for (String p : ps) {
                    config.addConfigedEarlyInitPlugin(p);
                }
            } else {
                //如果没有指定plugins添加所有的plugins
                config.setEnableAllPlugins();
            }
        }

        // This and every property below is applied whichever source branch ran, after any file
        // parsing. Boolean.valueOf is true only for "true" in any letter case, so "yes" turns
        // dumping off.
        String enableDump = System.getProperty("hotcode.dump");
        if (enableDump != null) {
            boolean dump = Boolean.valueOf(enableDump);
            config.setEnableDump(dump);
        }

        // init log level
        String logLevel = System.getProperty("hotcode.log.level");
        if (logLevel != null) {
            try {
                // Upper-casing lets "debug" match. If Level.valueOf throws for the name, the empty
                // catch leaves both loggers' levels unchanged.
                Level l = Level.valueOf(logLevel.toUpperCase());
                LoggerFactory.root.setLevel(l);
                LoggerFactory.sdkLogger.setLevel(l);
            } catch (Exception e) {
            }
        }
        
        // enable console logging
        String logConsole = System.getProperty("hotcode.log.console");
        if (logConsole != null) {
            try {
                boolean b = Boolean.parseBoolean(logConsole);
                // A false value only skips activation; nothing here switches the console appender
                // off.
                if (b) {
                    LoggerFactory.root.activeConsoleAppender();
                }
            } catch (Exception e) {
            }
        }

        String beforeSysout = System.getProperty("hotcode.sysout.before");
        if (beforeSysout != null) {
            boolean b = Boolean.parseBoolean(beforeSysout);
            config.setSysouts(SysoutMethodInfoAdapter.Type.before, b);
        }
        String afterSysout = System.getProperty("hotcode.sysout.after");

        if (afterSysout != null) {
            boolean a = Boolean.parseBoolean(afterSysout);
            config.setSysouts(SysoutMethodInfoAdapter.Type.after, a);
        }

        String verify = System.getProperty("hotcode.verify");
        if (verify != null) {
            boolean v = Boolean.parseBoolean(verify);
            // The class pattern is read only when hotcode.verify is present, and it is passed as
            // null if hotcode.verifyClassPattern is unset.
            config.setVerify(v, System.getProperty("hotcode.verifyClassPattern"));
        }

        String skip = System.getProperty("hotcode.resource.skip");
        if (skip != null) {
            boolean s = Boolean.parseBoolean(skip);
            config.setSkipResource(s);
        }
        
        String notSkips = System.getProperty("hotcode.resource.not.skip.ext");
        if (notSkips != null) {
            config.setNotSkipResExt(notSkips);
        }
        
        String escapedClassPattern = System.getProperty("hotcode.escapedClassPattern");
        if (escapedClassPattern != null) {
            config.setEscaped(escapedClassPattern);
        }
    }

    /**
     * Serves both the explicit file and the remote-mapped one. It exits the JVM with status -1
     * when the file is missing, and also when any step of reading it throws, in which case it
     * first prints a sample workspace to stderr.
     */
    private static void parseConfiguration(String configFile, HotCodeConfiguration config) {
        File confFile = new File(configFile);
        if (confFile.exists()) {
            // Directory of the config file, which getFullDest uses to anchor relative dests; e.g.
            // /home/u/ws/workspace.xml gives /home/u/ws.
            String baseFile = confFile.getAbsoluteFile().getParentFile().getAbsolutePath();
            try {
                FileInputStream in = new FileInputStream(confFile);
                XMLElement rootElement;
                try {
                    rootElement = XmlUtil.toXmlElement(in);
                } finally {
                    IOUtils.closeQuietly(in);
                }
                XMLElement deployElement = XmlUtil.getChildByName(rootElement, "deploy");
                String remote = XmlUtil.getStringAttribute(deployElement, "remote");
                // Setting remote before the mapping loop matters: getFullDest below tests
                // config.getRemote(), which is non-null if either this attribute or hotcode.remote
                // supplied a value.
                if (remote != null) {
                    config.setRemote(remote);
                }
                String pkgs = XmlUtil.getStringAttribute(deployElement, "packages");
                if (pkgs != null) {
                    config.setPacakges(pkgs);
                }
                Map<String, WorkspaceResourceMapping> resourceMappings = new HashMap<String, WorkspaceResourceMapping>();
                XMLElement[] mappings = XmlUtil.getChildrenByName(deployElement, "mapping");
                for (XMLElement mapping : mappings) {
                    String dest = XmlUtil.getStringAttribute(mapping, "dest");
                    String to = XmlUtil.getStringAttribute(mapping, "to");
                    String saveto = XmlUtil.getStringAttribute(mapping, "saveto");
                    String src = XmlUtil.getStringAttribute(mapping, "src");
                    // A later mapping with the same src gets a suffixed key instead of overwriting
                    // the earlier one.
                    src = getDefaultSrc(src, dest, resourceMappings);
                    resourceMappings.put(
                            src,
                            new WorkspaceResourceMapping(getFullDest(config.getRemote() != null,
                                    baseFile, dest), to, saveto));
                }

                config.setResourceMappings(resourceMappings);
                // parse plugins configuration items
                XMLElement pluginsElement = XmlUtil.getChildByName(rootElement, "plugins");
                if (pluginsElement != null) {
                    XMLElement[] pluginElements = XmlUtil
                            .getChildrenByName(pluginsElement, "plugin");
                    for (XMLElement pluginElement : pluginElements) {
                        // Plugin names are read raw rather than through XmlUtil, so they keep
                        // surrounding whitespace and are null when the name attribute is missing.
                        config.addConfigedEarlyInitPlugin(pluginElement.getStringAttribute("name"));
                    }
                }
            } catch (Exception e) {
                String message = new StringBuilder()
                        .append("Malformed XML configuration file:")
                        .append(configFile)
                        .append("                                                                                         \n")
                        .append("Sample HotCode Configuration File:                                                       \n")
                        .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>                                               \n")
                        .append("<workspace>                                                                              \n")
                        .append("    <deploy>                                                                             \n")
                        .append("        <mapping src=\"demo-web-1.0.0-SNAPSHOT.jar\" dest=\"/home/someone/workspace/demo/web/target/classes\" /> \n")
                        .append("        <mapping src=\"demo-core-1.0.0-SNAPSHOT.jar\" dest=\"/home/someone/workspace/demo_shared/demo/core/target/classes\" /> \n")
                        .append("    </deploy>\n                                                                          \n")
                        .append("    <plugins>\n                                                                          \n")
                        .append("        <plugin name=\"spring_plugin\"></plugin>                                         \n")
                        .append("        <plugin name=\"ibatis_plugin\"></plugin>                                         \n")
                        .append("        <plugin name=\"webx3_plugin\"></plugin>                                          \n")
                        .append("    </plugins>                                                                           \n")
                        .append("</workspace>                                                                             \n")
                        .toString();
                log.error(message, e);
                System.err.println(message);
                e.printStackTrace(System.err);
                System.exit(-1);
            }
        } else {
            log.error("workspace file: " + configFile + " not exist.");
            System.err.println("workspace file: " + configFile + " not exist.");
            System.exit(-1);
        }
    }

    /**
     * Remote dests are only converted to forward slashes and never resolved, e.g. "C:\ws\classes"
     * becomes "C:/ws/classes". Local dests get both slash kinds turned into the platform
     * separator, and a relative one is joined to baseFile; on Unix, "target\classes" under
     * "/home/u/ws" becomes "/home/u/ws/target/classes".
     */
    private static String getFullDest(boolean isRemote, String baseFile, String dest) {
        if (isRemote) {
            dest = dest.replace('\\', '/');
            return dest;
        } else {
            dest = dest.replace('/', File.separatorChar);
            dest = dest.replace('\\', File.separatorChar);
            try {
                File f = new File(dest);
                if (f.isAbsolute()) {
                    return dest;
                } else {
                    return baseFile + File.separator + dest;
                }
            } catch (Exception e) {
                return dest;
            }
        }
    }

    /**
     * Picks the map key for a mapping. An explicit "webroot" src is dropped first, so only a dest
     * containing "webapp" or "webroot" yields the "webroot" key. A missing, empty or dropped src
     * otherwise becomes "src-".
     */
    private static String getDefaultSrc(String src, String dest,
                                        Map<String, WorkspaceResourceMapping> mappings) {

        if (src != null && src.equals("webroot")) {
            src = null;
        }
        if (dest != null && (dest.contains("webapp") || dest.contains("webroot"))) {
            src = "webroot";
        }
        if (src == null || src.equals("")) {
            src = "src-";
        }
        String key = src;
        // On each collision the key becomes the base plus "-" and the next global counter value,
        // retried until free. With a fresh counter, a second src-less mapping gets "src--1", and a
        // following webroot collision gets "webroot-2".
        while (mappings.containsKey(key)) {
            if (src.equals("webroot")) {
                key = "webroot-" + srcIndex.incrementAndGet();
            } else {
                key = src + "-" + srcIndex.incrementAndGet();
            }
        }
        return key;
    }
}
