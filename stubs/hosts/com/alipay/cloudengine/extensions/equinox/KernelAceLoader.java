// Stand-in for CloudEngine's class of this name, only the members the agent patches or tests call.
package com.alipay.cloudengine.extensions.equinox;

public class KernelAceLoader {
    public KernelAceLoader(Object delegate) {
    }
}
