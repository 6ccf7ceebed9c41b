/*
 * Rewrites each class as it is loaded so that its methods can be replaced at run time. Classes
 * that are escaped, have no mapped workspace class file or are annotation types come back as null;
 * every other class is registered with its loader's ClassReloaderManager first, so that its index
 * can be written into the generated code. Interfaces get only an abstract instance router
 * appended. Other classes go through ReloadableClassAdapter, optionally followed by
 * SysoutMethodInfoAdapter. The adapter gives each concrete method a prologue that can divert the
 * call to a newer version. At the end of the class it adds four routers, a static init helper and
 * two FieldsHolder fields.
 */
package com.taobao.hotcode2.reloader;

import com.taobao.hotcode2.adapter.MethodBodyTransformAdapter;
import com.taobao.hotcode2.adapter.SysoutMethodInfoAdapter;
import com.taobao.hotcode2.adapter.jdk.classloader.ClassLoaderHelper;
import com.taobao.hotcode2.asm.ClassWriterEnhancer;
import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.config.Configuration;
import com.taobao.hotcode2.config.ConfigurationFactory;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.structure.FieldsHolder;
import com.taobao.hotcode2.structure.HotCodeMethod;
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
import com.taobao.hotcode2.util.HotCodeMethodLookupSwitch;
import com.taobao.hotcode2.util.HotCodeUtil;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes a class whose class file the workspace maps reloadable as it is loaded: the class is
 * registered with its loader's manager, its members become public (so that the bodies of later
 * versions, which run from another loader, can reach them), and each method first asks its
 * ClassReloader whether a newer version of it must run instead.
 */
public class ReloadTransformer implements BytecodeTransformer {

    private static final Logger logger = LoggerFactory.getLogger(ReloadTransformer.class);

    private static final Type CLASS_RELOADER = Type.getType(ClassReloader.class);
    /**
     * The generated prologue calls ClassReloader through these signatures, so they must match its
     * methods exactly or the rewritten class fails at run time with NoSuchMethodError.
     */
    private static final Method GET_RELOADED_METHOD = Method.getMethod(
            "java.lang.reflect.Method getReloadedMethod(long, long, String, String)");
    private static final Method INVOKE = Method.getMethod(
            "Object invoke(java.lang.reflect.Method, Object[])");
    private static final Type OBJECT_TYPE = Type.getType(Object.class);
    private static final Type FIELDS_HOLDER_TYPE = Type.getType(FieldsHolder.class);

    public byte[] transform(ClassLoader classLoader, String className, byte[] bytecode) throws Throwable {
        Configuration configuration = ConfigurationFactory.getInstance();
        if (configuration.isEscapedClass(className)) {
            return null;
        }
        // an inner class that a reload renumbered is made from its class file in the workspace
        File classFile = configuration.getMappedClassFile(
                ClassLoaderHelper.transformAnonymousInnerClassName(className, null), classLoader);
        if (classFile == null) {
            return null;
        }
        ClassReader cr = new ClassReader(bytecode);
        // Tested before register, so annotation types are never registered.
        if ((cr.getAccess() & Opcodes.ACC_ANNOTATION) != 0) {
            return null;
        }
        String internalName = HotCodeUtil.getInternalName(className);
        // Registering before rewriting supplies classIndex, which the prologue, routers and init
        // helper push as a constant.
        ClassReloaderManager manager = CRMManager.getClassReloaderManager(CRMManager.getIndex(classLoader));
        Long classIndex = manager.register(internalName, classFile, bytecode);
        // an interface is registered (proxies and generated classes ask whether theirs are
        // reloadable) and declares the instance router, which its implementations have: a call of
        // a method that a new version adds goes through it
        if ((cr.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
            // Flags 0 is enough here: the only addition is an abstract method with no code, so
            // there are no frames or stack sizes to compute.
            ClassWriter cw = new ClassWriter(cr, 0);
            cr.accept(new ClassVisitor(Opcodes.ASM4, cw) {
                @Override
                public void visitEnd() {
                    // Added in visitEnd so that it follows all of the interface's own members.
                    super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT,
                            HotCodeConstant.HOTCODE_INSTANCE_METHOD_ROUTER,
                            HotCodeConstant.HOTCODE_INSTANCE_METHOD_ROUTER_DESC, null, null).visitEnd();
                    super.visitEnd();
                }
            }, 0);
            return cw.toByteArray();
        }
        // Frames and max stack are recomputed because the prologue and the routers add code with
        // branches. EXPAND_FRAMES is passed below because GeneratorAdapter, a
        // LocalVariablesSorter, needs expanded frames.
        ClassWriter cw = new ClassWriterEnhancer(cr, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES, classLoader);
        ClassVisitor cv = cw;
        if (configuration.isSysout(SysoutMethodInfoAdapter.Type.before)
                || configuration.isSysout(SysoutMethodInfoAdapter.Type.after)) {
            // Chained after ReloadableClassAdapter and before the writer, so it sees the rewritten
            // methods, routers and init helper.
            cv = new SysoutMethodInfoAdapter(cv);
        }
        cr.accept(new ReloadableClassAdapter(cv, manager.getIndex(), classIndex), ClassReader.EXPAND_FRAMES);
        byte[] result = cw.toByteArray();
        ClassDumper.dump(internalName, result, classLoader);
        logger.info(Tag.RLD_CLS, "Made " + className + " reloadable from " + classFile);
        return result;
    }

    /**
     * Collects every non-constructor method into one of four sets as the methods are visited, then
     * writes the routers in visitEnd, which ASM calls only after all members have been visited.
     */
    private static class ReloadableClassAdapter extends ClassVisitor {

        private final long managerIndex;
        private final long classIndex;
        private String className;
        /**
         * Declaration order is kept. Each method goes into exactly one set, and each set feeds the
         * router of its kind.
         */
        private final Set<HotCodeMethod> staticMethods = new LinkedHashSet<HotCodeMethod>();
        private final Set<HotCodeMethod> instanceMethods = new LinkedHashSet<HotCodeMethod>();
        private final Set<HotCodeMethod> privateMethods = new LinkedHashSet<HotCodeMethod>();
        private final Set<HotCodeMethod> packageMethods = new LinkedHashSet<HotCodeMethod>();

        ReloadableClassAdapter(ClassVisitor cv, long managerIndex, long classIndex) {
            super(Opcodes.ASM4, cv);
            this.managerIndex = managerIndex;
            this.classIndex = classIndex;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName,
                          String[] interfaces) {
            this.className = name;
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
            // calls of methods and uses of fields that the loaded classes lack go to their routers
            // and FieldsHolders
            mv = new MethodBodyTransformAdapter(access, new Method(name, desc), mv, managerIndex, null);
            // Constructors and static initializers keep their own bodies: they get no prologue and
            // no router case.
            if (name.equals("<init>") || name.equals("<clinit>")) {
                return mv;
            }
            HotCodeMethod method = new HotCodeMethod(access, name, desc);
            // Static is tested first, so a private static method goes to the static router and is
            // called with INVOKESTATIC. The tests use the original access: only a non-static
            // method with neither public nor protected, and not private, lands in packageMethods.
            if ((access & Opcodes.ACC_STATIC) != 0) {
                staticMethods.add(method);
            } else if ((access & Opcodes.ACC_PRIVATE) != 0) {
                privateMethods.add(method);
            } else if ((access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) != 0) {
                instanceMethods.add(method);
            } else {
                packageMethods.add(method);
            }
            // Abstract and native methods still get router cases, which call them with
            // INVOKEVIRTUAL or another router opcode, but they have no body to put a prologue in.
            if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
                return mv;
            }
            final boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
            return new GeneratorAdapter(Opcodes.ASM4, mv, access, name, desc) {
                @Override
                public void visitCode() {
                    // The prologue asks getReloadedMethod for a newer version of this method. If
                    // there is one, it passes the receiver and the boxed arguments to
                    // ClassReloader.invoke and returns the result; otherwise it falls through to
                    // the original body. For an instance method int add(int a, long b) the array
                    // is [this, Integer(a), Long(b)], and the Object returned is unboxed to int.
                    super.visitCode();
                    Label loaded = new Label();
                    push(managerIndex);
                    push(classIndex);
                    push(name);
                    push(desc);
                    invokeStatic(CLASS_RELOADER, GET_RELOADED_METHOD);
                    // One copy is consumed by the null test, and the other is passed to invoke.
                    dup();
                    ifNull(loaded);
                    // arguments of the newer version's static method: the receiver, then the
                    // method's own arguments
                    Type[] argumentTypes = Type.getArgumentTypes(desc);
                    // The receiver takes slot 0 of the array for an instance method, so argument i
                    // goes to slot i + 1; a static method starts its arguments at slot 0.
                    int receiver = isStatic ? 0 : 1;
                    push(argumentTypes.length + receiver);
                    newArray(OBJECT_TYPE);
                    if (!isStatic) {
                        dup();
                        push(0);
                        loadThis();
                        arrayStore(OBJECT_TYPE);
                    }
                    for (int i = 0; i < argumentTypes.length; i++) {
                        dup();
                        push(i + receiver);
                        loadArg(i);
                        box(argumentTypes[i]);
                        arrayStore(OBJECT_TYPE);
                    }
                    invokeStatic(CLASS_RELOADER, INVOKE);
                    Type returnType = Type.getReturnType(desc);
                    if (returnType == Type.VOID_TYPE) {
                        // A void method drops invoke's result before the plain return.
                        pop();
                    } else {
                        unbox(returnType);
                    }
                    returnValue();
                    mark(loaded);
                    // On the fall-through path the duplicated null is still on the stack; popping
                    // it lets the original body start with the stack it expects.
                    pop();
                }
            };
        }

        @Override
        public void visitEnd() {
            // Turns "a/b/C" into "a$b$C". The static and private routers carry the class's own
            // name and the package router carries the package name, while the instance router has
            // one shared name, which subclasses override.
            String name = className.replace('/', '$');
            String packageName = HotCodeUtil.getPackageName(HotCodeUtil.getClassName(className)).replace('.', '$');
            addRouter(HotCodeConstant.HOTCODE_STATIC_METHOD_ROUTER + name, staticMethods,
                    ClassReloader.STATIC_ROUTER, Opcodes.INVOKESTATIC);
            addRouter(HotCodeConstant.HOTCODE_INSTANCE_METHOD_ROUTER, instanceMethods,
                    ClassReloader.INSTANCE_ROUTER, Opcodes.INVOKEVIRTUAL);
            addRouter(HotCodeConstant.HOTCODE_PRIVATE_INSTANCE_METHOD_ROUTER + name, privateMethods,
                    ClassReloader.PRIVATE_INSTANCE_ROUTER, Opcodes.INVOKESPECIAL);
            addRouter(HotCodeConstant.HOTCODE_PACKAGE_INSTANCE_METHOD_ROUTER + packageName, packageMethods,
                    ClassReloader.PACKAGE_INSTANCE_ROUTER, Opcodes.INVOKEVIRTUAL);

            // Written to cv, the next visitor, rather than through this adapter, so the helper
            // gets no prologue and no router case; the same holds for the routers.
            GeneratorAdapter clinit = new GeneratorAdapter(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC,
                    new Method(HotCodeConstant.HOTCODE_CLINIT, "()V"), null, null, cv);
            clinit.visitCode();
            clinit.push(managerIndex);
            clinit.push(classIndex);
            clinit.invokeStatic(CLASS_RELOADER, Method.getMethod("void clinit(long, long)"));
            clinit.returnValue();
            clinit.endMethod();

            // One FieldsHolder slot per instance and one for the class, both public and transient.
            super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_TRANSIENT, MethodBodyTransformAdapter.FIELDS_HOLDER,
                    FIELDS_HOLDER_TYPE.getDescriptor(), null, null).visitEnd();
            super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_TRANSIENT,
                    MethodBodyTransformAdapter.STATIC_FIELDS_HOLDER, FIELDS_HOLDER_TYPE.getDescriptor(), null,
                    null).visitEnd();
            super.visitEnd();
        }

        /**
         * A router calls the loaded class's own methods of its kind by index; any other index goes
         * to ClassReloader.route. Its arguments: the index, then [arguments..., name, desc].
         */
        private void addRouter(String routerName, Set<HotCodeMethod> methods, int kind, int opcode) {
            // Every kind uses the same descriptor, and only the static kind is a static method.
            boolean isStatic = kind == ClassReloader.STATIC_ROUTER;
            GeneratorAdapter ga = new GeneratorAdapter(Opcodes.ACC_PUBLIC | (isStatic ? Opcodes.ACC_STATIC : 0),
                    new Method(routerName, HotCodeConstant.HOTCODE_STATIC_METHOD_ROUTER_DESC), null, null, cv);
            ga.visitCode();
            HotCodeMethodLookupSwitch lookupSwitch = new HotCodeMethodLookupSwitch(methods);
            Label routed = new Label();
            ga.loadArg(0);
            // The keys, and so the index each method answers to, come from
            // HotCodeMethodLookupSwitch; an index with no case jumps to routed.
            ga.visitLookupSwitchInsn(routed, lookupSwitch.getKeys(), lookupSwitch.getLabels());
            for (HotCodeMethodLookupSwitch.MethodCase methodCase : lookupSwitch.getMethodCases()) {
                HotCodeMethod method = (HotCodeMethod) methodCase.getMethodInfo();
                ga.mark(methodCase.getLabel());
                if (!isStatic) {
                    ga.loadThis();
                }
                Type[] argumentTypes = Type.getArgumentTypes(method.getDesc());
                for (int i = 0; i < argumentTypes.length; i++) {
                    // Argument i is read from element i of the array and unboxed to its parameter
                    // type; the trailing name and desc entries are not read here.
                    ga.loadArg(1);
                    ga.push(i);
                    ga.arrayLoad(OBJECT_TYPE);
                    ga.unbox(argumentTypes[i]);
                }
                // The owner is this class, so an INVOKEVIRTUAL case still dispatches to a subclass
                // override.
                ga.visitMethodInsn(opcode, className, method.getName(), method.getDesc());
                // For a void method, GeneratorAdapter.box pushes null, so the router returns null.
                ga.box(Type.getReturnType(method.getDesc()));
                ga.returnValue();
            }
            ga.mark(routed);
            ga.push(managerIndex);
            ga.push(classIndex);
            // The static router passes no receiver to route; the other kinds pass this.
            if (isStatic) {
                ga.visitInsn(Opcodes.ACONST_NULL);
            } else {
                ga.loadThis();
            }
            ga.loadArg(0);
            ga.loadArg(1);
            ga.push(kind);
            ga.invokeStatic(CLASS_RELOADER, Method.getMethod("Object route(long, long, Object, int, Object[], int)"));
            ga.returnValue();
            ga.endMethod();
        }
    }
}
