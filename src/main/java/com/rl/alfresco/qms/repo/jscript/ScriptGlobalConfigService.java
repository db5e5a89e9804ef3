/*
 * Answers configuration lookups for repository scripts. A key found in the injected properties
 * wins, and any other key falls back to defaults loaded once per instance from a classpath file.
 */
package com.rl.alfresco.qms.repo.jscript;

import java.util.Properties;

import org.alfresco.repo.processor.BaseProcessorExtension;
import org.apache.log4j.Logger;

public class ScriptGlobalConfigService extends BaseProcessorExtension {

    private static Logger logger = Logger.getLogger(ScriptGlobalConfigService.class);

    public String property;

    public Properties properties;

    Properties defaultProperties = new Properties();

    {
        // If the resource is absent, the stream is null, loading fails and the warning below is
        // logged; the defaults then stay empty.
        try (java.io.InputStream defaults = ScriptGlobalConfigService.class.getResourceAsStream(PROPERTIES_FILE)) {
            defaultProperties.load(defaults);
        } catch (Exception e) {
            logger.warn("Could not load " + PROPERTIES_FILE, e);
        }
    }

    public static final String PROPERTIES_FILE = "/alfresco/module/qms-repo/context/qms-defaults.properties";

    public Properties getProperties() {
        return this.properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public String getProperty(String property) {

        // The injected properties must be set before any lookup; a key missing from both sources
        // gives null.
        String ret = properties.getProperty(property);

        if (null != ret) {
            return ret;
        } else {
            return defaultProperties.getProperty(property);
        }
    }

    public void setProperty(String property) {
        this.property = property;
    }
}
