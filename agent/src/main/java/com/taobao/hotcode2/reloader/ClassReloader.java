package com.taobao.hotcode2.reloader;

import com.taobao.hotcode2.classloader.ManageClassClassLoader.ManageClassType;
import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.reloader.event.ClassReloaderEvent;
import com.taobao.hotcode2.structure.HotCodeClass;
import com.taobao.hotcode2.structure.HotCodeField;
import com.taobao.hotcode2.structure.HotCodeMethod;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassReader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassWriter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.RemappingClassAdapter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.SimpleRemapper;
import com.taobao.hotcode2.util.ClassLoaderUtil;
import com.taobao.hotcode2.util.HotCodeEnv;
import com.taobao.hotcode2.util.HotCodeUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One reloadable class: watches its class file in the workspace and, when the file changes,
 * makes the new version the one whose method bodies run, through the assist class
 * Origin$$A$version.
 */
public class ClassReloader {

    private static final Logger logger = LoggerFactory.getLogger(ClassReloader.class);

    /**
     * The class file is looked at no more often than this, in milliseconds.
     */
    private static final long CHECK_INTERVAL = 500;

    private final ClassReloaderManager manager;
    private final Long index;
    private final String className;
    private final File classFile;
    private final HotCodeClass originClass;
    /**
     * The version fields are written only by reload under the ClassReloader class lock; volatile
     * so routers in other threads see them without the lock.
     */
    private volatile HotCodeClass latestClass;
    private volatile HotCodeClass previousClass;
    private volatile byte[] versionedClassFile;
    private volatile int version;
    private volatile Class<?> reloadedClass;
    private volatile Map<String, Method> reloadedMethods = new ConcurrentHashMap<String, Method>();
    /**
     * Read and written only under the class lock after construction, so it needs no volatile.
     */
    private long lastModified;
    /**
     * Read without the lock in checkAndReload, hence volatile.
     */
    private volatile long lastCheck;

    /**
     * Marks an inner class of a new version that runs under a name of its own: "a.Outer$1$$V2".
     */
    public static final String RENUMBERED_CLASS_MARK = "$$V";

    /**
     * Never changed after publishing; each reload replaces the whole map.
     */
    private volatile Map<String, String> anonymousInnerClassNames = new HashMap<String, String>();

    /**
     * Kinds of router, as passed to route.
     */
    public static final int STATIC_ROUTER = 0;
    public static final int INSTANCE_ROUTER = 1;
    public static final int PRIVATE_INSTANCE_ROUTER = 2;
    public static final int PACKAGE_INSTANCE_ROUTER = 3;

    /**
     * classFile is the watched workspace file; classfile holds the bytes the class was loaded
     * from.
     */
    ClassReloader(ClassReloaderManager manager, Long index, String className, File classFile, byte[] classfile) {
        this.manager = manager;
        this.index = index;
        this.className = className;
        this.classFile = classFile;
        this.originClass = new HotCodeClass(classfile);
        // Until the first reload both name the loaded version, and version is 0.
        this.latestClass = originClass;
        // The file time at load, so an unchanged file is not reloaded on the first look.
        this.lastModified = classFile.lastModified();
    }

    public Long getIndex() {
        return index;
    }

    public HotCodeClass getOriginClass() {
        return originClass;
    }

    public HotCodeClass getLatestClass() {
        return latestClass;
    }

    /**
     * The version that the newest one replaced, or null before the first reload.
     */
    public HotCodeClass getPreviousClass() {
        return previousClass;
    }

    /**
     * The class file of the newest version, or null while the class runs as it was loaded.
     */
    public byte[] getVersionedClassFile() {
        return versionedClassFile;
    }

    public int getVersion() {
        return version;
    }

    /**
     * The assist class of the newest version, or null before the first reload.
     */
    public Class<?> getReloadedClass() {
        return reloadedClass;
    }

    /**
     * Loads the class file again when it changed since it was last read, looking at it no more
     * often than CHECK_INTERVAL. A class file that cannot be read or defined is logged and the
     * running version stays.
     *
     * @return true when a new version was made
     */
    public boolean checkAndReload() {
        long now = System.currentTimeMillis();
        // Checked without the lock: two threads may both pass, and the second then finds the file
        // unchanged in reloadIfChanged.
        if (now - lastCheck < CHECK_INTERVAL) {
            return false;
        }
        return reloadIfChanged();
    }

    /**
     * The same however recently the class file was looked at: a new version of another class
     * that calls this one is built against this class's newest version. One lock for all classes,
     * as a reload reads the classes its new version uses.
     */
    public boolean reloadIfChanged() {
        synchronized (ClassReloader.class) {
            // Updated even when nothing changed, so the throttle holds.
            lastCheck = System.currentTimeMillis();
            long modified = classFile.lastModified();
            // File.lastModified gives 0 for a missing or unreadable file; the running version
            // stays and lastModified is kept.
            if (modified == lastModified || modified == 0) {
                return false;
            }
            // Recorded before reload, so a file that fails to read or define is not tried again
            // until it changes once more.
            lastModified = modified;
            return reload();
        }
    }

    private boolean reload() {
        // null when the loader has not loaded the class; events fire only for a loaded class.
        Class<?> origin = ClassLoaderUtil.findLoaded(manager.getClassLoader(), className);
        byte[] bytes;
        HotCodeClass latest;
        try {
            bytes = FileUtils.readFileToByteArray(classFile);
            latest = new HotCodeClass(bytes);
        } catch (Throwable e) {
            logger.error(Tag.RLD_CLS, "Failed to read new version of " + className + " from " + classFile, e);
            return false;
        }
        if (origin != null) {
            ReloaderFactory.getInstance().fireClassReloader(ClassReloaderEvent.CLASS_BEFORE_RELOADED, origin);
        }
        // The new version is published before its assist class is loaded.
        previousClass = latestClass;
        byte[] previousClassFile = versionedClassFile;
        latestClass = latest;
        versionedClassFile = bytes;
        version++;
        try {
            // On failure the names of the earlier version stay in place and the reload goes on.
            anonymousInnerClassNames = renumberInnerClasses(bytes);
        } catch (Throwable e) {
            logger.error(Tag.RLD_CLS, "Failed to define the inner classes of the new version of " + className, e);
        }
        Class<?> assist;
        try {
            // One name per version, so each reload asks for a class of its own.
            assist = manager.loadManageClass(ManageClassType.assist,
                    className + HotCodeConstant.ASSIST_CLASS_MARK + version);
            // links (and so verifies) the new version before any call goes to it
            assist.getDeclaredMethods();
        } catch (Throwable e) {
            logger.error(Tag.RLD_CLS, "Failed to reload " + className + ": its new version could not be defined", e);
            // Only latestClass and versionedClassFile go back; version is not taken back, so a
            // later try asks for a new assist name.
            latestClass = previousClass;
            versionedClassFile = previousClassFile;
            return false;
        }
        // Emptied per version: the cached Methods belong to the previous assist class.
        reloadedMethods = new ConcurrentHashMap<String, Method>();
        reloadedClass = assist;
        // A version that only changes code leaves static values as they are.
        if (hasNewStaticFields(previousClass, latest)) {
            runStaticInitializer();
        }
        logger.info(Tag.RLD_CLS, "Success to reload " + className + " (version " + version + ") from " + classFile);
        HotCodeEnv.syncClassReloadInfo(className);
        if (origin != null) {
            // Fired only after the new version is in place; listeners such as the Velocity cache
            // clear their entries on it.
            ReloaderFactory.getInstance().fireClassReloader(ClassReloaderEvent.CLASS_RELOADED, origin);
        }
        return true;
    }

    /**
     * Names (internal) under which the newest version refers to its anonymous and local classes.
     */
    public Map<String, String> getAnonymousInnerClassNames() {
        return anonymousInnerClassNames;
    }

    /**
     * An anonymous or local class of the new version whose name a loaded class of another shape
     * (superclass, interfaces, constructors) holds is defined now, beside the loaded one, under
     * the name "Outer$N$$V<version>"; the new version refers to it by that name. The others keep
     * their names: unloaded ones load from the workspace, loaded ones reload with their files.
     */
    private Map<String, String> renumberInnerClasses(byte[] classfile) throws Exception {
        final String outer = HotCodeUtil.getInternalName(className);
        final List<String> innerClasses = new ArrayList<String>();
        new ClassReader(classfile).accept(new ClassVisitor(Opcodes.ASM4) {
            @Override
            public void visitInnerClass(String name, String outerName, String innerName, int access) {
                // outerName is null only for anonymous and local classes; the prefix keeps those
                // of this class alone.
                if (outerName == null && name.startsWith(outer + "$")) {
                    innerClasses.add(name);
                }
            }
        }, ClassReader.SKIP_CODE);
        ClassLoader loader = manager.getClassLoader();
        Map<String, byte[]> changed = new HashMap<String, byte[]>();
        Map<String, String> names = new HashMap<String, String>();
        for (String inner : innerClasses) {
            Class<?> loaded = ClassLoaderUtil.findLoaded(loader, HotCodeUtil.getClassName(inner));
            // The file sits beside the outer one: a/Outer$1 is read from the same folder as
            // Outer$1.class.
            File file = new File(classFile.getParentFile(), inner.substring(inner.lastIndexOf('/') + 1) + ".class");
            // Not loaded yet, or no file: the class keeps its name.
            if (loaded == null || !file.exists()) {
                continue;
            }
            byte[] bytes = FileUtils.readFileToByteArray(file);
            // Same shape: kept under its name and left to reload with its own file.
            if (!shapeOf(new ClassReader(bytes)).equals(shapeOf(loaded))) {
                changed.put(inner, bytes);
                // At version 2, a/Outer$1 is renamed a/Outer$1$$V2.
                names.put(inner, inner + RENUMBERED_CLASS_MARK + version);
            }
        }
        // All names are collected first, so each renamed class also refers to the other renamed
        // ones by their new names.
        for (Map.Entry<String, byte[]> entry : changed.entrySet()) {
            ClassWriter cw = new ClassWriter(0);
            new ClassReader(entry.getValue()).accept(new RemappingClassAdapter(cw, new SimpleRemapper(names)),
                    ClassReader.EXPAND_FRAMES);
            String name = HotCodeUtil.getClassName(names.get(entry.getKey()));
            // Defined with the protection domain of the loaded outer class.
            ClassLoaderUtil.defineClass(loader, name, cw.toByteArray(),
                    ClassLoaderUtil.findLoaded(loader, className).getProtectionDomain());
        }
        return names;
    }

    private static String shapeOf(ClassReader reader) {
        // Text form: superclass, interfaces in declared order, then sorted constructor
        // descriptors, e.g. "java/lang/Object java/lang/Runnable [()V, (I)V]". Both shapeOf
        // methods must build the same text for the same class.
        final StringBuilder shape = new StringBuilder(reader.getSuperName());
        for (String i : reader.getInterfaces()) {
            shape.append(' ').append(i);
        }
        final List<String> constructors = new ArrayList<String>();
        reader.accept(new ClassVisitor(Opcodes.ASM4) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                             String[] exceptions) {
                if (name.equals("<init>")) {
                    constructors.add(desc);
                }
                return null;
            }
        }, ClassReader.SKIP_CODE);
        // Sorted so the order in which the constructors appear does not count.
        Collections.sort(constructors);
        return shape.append(' ').append(constructors).toString();
    }

    private static String shapeOf(Class<?> klass) {
        StringBuilder shape = new StringBuilder(Type.getInternalName(klass.getSuperclass()));
        for (Class<?> i : klass.getInterfaces()) {
            shape.append(' ').append(Type.getInternalName(i));
        }
        List<String> constructors = new ArrayList<String>();
        // getDeclaredConstructors promises no order; the sort below makes it not matter.
        for (java.lang.reflect.Constructor<?> c : klass.getDeclaredConstructors()) {
            constructors.add(Type.getConstructorDescriptor(c));
        }
        Collections.sort(constructors);
        return shape.append(' ').append(constructors).toString();
    }

    private static boolean hasNewStaticFields(HotCodeClass previous, HotCodeClass latest) {
        for (HotCodeField field : latest.getFields()) {
            // A static field present in both versions does not count.
            if (Modifier.isStatic(field.getAccess()) && !previous.getFields().contains(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the static initialiser of the newest version, which sets the static fields it adds.
     */
    private void runStaticInitializer() {
        try {
            Method clinit = reloadedClass.getDeclaredMethod(HotCodeConstant.HOTCODE_CLINIT);
            clinit.setAccessible(true);
            // Static: invoked with a null receiver and no arguments.
            invoke(clinit, new Object[0]);
        } catch (NoSuchMethodException e) {
            // the new version has no static initialiser
        } catch (Throwable e) {
            logger.error(Tag.RLD_CLS, "Failed to run the static initialiser of the new version of " + className, e);
        }
    }

    /**
     * The body of __hotcode_clinit__ in a reloadable class.
     */
    public static void clinit(long managerIndex, long classIndex) {
        ClassReloader classReloader = CRMManager.getClassReloaderManager(managerIndex).getClassReloader(classIndex);
        // Nothing runs before the first reload.
        if (classReloader.reloadedClass != null) {
            classReloader.runStaticInitializer();
        }
    }

    /**
     * The default branch of the routers of a reloadable class: a method that its loaded class
     * lacks, found in the newest version of the class or, for instance routers, of its
     * superclasses. args holds the arguments, then the method's name and descriptor.
     */
    public static Object route(long managerIndex, long classIndex, Object self, int index, Object[] args, int kind) {
        ClassReloader classReloader = CRMManager.getClassReloaderManager(managerIndex).getClassReloader(classIndex);
        // The last two entries are name and descriptor: [a, b, "m", "(II)V"] gives arguments [a,
        // b].
        String name = (String) args[args.length - 2];
        String desc = (String) args[args.length - 1];
        Object[] arguments = new Object[args.length - 2];
        System.arraycopy(args, 0, arguments, 0, arguments.length);
        Method method = getReloadedMethod(managerIndex, classIndex, name, desc);
        // The check is forced past CHECK_INTERVAL only when the method is missing.
        if (method == null && classReloader.reloadIfChanged()) {
            // a new version written since the last look, e.g. with the caller that needs it
            method = getReloadedMethod(managerIndex, classIndex, name, desc);
        }
        if (method != null) {
            // Instance methods of an assist class take the receiver as an extra first argument.
            return invoke(method, kind == STATIC_ROUTER ? arguments : withReceiver(self, arguments));
        }
        // Only the instance router looks in superclasses; the other kinds end in
        // NoSuchMethodError.
        if (kind == INSTANCE_ROUTER) {
            Class<?> loaded = ClassLoaderUtil.findLoaded(classReloader.manager.getClassLoader(), classReloader.className);
            // Nearest superclass first, so the lowest override wins.
            for (Class<?> c = loaded.getSuperclass(); c != null; c = c.getSuperclass()) {
                ClassReloader superReloader = CRMManager.getClassReloader(c);
                if (superReloader != null) {
                    // A reloadable superclass's newest version is tried before its loaded methods.
                    method = getReloadedMethod(superReloader.manager.getIndex(), superReloader.index, name, desc);
                    if (method != null) {
                        return invoke(method, withReceiver(self, arguments));
                    }
                }
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && Type.getMethodDescriptor(m).equals(desc)
                            && !Modifier.isPrivate(m.getModifiers())) {
                        m.setAccessible(true);
                        try {
                            return m.invoke(self, arguments);
                        } catch (InvocationTargetException e) {
                            // The cause is thrown unwrapped, checked or not, as a direct call
                            // would throw it.
                            throw ClassReloader.<RuntimeException>sneakyThrow(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new IllegalAccessError(e.getMessage());
                        }
                    }
                }
            }
        }
        throw new NoSuchMethodError(classReloader.className + "." + name + desc);
    }

    private static Object[] withReceiver(Object self, Object[] arguments) {
        // Receiver s and arguments [x] give [s, x].
        Object[] result = new Object[arguments.length + 1];
        result[0] = self;
        System.arraycopy(arguments, 0, result, 1, arguments.length);
        return result;
    }

    /**
     * Called first in every method of a reloadable class: the method of the newest version that
     * must run instead of the loaded body, or null when the loaded body is still the newest.
     */
    public static Method getReloadedMethod(long managerIndex, long classIndex, String name, String desc) {
        ClassReloader classReloader = CRMManager.getClassReloaderManager(managerIndex).getClassReloader(classIndex);
        // Each call may check the file, throttled by CHECK_INTERVAL.
        classReloader.checkAndReload();
        Class<?> assist = classReloader.reloadedClass;
        if (assist == null) {
            return null;
        }
        HotCodeMethod method = classReloader.latestClass.getMethodByNameAndDesc(name, desc);
        if (method == null) {
            // The newest version has no such method.
            return null;
        }
        // Cache key, e.g. "m(I)V".
        String key = name + desc;
        // Read once, so the lookup and the store stay on one map even if a reload swaps it
        // meanwhile.
        Map<String, Method> methods = classReloader.reloadedMethods;
        Method reloaded = methods.get(key);
        if (reloaded == null) {
            String assistDesc = Modifier.isStatic(method.getAccess()) ? desc
                    : HotCodeUtil.addThisToDesc(desc, classReloader.className);
            for (Method m : assist.getDeclaredMethods()) {
                if (m.getName().equals(name) && Type.getMethodDescriptor(m).equals(assistDesc)) {
                    m.setAccessible(true);
                    reloaded = m;
                    // Only hits are cached; a miss scans again on the next call.
                    methods.put(key, m);
                    break;
                }
            }
        }
        return reloaded;
    }

    /**
     * Runs a method of an assist class; what it throws is thrown as it is.
     */
    public static Object invoke(Method method, Object[] args) {
        try {
            // Null receiver: assist methods are static.
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw ClassReloader.<RuntimeException>sneakyThrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
