/*
 * Checks the order in which DefaultIntegration.applyTransformers runs the transformers registered
 * through the shared Integration instance. For demo.Target, the one registered by class name alone
 * appends 1, the loader-only one appends 2 and the loader-and-class one appends 3, while the
 * throwing and null-returning ones are passed over. Registrations stay on the shared instance, so
 * the second part uses a fresh loader and a different class name.
 */
package com.taobao.hotcode2.integration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.taobao.hotcode2.transformer.BytecodeTransformer;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.junit.Test;

public class DefaultIntegrationTest {

    /**
     * Each call returns a copy one byte longer with value at the end, so the result records the
     * order the transformers ran: {0} through 1, 2 and 3 gives {0, 1, 2, 3}.
     */
    private static BytecodeTransformer appending(final int value) {
        return new BytecodeTransformer() {
            public byte[] transform(ClassLoader classLoader, String className, byte[] bytecode) {
                byte[] result = Arrays.copyOf(bytecode, bytecode.length + 1);
                result[bytecode.length] = (byte) value;
                return result;
            }
        };
    }

    private static final BytecodeTransformer THROWING = new BytecodeTransformer() {
        public byte[] transform(ClassLoader classLoader, String className, byte[] bytecode) {
            throw new IllegalStateException("broken transformer");
        }
    };

    private static final BytecodeTransformer RETURNING_NULL = new BytecodeTransformer() {
        public byte[] transform(ClassLoader classLoader, String className, byte[] bytecode) {
            return null;
        }
    };

    @Test
    public void chainRunsGlobalThenLoaderThenClassTransformersAndSkipsFailures() {
        // A fresh empty loader, so transformers registered for it match no other loader's classes.
        ClassLoader loader = new URLClassLoader(new URL[0]);
        Integration integration = IntegrationFactory.getInstance();
        integration.addBytecodeTransformer(appending(3), loader, "demo.Target");
        integration.addBytecodeTransformer(THROWING, loader, "demo.Target");
        integration.addBytecodeTransformer(RETURNING_NULL, loader);
        integration.addBytecodeTransformer(appending(2), loader);
        integration.addBytecodeTransformer(appending(1), "demo.Target");

        assertArrayEquals(new byte[] { 0, 1, 2, 3 },
                DefaultIntegration.applyTransformers(loader, "demo.Target", new byte[] { 0 }));
        // another loader has none of the loader's transformers, and only throwing or empty ones
        // leave the class unchanged
        ClassLoader other = new URLClassLoader(new URL[0]);
        integration.addBytecodeTransformer(THROWING, other);
        integration.addBytecodeTransformer(RETURNING_NULL, other, "demo.Other");
        // Only a throwing and a null-returning transformer apply to demo.Other in this loader, and
        // the expected result is null rather than the input bytes.
        assertNull(DefaultIntegration.applyTransformers(other, "demo.Other", new byte[] { 0 }));
    }
}
