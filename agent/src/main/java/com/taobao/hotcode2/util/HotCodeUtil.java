package com.taobao.hotcode2.util;

import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.reloader.ClassReloaderManager;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;

public class HotCodeUtil {

    /**
     * The key under which a method is found in the routers: the hash of "name-desc", e.g.
     * "foo-(I)V".
     */
    public static int getMethodIndex(String name, String desc) {
        return (name + "-" + desc).hashCode();
    }

    /**
     * "a.b.C" gives "a.b"; a class of the default package gives "".
     */
    public static String getPackageName(String className) {
        int index = className.lastIndexOf('.');
        return index == -1 ? "" : className.substring(0, index);
    }

    /**
     * The name of the class a shadow or assist class stands for: "a.B$$A$2" gives "a.B".
     */
    public static String getOriginClassName(String className) {
        // The shadow mark is tried first, so a name that holds both marks is cut at the shadow
        // mark.
        int index = className.indexOf(HotCodeConstant.SHADOW_CLASS_MARK);
        if (index == -1) {
            index = className.indexOf(HotCodeConstant.ASSIST_CLASS_MARK);
        }
        return index == -1 ? className : className.substring(0, index);
    }

    /**
     * "a.b.C" gives "a/b/C".
     */
    public static String getInternalName(String className) {
        return className.replace('.', '/');
    }

    /**
     * "a/b/C" gives "a.b.C".
     */
    public static String getClassName(String internalName) {
        return internalName.replace('/', '.');
    }

    /**
     * The class file the managed classes of the given class are made from: its newest version.
     */
    public static byte[] getManageClassBytes(ClassLoader classLoader, ClassReloaderManager classReloaderManager,
                                             ClassReloader classReloader, String originClassName) {
        return classReloader.getVersionedClassFile();
    }

    public static int clearAccSynchronized(int access) {
        // Clears only the synchronized bit, e.g. 0x0021 (public synchronized) gives 0x0001.
        return access & ~Opcodes.ACC_SYNCHRONIZED;
    }

    public static int changeAccToPublic(int access) {
        // Drops private and protected before adding public, so exactly one visibility bit remains,
        // e.g. 0x0002 (private) gives 0x0001.
        return (access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
    }

    public static int changeAccToStatic(int access) {
        // Adds only the static bit, e.g. 0x0001 gives 0x0009.
        return access | Opcodes.ACC_STATIC;
    }

    /**
     * The descriptor of an instance method turned static: the receiver becomes the first
     * parameter, e.g. "(I)V" of a.B gives "(La/B;I)V".
     */
    public static String addThisToDesc(String desc, String className) {
        // desc must start with '('. substring(1) drops that character, and the receiver type is
        // inserted after a new '('.
        return "(L" + getInternalName(className) + ";" + desc.substring(1);
    }

    /**
     * The wrapper type of a primitive type; other types stand as they are.
     */
    public static Type getBoxedType(Type type) {
        // VOID, ARRAY and OBJECT fall through to default and come back unchanged.
        switch (type.getSort()) {
            case Type.BOOLEAN:
                return Type.getType(Boolean.class);
            case Type.BYTE:
                return Type.getType(Byte.class);
            case Type.CHAR:
                return Type.getType(Character.class);
            case Type.SHORT:
                return Type.getType(Short.class);
            case Type.INT:
                return Type.getType(Integer.class);
            case Type.FLOAT:
                return Type.getType(Float.class);
            case Type.LONG:
                return Type.getType(Long.class);
            case Type.DOUBLE:
                return Type.getType(Double.class);
            default:
                return type;
        }
    }
}
