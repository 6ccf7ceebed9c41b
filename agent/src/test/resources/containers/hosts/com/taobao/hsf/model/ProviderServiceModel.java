package com.taobao.hsf.model;

public class ProviderServiceModel {
    Object serviceInstance = new Object();
    java.util.List<Object> methods = new java.util.ArrayList<Object>();

    private void initMethod() {
    }
}
