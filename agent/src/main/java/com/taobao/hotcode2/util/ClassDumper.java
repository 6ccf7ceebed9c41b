/*
 * Writes class bytes that pass through the agent to disk under the configured dump directory,
 * after first handing them to the verifier. The static initializer empties that directory once,
 * when the class is first initialized, so each run starts with a fresh dump tree. Reloaded classes
 * go to a "reload" subfolder, so they do not overwrite the first-loaded versions.
 */
package com.taobao.hotcode2.util;

import com.taobao.hotcode2.config.ConfigurationFactory;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 将通过HotCode加载的类输出到文件
 */
public class ClassDumper {
    private final static Logger logger = LoggerFactory.getLogger(ClassDumper.class);
    
    static {
        // Passing false clears only the contents and keeps the dump directory itself.
        String dumpPath = ConfigurationFactory.getInstance().getDumpPath();
        File dumpPathFile = new File(dumpPath);
        deleteFile(dumpPathFile, false);
    }

    /**
     * Deletes everything below dir recursively; subdirectories are removed after their contents,
     * and dir itself only when deleteDir is true. It does nothing if dir is not an existing
     * directory.
     */
    public static void deleteFile(File dir, boolean deleteDir) {
        if (dir.isDirectory() && dir.exists()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    ClassDumper.deleteFile(file, true);
                }
            }
            if (deleteDir) {
                dir.delete();
            }
        }
    }
    
    public static void dump(String internalName, byte[] classfile, ClassLoader classLoader, boolean reload) {
        // Verification runs before the enable check, so it happens even when dumping is off.
        HotCodeVerifyUtil.verify(HotCodeUtil.getClassName(internalName), classfile,
                classLoader, reload);
        
        if (!ConfigurationFactory.getInstance().isEnableDump()) {
            return;
        }

        String dumpPath = ConfigurationFactory.getInstance().getDumpPath();
        if (reload) {
            dumpPath = dumpPath + File.separator + "reload";
        }

        try {
            // Example: internal name "a/b/C" with dump path "/tmp/d" gives "/tmp/d/a/b/C.class" on
            // a '/' separator system.
            File classFile = new File(dumpPath + File.separator
                    + internalName.replace('/', File.separatorChar) + ".class");
            // FileUtils creates any missing parent directories for the package path.
            FileUtils.writeByteArrayToFile(classFile, classfile);
        } catch (IOException e) {
            // Write failures are logged and swallowed; the caller is not told.
            logger.error("Error occur while try writing " + internalName + " to disk.", e);
        }
    }

    /**
     * Shortcut for a first load, with reload false.
     */
    public static void dump(String internalName, byte[] classfile, ClassLoader classLoader) {
        dump(internalName, classfile, classLoader, false);
    }
}
