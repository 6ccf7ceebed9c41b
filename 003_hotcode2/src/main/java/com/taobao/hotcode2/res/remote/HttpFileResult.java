package com.taobao.hotcode2.res.remote;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.builder.ToStringBuilder;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.builder.ToStringStyle;
import com.taobao.hotcode2.third.party.lib.org.json.simple.JSONArray;
import com.taobao.hotcode2.third.party.lib.org.json.simple.JSONObject;
import com.taobao.hotcode2.third.party.lib.org.json.simple.JSONValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one GET: the result code, the raw body, and the Last-Modified header value when it
 * was read.
 */
public class HttpFileResult {
    public HttpResultCode code;
    public byte[]         response;
    public String         lastModified;

    public byte[] getResponseAsByteArray() {
        return response;
    }
    
    public String getResponseAsString() {
        // Decodes with the platform default charset.
        return new String(response);
    }
    
    /**
     * Parses the body as a JSON array of objects with "file" and "name". Elements that are not
     * objects are skipped. Returns null when there is no body or it is not a JSON array. A "file"
     * that is not a Boolean, or a "name" that is not a String, throws ClassCastException.
     */
    public List<HttpDirResult> getResponseAsFileList() {
        if(response != null) {
            String res = new String(response);
            Object o = JSONValue.parse(res);
            if(o != null && o instanceof JSONArray) {
                List<HttpDirResult> result = new ArrayList<HttpDirResult>();
                JSONArray ja = (JSONArray) o;
                for(Object jo : ja) {
                    if(jo instanceof JSONObject) {
                        HttpDirResult tmp = new HttpDirResult();
                        tmp.setFile((Boolean)((JSONObject) jo).get("file"));
                        tmp.setName((String)((JSONObject) jo).get("name"));
                        result.add(tmp);
                    }
                }
                return result;
            }
        }
        return null;
    }
    
    /**
     * Same parsing for change lists, reading "dest" and "name" as Strings.
     */
    public List<HttpCListResult> getResponseAsChangeList() {
        if(response != null) {
            String res = new String(response);
            Object o = JSONValue.parse(res);
            if(o != null && o instanceof JSONArray) {
                List<HttpCListResult> result = new ArrayList<HttpCListResult>();
                JSONArray ja = (JSONArray) o;
                for(Object jo : ja) {
                    if(jo instanceof JSONObject) {
                        HttpCListResult tmp = new HttpCListResult();
                        tmp.setDest((String) ((JSONObject) jo).get("dest"));
                        tmp.setName((String) ((JSONObject) jo).get("name"));
                        result.add(tmp);
                    }
                } 
                return result;
            }
        }
        return null;
    }
    
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
