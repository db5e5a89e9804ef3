// Stand-in for the web-script framework: a web script response kept in memory.
package org.alfresco.repo.web.scripts;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.extensions.webscripts.WebScriptResponse;

public class MemoryWebScriptResponse implements WebScriptResponse {
    private int status = 200;
    private String contentType;
    private final Map<String, String> headers = new HashMap<>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    @Override
    public OutputStream getOutputStream() {
        return body;
    }

    public String getContentAsString() {
        return body.toString(StandardCharsets.UTF_8);
    }
}
