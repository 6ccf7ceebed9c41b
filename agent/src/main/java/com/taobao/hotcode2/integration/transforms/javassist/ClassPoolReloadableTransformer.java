/*
 * Adds a public __hotcode_instance_method_router__ method to classes produced by a javassist
 * ClassPool. While visiting, ClassPoolAdapter records each public or protected non-static method
 * other than constructors under an integer index. At visitEnd it emits a lookupswitch on the
 * router's first argument, and each case unpacks the second argument array, calls the matching
 * method on this and returns the boxed result. Unmatched indexes return null. Redefinition is
 * never transformed.
 */
package com.taobao.hotcode2.integration.transforms.javassist;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.asm.ClassWriterEnhancer;
import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.integration.transforms.ReloadableTransformer;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassReader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassWriter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Label;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.Method;
import com.taobao.hotcode2.util.HotCodeMethodLookupSwitch;
import com.taobao.hotcode2.util.HotCodeUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 将javassist ClassPool生成的类做HotCode2的处理，主要做的是将其中的方法调用
 * 提供一个抽象的地址，由调用方做处理
 */

public class ClassPoolReloadableTransformer implements ReloadableTransformer {

    @Override
    public byte[] defineTransform(ClassLoader classLoader, String className, byte[] bytes, Object generator) {
        // 统计所有 public/protected 的非静态方法, 在增强后的类中添加一个调用这些方法的分发方法
        if (generator == null) {
            return null;
        }

        // The generator's class name must equal javassist.ClassPool exactly, so subclasses do not
        // match.
        if (!generator.getClass().getName().equals("java" + "ssist.ClassPool")) {
            return null;
        }

        try {
            ClassReader cr = new ClassReader(bytes);
            // Max stack and frames must be recomputed because the router is finished with
            // endMethod, which writes zero maxs.
            ClassWriter cw = new ClassWriterEnhancer(cr, ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS, classLoader);
            ClassVisitor cv = new ClassPoolAdapter(cw);

            cr.accept(cv, ClassReader.EXPAND_FRAMES);

            return cw.toByteArray();
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.JAV_SIT, "Failed to transform for :" + className, e);
            return null;
        }
    }

    @Override
    public byte[] redefineTransform(ClassLoader classLoader, Class<?> clazz, byte[] bytes, Object generator) {
        // Classes that are being redefined are left as they are.
        return null;
    }

    /**
     * 生成__hotcode_instance_method_router__, 其逻辑为
     * 当index匹配到原有方法时, 直接调用 this.method(args)
     * 否则返回null
     */
    static class ClassPoolAdapter extends ClassVisitor {

        /**
         * Set in visit, before any method is visited, and used as the owner of each generated
         * INVOKEVIRTUAL.
         */
        private String proxyInternalName;

        /**
         * Maps a method index to "name-desc", and if two methods produce the same index only the
         * last one put is kept.
         */
        private Map<Integer, String> originMethods = new HashMap<Integer, String>();

        public ClassPoolAdapter(ClassVisitor cv) {
            super(Opcodes.ASM4, cv);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            super.visit(version, access, name, signature, superName, interfaces);
            this.proxyInternalName = name;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            // Private, package-private and static methods and constructors get no router case.
            if (((access & Opcodes.ACC_PUBLIC) != Opcodes.ACC_PUBLIC && (access & Opcodes.ACC_PROTECTED)
                != Opcodes.ACC_PROTECTED)
                || (access & Opcodes.ACC_STATIC) == Opcodes.ACC_STATIC || name.equals("<init>")) {
                return mv;
            }

            // The original method is still passed through unchanged via mv, and recording only
            // adds a switch case.
            originMethods.put(HotCodeUtil.getMethodIndex(name, desc), name + "-" + desc);
            return mv;
        }

        @Override
        public void visitEnd() {
            // The router is written straight to cv, the next visitor, so it bypasses this
            // visitMethod and never records itself.
            GeneratorAdapter ga = new GeneratorAdapter(
                Opcodes.ACC_PUBLIC,
                new Method("__hotcode_instance_method_router__", HotCodeConstant.HOTCODE_INSTANCE_METHOD_ROUTER_DESC),
                null, null, cv
            );
            ga.visitCode();

            Label defaultLabel = new Label();
            HotCodeMethodLookupSwitch lookupSwitch = new HotCodeMethodLookupSwitch();
            for (Map.Entry<Integer, String> entry : originMethods.entrySet()) {
                lookupSwitch.addMethodCase(entry.getKey(), entry.getValue());
            }

            // 设置lookupSwitch
            ga.loadArg(0);
            ga.visitLookupSwitchInsn(
                defaultLabel, lookupSwitch.getKeys(), lookupSwitch.getLabels()
            );

            // 每一个lookupSwitch的方法都直接调用他的具体名字
            for (HotCodeMethodLookupSwitch.MethodCase methodCase : lookupSwitch.getMethodCases()) {
                ga.mark(methodCase.getLabel());
                // Splits the "name-desc" value built during recording back into the name and the
                // descriptor.
                String[] methodInfo = originMethods.get(methodCase.getIndex()).split("-");
                String name = methodInfo[0];
                String desc = methodInfo[1];

                // For example, with desc (ILjava/lang/String;)V, element 0 of argument 1 is loaded
                // as Integer and unboxed to int, and element 1 is loaded as String, before the
                // call on this.
                Type[] argumentTypes = Type.getArgumentTypes(desc);
                ga.loadThis();
                for (int i = 0; i < argumentTypes.length; i++) {
                    ga.loadArg(1);
                    ga.push(i);
                    ga.arrayLoad(HotCodeUtil.getBoxedType(argumentTypes[i]));
                    ga.unbox(argumentTypes[i]);
                }

                ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, proxyInternalName, name, desc);
                // GeneratorAdapter.box turns a void return into null, so every case returns an
                // Object.
                ga.box(Type.getReturnType(desc));
                ga.returnValue();
            }

            // Indexes without a case reach this default and return null, and when no method was
            // recorded every index does.
            ga.mark(defaultLabel);
            newMethodRouter(ga);

            ga.endMethod();

            // Passed on only after the router is emitted, so the router is still written into the
            // class.
            super.visitEnd();
        }

        /**
         * Body of the default branch, which pushes null and returns it.
         */
        private void newMethodRouter(GeneratorAdapter ga) {
            ga.visitInsn(Opcodes.ACONST_NULL);
            ga.returnValue();
        }
    }
}
