/*
 * Reads the declarations of one class version from its bytes with ASM, skipping code, debug
 * information and frames, since only access, names, superclass, methods and fields are needed.
 * Fields keep their declaration order in a set. Each method is stored in a map as both key and
 * value. Because HotCodeMethod equality ignores access, a probe built from name and descriptor
 * alone returns the stored method with its real access. The getters return unmodifiable views of
 * collections that the constructor has already filled.
 */
package com.taobao.hotcode2.structure;

import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassReader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.FieldVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The declarations of one version of a class, read from its class file.
 */
public class HotCodeClass {

    private int access;
    private String className;
    private String superName;
    /**
     * Keyed by the method itself so that a lookup with any access value returns the stored
     * instance.
     */
    private final Map<HotCodeMethod, HotCodeMethod> methods = new LinkedHashMap<HotCodeMethod, HotCodeMethod>();
    private final Set<HotCodeField> fields = new LinkedHashSet<HotCodeField>();

    public HotCodeClass(byte[] classfile) {
        new ClassReader(classfile).accept(new ClassVisitor(Opcodes.ASM4) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName,
                              String[] interfaces) {
                HotCodeClass.this.access = access;
                HotCodeClass.this.className = name.replace('/', '.');
                // Kept in internal form; ASM gives null for java/lang/Object.
                HotCodeClass.this.superName = superName;
            }

            @Override
            public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
                fields.add(new HotCodeField(access, name, desc, value));
                // Returning null skips the field's annotations and attributes.
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                             String[] exceptions) {
                HotCodeMethod method = new HotCodeMethod(access, name, desc);
                methods.put(method, method);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    public int getAccess() {
        return access;
    }

    /**
     * Dotted name, e.g. "a.b.C".
     */
    public String getClassName() {
        return className;
    }

    /**
     * Internal name of the superclass, e.g. "java/lang/Object".
     */
    public String getSuperName() {
        return superName;
    }

    public Set<HotCodeMethod> getMethods() {
        return Collections.unmodifiableSet(methods.keySet());
    }

    public Set<HotCodeField> getFields() {
        return Collections.unmodifiableSet(fields);
    }

    public HotCodeMethod getMethodByNameAndDesc(String name, String desc) {
        // The access of 0 in the probe is ignored by equals and hashCode, so only the name and
        // descriptor select the method.
        return methods.get(new HotCodeMethod(0, name, desc));
    }

    public boolean hasMethod(HotCodeMethod method) {
        return method != null && methods.containsKey(method);
    }
}
