// Stand-in for the web-script framework: how the request URL matched the script's URL template.
package org.springframework.extensions.webscripts;

import java.util.Map;

public class Match {
    private final Map<String, String> templateVars;

    public Match(Map<String, String> templateVars) {
        this.templateVars = templateVars;
    }

    public Map<String, String> getTemplateVars() {
        return templateVars;
    }
}
