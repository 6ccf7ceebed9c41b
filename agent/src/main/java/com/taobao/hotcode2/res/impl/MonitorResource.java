/*
 * Wraps another resource, forwarding its bytes, time and URL, and decides whether it has changed.
 * If the delegate itself implements ResourceMonitorable, the change check is handed to it.
 * Otherwise the wrapper compares the delegate's current timestamp with a baseline taken at
 * construction or set by setLastModified, and moves the baseline forward whenever it reports a
 * change, so each update is reported once. modified(Tag) adds a second condition from
 * AutoConfigUtil for files under a target/classes directory that AutoConfigUtil knows. No check
 * reports a change until IntegrationFactory says the container has started.
 */
package com.taobao.hotcode2.res.impl;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.integration.IntegrationFactory;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.plugin.AutoConfigUtil;
import com.taobao.hotcode2.res.Resource;
import com.taobao.hotcode2.res.ResourceMonitorable;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * 资源
 * 
 *
 */
public class MonitorResource implements Resource, ResourceMonitorable {

    private Resource                 delegate;
    private ResourceMonitorable      monitorable;
    /**
     * Baseline timestamp used only when the delegate is not itself monitorable. A value of zero or
     * less turns the timestamp comparison off.
     */
    private long                     lastModified;

    public MonitorResource(Resource res) {
        delegate = res;
        if (res != null && res instanceof ResourceMonitorable) {
            this.monitorable = (ResourceMonitorable) res;
        }
        this.lastModified = res != null ? res.lastModified() : 0;
    }

    public byte[] getBytes() {
        if (delegate != null) {
            return delegate.getBytes();
        }
        return null;
    }

    public long lastModified() {
        if (delegate != null) {
            return delegate.lastModified();
        }
        return 0 ;
    }

    public URL toURL() {
        if (delegate != null) {
            return delegate.toURL();
        }
        return null;
    }

    public boolean modified(Tag plugin) {
        // Stays empty for resource types other than FileResource and URLResource, so the
        // target/classes test below fails and the plain modified() check alone decides.
        String sourcePath = "";
        Resource res = getResource();
        if (res instanceof FileResource) {
            sourcePath = ((FileResource)getResource()).getFile().getAbsolutePath();
        } else if (res instanceof URLResource) {
            try {
                sourcePath = new File(res.toURL().toURI()).getAbsolutePath() ;
            } catch (URISyntaxException e) {
                HotCodeSDKLogger.getLogger().error(Tag.SPRING, "Failed to get resource path " + res.toString(), e) ;
                return false ;
            }
        }
        String targetClasses = "target" + File.separator + "classes";
        if (sourcePath.contains(targetClasses)) {
            // Example: sourcePath /p/target/classes/a/B.class gives container /p/target/classes
            // and srcFilePath /a/B.class, keeping the leading separator.
            String container = sourcePath.substring(0, sourcePath.indexOf(targetClasses) + targetClasses.length()) ;
            String srcFilePath = sourcePath.substring(container.length()) ;
            if (AutoConfigUtil.contains(container, srcFilePath)) {
                // For such files a change counts only when the timestamp check and
                // AutoConfigUtil.canReload both agree. modified() runs first, so the baseline may
                // advance even when canReload then refuses.
                return modified() && AutoConfigUtil.canReload(container, srcFilePath, plugin) ; //同时满足自动探测和源码改变
            }
        }
        return modified() ;
    }

    public boolean modified() {
        if (!IntegrationFactory.getInstance().isContainerStarted()) {
            return false ;
        }
        if (delegate == null) {
            return false;
        }
        if (monitorable != null) {
            return monitorable.modified();
        }

        // A delegate whose time was zero at construction is never reported as changed unless
        // setLastModified gives it a positive baseline.
        if (lastModified <= 0) {
            return false;
        }
        if (delegate.lastModified() > lastModified) {
            lastModified = delegate.lastModified();
            return true;
        } else
            return false;
    }

    public Resource getResource() {
        return delegate;
    }

    public String toString() {
        return String.valueOf(delegate);
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

}
