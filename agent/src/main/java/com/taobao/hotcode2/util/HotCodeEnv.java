/*
 * Holds one instance describing the running JVM, OS, user, application name, agent jar and
 * detected web container, filled in by the static initializer and read through static getters. It
 * also tracks server start timing, decides whether the server counts as started, and reports agent
 * runs, class reloads and startup time to a remote stats service over HTTP GET.
 * asyncPrintHotCodeInfo polls system properties or a JMX bean on the executor to fill in the
 * container home and version, prints a banner, and then registers the run. The id returned by that
 * registration is what later startup-time reports refer to.
 */
package com.taobao.hotcode2.util;

import com.taobao.hotcode2.config.ConfigurationFactory;
import com.taobao.hotcode2.executor.HotCodeExecutorFactory;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.httpclient.methods.GetMethod;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.IOUtils;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.StringUtils;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.builder.ToStringBuilder;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.builder.ToStringStyle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

/**
 * environment infomation
 * 
 */
public class HotCodeEnv {
	
	private final static Logger logger = LoggerFactory.getLogger(HotCodeEnv.class);
	
	// hotcode web
	public final static String HOTCODE_WEB_HOST = "stats-server.example";
	/**
	 * Base URL for every remote sync request below.
	 */
	public final static String HOTCODE_WEB_URL = "http://" + HOTCODE_WEB_HOST;
	
	/**
	 * Probed once at class initialization with a 2 second timeout; when false, every remote sync
	 * is skipped.
	 */
	public boolean isHotCodeWebReachable = false;
	
	/**
	 * Lower bounds on the java.class.version property used by the isJDK checks.
	 */
	public static final double JAVA_CLASS_VERSION_JDK_4 = 48.0;
	public static final double JAVA_CLASS_VERSION_JDK_5 = 49.0;
	public static final double JAVA_CLASS_VERSION_JDK_6 = 50.0;
	public static final double JAVA_CLASS_VERSION_JDK_7 = 51.0;
	
	/**
	 * Captured when this class is initialized; isStarted measures its 60 second fallback from
	 * here.
	 */
	private static long hotcodeStartingTime = System.currentTimeMillis();
	/**
	 * -1 means not yet recorded, for both timing fields.
	 */
	private static long serverStartingTime = -1;
	private static long serverStartedTime = -1;
	
	/**
	 * Id returned by the stats service in syncAgentRunInfo; it stays -1 until that succeeds, and
	 * setStartedTime reports nothing while it is not positive.
	 */
	private static long agentRunInfoId = -1;

    /**
     * Private constructor, so the static _instance is the only instance.
     */
    private HotCodeEnv() {
	}

	/**
	 * The first call wins; later calls keep the first starting time.
	 */
	public static void setStartingTime(long ms) {
		if (serverStartingTime == -1) {
			serverStartingTime = ms;
		}
	}

	public static void setStartingTime() {
		setStartingTime(System.currentTimeMillis());
	}

	/**
	 * Unlike the long overload, this form records only once.
	 */
	public static void setStartedTime() {
		if (serverStartedTime != -1) {
			return;
		}
		setStartedTime(System.currentTimeMillis());
	}

	/**
	 * Overwrites any earlier value. The startup time is reported only when both times are set and
	 * a run id has been registered.
	 */
	public static void setStartedTime(long ms) {
		serverStartedTime = ms;
		long time = getStartupTime();
		if (time > 0 && agentRunInfoId > 0) {
			updateServerStartupTime(time);
		}
	}

	/**
	 * Example: starting at 1000 and started at 4500 gives 3500 ms; the result is -1 if either time
	 * is unset.
	 */
	public static long getStartupTime() {
		if (serverStartingTime == -1 || serverStartedTime == -1) {
			return -1;
		}
		return serverStartedTime - serverStartingTime;
	}
	
	public static boolean isStarted() {
		// Plain main programs, an undetected container and test mode all count as started
		// immediately.
		if (_instance.web_container == WebContainer.Main || _instance.web_container == null || HotCodeEnv.isTestModel()) {
			return true;
		}
		// With no timing recorded at all, the server is assumed started once 60 seconds have
		// passed since this class was initialized.
		if (serverStartingTime == -1 && serverStartedTime == -1) {
			long now = System.currentTimeMillis();
			if (now - hotcodeStartingTime > 60000) {
				return true;
			}
			return false;
		}
		// A starting time with no started time means the server is still starting.
		if (serverStartedTime == -1) {
			return false;
		}
		return true;
	}

    public static String getJavaClassPath() {
        return _instance._javaClassPath;
    }

    public static double getJavaClassVersion() {
        return _instance._javaClassVersion;
    }

    public static String getJavaRuntimeVersion() {
        return _instance._javaRuntimeVersion;
    }

    public static double getJavaSpecificationVersion() {
        return _instance._javaSpecificationVersion;
    }

    public static String getJavaVersion() {
        return _instance._javaVersion;
    }

    public static String getJavaVmVersion() {
        return _instance._javaVmVersion;
    }

    /**
     * Each check is a lower bound, so a VM with class version 51.0 answers true to all four.
     */
    public static boolean isJDK4() {
        if (getJavaClassVersion() >= JAVA_CLASS_VERSION_JDK_4) {
            return true;
        }
        return false;
    }

    public static boolean isJDK5() {
        if (getJavaClassVersion() >= JAVA_CLASS_VERSION_JDK_5) {
            return true;
        }
        return false;
    }

    public static boolean isJDK6() {
        if (getJavaClassVersion() >= JAVA_CLASS_VERSION_JDK_6) {
            return true;
        }
        return false;
    }

    public static boolean isJDK7() {
        if (getJavaClassVersion() >= JAVA_CLASS_VERSION_JDK_7) {
            return true;
        }
        return false;
    }

    /**
     * Lists every instance field of the singleton, one per line, through reflection.
     */
    public static String dump() {
    	return _instance.toString();
    }

    public static String getOsName() {
        return _instance._osName;
    }

    public static String getOsVersion() {
        return _instance._osVersion;
    }
    
    public static String getUserName() {
    	return _instance._userName;
    }
    
    public static String getAppName() {
		return _instance.app_name;
	}
    
    public static boolean isTestModel() {
    	return _instance.is_test_model;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    /** static singleton instance */
    private static HotCodeEnv _instance = new HotCodeEnv();
    /**
     * The instance fields below are assigned by the static block; container home and version are
     * assigned by the async poller.
     */
    private String _javaClassPath;
    private double _javaClassVersion;
    private String _javaRuntimeVersion;
    private double _javaSpecificationVersion;
    private String _javaVersion;
    private String _javaVmVersion;

    private String _osName;
    private String _osVersion;
    
    private String _userName;
    
    /**
     * Null until the static block sees a runtime class path; the poller may later change Jetty to
     * RunJettyRun or HSFJetty.
     */
    private WebContainer web_container = null;
    /**
     * Assigned only by the async poller, so these stay null until it finds them.
     */
    private String web_container_home = null;
    private String web_container_version = null;
    
    private String app_name = null;
    
    private boolean is_test_model = false;
    
    /**
     * Both are set only when the system class loader finds this class inside a jar.
     */
    private String hotcode_jar_path = null;
    private String hotcode_version = null;
    
    static {
    	// Only the exact string "true" turns on test mode, which suppresses the banner and every
    	// remote sync.
    	String testModel = System.getProperty("hotcode.testModel", "false");
    	if (testModel.equals("true")) {
    		_instance.is_test_model = true;
    	}
    	
    	try {
    		// Any lookup or probe failure leaves the flag false.
    		_instance.isHotCodeWebReachable = InetAddress.getByName(HOTCODE_WEB_HOST).isReachable(2000);
    	} catch (Exception e) {
    		// doNothing
    	}
    	
    	try {
			// Looks up this class's own .class resource to learn which jar it came from.
			URL hotcodeEnvClassUrl = ClassLoader.getSystemClassLoader().getResource(
					HotCodeUtil.getInternalName(HotCodeEnv.class.getName()) + ".class");
			if (hotcodeEnvClassUrl != null && hotcodeEnvClassUrl.getProtocol().equals("jar")) {
				String hotcodeEnvClassUrlString = hotcodeEnvClassUrl.toExternalForm();
				// Example: "jar:file:/opt/a.jar!/x/Y.class" skips its first 9 characters and stops
				// before '!', giving "/opt/a.jar".
				_instance.hotcode_jar_path = hotcodeEnvClassUrlString.substring(9, hotcodeEnvClassUrlString.indexOf('!'));
				JarFile hotcodeJar = new JarFile(new URL("file://" + _instance.hotcode_jar_path).getFile());
				// The version is a main attribute of the jar's manifest and stays null if that
				// attribute is absent.
				_instance.hotcode_version = hotcodeJar.getManifest().getMainAttributes().getValue("NorbeTro-Version");
				hotcodeJar.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        _instance._javaClassPath = System.getProperty("java.class.path");
        // The class version is a decimal such as 51.0, compared against the constants above.
        _instance._javaClassVersion = Double.parseDouble(System.getProperty("java.class.version"));
        _instance._javaRuntimeVersion = System.getProperty("java.runtime.version");
        _instance._javaSpecificationVersion = Double.parseDouble(System
                .getProperty("java.specification.version"));
        _instance._javaVersion = System.getProperty("java.version");
        _instance._javaVmVersion = System.getProperty("java.vm.version");
        _instance._osName = System.getProperty("os.name");
        _instance._osVersion = System.getProperty("os.version");
        _instance._userName = System.getProperty("user.name");

        // Guesses the container from the lowercased runtime class path. Checks run in this order,
        // so the first matching name wins, and no match means a plain main program.
        String classPath = ManagementFactory.getRuntimeMXBean().getClassPath();
        if (classPath != null) {
            String lowerClassPath = classPath.toLowerCase();
            if (lowerClassPath.contains("cloudengine")) {
                _instance.web_container = WebContainer.CloudEngine;
            } else if (lowerClassPath.contains("jboss")) {
            	_instance.web_container = WebContainer.JBoss;
            } else if (lowerClassPath.contains("tomcat")) {
            	_instance.web_container = WebContainer.Tomcat;
            } else if (lowerClassPath.contains("jetty")) {
            	_instance.web_container = WebContainer.Jetty;
            }
            else {
            	_instance.web_container = WebContainer.Main;
            }
        }
        
        // project.name takes precedence and appName is the fallback; if both are absent the name
        // stays null.
        _instance.app_name = System.getProperty("project.name");
        if (_instance.app_name == null) {
        	_instance.app_name = System.getProperty("appName");
        }
	}
    
    public static enum WebContainer {
    	JBoss, Jetty, Tomcat, RunJettyRun, HSFJetty, CloudEngine, Main
    }
    
    public static WebContainer getWebContainer() {
    	return _instance.web_container;
    }
    
    public static String getWebContainerHome() {
		return _instance.web_container_home;
	}

	public static String getWebContainerVersion() {
		if (StringUtils.isEmpty(_instance.web_container_version)) {
			// When no version is known, this returns the home path if one exists, otherwise the
			// container's enum name.
			return _instance.web_container_home == null ? _instance.web_container.name() : _instance.web_container_home;
		}
		return _instance.web_container_version;
	}
	
	public static void asyncPrintHotCodeInfo() {
		// Runs on the shared executor, so the caller is not blocked while the poller waits for the
		// container.
		HotCodeExecutorFactory.submit(new Runnable() {
			@Override
			public void run() {
				int count = 0;
				// The loop ends by break once the info is found or the container needs no polling;
				// otherwise it retries every 200 ms.
				while (true) {
					
					if(_instance.web_container == WebContainer.Tomcat) {
						try {
							// Until Tomcat registers this MBean, InstanceNotFoundException keeps
							// the loop polling; any other error stops it.
							ObjectName obj =new ObjectName("Catalina:type=Server");
							String serverInfo = (String) ManagementFactory.getPlatformMBeanServer().getAttribute(obj, "serverInfo");
							_instance.web_container_version = serverInfo;
							String catalinaHome = System.getProperty("catalina.home");
							if (!StringUtils.isEmpty(catalinaHome)) {
								File f = new File(catalinaHome);
								try {
									_instance.web_container_home = f.getCanonicalPath();
								} catch (IOException e) {
									_instance.web_container_home = catalinaHome;
								}
							}
							break;
						} catch (InstanceNotFoundException e) {
							// doNothing
						}catch (Exception e) {
							break;
						}
					} else if (_instance.web_container == WebContainer.Jetty) {
						String jettyHome = System.getProperty("jetty.home");
	
						if (!StringUtils.isEmpty(jettyHome)) {
							File f = new File(jettyHome);
							try {
								_instance.web_container_home = f.getCanonicalPath();
								String[] segments = _instance.web_container_home.split(Pattern.quote(File.separator));
								// The last segment of the canonical home is taken as the version,
								// e.g. "/opt/jetty-9" gives "jetty-9".
								_instance.web_container_version = segments[segments.length - 1];
								break;
							} catch (IOException e) {
								// If canonicalization fails, the raw home is kept and the version
								// stays unset.
								_instance.web_container_home = jettyHome;
								break;
							}
						}
						
						// Without jetty.home, the launch command decides whether this is
						// RunJettyRun; if neither applies, polling continues.
						String runJettyRunCommand = System.getProperty("sun.java.command");
						
						if(StringUtils.equals("runjettyrun.Bootstrap", runJettyRunCommand)) {
							String rjrhsfdir = System.getProperty("rjrhsfdir", "");
							// A specific suffix on rjrhsfdir marks the HSFJetty variant.
							if(rjrhsfdir.endsWith("taobao-hsf.sar")){
								_instance.web_container = WebContainer.HSFJetty;
								break;
							}
							_instance.web_container = WebContainer.RunJettyRun;
							break;
						}
					} else if (_instance.web_container == WebContainer.JBoss) {
						
						// Same home-and-last-segment rule as for Jetty, using jboss.home.dir.
						String jbossHome = System.getProperty("jboss.home.dir");
						
						if (!StringUtils.isEmpty(jbossHome)) {
							File f = new File(jbossHome);
							try {
								_instance.web_container_home = f.getCanonicalPath();
								String[] segments = _instance.web_container_home.split(Pattern.quote(File.separator));
								_instance.web_container_version = segments[segments.length - 1];
								break;
							} catch (IOException e) {
								_instance.web_container_home = jbossHome;
								break;
							}
						}
					}
					else {
						// Any other container value needs no polling.
						break;
					}
					
					try {
						// The counter is checked before sleeping, so there are at most 51 passes
						// and 50 sleeps of 200 ms, about 10 seconds.
						if (++count > 50) {
							break;
						}
						Thread.sleep(200);
					} catch (InterruptedException e) {
						// An interrupt just starts the next pass; the counter has already
						// advanced.
						continue;
					}
				}
				
				if (_instance.web_container == WebContainer.Main) {
					logger.info("Run NorbeTro in Main.");
				} else {
					logger.info("Run NorbeTro in Container: " + _instance.web_container + " @ " + _instance.web_container_home);
				}
				
				// In test mode the banner and the run registration are both skipped.
				if (!_instance.is_test_model) {
					System.out.println("======================================= NorbeTro ======================================");
					System.out.println("Hello, NorbeTro (Ver: " + _instance.hotcode_version + ") !!!");
					System.out.println("Start JVM with NorbeTro on Java_" + getJavaRuntimeVersion() + " @ " + getWebContainerVersion() + "-" + getOsName() + "-" + getOsVersion());
					System.out.println("    NorbeTro  Path: " + _instance.hotcode_jar_path);
					if (_instance.web_container != WebContainer.Main) {
						System.out.println("    Web  Container: " + getWebContainer());
						if (getWebContainerHome() != null) {
							System.out.println("    Container Home: " + getWebContainerHome());
						}
					}
					
					// Builds one line per resource mapping, from source to target.
					String moniteredDir = "";
					for (String mappingSrc : ConfigurationFactory.getInstance().getResourceMappings().keySet()) {
						moniteredDir += ("\n    " + mappingSrc + " -----> " + ConfigurationFactory.getInstance().getResourceMappings().get(mappingSrc));
					}
					System.out.println("Monitered Resource Paths" + (ConfigurationFactory.getInstance().isSkipResource() ? " (Mapping class & non-xml resource) :": " :") + moniteredDir);
					System.out.println("Enabled Plugins: " + ConfigurationFactory.getInstance().getEarlyInitPlugins());
					System.out.println("======================================= NorbeTro ======================================");
					// Registration runs on this executor thread after polling, so whatever
					// container version was found is included.
					syncAgentRunInfo();
				}
				logger.info("HotCodeEnv: \n" + _instance.toString());
			}
		});
	}
	
	/**
	 * Fire-and-forget report whose failures are only logged. It sends the current agentRunInfoId,
	 * which may still be -1.
	 */
	public static void syncClassReloadInfo(final String className) {
		if (isTestModel() || !_instance.isHotCodeWebReachable) {
			return;
		}
		HotCodeExecutorFactory.submit(new Runnable() {
			@Override
			public void run() {
				GetMethod get = null;
		        try {
		            String param = "ip=" + InetAddress.getLocalHost().getHostAddress() 
		            		+ "&userName=" + encode(getUserName())
		            		+ "&appName=" + encode(getAppName())
		            		+ "&className=" + encode(className)
		            		+ "&agentRunInfoId=" + agentRunInfoId;
		            
		            get = new GetMethod(HOTCODE_WEB_URL + "/syncClassReloadInfo.html?" + param);
		            HotCodeExecutorFactory.getDefaultHttpClient().executeMethod(get);
		        } catch (Throwable e) {
		        	logger.error("Failed to sync class reload info to hotcode-web.", e);
		        } finally {
		        	if (get != null){
			            get.releaseConnection();
			        }
		        }
			}
		});
	}
	
	/**
	 * Runs on the caller's thread. A body of the form "success|<id>" sets agentRunInfoId; any
	 * other response leaves it unchanged.
	 */
	private static void syncAgentRunInfo() {
		if (isTestModel() || !_instance.isHotCodeWebReachable) {
			return;
		}
        try {
            String param = "ip=" + InetAddress.getLocalHost().getHostAddress() 
            		+ "&webContainer=" + _instance.web_container
            		+ "&webContainerVersion=" + encode(_instance.web_container_version)
            		+ "&javaVersion=" + encode(_instance._javaRuntimeVersion)
            		+ "&osName=" + encode(_instance._osName)
            		+ "&osVersion=" + encode(_instance._osVersion)
            		+ "&userName=" + encode(_instance._userName)
            		+ "&appName=" + encode(_instance.app_name)
            		+ "&agentVersion=" + encode(_instance.hotcode_version);
            
            GetMethod get = new GetMethod(HOTCODE_WEB_URL + "/syncAgentRunInfo.html?" + param);
            InputStream is = null;
            try {
            	HotCodeExecutorFactory.getDefaultHttpClient().executeMethod(get);
            	if (get.getStatusCode() == 200) {
            		is = get.getResponseBodyAsStream();
                	String result = IOUtils.toString(is);
                	if (StringUtils.isNotBlank(result)) {
                		String[] parts = result.split("\\|");
                		if (parts.length == 2 && parts[0].equals("success")) {
                			// A non-numeric id throws here and is handled by the abort below.
                			agentRunInfoId = Integer.parseInt(parts[1]);
                		}
                	}
            	}
            } catch (Exception e) {
            	// The failure aborts the request without being logged.
            	get.abort();
            } finally {
        		if (is != null) {
            		try {
            			IOUtils.closeQuietly(is);
					} catch (Exception e) {}
            	}
            	// The connection is released whether the request succeeded or failed.
            	get.releaseConnection();
            }
        } catch (Throwable e) {
        	logger.error("Failed to sync agent run info to hotcode-web.", e);
        }
	}
	
	private static void updateServerStartupTime(final long time) {
		if (isTestModel() || !_instance.isHotCodeWebReachable) {
			return;
		}
		HotCodeExecutorFactory.submit(new Runnable() {
			@Override
			public void run() {
				// Uses the id from syncAgentRunInfo; setStartedTime calls this only once that id
				// is positive.
				String param = "id=" + agentRunInfoId + "&serverStartupTime=" + time;
				GetMethod get = new GetMethod(HOTCODE_WEB_URL + "/updateServerStartupTime.html?" + param);
		        try {
		        	HotCodeExecutorFactory.getDefaultHttpClient().executeMethod(get);
		        } catch (Throwable e) {
		        	get.abort();
		        	logger.error("Failed to sync server startup time to hotcode-web.", e);
		        } finally {
		        	get.releaseConnection();
		        }
			}
		});
	}
	
	/**
	 * Null becomes "", so a missing value is sent as an empty parameter. The single-argument
	 * URLEncoder.encode uses the platform default charset.
	 */
	public static String encode(String param) {
		if (param == null) {
			return "";
		}
		return URLEncoder.encode(param);
	}
}
