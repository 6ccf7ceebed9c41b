/*
 * Rewrites classes that a cglib-style Enhancer generates, at their first definition, so the proxy
 * can dispatch to methods of a reloadable superclass. Redefinition is not handled: it returns
 * null. The generator's private superclass field is read to check whether that superclass has a
 * class reloader. Only then do the bytes pass through the adapter named by getAdapterClass.
 */
package com.taobao.hotcode2.integration.transforms.cglib;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.asm.ClassWriterEnhancer;
import com.taobao.hotcode2.integration.transforms.ReloadableTransformer;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.reloader.CRMManager;
import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassReader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassWriter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class EnhancerReloadableTransformer implements ReloadableTransformer {

    @Override
    public byte[] defineTransform(ClassLoader classLoader, String className, byte[] bytes, Object generator) {

        // Only generators whose class name ends in Enhancer qualify; for anything else a warning
        // is logged and null is returned.
        if(generator != null && generator.getClass().getName().endsWith("Enhancer")) {

            try{

                // A missing field or a failed access lands in the catch below, which logs the
                // error and returns null.
                Field f = generator.getClass().getDeclaredField("superclass");
                f.setAccessible(true);
                Class<?> superClass = (Class) f.get(generator);
                if(superClass == null) return null;

                ClassReloader classReloader = CRMManager.getClassReloader(superClass);
                if(classReloader == null) return null;

                ClassReader cr = new ClassReader(bytes);

                // Maxs and frames are recomputed because the adapter adds methods and rewrites
                // call instructions.
                ClassWriter cw = new ClassWriterEnhancer(cr, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES, classLoader);

                // Subclasses override getAdapterClass to use another adapter. That adapter needs a
                // public (ClassVisitor, ClassReloader) constructor, or getConstructor throws and
                // null is returned.
                Class<? extends ClassVisitor> c = getAdapterClass();
                Constructor<? extends ClassVisitor> constructor = c.getConstructor(ClassVisitor.class,
                        ClassReloader.class);

                ClassVisitor cv = constructor.newInstance(cw, classReloader);
                // Frames are expanded on read because the adapter's GeneratorAdapter visitors,
                // which sort local variables, require expanded frames.
                cr.accept(cv, ClassReader.EXPAND_FRAMES);

                byte[] newBytes = cw.toByteArray();

                HotCodeSDKLogger.getLogger().info(Tag.CGLIB, "Success to transform for :" + className);

                return newBytes;
            }catch (Exception e) {
                HotCodeSDKLogger.getLogger().error(Tag.CGLIB, "Failed to transform for :" + className, e);
            }
        }else{
            HotCodeSDKLogger.getLogger().warn(Tag.CGLIB, "Failed to start transform for :" + className);
        }

        return null;
    }

    /**
     * Always returns null, so a reload leaves the class bytes of this transformer's classes
     * unchanged.
     */
    @Override
    public byte[] redefineTransform(ClassLoader classLoader, Class<?> clazz, byte[] bytes, Object reloadExtra) {
        return null;
    }

    protected Class<? extends ClassVisitor> getAdapterClass(){
        return EnhancerClassAdapter.class;
    }

}
