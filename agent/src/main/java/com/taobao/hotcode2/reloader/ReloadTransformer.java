package com.taobao.hotcode2.reloader;

import com.taobao.hotcode2.asm.ClassWriterEnhancer;
import com.taobao.hotcode2.config.Configuration;
import com.taobao.hotcode2.config.ConfigurationFactory;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassReader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassWriter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.FieldVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Label;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.Method;
import com.taobao.hotcode2.transformer.BytecodeTransformer;
import com.taobao.hotcode2.util.ClassDumper;
import com.taobao.hotcode2.util.HotCodeUtil;

import java.io.File;

/**
 * Makes a class whose class file the workspace maps reloadable as it is loaded: the class is
 * registered with its loader's manager, its members become public (so that the bodies of later
 * versions, which run from another loader, can reach them), and each method first asks its
 * ClassReloader whether a newer version of it must run instead.
 */
public class ReloadTransformer implements BytecodeTransformer {

    private static final Logger logger = LoggerFactory.getLogger(ReloadTransformer.class);

    private static final Type CLASS_RELOADER = Type.getType(ClassReloader.class);
    private static final Method GET_RELOADED_METHOD = Method.getMethod(
            "java.lang.reflect.Method getReloadedMethod(long, long, String, String)");
    private static final Method INVOKE = Method.getMethod(
            "Object invoke(java.lang.reflect.Method, Object[])");

    public byte[] transform(ClassLoader classLoader, String className, byte[] bytecode) throws Throwable {
        Configuration configuration = ConfigurationFactory.getInstance();
        if (configuration.isEscapedClass(className)) {
            return null;
        }
        File classFile = configuration.getMappedClassFile(className, classLoader);
        if (classFile == null) {
            return null;
        }
        ClassReader cr = new ClassReader(bytecode);
        if ((cr.getAccess() & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION)) != 0) {
            return null;
        }
        String internalName = HotCodeUtil.getInternalName(className);
        ClassReloaderManager manager = CRMManager.getClassReloaderManager(CRMManager.getIndex(classLoader));
        Long classIndex = manager.register(internalName, classFile, bytecode);
        ClassWriter cw = new ClassWriterEnhancer(cr, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES, classLoader);
        cr.accept(new ReloadableClassAdapter(cw, manager.getIndex(), classIndex), ClassReader.SKIP_FRAMES);
        byte[] result = cw.toByteArray();
        ClassDumper.dump(internalName, result, classLoader);
        logger.info(Tag.RLD_CLS, "Made " + className + " reloadable from " + classFile);
        return result;
    }

    private static class ReloadableClassAdapter extends ClassVisitor {

        private final long managerIndex;
        private final long classIndex;

        ReloadableClassAdapter(ClassVisitor cv, long managerIndex, long classIndex) {
            super(Opcodes.ASM4, cv);
            this.managerIndex = managerIndex;
            this.classIndex = classIndex;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName,
                          String[] interfaces) {
            super.visit(version, HotCodeUtil.changeAccToPublic(access), name, signature, superName, interfaces);
        }

        @Override
        public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
            return super.visitField(HotCodeUtil.changeAccToPublic(access), name, desc, signature, value);
        }

        @Override
        public MethodVisitor visitMethod(int access, final String name, final String desc, String signature,
                                         String[] exceptions) {
            MethodVisitor mv = super.visitMethod(HotCodeUtil.changeAccToPublic(access), name, desc, signature,
                    exceptions);
            if (name.equals("<init>") || name.equals("<clinit>")
                    || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
                return mv;
            }
            final boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
            return new GeneratorAdapter(Opcodes.ASM4, mv, access, name, desc) {
                @Override
                public void visitCode() {
                    super.visitCode();
                    Label loaded = new Label();
                    push(managerIndex);
                    push(classIndex);
                    push(name);
                    push(desc);
                    invokeStatic(CLASS_RELOADER, GET_RELOADED_METHOD);
                    dup();
                    ifNull(loaded);
                    // arguments of the newer version's static method: the receiver, then the
                    // method's own arguments
                    Type[] argumentTypes = Type.getArgumentTypes(desc);
                    int receiver = isStatic ? 0 : 1;
                    push(argumentTypes.length + receiver);
                    newArray(Type.getType(Object.class));
                    if (!isStatic) {
                        dup();
                        push(0);
                        loadThis();
                        arrayStore(Type.getType(Object.class));
                    }
                    for (int i = 0; i < argumentTypes.length; i++) {
                        dup();
                        push(i + receiver);
                        loadArg(i);
                        box(argumentTypes[i]);
                        arrayStore(Type.getType(Object.class));
                    }
                    invokeStatic(CLASS_RELOADER, INVOKE);
                    Type returnType = Type.getReturnType(desc);
                    if (returnType == Type.VOID_TYPE) {
                        pop();
                    } else {
                        unbox(returnType);
                    }
                    returnValue();
                    mark(loaded);
                    pop();
                }
            };
        }
    }
}
