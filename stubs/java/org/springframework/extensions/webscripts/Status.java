// Stand-in for the web-script framework: the status of a web script's response.
package org.springframework.extensions.webscripts;

public class Status {
    private int code = 200;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
