package com.taobao.hotcode2.adapter;

import com.taobao.hotcode2.classloader.ManageClassClassLoader.MethodSynchronizedType;
import com.taobao.hotcode2.code.CodeFragment;
import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.reloader.CRMManager;
import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.reloader.ClassReloaderManager;
import com.taobao.hotcode2.structure.FieldsHolder;
import com.taobao.hotcode2.structure.HotCodeField;
import com.taobao.hotcode2.structure.HotCodeMethod;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Label;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.Method;
import com.taobao.hotcode2.util.HotCodeUtil;

import java.lang.reflect.Modifier;

/**
 * Rewrites a method body so that it runs against the classes as they were loaded: a call of a
 * method that the loaded class of a reloadable owner lacks goes through that class's router, and
 * a field that the loaded class lacks lives in its FieldsHolder. For the body of a new version,
 * which runs as a static method of its assist class with the synchronized flag cleared, the body
 * takes the method's lock itself: the receiver (now the first argument) or the loaded class.
 */
public class MethodBodyTransformAdapter extends GeneratorAdapter {

    public static final String FIELDS_HOLDER = "__hotcode_fields_holder__";
    public static final String STATIC_FIELDS_HOLDER = "__hotcode_static_fields_holder__";

    private static final Type FIELDS_HOLDER_TYPE = Type.getType(FieldsHolder.class);
    private static final Type OBJECT_TYPE = Type.getType(Object.class);

    private final Long classReloaderManagerIndex;
    /**
     * Null while a class is being loaded. It is set only when the body belongs to a new version,
     * which decides the reload check and the initialiser handling below.
     */
    private final Long classReloaderIndex;
    private final boolean staticInitializer;
    private MethodSynchronizedType synchronizedType = MethodSynchronizedType.none;
    /**
     * The local that holds the monitor object. It is valid only when synchronizedType is not none.
     */
    private int lock;
    private final Label start = new Label();
    private final Label end = new Label();
    private final Label handler = new Label();

    public MethodBodyTransformAdapter(int access, Method method, MethodVisitor mv, Long classReloaderManagerIndex,
                                      Long classReloaderIndex) {
        super(Opcodes.ASM4, mv, access, method.getName(), method.getDescriptor());
        this.classReloaderManagerIndex = classReloaderManagerIndex;
        this.classReloaderIndex = classReloaderIndex;
        // a class being loaded has no reloader index here: its own static initialiser runs as it is
        this.staticInitializer = method.getName().equals("<clinit>") && classReloaderIndex != null;
    }

    /**
     * Must be called before visitCode, which emits the monitorenter. The static type also arrives
     * through this method.
     */
    public void setInstanceMethodSynchronized(MethodSynchronizedType type) {
        this.synchronizedType = type;
    }

    @Override
    public void visitCode() {
        super.visitCode();
        if (synchronizedType == MethodSynchronizedType.none) {
            return;
        }
        // The else branch is for a static method: it locks the loaded class's Class object, the
        // same lock that a static synchronized method of the loaded class takes.
        if (synchronizedType == MethodSynchronizedType.instanceMethod) {
            // the receiver is the first argument of the static method
            visitVarInsn(Opcodes.ALOAD, 0);
        } else {
            String className = CRMManager.getClassReloaderManager(classReloaderManagerIndex)
                    .getClassReloader(classReloaderIndex).getOriginClass().getClassName();
            push(Type.getObjectType(HotCodeUtil.getInternalName(className)));
        }
        // The lock is kept in its own local, so every exit releases the same object even if the
        // body reassigns slot 0.
        lock = newLocal(OBJECT_TYPE);
        dup();
        storeLocal(lock);
        monitorEnter();
        mark(start);
    }

    @Override
    public void visitInsn(int opcode) {
        // IRETURN to RETURN covers all six return opcodes. ATHROW is not among them: a throw goes
        // through the handler added in visitMaxs.
        if (synchronizedType != MethodSynchronizedType.none && opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
            loadLocal(lock);
            monitorExit();
        }
        super.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        if (synchronizedType != MethodSynchronizedType.none) {
            mark(end);
            mark(handler);
            loadLocal(lock);
            monitorExit();
            throwException();
            // Registered last, after the body's own try-catch blocks, so their handlers come first
            // in the table and keep priority. The null type catches everything; the handler
            // releases the monitor and rethrows.
            super.visitTryCatchBlock(start, end, handler, null);
        }
        super.visitMaxs(maxStack, maxLocals);
    }

    /**
     * The reloader of a reloadable class of the same loader, or null. A new version is built
     * against the newest version of that class, read first if its file changed.
     */
    private ClassReloader getClassReloader(String owner) {
        // Without a manager for this loader the owner counts as not reloadable.
        ClassReloaderManager manager = CRMManager.getClassReloaderManager(classReloaderManagerIndex);
        ClassReloader classReloader = manager == null ? null : manager.getClassReloader(manager.getIndex(owner));
        // Only while a new version is being built. Transforming a class at load time never
        // triggers a reload of another class.
        if (classReloader != null && classReloaderIndex != null) {
            classReloader.reloadIfChanged();
        }
        return classReloader;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        // Constructors and static initialisers are always called directly.
        ClassReloader classReloader = name.startsWith("<") ? null : getClassReloader(owner);
        HotCodeMethod method = classReloader == null ? null
                : classReloader.getLatestClass().getMethodByNameAndDesc(name, desc);
        // A method that the loaded class already has is called directly. Only methods that a later
        // version added go through a router.
        if (method == null || classReloader.getOriginClass().hasMethod(method)) {
            super.visitMethodInsn(opcode, owner, name, desc);
            return;
        }
        int access = method.getAccess();
        // The router name's suffix, e.g. owner "a/b/C" gives "a$b$C".
        String className = owner.replace('/', '$');
        // The access in the newest version picks the router: static, private (one per class),
        // package (one per package, since any class there may call it), or public/protected.
        if (Modifier.isStatic(access)) {
            CodeFragment.invokeMethodRoute(this, name, desc, owner,
                    HotCodeConstant.HOTCODE_STATIC_METHOD_ROUTER + className, Opcodes.INVOKESTATIC);
        } else if (Modifier.isPrivate(access)) {
            CodeFragment.invokeMethodRoute(this, name, desc, owner,
                    HotCodeConstant.HOTCODE_PRIVATE_INSTANCE_METHOD_ROUTER + className, Opcodes.INVOKEVIRTUAL);
        } else if (!Modifier.isPublic(access) && !Modifier.isProtected(access)) {
            String packageName = HotCodeUtil.getPackageName(owner.replace('/', '.')).replace('.', '$');
            CodeFragment.invokeMethodRoute(this, name, desc, owner,
                    HotCodeConstant.HOTCODE_PACKAGE_INSTANCE_METHOD_ROUTER + packageName, Opcodes.INVOKEVIRTUAL);
        } else {
            // an interface declares the instance router of its implementations
            CodeFragment.invokePublicMethodRoute(this, access, name, desc, owner,
                    opcode == Opcodes.INVOKEINTERFACE ? opcode : Opcodes.INVOKEVIRTUAL);
        }
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        ClassReloader classReloader = getClassReloader(owner);
        // The instruction gives only name and descriptor, so the lookup entry carries access 0 and
        // no value.
        HotCodeField field = new HotCodeField(0, name, desc, null);
        // The real field is used when the owner is not reloadable, when the loaded class has the
        // field, or when the newest version lacks it, e.g. one inherited from a superclass.
        if (classReloader == null || classReloader.getOriginClass().getFields().contains(field)
                || !classReloader.getLatestClass().getFields().contains(field)) {
            // Re-running a static initialiser must not overwrite live state. The value is dropped
            // instead, with pop2 for a long or double.
            if (staticInitializer && opcode == Opcodes.PUTSTATIC && classReloader != null
                    && classReloader.getOriginClass().getFields().contains(field)) {
                // a new version's static initialiser leaves the fields the class already has alone
                pop(Type.getType(desc));
                return;
            }
            super.visitFieldInsn(opcode, owner, name, desc);
            return;
        }
        // Only fields that are new in this version get their initial value.
        if (staticInitializer && opcode == Opcodes.PUTSTATIC
                && classReloader.getPreviousClass().getFields().contains(field)) {
            // and the fields that an earlier version added
            pop(Type.getType(desc));
            return;
        }
        Type type = Type.getType(desc);
        switch (opcode) {
            case Opcodes.GETFIELD:
                // loadFieldsHolder replaces the object on the stack with its holder.
                loadFieldsHolder(this, owner, false);
                getField(name, desc);
                break;
            case Opcodes.GETSTATIC:
                loadFieldsHolder(this, owner, true);
                getField(name, desc);
                break;
            // Stack: object, value; boxed: object, boxed; after the swap: boxed, object; after the
            // load: boxed, holder.
            case Opcodes.PUTFIELD:
                box(type);
                swap();
                loadFieldsHolder(this, owner, false);
                putField(name);
                break;
            // PUTSTATIC. Stack: value; after boxing and the load: boxed, holder.
            default:
                box(type);
                loadFieldsHolder(this, owner, true);
                putField(name);
        }
    }

    private void pop(Type type) {
        if (type.getSize() == 2) {
            pop2();
        } else {
            pop();
        }
    }

    private void getField(String name, String desc) {
        push(name);
        push(desc);
        invokeVirtual(FIELDS_HOLDER_TYPE, Method.getMethod("Object getField(String, String)"));
        unbox(Type.getType(desc));
    }

    /**
     * Stack: boxed value, holder.
     */
    private void putField(String name) {
        // Stack: boxed, holder; after the swap: holder, boxed; then holder, boxed, name; after the
        // second swap: holder, name, boxed, the order addField(name, value) expects.
        swap();
        push(name);
        swap();
        invokeVirtual(FIELDS_HOLDER_TYPE, Method.getMethod("void addField(String, Object)"));
    }

    /**
     * Leaves the FieldsHolder of the object on the stack (replacing it), or of the class, created
     * on first use.
     */
    public static void loadFieldsHolder(GeneratorAdapter ga, String owner, boolean isStatic) {
        Type ownerType = Type.getObjectType(owner);
        Label loaded = new Label();
        if (isStatic) {
            ga.getStatic(ownerType, STATIC_FIELDS_HOLDER, FIELDS_HOLDER_TYPE);
            ga.dup();
            ga.ifNonNull(loaded);
            ga.pop();
            ga.newInstance(FIELDS_HOLDER_TYPE);
            ga.dup();
            ga.invokeConstructor(FIELDS_HOLDER_TYPE, Method.getMethod("void <init>()"));
            ga.dup();
            ga.putStatic(ownerType, STATIC_FIELDS_HOLDER, FIELDS_HOLDER_TYPE);
            ga.mark(loaded);
        } else {
            // Stack: obj; obj, obj; obj, h; obj, h, h. When non-null it jumps with obj, h. On the
            // null path, after the pop and dup: obj, obj; after new, dup and init: obj, obj, n;
            // after dupX1: obj, n, obj, n; after the putfield: obj, n. Both paths end in swap and
            // pop, leaving only the holder.
            ga.dup();
            ga.getField(ownerType, FIELDS_HOLDER, FIELDS_HOLDER_TYPE);
            ga.dup();
            ga.ifNonNull(loaded);
            ga.pop();
            ga.dup();
            ga.newInstance(FIELDS_HOLDER_TYPE);
            ga.dup();
            ga.invokeConstructor(FIELDS_HOLDER_TYPE, Method.getMethod("void <init>()"));
            ga.dupX1();
            ga.putField(ownerType, FIELDS_HOLDER, FIELDS_HOLDER_TYPE);
            ga.mark(loaded);
            ga.swap();
            ga.pop();
        }
    }
}
