/*
 * Log categories, each with a display string available from getType. The tag methods of
 * HotCode2Logger print tag.toString(), which is the constant name such as TOMCAT, not this string.
 */
package com.taobao.hotcode2.logging;

public enum Tag {
    
    RLD_CLS("Reload Class"),
    RDF_CLS("Redefine Class"),
    MAP_CLS("Mapped Class"),
    MAP_RES("Mapped Resource"),
    BCD_TRS("Bytecode Transform"),
    LAD_WKC("Load Workspace Class"),
    ADD_TRS("Add Transformer"),
    
    SAV_RMT("Save Remote File"),
    USE_LOC("Use Local Cache"),
     
    TOMCAT("Tomcat"),
    JBOSS("Jboss"),
    JETTY("Jetty"),
    HSF_JTY("HSF Jetty"),
    WEBX_2("Webx2"),
    WEBX_3("Webx3"),
    IBATIS("Ibatis"),
    MYBATIS("Mybatis"),
    SPRING("Spring"),
    CGLIB("Cglib"),
    JAV_SIT("Javassist"),
    DU_BBO("Dubbo"),
    HSF2_0("HSF2.0"),
    SOFA("SOFA"),
    SOFA3("SOFA3"),
    RESTEASY("resteay"),
    FAST_JSON("fastjson"),
    GSON("GSON")
    ;
    
    private String type;
    
    private Tag(String type) {
        this.type = type;
    }
   
    public String getType() {
        return this.type;
    }
}
