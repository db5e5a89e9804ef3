// Stand-in for the web-script framework: runs the web script bean whose descriptor matches a request's method and URL.
package org.alfresco.repo.web.scripts;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.ApplicationContext;
import org.springframework.extensions.webscripts.AbstractWebScript;
import org.springframework.extensions.webscripts.Match;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

public final class WebScriptRunner {
    private static final Pattern VAR = Pattern.compile("\\{(\\w+)\\}");

    private WebScriptRunner() {
    }

    /** Runs e.g. ("GET", "/some/url/42?format=json"); no matching script, or a WebScriptException, sets the status. */
    public static MemoryWebScriptResponse run(ApplicationContext ctx, String method, String url) {
        String[] pathAndQuery = url.split("\\?", 2);
        Map<String, String> parameters = new HashMap<>();
        if (pathAndQuery.length > 1) {
            for (String pair : pathAndQuery[1].split("&")) {
                String[] kv = pair.split("=", 2);
                // Only values are decoded here, and a repeated key keeps its last value, whereas a
                // servlet request decodes names too and its getParameter gives the first value.
                parameters.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        MemoryWebScriptResponse res = new MemoryWebScriptResponse();
        for (AbstractWebScript script : ctx.getBeansOfType(AbstractWebScript.class).values()) {
            for (String template : script.getUrls()) {
                Map<String, String> vars = match(template, pathAndQuery[0]);
                if (vars != null && method.equalsIgnoreCase(script.getMethod())) {
                    try {
                        script.execute(request(new Match(vars), parameters), res);
                    } catch (WebScriptException e) {
                        res.setStatus(e.getStatus());
                    } catch (IOException e) {
                        // Any exception other than WebScriptException leaves run, where the real
                        // framework turns it into an error response.
                        throw new UncheckedIOException(e);
                    }
                    return res;
                }
            }
        }
        res.setStatus(404);
        return res;
    }

    private static WebScriptRequest request(final Match match, final Map<String, String> parameters) {
        return new WebScriptRequest() {
            @Override
            public Match getServiceMatch() {
                return match;
            }

            @Override
            public String getParameter(String name) {
                return parameters.get(name);
            }
        };
    }

    private static Map<String, String> match(String template, String path) {
        String plain = template.split("\\?", 2)[0];
        Matcher names = VAR.matcher(plain);
        StringBuilder regex = new StringBuilder();
        List<String> vars = new ArrayList<>();
        int end = 0;
        while (names.find()) {
            regex.append(Pattern.quote(plain.substring(end, names.start()))).append("([^/]+)");
            vars.add(names.group(1));
            end = names.end();
        }
        regex.append(Pattern.quote(plain.substring(end)));
        Matcher m = Pattern.compile(regex.toString()).matcher(path);
        if (!m.matches()) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < vars.size(); i++) {
            values.put(vars.get(i), m.group(i + 1));
        }
        return values;
    }
}
