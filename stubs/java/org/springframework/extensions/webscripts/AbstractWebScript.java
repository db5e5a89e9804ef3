// Stand-in for the web-script framework: the base of a web script, described by its descriptor.
package org.springframework.extensions.webscripts;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.BeanNameAware;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractWebScript implements BeanNameAware {
    public static final String TEMPLATES_ROOT = "alfresco/templates/webscripts/";

    private String path;
    private String method;
    private String defaultFormat;
    private final List<String> urls = new ArrayList<>();

    public abstract void execute(WebScriptRequest req, WebScriptResponse res) throws IOException;

    /** Bean names "webscript.<package>.<id>.<method>" name the descriptor <package path>/<id>.<method>.desc.xml. */
    @Override
    public void setBeanName(String name) {
        // Spring Surf's AbstractWebScript gets its descriptor from the web-script registry. This
        // stub instead reads the descriptor itself when it is given its bean name, and throws if
        // no descriptor is found. For example, "webscript.com.example.export.get" gives the method
        // "get" and the path "com/example/export".
        if (!name.startsWith("webscript.")) {
            return;
        }
        String rest = name.substring("webscript.".length());
        method = rest.substring(rest.lastIndexOf('.') + 1);
        rest = rest.substring(0, rest.lastIndexOf('.'));
        int dot = rest.lastIndexOf('.');
        path = rest.substring(0, dot).replace('.', '/') + "/" + rest.substring(dot + 1);
        String descriptor = TEMPLATES_ROOT + path + "." + method + ".desc.xml";
        InputStream in = AbstractWebScript.class.getClassLoader().getResourceAsStream(descriptor);
        if (in == null) {
            throw new IllegalStateException("No web script descriptor " + descriptor);
        }
        try (in) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList urlNodes = doc.getElementsByTagName("url");
            for (int i = 0; i < urlNodes.getLength(); i++) {
                urls.add(urlNodes.item(i).getTextContent().trim());
            }
            NodeList formats = doc.getElementsByTagName("format");
            if (formats.getLength() > 0) {
                defaultFormat = ((Element) formats.item(0)).getAttribute("default");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + descriptor, e);
        }
    }

    /** The descriptor's package path and id, e.g. "com/example/export". */
    public String getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }

    public String getDefaultFormat() {
        return defaultFormat;
    }

    public List<String> getUrls() {
        return urls;
    }
}
