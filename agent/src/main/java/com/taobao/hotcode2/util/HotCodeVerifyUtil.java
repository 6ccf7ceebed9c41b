/*
 * Runs ASM's CheckClassAdapter over the class file only when the configuration turns verification
 * on for that class name, and reports every outcome as a log error instead of throwing, so the
 * caller's load or reload goes on whatever the check finds.
 */
package com.taobao.hotcode2.util;

import com.taobao.hotcode2.config.ConfigurationFactory;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassReader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.util.CheckClassAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Checks a class file the agent made with ASM's verifier when hotcode.verify is on for that class
 * (hotcode.verifyClassPattern), and logs what is wrong with it.
 */
public class HotCodeVerifyUtil {

    private final static Logger logger = LoggerFactory.getLogger(HotCodeVerifyUtil.class);

    public static void verify(String className, byte[] classfile, ClassLoader classLoader, boolean reload) {
        if (!ConfigurationFactory.getInstance().isVerify(className)) {
            return;
        }
        StringWriter result = new StringWriter();
        try {
            // With the dump flag false, the writer only receives text when a method fails
            // analysis, so an empty buffer means the class passed.
            CheckClassAdapter.verify(new ClassReader(classfile), classLoader, false, new PrintWriter(result));
        } catch (Throwable e) {
            logger.error("Failed to verify " + (reload ? "reloaded " : "") + "class " + className, e);
            return;
        }
        if (result.getBuffer().length() > 0) {
            logger.error("Verify error in " + (reload ? "reloaded " : "") + "class " + className + ":\n" + result);
        }
    }
}
