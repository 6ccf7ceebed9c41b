package app.module.screen;

import com.alibaba.citrus.service.moduleloader.ModuleReturningValue;

/** A module that needs no adapter: the module cache holds it as it is. */
public class Direct implements ModuleReturningValue {
    public void execute() {
    }

    /**
     * The valve prints this value followed by the module's identity hash.
     */
    public Object executeAndReturn() {
        return "direct";
    }
}
