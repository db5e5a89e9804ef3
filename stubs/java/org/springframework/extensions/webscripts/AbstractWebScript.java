// Stand-in for the web-script framework: the base of a web script.
package org.springframework.extensions.webscripts;

import java.io.IOException;

public abstract class AbstractWebScript {
    public abstract void execute(WebScriptRequest req, WebScriptResponse res) throws IOException;
}
