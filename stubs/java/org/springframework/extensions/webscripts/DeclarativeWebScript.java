// Stand-in for the web-script framework: a web script whose model is rendered by its template.
package org.springframework.extensions.webscripts;

import java.io.IOException;
import java.util.Map;

public abstract class DeclarativeWebScript extends AbstractWebScript {
    @Override
    public void execute(WebScriptRequest req, WebScriptResponse res) throws IOException {
        Status status = new Status();
        Map<String, Object> model = executeImpl(req, status, new Cache());
        render(model, status, res);
    }

    protected void render(Map<String, Object> model, Status status, WebScriptResponse res) throws IOException {
        throw new UnsupportedOperationException("rendering comes with the web-script stand-in");
    }

    protected abstract Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache);
}
