/*
 * Holds process-wide settings (a run id, an application name and a user name) and reports each
 * reloaded resource to a fixed web endpoint. syncResourceReloadInfo works out the resource's file
 * name on the calling thread. It then submits a task to HotCodeExecutorFactory that sends an HTTP
 * GET carrying the local address, the settings and that name as query parameters.
 */
package com.taobao.hotcode2.util;

import com.taobao.hotcode2.executor.HotCodeExecutorFactory;
import com.taobao.hotcode2.res.Resource;
import com.taobao.hotcode2.res.impl.FileResource;
import com.taobao.hotcode2.res.impl.URLResource;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.httpclient.methods.GetMethod;

import java.io.File;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class XmlReloadInfo {
	
	private static final String HOTCODE_WEB_HOST = "hotcode.example";
	private static final String HOTCODE_WEB_URL = "http://hotcode.example";
	/**
	 * 程序trace id
	 */
	private static long agentRunInfoId = -1;
	 /**
     * 应用名
     */
    private static String appName = null;
    /**
     * 用户名
     */
    private static String userName = null;
    
    /**
     * Created on first call. Every field is static, so the instance carries no state of its own
     * and only serves as the receiver for the static getters used in run.
     */
    private static XmlReloadInfo instance = null;

    private XmlReloadInfo() {
    }
    
    public static XmlReloadInfo getInstance() {
    	if(instance == null) {
    		instance = new XmlReloadInfo();
    	}
    	return instance;
    }

	public static long getAgentRunInfoId() {
		return agentRunInfoId;
	}

	public static void setAgentRunInfoId(long agentRunInfoId) {
		XmlReloadInfo.agentRunInfoId = agentRunInfoId;
	}

	public static String getAppName() {
		return appName;
	}

	public static void setAppName(String appName) {
		XmlReloadInfo.appName = appName;
	}

	public static String getUserName() {
		return userName;
	}

	public static void setUserName(String userName) {
		XmlReloadInfo.userName = userName;
	}
    
    
    
    public static void syncResourceReloadInfo(Resource resource){
		// The name is worked out before submitting, so the task keeps only a String and not the
		// resource.
		final String name = fileName(resource);
		/**
		 * 异步上报资源重载信息
		 */
		HotCodeExecutorFactory.submit(new Runnable() {
			public void run() {
				GetMethod get = null;
				try {
					// Unset names go out as empty values through encode, and a run id never set
					// goes out as -1.
					String param = "ip=" + InetAddress.getLocalHost().getHostAddress() 
						+ "&userName=" + encode(XmlReloadInfo.getInstance().getUserName())
						+ "&appName=" + encode(XmlReloadInfo.getInstance().getAppName())
						+ "&className=" + encode(name)
						+ "&agentRunInfoId=" + XmlReloadInfo.getInstance().getAgentRunInfoId();
					get = new GetMethod(HOTCODE_WEB_URL + "/syncClassReloadInfo.html?" + param);
					// Any failure, including the local host lookup, is swallowed by the catch; the
					// connection is released only if the request object was created.
					HotCodeExecutorFactory.getDefaultHttpClient().executeMethod(get);
				} catch (Throwable e) {
				} finally {
					if (get != null) {
						get.releaseConnection();
					}
				}
			}
		});
	}

	private static String encode(String param) {
		if(param == null) {
			return "";
		}
		// The one-argument form uses the platform default charset and encodes spaces as "+".
		return URLEncoder.encode(param);
	}

	/**
	 * Only file and URL resources yield a name. Any other resource, or a URL that fails URI
	 * conversion or is no plain file (such as a jar entry), gives "".
	 */
	private static String fileName(Resource resource){
		String fileName = "";
		if(resource instanceof FileResource) {
			// Only the last path segment is kept, e.g. "beans.xml" for "/a/b/beans.xml".
			fileName = ((FileResource)resource).getFile().getName();
		}else if(resource instanceof URLResource) {
			try {
				fileName = new File(resource.toURL().toURI()).getName();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				// not a file: URL, e.g. an entry inside a jar
			}
		}
		return fileName;
	}
	
	
}
