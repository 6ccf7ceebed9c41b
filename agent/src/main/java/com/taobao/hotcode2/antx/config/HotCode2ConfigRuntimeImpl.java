/*
 * Extends the antx config runtime so that a scan still returns its entries unchanged. It also
 * walks each entry tree depth-first and reports every generator's descriptors to the callback that
 * HotCode2Local holds for the current thread.
 */
package com.taobao.hotcode2.antx.config;

import com.taobao.hotcode2.antx.config.descriptor.ConfigDescriptor;
import com.taobao.hotcode2.antx.config.entry.ConfigEntry;
import com.taobao.hotcode2.antx.config.generator.HotCode2ConfigGeneratorCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The antx runtime that hands every config descriptor it finds, in the scanned entries and their
 * sub-entries, to the current thread's HotCode2Local callback before the files are generated.
 */
public class HotCode2ConfigRuntimeImpl extends ConfigRuntimeImpl {

    public HotCode2ConfigRuntimeImpl(InputStream inputStream, OutputStream outStream, OutputStream errStream,
                                     String charset) {
        super(inputStream, outStream, errStream, charset);
    }

    @Override
    public List scan(boolean includeEmptyEntries) {
        List entries = super.scan(includeEmptyEntries);
        HotCode2ConfigGeneratorCallback callback = HotCode2Local.getCallback();
        // With no callback on this thread, the scan behaves just like the parent's. The raw List
        // holds ConfigEntry objects, hence the cast.
        if (callback != null) {
            for (Object entry : entries) {
                descriptorsAdded((ConfigEntry) entry, callback);
            }
        }
        return entries;
    }

    /**
     * An entry's own descriptors are reported before its sub-entries are visited, so a parent's
     * descriptors always come before its children's.
     */
    private static void descriptorsAdded(ConfigEntry entry, HotCode2ConfigGeneratorCallback callback) {
        for (ConfigDescriptor descriptor : entry.getGenerator().getConfigDescriptors()) {
            callback.configDescriptorAdded(descriptor);
        }
        for (ConfigEntry subEntry : entry.getSubEntries()) {
            descriptorsAdded(subEntry, callback);
        }
    }
}
