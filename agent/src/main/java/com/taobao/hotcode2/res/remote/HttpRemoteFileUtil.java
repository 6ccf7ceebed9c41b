/*
 * Sends HTTP requests through one shared HttpClient and turns each reply into an HttpFileResult.
 * GET requests copy the caller's non-null headers and ask for the connection to be closed. A 200
 * reply is classed by its custom headers as a directory listing, a change list or a plain file;
 * other statuses become not-modified, not-found or error. If an exception is thrown, the GET
 * helper returns null. The POST helper reports a port to the server and counts as a success only
 * when the reply carries a get-port header equal to "true". Each request's connection is released
 * in a finally block.
 */
package com.taobao.hotcode2.res.remote;

import com.taobao.hotcode2.executor.HotCodeExecutorFactory;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.httpclient.Header;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.httpclient.HttpClient;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.httpclient.HttpStatus;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.httpclient.methods.GetMethod;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.httpclient.methods.PostMethod;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.IOUtils;

/**
 * 调取Http方式远程获取资源文件
 * 
 *
 */
public class HttpRemoteFileUtil {

    private static final Logger log        = LoggerFactory.getLogger(HttpRemoteFileUtil.class);
    
    /**
     * One client shared by every request in the process, obtained once when the class loads.
     */
    private static final HttpClient httpClient = HotCodeExecutorFactory.getDefaultHttpClient();

    /**
     * Asks a local server for a change list with an If-Modified-Since header, then prints the
     * result using the parser that matches the returned code.
     */
    public static void main(String[] args) {
        String url = "http://localhost:8888/clist";
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("If-Modified-Since", "1421206136000");
        HttpFileResult result = HttpRemoteFileUtil.sendGetRequest(url, headerParams);
        System.out.println(result);
        if(result.code == HttpResultCode.HF_DIR){
            System.out.println(result.getResponseAsFileList());
        }else if(result.code == HttpResultCode.HF_CLIST){
            System.out.println(result.getResponseAsChangeList());
        }else{
            System.out.println(result.getResponseAsByteArray());
        }
    }
    
    public static HttpFileResult sendGetRequest(String url, Map<String, String> headerParams)
    {
        // Logs errors by default.
        return sendGetRequest(url,headerParams,true);
    }

    public static HttpFileResult sendPostRequest(String url, Map<String, String> headerParams, int port)
    {
        PostMethod post = new PostMethod(url);
        HttpFileResult result = new HttpFileResult();
        if (headerParams != null) {
            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                // Headers with null values are skipped. setRequestHeader replaces any header of
                // the same name.
                if (entry.getValue() != null) {
                    post.setRequestHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        // The port is sent as a form parameter of the POST body, not as a header.
        post.addParameter("port", String.valueOf(port));
        try {
            // Asks the server to close the connection after the reply, so no socket is kept alive
            // between calls.
            post.addRequestHeader(new Header("Connection", "close"));
            httpClient.executeMethod(post);
            if (post.getStatusCode() == HttpStatus.SC_OK) {
                Header getPort = post.getResponseHeader("get-port");
                if (getPort != null && getPort.getValue().equals("true")) {
                    System.out.println("send port success");
                    result.code = HttpResultCode.HF_OK;
                } else {
                    System.out.println("can not find get-port header");
                    result.code = HttpResultCode.HF_ERROR;
                }
            } else {
                // Any status other than 200 is treated as a failure, with no body read.
                System.out.println("send data sync ");
                result.code = HttpResultCode.HF_ERROR;
            }
        } catch (Exception e) {
            //do nothing
        } finally {
            post.releaseConnection();
        }
        return result;
    }
    
    /**
     * The logError flag only decides whether failures are logged. It does not change what is
     * returned.
     */
    public static HttpFileResult sendGetRequest(String url, Map<String, String> headerParams, boolean logError)
    {
        HttpFileResult result = new HttpFileResult();
        GetMethod get = new GetMethod(url);
        if (headerParams != null) {
            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                if (entry.getValue() != null) {
                    get.setRequestHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        try {
            get.addRequestHeader(new Header("Connection", "close"));
            
            httpClient.executeMethod(get);
            
            if (get.getStatusCode() == HttpStatus.SC_OK) {
                // The checks run in order: the directory header first, then the change-list
                // header, then Last-Modified. The first one that matches decides the code.
                Header hotcode2WorkspaceDirectory = get.getResponseHeader("NorbeTro-Workspace-Directory");
                if (hotcode2WorkspaceDirectory != null && hotcode2WorkspaceDirectory.getValue().equals("true")) {
                    result.code = HttpResultCode.HF_DIR;
                    // The body is read fully into memory here, before the finally block releases
                    // the connection.
                    result.response = IOUtils.toByteArray(get.getResponseBodyAsStream());
                    Header lastModified = get.getResponseHeader("Last-Modified");
                    if (lastModified != null) {
                        result.lastModified = lastModified.getValue();
                    }
                } else {
                    Header hotcode2ChangeList = get.getResponseHeader("NorbeTro-Change-List");
                    if (hotcode2ChangeList != null && hotcode2ChangeList.getValue().equals("true")) {
                        result.code = HttpResultCode.HF_CLIST;
                        result.response = IOUtils.toByteArray(get.getResponseBodyAsStream());
                    } else {
                        Header lastModified = get.getResponseHeader("Last-Modified");
                        if (lastModified != null) {
                            result.lastModified = lastModified.getValue();
                            result.code = HttpResultCode.HF_OK;
                            result.response = IOUtils.toByteArray(get.getResponseBodyAsStream());
                        } else {
                            // A 200 reply with neither custom header nor Last-Modified is still
                            // marked HF_DIR, but its response stays null, so getResponseAsFileList
                            // returns null for it.
                            result.code = HttpResultCode.HF_DIR;
                        }
                    }
                }
            } else {
                if (get.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                    // A 304 reply carries no body, so response and lastModified stay null.
                    result.code = HttpResultCode.HF_NOT_MODIFIED;
                } else if (get.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    // Aborting drops the connection along with any unread error body, instead of
                    // reading that body.
                    get.abort();
                    result.code = HttpResultCode.HF_NOT_FOUND;
                } else {
                    get.abort();
                    if (logError) {
                        log.error("Http Comunication error! code --> " + get.getStatusCode());
                    }
                    result.code = HttpResultCode.HF_ERROR;
                }
            }
            return result;
        } catch (Exception e) {
            if (logError) {
                log.error("Http get occur error! url=" + url, e);
            }
            // Failures by exception return null rather than an HF_ERROR result, so callers must
            // check for null before reading the code.
            return null;
        }finally{
            // Runs on every path, after the return value has been computed.
            get.releaseConnection();
        }
    }
}
