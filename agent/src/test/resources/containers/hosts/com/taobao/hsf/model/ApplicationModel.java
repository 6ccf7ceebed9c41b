package com.taobao.hsf.model;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ApplicationModel {
    static final ConcurrentMap<String, Object> models = new ConcurrentHashMap<String, Object>();

    public Object getProvidedServiceModel(String name) {
        return models.get(name);
    }
}
