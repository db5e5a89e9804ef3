// Stand-in for the web-script framework: a web script failure with its HTTP status.
package org.springframework.extensions.webscripts;

public class WebScriptException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int status;

    public WebScriptException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
