package com.taobao.hotcode2.res.impl;

import com.taobao.hotcode2.integration.IntegrationFactory;
import com.taobao.hotcode2.res.Resource;
import com.taobao.hotcode2.res.ResourceMonitorable;

import java.net.URL;

/**
 * Wraps a Resource and reports changes. It uses the delegate's own modified() when the delegate
 * has one, otherwise it compares timestamps.
 */
public class MonitorResource implements Resource, ResourceMonitorable{

    private Resource delegate                      = null;
    private long     lastModified                  = 0L;
    private ResourceMonitorable monitorable        = null;

    public MonitorResource(Resource resource){
        this.delegate = resource;
        if(resource != null && resource instanceof ResourceMonitorable){
            monitorable = (ResourceMonitorable)resource;
        }
        // Baseline for the timestamp check. A null resource leaves 0, which turns change detection
        // off below.
        this.lastModified = resource != null ? resource.lastModified() : 0L;
    }

    @Override
    public byte[] getBytes() {
        if(delegate != null){
            return delegate.getBytes();
        }
        return null;
    }

    @Override
    public long lastModified() {
        if(delegate != null){
            return delegate.lastModified();
        }
        return 0;
    }

    @Override
    public URL toURL() {
        if(delegate != null){
            return delegate.toURL();
        }
        return null;
    }

    @Override
    public boolean modified() {
        // No change is ever reported before the container has started.
        if(! IntegrationFactory.getInstance().isContainerStarted()){
            return false;
        }
        if(delegate == null){
            return false;
        }

        // A monitorable delegate decides for itself, and the stored baseline is never used.
        if(monitorable != null){
            return monitorable.modified();
        }

        // A delegate that had no positive timestamp at construction is never reported as modified.
        if(lastModified <= 0){
            return false;
        }

        // The baseline advances, so each change is reported once. With a baseline of 100 and the
        // delegate now at 150, this returns true, then false until the delegate passes 150.
        if(delegate.lastModified() > lastModified){
            lastModified = delegate.lastModified();
            return true;
        }
        return false;
    }

    @Override
    public Resource getResource() {
        return delegate;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

}
