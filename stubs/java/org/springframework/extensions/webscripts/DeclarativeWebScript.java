// Stand-in for the web-script framework: a web script whose model is rendered by its template.
package org.springframework.extensions.webscripts;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

public abstract class DeclarativeWebScript extends AbstractWebScript {
    private static final Configuration FREEMARKER = new Configuration(Configuration.VERSION_2_3_33);
    private static final Map<String, String> MIMETYPES = Map.of("csv", "text/csv", "json", "application/json",
            "html", "text/html", "text", "text/plain", "xml", "text/xml");

    static {
        FREEMARKER.setClassLoaderForTemplateLoading(DeclarativeWebScript.class.getClassLoader(), TEMPLATES_ROOT);
        FREEMARKER.setDefaultEncoding("UTF-8");
    }

    @Override
    public void execute(WebScriptRequest req, WebScriptResponse res) throws IOException {
        Status status = new Status();
        String format = req.getParameter("format") != null ? req.getParameter("format") : getDefaultFormat();
        // Spring Surf reads back the Cache it passes to executeImpl. This stub passes a fresh
        // Cache and never reads it again, so any caching the script asks for has no effect.
        Map<String, Object> model = executeImpl(req, status, new Cache());
        render(model, status, format, res);
    }

    /** Renders the model with <package path>/<id>.<method>.<format>.ftl. */
    protected void render(Map<String, Object> model, Status status, String format, WebScriptResponse res) throws IOException {
        res.setStatus(status.getCode());
        res.setContentType(MIMETYPES.getOrDefault(format, "text/plain"));
        Writer writer = new OutputStreamWriter(res.getOutputStream(), StandardCharsets.UTF_8);
        try {
            FREEMARKER.getTemplate(getPath() + "." + getMethod() + "." + format + ".ftl").process(model, writer);
        } catch (TemplateException e) {
            throw new WebScriptException(500, e.getMessage());
        }
        writer.flush();
    }

    protected abstract Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache);
}
