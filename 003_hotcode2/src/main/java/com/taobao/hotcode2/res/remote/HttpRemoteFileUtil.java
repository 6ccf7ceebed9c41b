package com.taobao.hotcode2.res.remote;

import com.taobao.hotcode2.executor.HotCodeExecutorFactory;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.httpclient.Header;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.httpclient.HttpClient;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.httpclient.HttpStatus;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.httpclient.methods.GetMethod;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.IOUtils;

import java.util.HashMap;
import java.util.Map;

public class HttpRemoteFileUtil {

	private static final Logger     log           = LoggerFactory.getLogger(HttpRemoteFileUtil.class);
	private static final HttpClient httpClient    = HotCodeExecutorFactory.getDefaultHttpClient();

    /**
     * Manual check that prints the classified result of one GET against a local server.
     */
    public static void main(String[] args) {
        String url = "http://localhost:8888/clist";
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("If-Modified-Since", "1421206136000");
        HttpFileResult result = sendGetRequest(url, headers);
        System.out.println(result);
        if(result.code == HttpResultCode.HF_DIR) {
            System.out.println(result.getResponseAsFileList());
        }else if(result.code == HttpResultCode.HF_CLIST) {
            System.out.println(result.getResponseAsChangeList());
        }else {
            System.out.println(result.getResponseAsByteArray());
        }
    }

    /**
     * Failures are logged by default.
     */
    public static HttpFileResult sendGetRequest(String url, Map<String, String> headerParams) {
        return sendGetRequest(url, headerParams, true);
    }

    /**
     * Sends one GET and classifies the reply by status code and marker headers. Returns null on
     * any exception, so callers must check for null as well as the code.
     */
    public static HttpFileResult sendGetRequest(String url, Map<String, String> headerParams, boolean logError) {
        HttpFileResult result = new HttpFileResult();
        GetMethod get = new GetMethod(url);
        if (headerParams != null) {
            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                // Entries with null values are left off, so optional headers such as
                // If-Modified-Since can be passed unset.
                if (entry.getValue() != null) {
                    get.setRequestHeader(entry.getKey(), entry.getValue());
                }
            }
        }

		try {
			// Asks the server to close the connection after this reply.
			get.addRequestHeader(new Header("Connection", "close"));
			httpClient.executeMethod(get);
			if (get.getStatusCode() == HttpStatus.SC_OK) {
                // Marker headers are checked in order: workspace directory, then change list, then
                // plain file. Only the directory branch also keeps Last-Modified.
                Header hotcode2WorkspaceDirectory = get.getResponseHeader("NorbeTro-Workspace-Directory");
                if(hotcode2WorkspaceDirectory != null && hotcode2WorkspaceDirectory.getValue().equals("true")) {
                    result.code = HttpResultCode.HF_DIR;
                    result.response = IOUtils.toByteArray(get.getResponseBodyAsStream());
                    Header lastModified = get.getResponseHeader("Last-Modified");
                    result.lastModified = lastModified.getValue();
                    return result;
                }
                Header hotcode2ChangeList = get.getResponseHeader("NorbeTro-Change-List");
                if(hotcode2ChangeList != null && hotcode2ChangeList.getValue().equals("true")) {
                    result.code = HttpResultCode.HF_CLIST;
                    result.response = IOUtils.toByteArray(get.getResponseBodyAsStream());
                    return result;
                }
				// A 200 with neither marker header and no Last-Modified is classed as a directory,
				// but its body is not read.
				Header lastModified = get.getResponseHeader("Last-Modified");
                if(lastModified != null) {
                    result.lastModified = lastModified.getValue();
                    result.code = HttpResultCode.HF_OK;
                    result.response = IOUtils.toByteArray(get.getResponseBodyAsStream());
                }else {
                    result.code = HttpResultCode.HF_DIR;
                }
			}else if(get.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
			    result.code = HttpResultCode.HF_NOT_MODIFIED;
			}else if(get.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                // On 404 and other unexpected statuses the body is not read, and the request is
                // aborted rather than drained.
                get.abort();
                result.code = HttpResultCode.HF_NOT_FOUND;
			}else {
				get.abort();
				if (logError) {
					log.error("Http Comunication error! code --> " + get.getStatusCode());
				}
                result.code = HttpResultCode.HF_ERROR;
			}
            return result;
		} catch (Exception e) {
			if (logError) {
				log.error("Http get occur error! url=" + url, e);
			}
			// Null signals a transport or read failure, which is distinct from HF_ERROR for an
			// unexpected status.
			return null;
		} finally {
			// Runs on every path, including the early returns after the body has been read.
			get.releaseConnection();
		}
	}

}
