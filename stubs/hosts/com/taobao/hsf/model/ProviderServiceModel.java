// Stand-in for HSF's class of this name, only the members the agent patches or tests call.
package com.taobao.hsf.model;

public class ProviderServiceModel {
    Object serviceInstance = new Object();
    java.util.List<Object> methods = new java.util.ArrayList<Object>();

    private void initMethod() {
    }
}
