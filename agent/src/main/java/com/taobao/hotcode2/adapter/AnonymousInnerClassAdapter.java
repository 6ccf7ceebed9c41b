package com.taobao.hotcode2.adapter;

import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.reloader.ClassReloaderManager;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.RemappingClassAdapter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.SimpleRemapper;

/**
 * Keeps the anonymous (and local) inner classes of a new version matched with the loaded ones: a
 * new version refers to each of its inner classes by the name the reloader gave it for this
 * version (see ClassReloader.getAnonymousInnerClassNames), so that one whose number a loaded
 * class of another shape already holds runs as a class of its own.
 */
public class AnonymousInnerClassAdapter extends RemappingClassAdapter {

    public AnonymousInnerClassAdapter(ClassVisitor cv, ClassReloaderManager classReloaderManager,
                                      ClassReloader classReloader) {
        // Every reference to a name that the reloader's map holds is renamed, including inner
        // class entries and descriptors. Names not in the map pass through unchanged.
        super(cv, new SimpleRemapper(classReloader.getAnonymousInnerClassNames()));
    }
}
