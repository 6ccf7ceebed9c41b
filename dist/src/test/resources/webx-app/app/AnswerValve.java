/*
 * Pipeline valve that reads the request path, writes one plain-text answer drawn from a Webx
 * service, then passes control to the next valve. Screen paths load the named module from the
 * module loader and append the identity hash of the object returned, so callers can tell whether a
 * module instance was reused. /form, /uri and any other path read, in turn, the form
 * configuration, a URI broker and a mapped resource.
 */
package app;

import com.alibaba.citrus.service.form.FormService;
import com.alibaba.citrus.service.moduleloader.ModuleLoaderService;
import com.alibaba.citrus.service.moduleloader.ModuleReturningValue;
import com.alibaba.citrus.service.pipeline.PipelineContext;
import com.alibaba.citrus.service.pipeline.Valve;
import com.alibaba.citrus.service.resource.ResourceLoadingService;
import com.alibaba.citrus.service.uribroker.URIBrokerService;
import org.springframework.beans.factory.annotation.Autowired;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Answers /screen/NAME with what the screen module returns and which object (adapter) ran it, /form with the field's display name,
 * /uri with the broker's URI and /resource with the file /data/x.txt maps to.
 */
public class AnswerValve implements Valve {
    @Autowired
    private HttpServletRequest request;

    @Autowired
    private HttpServletResponse response;

    @Autowired
    private ModuleLoaderService moduleLoaderService;

    @Autowired
    private FormService formService;

    @Autowired
    private URIBrokerService uriBrokerService;

    @Autowired
    private ResourceLoadingService resourceLoadingService;

    public void invoke(PipelineContext pipelineContext) throws Exception {
        String path = request.getRequestURI();
        String answer;
        if (path.startsWith("/screen/")) {
            Object module = moduleLoaderService.getModule("screen", path.substring("/screen/".length()));
            // Every screen module, or whatever object the loader returns for it, must implement
            // ModuleReturningValue or the cast throws; the answer is the value, a space and the
            // hash, e.g. first v1 123.
            answer = ((ModuleReturningValue) module).executeAndReturn() + " " + System.identityHashCode(module);
        } else if (path.equals("/form")) {
            // The form returned here is not used; only the configuration read below forms the
            // answer.
            formService.getForm(false);
            answer = formService.getFormConfig().getGroupConfig("login").getFieldConfig("user").getDisplayName();
        } else if (path.equals("/uri")) {
            answer = uriBrokerService.getURIBroker("home").render();
        } else {
            InputStream in = resourceLoadingService.getResource("/data/x.txt").getInputStream();
            try {
                // The whole file is read as one token and trimmed, so a trailing newline in x.txt
                // does not reach the answer.
                answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
            } finally {
                in.close();
            }
        }
        response.setContentType("text/plain");
        response.getWriter().print(answer);
        pipelineContext.invokeNext();
    }
}
