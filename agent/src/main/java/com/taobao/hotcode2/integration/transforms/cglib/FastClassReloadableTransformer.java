/*
 * Rewrites a generated FastClass so that its invoke method reaches methods that exist only in the
 * latest reloaded version of the proxied class through a route call instead of a direct virtual
 * call. defineTransform reads the proxied class from the generator's private "type" field and
 * finds its ClassReloader. It then passes the bytes through CglibFastClassAdapter, with frames and
 * max stack recomputed. redefineTransform reuses the same path for classes whose superclass name
 * ends with "FastClass". A null result means the bytes stay unchanged, and any exception is logged
 * and also yields null.
 */
package com.taobao.hotcode2.integration.transforms.cglib;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.asm.ClassWriterEnhancer;
import com.taobao.hotcode2.code.CodeFragment;
import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.integration.transforms.ReloadableTransformer;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.reloader.CRMManager;
import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.structure.HotCodeMethod;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassReader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassWriter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;
import com.taobao.hotcode2.util.HotCodeUtil;

import java.lang.reflect.Field;

public class FastClassReloadableTransformer implements ReloadableTransformer {

    @Override
    public byte[] defineTransform(ClassLoader classLoader, String className, byte[] bytes, Object generator) {
        // Only generator objects whose class name ends with "Generator" are handled, and a null
        // generator means no rewrite.
        if (generator == null || !generator.getClass().getName().endsWith("Generator")) {
            return null;
        }

        try {
            // getDeclaredField looks only at the generator's own class, so a "type" field
            // inherited from a superclass throws NoSuchFieldException, which the catch below turns
            // into a null result.
            Field typeField = generator.getClass().getDeclaredField("type");
            typeField.setAccessible(true);
            Class<?> originClass = (Class<?>) typeField.get(generator);
            if (originClass == null) {
                return null;
            }

            // Classes without a reloader are not managed by NorbeTro, so no rewrite is needed.
            ClassReloader classReloader = CRMManager.getClassReloader(originClass);
            if (classReloader == null) {
                return null;
            }

            ClassReader cr = new ClassReader(bytes);
            // Frames and max stack are recomputed because the route call written in place of a
            // direct invoke can change the instruction sequence.
            ClassWriter cw = new ClassWriterEnhancer(cr, ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS, classLoader);
            ClassVisitor cv = new CglibFastClassAdapter(cw, classReloader);

            // EXPAND_FRAMES hands uncompressed frames to the visitors, which the GeneratorAdapter
            // used for invoke expects.
            cr.accept(cv, ClassReader.EXPAND_FRAMES);

            return cw.toByteArray();
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.CGLIB, "Failed to transform for :" + className, e);
            return null;
        }
    }

    @Override
    public byte[] redefineTransform(ClassLoader classLoader, Class<?> clazz, byte[] bytes, Object generator) {
        Class<?> superClass = clazz.getSuperclass();
        // Only classes whose direct superclass name ends with "FastClass" are reprocessed, and all
        // others return null.
        if (!superClass.getName().endsWith("FastClass")) {
            return null;
        }

        // 将FastClass本身以创建的逻辑重新加工
        return defineTransform(classLoader, clazz.getName(), bytes, generator);
    }

    static class CglibFastClassAdapter extends ClassVisitor {

        /**
         * Reloader of the proxied class, which supplies both the original and the latest method
         * sets compared inside invoke.
         */
        private ClassReloader classReloader;

        /**
         * Slash-form internal name of the proxied class, and only INVOKEVIRTUAL calls owned by
         * this class are candidates for rerouting.
         */
        private String internalName;

        public CglibFastClassAdapter(ClassVisitor cv, ClassReloader classReloader) {
            super(Opcodes.ASM4, cv);
            this.classReloader = classReloader;
            this.internalName = HotCodeUtil.getInternalName(this.classReloader.getOriginClass().getClassName());
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

            // invoke 方法中 根据方法的key 跳转到不同的方法，对于变更后新添加的方法，改为走路由调用
            if (name.equals("invoke")) {
                return new GeneratorAdapter(mv, access, name, desc) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                        // Calls with other opcodes or on other owners are passed through
                        // untouched.
                        if (opcode != Opcodes.INVOKEVIRTUAL || !owner.equals(internalName)) {
                            super.visitMethodInsn(opcode, owner, name, desc);
                            return;
                        }

                        // hotcode added method just use the before process
                        if (HotCodeConstant.isHotCodeAddedMethod(name)) {
                            super.visitMethodInsn(opcode, owner, name, desc);
                            return;
                        }

                        // Looks the target up in the latest version of the class, and a null
                        // result keeps the direct call.
                        HotCodeMethod method = classReloader.getLatestClass().getMethodByNameAndDesc(name, desc);

                        // Methods present in the original class keep their direct call, so only
                        // methods added by a reload are routed. For example, if the latest class
                        // adds foo()V, invoke's call to foo is rewritten below, while a call to
                        // bar()V from the original class is kept as is.
                        if (method == null || classReloader.getOriginClass().getMethods().contains(method)) {
                            super.visitMethodInsn(opcode, owner, name, desc);
                            return;
                        }

                        // Replaces the single INVOKEVIRTUAL with the route sequence, passing the
                        // latest access flags, name, descriptor and owner of the method.
                        CodeFragment.invokePublicMethodRoute(this, method.getAccess(), name, desc, internalName, Opcodes.INVOKEVIRTUAL);
                    }
                };
            } else {
                // Methods other than invoke are copied unchanged.
                return mv;
            }
        }
    }
}
