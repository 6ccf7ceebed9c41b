// Stand-in for HSF's class of this name, only the members the agent patches or tests call.
package com.taobao.hsf.model;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ApplicationModel {
    static final ConcurrentMap<String, Object> models = new ConcurrentHashMap<String, Object>();

    public Object getProvidedServiceModel(String name) {
        return models.get(name);
    }
}
