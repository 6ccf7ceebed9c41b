/*
 * Rewrites Tomcat's servlet-context resource lookups at class-load time, so that getResource and
 * getResourceAsStream consult IntegrationFactory's findMappedResource before falling back to what
 * Tomcat found. transform registers package imports, asks TomcatVersionAware which Tomcat is
 * running, and applies one getResource patch and one getResourceAsStream patch chosen for that
 * version. getResource is extended with code that runs after the original body, while
 * getResourceAsStream is replaced outright. Each patch method catches and logs its own failure, so
 * a patch that does not compile leaves the other one applied.
 */
package com.taobao.hotcode2.integration.tomcat;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.NotFoundException;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class ApplicationContextTransformer extends JavassistBytecodeTransformer {

    /**
     * Receives the class being loaded, its loader and the pool used to compile source strings; the
     * work is done by mutating ctClass in place.
     */
    @Override
    protected void transform(
            ClassLoader loader,
            ClassPool classPool,
            CtClass ctClass) throws Throwable {
        // Javassist compiles each source string at the moment insertAfter or setBody is called, so
        // these imports must be registered first; they let the strings name DirContext,
        // NamingException, WebResourceRoot and Globals without package prefixes.
        classPool.importPackage("javax.naming");
        classPool.importPackage("javax.naming.directory");
        classPool.importPackage("org.apache.catalina");
        classPool.importPackage("org.apache.catalina.core");
        classPool.importPackage("org.apache.tomcat.util");
        classPool.importPackage("org.apache.tomcat.util.http");
        classPool.importPackage("org.apache.naming.resources");

        // Tomcat 8 gets its own pair of patches built on WebResourceRoot. Tomcat 5 shares the
        // common getResource patch but takes its own stream body. Every other value takes the
        // common pair.
        TomcatVersionAware.TomcatVersion tomcatVersion = TomcatVersionAware.getTomcatVersion(loader);
        if (tomcatVersion == TomcatVersionAware.TomcatVersion.Tomcat8) {
            tomcat8PatchGetResource(ctClass);
            tomcat8PatchGetResourceAsStream(ctClass);
        } else {
            if (tomcatVersion == TomcatVersionAware.TomcatVersion.Tomcat5) {
                patchGetResource(ctClass);
                tomcat5PatchGetResourceAsStream(ctClass);
            } else {
                patchGetResource(ctClass);
                patchGetResourceAsStream(ctClass);
            }
        }
    }

    /**
     * Picks getResource by name alone through getDeclaredMethod. The appended code sees the
     * original return value as $_ and the path argument as $1; a non-null URL is offered to
     * findMappedResource as a URLResource and is replaced by the mapped URL if one exists.
     */
    private void tomcat8PatchGetResource(CtClass ctClass) {
        try {
            CtMethod ctMethod = ctClass.getDeclaredMethod("getResource");
            // When Tomcat found nothing, the lookup is retried as a DummyResource named by the
            // context path plus the raw path; for example, context "/shop" and $1 "/img/a.png"
            // give "/shop/img/a.png". Any exception is printed, and $_ keeps the value it already
            // had, because the assignment is the last step of each branch.
            ctMethod.insertAfter(
                    "  try {                                                                                                         " +
                            " if($_ != null) {                                                                                          " +
                            "     com.taobao.hotcode2.res.Resource result = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.URLResource($_), $1, null);       " +
                            "     if(result != null) $_ = result.toURL();" +
                            " } else {                                                                                                  " +
                            "     com.taobao.hotcode2.res.Resource res = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.DummyResource(context.getPath() + $1), $1, null);       " +
                            "     if (res != null) $_ = res.toURL();                                                             " +
                            " }                                                                                                         " +
                            " } catch(Exception e) {                                                                                        " +
                            "   e.printStackTrace();                                                                                  " +
                            " }                                                                                                         ");
        } catch (Exception e) {
            // Lookup or compile failures are logged under the TOMCAT tag, and getResource keeps
            // Tomcat's own behaviour.
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for Tomcat8's ApplicationContext.getResource", e);
        }
    }

    /**
     * Replaces the whole getResourceAsStream body. The new body names GET_RESOURCE_REQUIRE_SLASH
     * without adding it, so it compiles only where the class already declares that field;
     * otherwise setBody throws and the catch below logs the failure.
     */
    private void tomcat8PatchGetResourceAsStream(CtClass ctClass) {
        try {
            CtMethod ctMethod = ctClass.getDeclaredMethod("getResourceAsStream");
            // A null path gives null, and a path without a leading slash gives null when the flag
            // is set. When Tomcat has a URL for the resource, a mapped resource is read through
            // its own URL and Tomcat's stream is never opened; with no mapping, the WebResource's
            // stream is returned. With no URL, a DummyResource of context path plus path is tried.
            // A null resource root, or no match on either route, ends in null.
            ctMethod.setBody("{" +
                    "    if ($1 == null) return null;" +
                    "                                                                                                                 " +
                    "  if (!$1.startsWith(\"/\") && GET_RESOURCE_REQUIRE_SLASH) return null;                                           " +
                    "                                                                                                                 " +
                    "  WebResourceRoot resources = context.getResources();                                                  " +
                    "                                                                                                                 " +
                    "  if (resources != null) {                                                                                       " +
                    "      WebResource wr = resources.getResource($1);" +
                    "      URL $url = wr.getURL();                                                                                    " +
                    "      if ($url != null) {                                                                                        " +
                    "           com.taobao.hotcode2.res.Resource result = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.URLResource($url), $1, null);" +
                    "           if (result != null) {                                                                                 " +
                    "               return result.toURL().openStream();                                                                                            " +
                    "           } else {" +
                    "               return wr.getInputStream();" +
                    "           }" +
                    "      } else {                                                                                                   " +
                    "           com.taobao.hotcode2.res.Resource res = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.DummyResource(context.getPath() + $1), $1, null);        " +
                    "           if (res != null) return res.toURL().openStream();                                        " +
                    "      }" +
                    "  }                                                                                                              " +
                    "  return null; }");
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for Tomcat8's ApplicationContext.getResourceAsStream", e);
        }
    }

    /**
     * Tomcat 5 body. The path is normalized with an unqualified normalize method of the class,
     * and, unlike the generic body, there is no leading-slash test, so paths without a slash still
     * reach the lookup.
     */
    private void tomcat5PatchGetResourceAsStream(CtClass ctClass) {
        try {

            // Selected by name and descriptor, so only the getResourceAsStream(String) form that
            // returns InputStream is rewritten.
            CtMethod ctMethod = ctClass.getMethod("getResourceAsStream", "(Ljava/lang/String;)Ljava/io/InputStream;");
            // For a FileDirContext$FileResource the private "file" field is read reflectively, and
            // mapped bytes come back as an in-memory stream (Tomcat's file stream is closed). Other
            // resource kinds, or a failed reflective read, return Tomcat's stream. A
            // NamingException tries the raw path, with no context prefix, as a DummyResource. Any
            // other failure yields null.
            ctMethod.setBody("       {" +
                    "  String normalizedPath = normalize($1);                                                                           " +
                    "  if (normalizedPath == null)                                                                                      " +
                    "      return null;                                                                                                 " +
                    "  DirContext resources = context.getResources();                                                  " +
                    "  if (resources != null) {                                                                                        " +
                    "    try {" +
                    "      Object resource = resources.lookup(normalizedPath);                                                        " +
                    "      if (resource instanceof org.apache.naming.resources.Resource) {" +
                    "          InputStream is =  (((org.apache.naming.resources.Resource) resource).streamContent());                                       " +
                    "          if(is != null && resource.getClass().getName().equals(\"org.apache.naming.resources.FileDirContext$FileResource\")) {" +
                    "          try {                                                                                                    " +
                    "               Field f = org.apache.naming.resources.FileDirContext$FileResource.class.getDeclaredField(\"file\");                                                                      " +
                    "               f.setAccessible(true);                                                                              " +
                    "               File file = (File) f.get(resource);                                                                                  " +
                    "               if (file != null) {                                                                                  " +
                    "                   com.taobao.hotcode2.res.Resource res = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.FileResource(file), $1, null);                " +
                    "                   if(res != null) { InputStream mapped = new ByteArrayInputStream(res.getBytes()); is.close(); return mapped; }" +
                    "               }                                                                                                    " +
                    "          } catch(Exception ex) { ex.printStackTrace(); }                                                                                         " +
                    "      }                                                                                                            " +
                    "      return is;                                                                     " +
                    "      }                                                                                                            " +
                    "    } catch (NamingException e) {                                                                                  " +
                    "       try {                                                                                  " +
                    "           com.taobao.hotcode2.res.Resource res = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.DummyResource($1), $1, null);        " +
                    "           byte[] b = null;                                                                                         " +
                    "           if(res != null && (b = res.getBytes()) != null) return new ByteArrayInputStream(b);                     " +
                    "       } catch (Exception ee) { }                                                                                    " +
                    "    } catch (Exception e) {                                                                                           " +
                    "    }                                                                                                               " +
                    "  }                                                                                                                             " +
                    "  return null;                                                                                                 " +
                    "  }");
        } catch (Exception e) {
            // A failure here leaves Tomcat 5's stream lookup unpatched; getResource is patched
            // separately and is not affected.
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for Tomcat5's ApplicationContext.getResourceAsStream", e);
        }
    }

    /**
     * Generic body, used for every Tomcat version other than 5 and 8. Before compiling, it gives
     * the class what the body refers to that may be missing: a GET_RESOURCE_REQUIRE_SLASH
     * constant, plus a check of whether an sm field exists for error logging.
     */
    private void patchGetResourceAsStream(CtClass ctClass) {
        try {
            boolean hasSMField = false;
            // getField throws NotFoundException when the field is absent, and only then is the
            // constant added, taking its value from Globals.STRICT_SERVLET_COMPLIANCE; a field
            // that already exists keeps its own definition.
            try {
                ctClass.getField("GET_RESOURCE_REQUIRE_SLASH");
            } catch (NotFoundException e) {
                ctClass.addField(CtField.make("protected static final boolean GET_RESOURCE_REQUIRE_SLASH = " +
                        "Globals.STRICT_SERVLET_COMPLIANCE;", ctClass));
            }

            // The sm field is only probed, never added; when it is absent, the logging call is
            // left out of the body.
            try {
                ctClass.getField("sm");
                hasSMField = true;
            } catch (NotFoundException e) {
                // ignore
            }

            // Selected by full descriptor, as in the Tomcat 5 patch, so other overloads are
            // untouched.
            CtMethod ctMethod = ctClass.getMethod("getResourceAsStream", "(Ljava/lang/String;)Ljava/io/InputStream;");
            // Same stream logic as the Tomcat 5 body, with guards in front: a null path returns
            // null, a path without a leading slash returns null when GET_RESOURCE_REQUIRE_SLASH is
            // true, and a null result from RequestUtil.normalize also returns null. For failures
            // other than NamingException, the catch block holds a log call built from sm only when
            // hasSMField is true. Otherwise a single space is spliced in, leaving an empty block
            // that the following brace still closes.
            ctMethod.setBody(
                    "       {                                                                                 " +
                            " if ($1 == null)                                                                     " +
                            "     return null;                                                                    " +
                            " if (!$1.startsWith(\"/\") && GET_RESOURCE_REQUIRE_SLASH)                            " +
                            "     return null;                                                                    " +
                            " String normalizedPath = org.apache.catalina.util.RequestUtil.normalize($1);         " +
                            " if (normalizedPath == null)                                                         " +
                            "     return null;                                                                    " +
                            " DirContext resources = context.getResources();                                                  " +
                            " if (resources != null) {                                                                        " +
                            "   try {                                                                                         " +
                            "     Object resource = resources.lookup(normalizedPath);                                         " +
                            "     if (resource instanceof org.apache.naming.resources.Resource) {" +
                            "          InputStream is =  (((org.apache.naming.resources.Resource) resource).streamContent());                                       " +
                            "          if(is != null && resource.getClass().getName().equals(\"org.apache.naming.resources.FileDirContext$FileResource\")) {" +
                            "          try {                                                                                                    " +
                            "               Field f = org.apache.naming.resources.FileDirContext$FileResource.class.getDeclaredField(\"file\");                                                                      " +
                            "               f.setAccessible(true);                                                                              " +
                            "               File file = (File) f.get(resource);                                                                                  " +
                            "               if (file != null) {                                                                                  " +
                            "                   com.taobao.hotcode2.res.Resource res = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.FileResource(file), $1, null);                " +
                            "                   if(res != null) { InputStream mapped = new ByteArrayInputStream(res.getBytes()); is.close(); return mapped; }" +
                            "               }                                                                                                    " +
                            "          } catch(Exception ex) { ex.printStackTrace(); }                                                                                         " +
                            "      }                                                                                                            " +
                            "          return is;                                                  " +
                            "      }                                                                            " +
                            "   } catch (NamingException e) {" +
                            "       try {                                                                                  " +
                            "           com.taobao.hotcode2.res.Resource res = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.DummyResource($1), $1, null);        " +
                            "           byte[] b = null;                                                                                         " +
                            "           if(res != null && (b = res.getBytes()) != null) return new ByteArrayInputStream(b);                     " +
                            "       } catch (Exception ee) { }                                                                                    " +
                            "   } catch (Exception e) {                                            " +
                            (hasSMField
                                    ? "     log(sm.getString(\"applicationContext.lookup.error\", new String[] { $1, getContextPath() }), e);"
                                    : " ") + "            }                                                                  "
                            +
                            " } " +
                            " return null;                                                           " +
                            "    }");
        } catch (Exception e) {
            // Logged failures leave this stream method as Tomcat wrote it.
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for ApplicationContext.getResourceAsStream", e);
        }
    }

    /**
     * Common getResource patch for every version except Tomcat 8. It differs from the Tomcat 8
     * patch only in the fallback name, where the path goes through RequestUtil.normalize before it
     * is appended to the context path.
     */
    private void patchGetResource(CtClass ctClass) {
        try {
            CtMethod ctMethod = ctClass.getDeclaredMethod("getResource");
            // Runs after the original getResource, with $_ holding its URL. A found resource is
            // swapped for its mapped version. A missing one is looked up under the context path
            // plus the normalized path; for example, context "/shop" and $1 "/b.txt" give a
            // DummyResource named "/shop/b.txt". Exceptions are printed and the original URL
            // stays.
            ctMethod.insertAfter(
                    "  try {                                                                                                         " +
                            " if($_ != null) {                                                                                          " +
                            "     com.taobao.hotcode2.res.Resource result = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.URLResource($_), $1, null);       " +
                            "     if(result != null) $_ = result.toURL();" +
                            " } else {                                                                                                  " +
                            "     com.taobao.hotcode2.res.Resource res = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.DummyResource(context.getPath() + org.apache.catalina.util.RequestUtil.normalize($1)), $1, null);       " +
                            "     if (res != null) $_ = res.toURL();                                                             " +
                            " }                                                                                                         " +
                            " } catch(Exception e) {                                                                                        " +
                            "   e.printStackTrace();                                                                                  " +
                            " }                                                                                                         ");
        } catch (Exception e) {
            // Logged failures leave getResource unpatched; the stream patch is applied by its own
            // method.
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for ApplicationContext.getResource", e);
        }
    }
}
