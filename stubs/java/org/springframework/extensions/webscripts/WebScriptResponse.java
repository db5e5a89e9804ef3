// Stand-in for the web-script framework: a web script response.
package org.springframework.extensions.webscripts;

import java.io.IOException;
import java.io.OutputStream;

public interface WebScriptResponse {
    void setStatus(int status);

    void setContentType(String contentType);

    void setHeader(String name, String value);

    OutputStream getOutputStream() throws IOException;
}
