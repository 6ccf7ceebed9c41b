/*
 * Runs the antx configuration runtime non-interactively over source and output directories
 * whenever an antx.properties file can be located, and keeps them up to date afterwards. The first
 * doAutoConfig call records each source-to-output pair and each source as a base, runs the
 * runtime, then starts a recursive file watch on every base. Later calls, made by the watch
 * listener, only rerun the runtime. The shared inited flag ends the first-run phase once the first
 * call returns, whether or not a properties file was found.
 */
package com.taobao.hotcode2.antx;

import com.taobao.hotcode2.antx.config.ConfigRuntimeImpl;
import com.taobao.hotcode2.antx.util.CharsetUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.contentobjects.jnotify.JNotify;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.ArrayUtils;

public class AutoConfigUtil {

    /**
     * Stays null until addBaseDir is first called; getConfigBases hands out this same set.
     */
    private static Set<String> bases = null;

    /**
     * Flips to true once at the end of the first doAutoConfig call; after that addBaseDir ignores
     * new directories and no further watches are started.
     */
    private static AtomicBoolean inited = new AtomicBoolean(false);

    /**
     * Maps a watched source directory to its output directory; the listener reads it to find where
     * a changed base should be written.
     */
    public static Map<String, String> sourceMappings = null;

    public static void addBaseDir(String baseDir) {
        if (!inited.get()) {
            if (bases == null) {
                bases = new HashSet<String>();
            }
            bases.add(baseDir);
        }
    }

    public static Set<String> getConfigBases() {
        return bases;
    }

    /**
     * The antx.properties system property is returned without checking that the file exists;
     * otherwise the user home file is used only if present, else null.
     */
    public static String getAntxProperties() {
        String v = System.getProperty("antx.properties");
        if (v != null) {
            return v;
        }
        String def = System.getProperty("user.home") + File.separator + "antx.properties";
        if ( (new File(def)).exists()) {
            return def;
        }
        return null;
    }

    public static boolean doAutoConfig(String[] src, String[] dest) {

        String antx = getAntxProperties();
        if (antx != null) {
            // Only the first run records src to dest mappings and watches each src as a base dir;
            // the file listener later looks the mappings up by base dir.
            if (!inited.get()) {
                System.out.println("[NorbeTro-0] start to auto config for: " + ArrayUtils.toString(src));
                if (sourceMappings == null) {
                    sourceMappings = new HashMap<String, String>();
                }
                // Pairs arrays by index, so dest must be at least as long as src.
                for (int i = 0; i < src.length; i++) {
                    sourceMappings.put(src[i], dest[i]);
                    addBaseDir(src[i]);
                }
            } else {
                System.out.println("[NorbeTro-1] start to auto config for: " + ArrayUtils.toString(src));
            }
            ConfigRuntimeImpl runtime = new ConfigRuntimeImpl(System.in, System.out, System.err, null);
            runtime.setUserPropertiesFile(antx, CharsetUtil.detectedSystemCharset());
            runtime.setDests(src);
            runtime.setOutputs(dest);
            // With interactive mode off, the runtime does not prompt on the System.in it was
            // given.
            runtime.setInteractiveMode("off");
            runtime.start();
            if (!inited.get()) {
                System.out.println("[NorbeTro-0] end to auto config.");
                startWatchAutoconfig();
            } else {
                System.out.println("[NorbeTro-1] end to auto config.");
            }
        } else {
            System.out.println(
                "[NorbeTro] antx.properites not found, ignore auto config. \nYou can use -Dantx.properties=/your/path/antx.properties.");
        }

        // A first call that found no properties file also sets the flag, so no bases or watches
        // are ever registered later.
        inited.compareAndSet(false, true);
        // For example, a first call with two source directories returns true; a call when nothing
        // was ever registered returns false.
        return bases != null && bases.size() > 0;
    }

    /**
     * Each base is watched recursively. A failure on one base, including JNotify's native library
     * not loading, is printed and the remaining bases are still tried.
     */
    private static void startWatchAutoconfig() {
        if (bases != null && bases.size() > 0) {
            for (String base : bases) {
                try {
                    JNotify.addWatch(base, JNotify.FILE_CREATED | JNotify.FILE_DELETED | JNotify.FILE_MODIFIED
                                                  | JNotify.FILE_RENAMED, true, new AutoconfigFileListener(
                        base));
                    System.out.println("[NorbeTro-0] start to watch auto config base dir: " + base);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
