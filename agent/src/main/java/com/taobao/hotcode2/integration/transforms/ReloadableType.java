/*
 * Lists the kinds of generated classes the reload support tells apart, each with a lowercase key
 * that getType returns.
 */
package com.taobao.hotcode2.integration.transforms;

public enum ReloadableType {

    Cglib_Fast_Class("cglib_fastClass"),
    Cglib_Enhance("cglib_enhance"),
    Javassist_Class_Pool("javassist_classPool"),
    Spring_Cglib_Enhance("spring_cglib_enhance"),
    Abstract_Generator("abstract_generator");
    
    private String type;
    
    private ReloadableType(String type) {
        this.type = type;
    }
   
    public String getType() {
        return this.type;
    }
}
