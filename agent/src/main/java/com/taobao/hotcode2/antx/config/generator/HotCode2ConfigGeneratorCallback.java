package com.taobao.hotcode2.antx.config.generator;

import com.taobao.hotcode2.antx.config.descriptor.ConfigDescriptor;

/**
 * Told of every config descriptor that a HotCode2ConfigRuntimeImpl run has found.
 */
public interface HotCode2ConfigGeneratorCallback {

    /**
     * Called once per descriptor, in scan order, on the thread that runs the scan.
     */
    void configDescriptorAdded(ConfigDescriptor descriptor);
}
