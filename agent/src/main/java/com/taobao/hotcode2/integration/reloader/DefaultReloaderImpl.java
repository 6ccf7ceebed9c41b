/*
 * Keeps reload listeners, dispatches reload events to them, and defines or redefines classes
 * produced by generators. Listeners live in one global container and in per-class containers, all
 * guarded by reloadListenersLock. Each registration takes a number from the shared
 * reloadListenersMaxIndex, and ListenerComparator uses that number to order same-priority
 * listeners across containers. fireClassReloader merges the global and per-class listeners for a
 * class, calls them outside the lock, and removes entries whose listener is null. Per-class
 * registrations are accepted only for classes CRMManager reports as reload-transformed; dependency
 * registrations first expand each dependency to its reloadable hierarchy.
 */
package com.taobao.hotcode2.integration.reloader;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.integration.DefaultIntegration;
import com.taobao.hotcode2.integration.transforms.IntegrationTransformFactory;
import com.taobao.hotcode2.integration.transforms.ReloadableTransformer;
import com.taobao.hotcode2.integration.transforms.ReloadableType;
import com.taobao.hotcode2.integration.transforms.ReloadableTypeMarker;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.reloader.CRMManager;
import com.taobao.hotcode2.reloader.ClassRedefiner;
import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.reloader.Reloader;
import com.taobao.hotcode2.reloader.event.ClassReloaderEvent;
import com.taobao.hotcode2.reloader.event.ClassReloaderListener;
import com.taobao.hotcode2.reloader.event.DependencyClassReloaderListener;
import com.taobao.hotcode2.reloader.event.MultiCheckReloaderListener;
import com.taobao.hotcode2.util.ClassDumper;
import com.taobao.hotcode2.util.ClassLoaderUtil;
import com.taobao.hotcode2.util.HotCodeUtil;
import com.taobao.hotcode2.util.ReflectionUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

public class DefaultReloaderImpl implements Reloader {

    private final ListenerContainer                       reloadListenersGlobal   = new ListenerContainer();
    /**
     * Keyed weakly by Class, so an entry goes away once its class is collected. A WeakHashMap is
     * not thread-safe, so every access here goes through reloadListenersLock.
     */
    private final Map<Class<?>, ListenerContainer>        reloadListenersPerClass = new WeakHashMap<Class<?>, ListenerContainer>();
    private final Object                                  reloadListenersLock     = new Object();

    /**
     * Only increases, and is read and bumped under reloadListenersLock. The number a listener gets
     * is its firing position among listeners of equal priority. The array overloads take a number
     * even for skipped duplicates, which leaves gaps that do not change the order.
     */
    private int                                           reloadListenersMaxIndex = 0;

    /**
     * Holds the classes whose listeners fireClassReloader is running right now; isReloadingClass
     * reads it from any thread.
     */
    private final Set<Class<?>>                           reloadingClasses        = Collections.synchronizedSet(new HashSet<Class<?>>());

    @Override
    public boolean isReloadableClass(Class<?> clazz) {
        return CRMManager.isHotCodeTransform4ReloadClass(clazz);
    }

    @Override
    public boolean isReloadingClass(Class<?> clazz) {
        return reloadingClasses.contains(clazz);
    }

    @Override
    public void addClassReloaderListener(ClassReloaderListener listener) {
        if (listener != null) {
            synchronized (reloadListenersLock) {
                // A duplicate is refused and logged instead of being registered twice, and an
                // index is taken only on success.
                if (!reloadListenersGlobal.contains(listener)) {
                    reloadListenersGlobal.add(reloadListenersMaxIndex++, listener);
                    HotCodeSDKLogger.getLogger().info("Add global reloader listener success, " + listener + ", size: " + reloadListenersGlobal.size());
                } else {
                    HotCodeSDKLogger.getLogger().error("Failed to add global reloader listener: " + listener + ", it has existed.");
                }
            }
        }
    }

    @Override
    public void addClassReloaderListener(WeakReference<ClassReloaderListener> listener) {
        if (listener != null) {
            synchronized (reloadListenersLock) {
                // The WeakReference is handed to the container as is. listener.get() in the log
                // may print null if the referent has already been collected.
                if (!reloadListenersGlobal.contains(listener)) {
                    reloadListenersGlobal.add(reloadListenersMaxIndex++, listener);
                    HotCodeSDKLogger.getLogger().info("Add weak global reloader listener success, " + listener.get() + ", size: " + reloadListenersGlobal.size());
                } else {
                    HotCodeSDKLogger.getLogger().error("Failed to add weak global reloader listener: " + listener.get() + ", it has existed.");
                }
            }
        }
    }


    @Override
    public void fireClassReloader(ClassReloaderEvent event, Class<?> clazz) {
        Collection<ListenerValue> eventListners = null;

        // The listener collection is built under the lock but iterated after the lock is released,
        // so other threads adding listeners are not blocked while callbacks run.
        synchronized (reloadListenersLock) {
            eventListners = getReloadListeners(clazz);
        }

        // The class is marked as reloading for the whole dispatch and unmarked in finally, even
        // when a listener throws. Each listener's Throwable is logged and the remaining listeners
        // still run.
        reloadingClasses.add(clazz);
        try {
            for (ListenerValue value : eventListners) {
                ClassReloaderListener listener = value.getListener();
                if (listener != null) {
                    try {
                        listener.onClassEvent(event, clazz);
                    } catch (Throwable e) {
                        HotCodeSDKLogger.getLogger().error(Tag.RLD_CLS, "Failed to invoke listener: " + listener + ", class: " + clazz + ", event: " + event, e);
                    }
                } else {
                    // A value whose listener is null is removed from the global container and from
                    // every per-class container.
                    removeClassReloadListener(value);
                }
            }
        } finally {
            reloadingClasses.remove(clazz);
        }
    }

    @Override
    public void addClassReloaderListener(Class<?> clazz, ClassReloaderListener listener) {
        // A class that is not reload-transformed is skipped without a log. In this overload a
        // duplicate is also skipped silently, whereas the weak-reference overloads log it.
        if (!CRMManager.isHotCodeTransform4ReloadClass(clazz)) {
            return;
        }

        synchronized (reloadListenersLock) {
            ListenerContainer container = getOrCreateContainer(reloadListenersPerClass, clazz);
            if (container.contains(listener)) {
                return;
            }
            container.add(reloadListenersMaxIndex++, listener);
            HotCodeSDKLogger.getLogger().info("Add class reloader listener success, " + listener + ", class: " + clazz + ", size: " + container.size());
        }
    }

    @Override
    public void addClassReloaderListener(Class<?>[] classes, ClassReloaderListener listener) {
        synchronized (reloadListenersLock) {
            for (Class<?> klass : classes) {
                if (!CRMManager.isHotCodeTransform4ReloadClass(klass)) {
                    continue;
                }
                // The index is taken per class before the duplicate check, so each class's
                // container gets its own number.
                int i = reloadListenersMaxIndex++;
                ListenerContainer container = getOrCreateContainer(reloadListenersPerClass, klass);
                if (container.contains(listener)) {
                    continue;
                }
                container.add(i, listener);
                HotCodeSDKLogger.getLogger().info("Add class reloader listener success, " + listener + ", class: " + klass + ", size: " + container.size());
            }
        }
    }

    @Override
    public void addClassReloaderListener(Class<?> clazz, WeakReference<ClassReloaderListener> listener) {
        if (!CRMManager.isHotCodeTransform4ReloadClass(clazz)) {
            return;
        }

        synchronized (reloadListenersLock) {
            ListenerContainer container = getOrCreateContainer(reloadListenersPerClass, clazz);
            if (container.contains(listener)) {
                HotCodeSDKLogger.getLogger().error("Failed to add weak class reloader listener: " + listener.get() + ", it has existed.");
                return;
            }
            container.add(reloadListenersMaxIndex++, listener);
            HotCodeSDKLogger.getLogger().info("Add weak class reloader listener success, " + listener.get() + ", class: " + clazz + ", size: " + container.size());
        }
    }

    @Override
    public void addClassReloaderListener(Class<?>[] classes, WeakReference<ClassReloaderListener> listener) {
        synchronized (reloadListenersLock) {
            for (Class<?> klass : classes) {
                if (!CRMManager.isHotCodeTransform4ReloadClass(klass)) {
                    continue;
                }

                int i = reloadListenersMaxIndex++;
                ListenerContainer container = getOrCreateContainer(reloadListenersPerClass, klass);
                if (container.contains(listener)) {
                    HotCodeSDKLogger.getLogger().error("Failed to add weak class reloader listener: " + listener.get() + ", it has existed.");
                    continue;
                }

                container.add(i, listener);
                HotCodeSDKLogger.getLogger().info(
                                                    "Add weak class reloader listener success, " + listener.get() + ", class: " + klass + ", size: "
                                                                    + container.size());
            }
        }
    }

    @Override
    public void addDependencyReloaderListener(Class<?> target, Class<?>[] dependencies, ClassReloaderListener listener) {
        // Each dependency's hierarchy is filtered to reload-transformed classes. A
        // DependencyClassReloaderListener then goes on every class in that set and a
        // MultiCheckReloaderListener on target. A dependency with no reloadable class in its
        // hierarchy adds nothing.
        for (Class<?> clazz : dependencies) {
            Set<Class<?>> allDepenClasses = getReloadableClassHierarchy(clazz);
            if (!allDepenClasses.isEmpty()) {
                addDependencyReloadListenerInternal(target, allDepenClasses, listener);
                addReloadBeforeCheckListener(target, allDepenClasses);
            }
        }
    }

    @Override
    public void addDependencyReloaderListener(Class<?> target, Class<?>[] dependencies, WeakReference<ClassReloaderListener> listener) {
        for (Class<?> clazz : dependencies) {
            Set<Class<?>> allDepenClasses = getReloadableClassHierarchy(clazz);
            if (!allDepenClasses.isEmpty()) {
                addDependencyReloadListenerInternal(target, allDepenClasses, listener);
                addReloadBeforeCheckListener(target, allDepenClasses);
            }
        }
    }

    @Override
    public boolean checkAndReload(Class<?> clazz) {
        // Delegates to the ClassReloader that CRMManager holds for the class; a class without one
        // yields false.
        ClassReloader classReloader = CRMManager.getClassReloader(clazz);
        if (classReloader != null) {
            return classReloader.checkAndReload();
        }
        return false;
    }

    @Override
    public Class<?> defineReloadableClass(ClassLoader classLoader, String className, byte[] bytes, Object generator, ProtectionDomain domain) {
        // If generator is a ReloadableTypeMarker whose type has a registered transformer,
        // defineTransform may replace the bytes. A null from it keeps the caller's bytes.
        if (generator != null && generator instanceof ReloadableTypeMarker) {
            ReloadableType type = ((ReloadableTypeMarker) generator).__type__();
            if (type != null) {
                ReloadableTransformer transformer = IntegrationTransformFactory.getReloadableTransformer(type);
                if (transformer != null) {
                    byte[] newBytes = transformer.defineTransform(classLoader, className, bytes, generator);
                    if (newBytes != null) {
                        bytes = newBytes;
                    }
                }
            }
        }

        try {
            ClassDumper.dump(HotCodeUtil.getInternalName(className), bytes, classLoader);
            // Without a domain, one is built from a CodeSource whose URL is the class name as a
            // relative file path. For example, com.a.B becomes the URI of file com/a/B resolved
            // against the working directory, with no certificates and DefaultIntegration's
            // permissions. Any exception is logged and null is returned.
            return ClassLoaderUtil.defineClass(
                                        classLoader,
                                        className,
                                        bytes,
                                        domain != null ? domain : new ProtectionDomain(new CodeSource(new File(className.replace('.', '/')).toURI()
                                                                                                      .toURL(), (Certificate[]) null),
                                                                                       DefaultIntegration.PERMISSION_COLLECTION));
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error("Failed to defineReloadableClass, className: " + className, e);
        }
        return null;
    }

    @Override
    public void redefineReloadableClass(Class<?> clazz, byte[] bytes, Object generator) {
        // Redefinition happens only when the generator's transformer returns new bytes. Without a
        // marker, a type, a transformer or a non-null result, the class is left unchanged and the
        // bytes passed in are not applied.
        if (generator != null && generator instanceof ReloadableTypeMarker) {
            ReloadableType type = ((ReloadableTypeMarker) generator).__type__();
            if (type != null) {
                ReloadableTransformer transformer = IntegrationTransformFactory.getReloadableTransformer(type);
                if (transformer != null) {
                    byte[] newBytes = transformer.redefineTransform(clazz.getClassLoader(), clazz, bytes, generator);
                    if (newBytes != null) {
                        bytes = newBytes;
                        ClassDumper.dump(HotCodeUtil.getInternalName(clazz.getName()), bytes, clazz.getClassLoader(), true);
                        ClassRedefiner.redefine(clazz, bytes);
                    }
                }
            }
        }
    }

    /**
     * Removes the value from the global container and from every per-class container, since a
     * dependency listener is registered in several of them.
     */
    private void removeClassReloadListener(ListenerValue value) {
        synchronized (reloadListenersLock) {
            reloadListenersGlobal.remove(value);
            for (Map.Entry<Class<?>, ListenerContainer> entry : reloadListenersPerClass.entrySet()) {
                entry.getValue().remove(value);
            }
        }
    }

    /**
     * A new MultiCheckReloaderListener is built on each call, so the duplicate check stops it only
     * if the container treats it as equal to one already on target.
     */
    private void addReloadBeforeCheckListener(Class<?> target, Set<Class<?>> allDepenClasses) {
        MultiCheckReloaderListener listener = new MultiCheckReloaderListener(allDepenClasses);
        synchronized (reloadListenersLock) {
            ListenerContainer container = getOrCreateContainer(reloadListenersPerClass, target);
            if (container.contains(listener)) {
                return;
            }
            container.add(reloadListenersMaxIndex++, listener);
            HotCodeSDKLogger.getLogger().info("Add class reloader listener success, " + listener + ", class: " + target + ", size: " + reloadListenersPerClass.size());
        }
    }

    /**
     * One depenListener with one index is added to every class in the set, with no duplicate
     * check, so it keeps a single firing position wherever it fires.
     */
    private void addDependencyReloadListenerInternal(Class<?> target, Set<Class<?>> allDepenClasses, Object listener) {
        DependencyClassReloaderListener depenListener = new DependencyClassReloaderListener(target, allDepenClasses, listener);
        synchronized (reloadListenersLock) {
            int index = reloadListenersMaxIndex++;
            for (Object klass : allDepenClasses) {
                getOrCreateContainer(reloadListenersPerClass, klass).add(index, depenListener);
            }
        }
    }

    /**
     * Must be called under reloadListenersLock because the map is a WeakHashMap. obj is cast to
     * Class, so callers must pass Class objects.
     */
    private ListenerContainer getOrCreateContainer(Map<Class<?>, ListenerContainer> map, Object obj) {
        ListenerContainer container = map.get(obj);
        if (container == null) {
            container = new ListenerContainer();
            map.put((Class) obj, container);
        }
        return container;
    }

    /**
     * With no per-class listeners, the global view is returned without sorting. Otherwise both are
     * merged into a TreeSet ordered by ListenerComparator. For example, a global value with
     * priority 0 and index 1 and a per-class value with priority 2 and index 5 fire per-class
     * first, and equal priorities fall back to index order. Values that compare as 0 collapse into
     * one.
     */
    private Collection<ListenerValue> getReloadListeners(Class<?> targetClass) {
        List<ListenerValue> global = reloadListenersGlobal.getListenersView();
        List<ListenerValue> listeners = getListeners(reloadListenersPerClass, targetClass);
        Collection<ListenerValue> result;
        if (listeners.isEmpty()) {
            result = global;
        } else {
            result = new TreeSet<ListenerValue>(new ListenerComparator());
            result.addAll(global);
            result.addAll(listeners);
        }
        return result;
    }

    private List<ListenerValue> getListeners(Map<Class<?>, ListenerContainer> map, Object obj) {
        ListenerContainer container = map.get(obj);
        // A class without a container yields a fresh empty list, which getReloadListeners treats
        // as no per-class listeners.
        return container == null ? new ArrayList<ListenerValue>() : container.getListenersView();
    }

    /**
     * Filters in place the set that ReflectionUtil.getClassHierarchy returns, keeping only
     * reload-transformed classes. An empty result means nothing in the hierarchy can be reloaded.
     */
    public static Set<Class<?>> getReloadableClassHierarchy(Class<?> targetClass) {
        Set<Class<?>> classes = ReflectionUtil.getClassHierarchy(targetClass);

        Iterator<Class<?>> iter = classes.iterator();
        while (iter.hasNext()) {
            Class<?> clazz = iter.next();
            if (!CRMManager.isHotCodeTransform4ReloadClass(clazz)) {
                iter.remove();
            }
        }
        return classes;
    }
}
