package com.taobao.hotcode2.code;

import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;
import com.taobao.hotcode2.util.HotCodeUtil;

/**
 * Pieces of code that generated classes share.
 */
public class CodeFragment {

    private static final Type OBJECT_TYPE = Type.getType(Object.class);

    /**
     * Replaces a call of a method that the loaded class lacks, with its receiver and arguments on
     * the stack, by a call of the instance router of ownerInternalName: the method's index and
     * the arguments packed as [arguments..., name, desc]. The result is unboxed or cast to the
     * method's return type.
     */
    public static void invokePublicMethodRoute(GeneratorAdapter ga, int access, String name, String desc,
                                               String ownerInternalName, int opcode) {
        invokeMethodRoute(ga, name, desc, ownerInternalName, HotCodeConstant.HOTCODE_INSTANCE_METHOD_ROUTER, opcode);
    }

    /**
     * The same through any router of ownerInternalName; a static router takes no receiver.
     */
    public static void invokeMethodRoute(GeneratorAdapter ga, String name, String desc, String ownerInternalName,
                                         String router, int opcode) {
        // Arguments are popped from last to first, because the last one is on top of the stack.
        Type[] argumentTypes = Type.getArgumentTypes(desc);
        int[] locals = new int[argumentTypes.length];
        for (int i = argumentTypes.length - 1; i >= 0; i--) {
            locals[i] = ga.newLocal(argumentTypes[i]);
            ga.storeLocal(locals[i]);
        }
        // With the arguments stored away, only the receiver (for an instance call) stays below the
        // index pushed here.
        ga.push(HotCodeUtil.getMethodIndex(name, desc));
        // Two extra slots hold name and desc. For example desc "(ILjava/lang/String;)V" gives a
        // 4-slot array: the boxed int, the String, name, desc.
        ga.push(argumentTypes.length + 2);
        ga.newArray(OBJECT_TYPE);
        for (int i = 0; i < argumentTypes.length + 2; i++) {
            ga.dup();
            ga.push(i);
            if (i < argumentTypes.length) {
                ga.loadLocal(locals[i]);
                ga.box(argumentTypes[i]);
            } else {
                ga.push(i == argumentTypes.length ? name : desc);
            }
            ga.arrayStore(OBJECT_TYPE);
        }
        // The router descriptor is always the instance router's, whatever router name is given.
        ga.visitMethodInsn(opcode, ownerInternalName, router, HotCodeConstant.HOTCODE_INSTANCE_METHOD_ROUTER_DESC);
        Type returnType = Type.getReturnType(desc);
        if (returnType == Type.VOID_TYPE) {
            // The router still returns a value, which a void call discards.
            ga.pop();
        } else {
            // For reference types unbox casts the returned Object to the return type.
            ga.unbox(returnType);
        }
    }
}
