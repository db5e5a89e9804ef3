// Stand-in for the web-script framework: a web script request.
package org.springframework.extensions.webscripts;

public interface WebScriptRequest {
    Match getServiceMatch();

    String getParameter(String name);
}
