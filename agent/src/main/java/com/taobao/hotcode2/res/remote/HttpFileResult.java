/*
 * Holds the outcome of one HTTP fetch: a result code, the raw body bytes and the Last-Modified
 * header text, as filled in by HttpRemoteFileUtil. The caller reads the body according to the
 * code. It can be taken as bytes or text, or parsed from a JSON array into directory entries or
 * change-list entries.
 */
package com.taobao.hotcode2.res.remote;

import java.util.ArrayList;
import java.util.List;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.builder.ToStringBuilder;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.builder.ToStringStyle;
import com.taobao.hotcode2.third.party.lib.org.json.simple.JSONArray;
import com.taobao.hotcode2.third.party.lib.org.json.simple.JSONObject;
import com.taobao.hotcode2.third.party.lib.org.json.simple.JSONValue;

/**
 * Http返回结果
 * 
 *
 */
public class HttpFileResult {
    
    public HttpResultCode code;
    
    public byte[] response;
    
    /**
     * The header value exactly as the server sent it; it is not parsed into a number here.
     */
    public String lastModified ;

    /**
     * 无论如何都从StreamBody里面取数据
     * @return
     */
    public byte[] getResponseAsByteArray(){
        return response;
    }
    
    /**
     * 无论如何都从StreamBody里面取数据
     * @return
     */
    public String getResponseAsString(){
        // Decodes the body with the platform default charset.
        return new String(response);
    }

    /**
     * 当且仅当请求的目录时
     * @return
     */
    public List<HttpDirResult> getResponseAsFileList(){
        if(response != null){
            String res = new String(response);
            // A body that does not parse to a JSON array gives null here, not an empty list.
            Object o = JSONValue.parse(res);
            if(o != null && o instanceof JSONArray){
                List<HttpDirResult> result = new ArrayList<HttpDirResult>();
                JSONArray ja = (JSONArray)o;
                for(Object jo : ja){
                    // Elements that are not JSON objects are skipped. A missing "file" or "name"
                    // key leaves that field null, and a value of another type makes the cast throw
                    // ClassCastException.
                    if(jo instanceof JSONObject){
                        HttpDirResult file = new HttpDirResult();
                        file.setFile((Boolean)((JSONObject)jo).get("file"));
                        file.setName((String)((JSONObject)jo).get("name"));
                        result.add(file);
                    }
                }
                return result;
            }
        }
        return null;
    }

    /**
     * 当恰且请求的结果只是更新列表或者删除列表时
     * @return
     */
    public List<HttpCListResult> getResponseAsChangeList(){
        if(response != null){
            String res = new String(response);
            Object o = JSONValue.parse(res);
            if(o != null && o instanceof JSONArray){
                List<HttpCListResult> result = new ArrayList<HttpCListResult>();
                JSONArray ja = (JSONArray)o;
                for(Object jo : ja){
                    if(jo instanceof JSONObject){
                        // Same mapping as the directory listing, but with the keys "dest" and
                        // "name".
                        HttpCListResult change = new HttpCListResult();
                        change.setDest((String)((JSONObject)jo).get("dest"));
                        change.setName((String)((JSONObject)jo).get("name"));
                        result.add(change);
                    }
                }
                return result;
            }
        }
        return null;
    }

    public String toString(){
        return ToStringBuilder.reflectionToString(this,ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
