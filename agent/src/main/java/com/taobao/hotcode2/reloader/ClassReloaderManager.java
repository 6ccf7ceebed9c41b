package com.taobao.hotcode2.reloader;

import com.taobao.hotcode2.classloader.ManageClassClassLoader;
import com.taobao.hotcode2.classloader.ManageClassClassLoader.ManageClassType;
import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.util.HotCodeUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The reloadable classes of one application class loader, and the loaders that define their
 * shadow and assist classes.
 */
public class ClassReloaderManager {

    private final Long index;
    private final WeakReference<ClassLoader> classLoader;
    private final Map<String, Long> indexes = new ConcurrentHashMap<String, Long>();
    private final Map<Long, ClassReloader> classReloaders = new ConcurrentHashMap<Long, ClassReloader>();
    private final AtomicLong nextIndex = new AtomicLong(1);
    private ManageClassClassLoader shadowClassLoader;
    private ManageClassClassLoader assistClassLoader;

    ClassReloaderManager(Long index, ClassLoader classLoader) {
        this.index = index;
        this.classLoader = new WeakReference<ClassLoader>(classLoader);
    }

    public Long getIndex() {
        return index;
    }

    public ClassLoader getClassLoader() {
        return classLoader.get();
    }

    /**
     * Null when the class (internal name) is not reloadable.
     */
    public Long getIndex(String internalName) {
        return indexes.get(internalName);
    }

    public ClassReloader getClassReloader(Long index) {
        return index == null ? null : classReloaders.get(index);
    }

    /**
     * Makes a class reloadable from the given workspace class file; its first version is the
     * class file being loaded.
     */
    public synchronized Long register(String internalName, File classFile, byte[] classfile) {
        Long index = indexes.get(internalName);
        if (index == null) {
            index = nextIndex.getAndIncrement();
            classReloaders.put(index, new ClassReloader(this, index, HotCodeUtil.getClassName(internalName),
                    classFile, classfile));
            indexes.put(internalName, index);
        }
        return index;
    }

    /**
     * The shadow class holding the newest declarations of the class, or null.
     */
    public Class<?> getShadowClass(String originClassName) {
        ClassReloader classReloader = getClassReloader(getIndex(HotCodeUtil.getInternalName(originClassName)));
        if (classReloader == null || classReloader.getVersionedClassFile() == null) {
            return null;
        }
        return loadManageClass(ManageClassType.shadow,
                originClassName + HotCodeConstant.SHADOW_CLASS_MARK + classReloader.getVersion());
    }

    public Class<?> getShadowClass(Class<?> originClass) {
        return getShadowClass(originClass.getName());
    }

    Class<?> loadManageClass(ManageClassType type, String name) {
        try {
            return getManageClassClassLoader(type).loadClass(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private synchronized ManageClassClassLoader getManageClassClassLoader(ManageClassType type) {
        if (type == ManageClassType.shadow) {
            if (shadowClassLoader == null) {
                shadowClassLoader = new ManageClassClassLoader(classLoader.get(), type);
            }
            return shadowClassLoader;
        }
        if (assistClassLoader == null) {
            assistClassLoader = new ManageClassClassLoader(classLoader.get(), type);
        }
        return assistClassLoader;
    }
}
