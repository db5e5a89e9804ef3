/*
 * Serves a CSV export file that was written earlier to the requesting user as a download. Spring
 * injects the global properties, and afterPropertiesSet checks that they are present. execute
 * builds the file path from the export directory, the authenticated user name and the exportID
 * template variable. It then rejects ids containing separators or "..", sets the CSV download
 * headers and streams the file to the response.
 */
package com.rl.alfresco.qms.webscripts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.AbstractWebScript;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.WebScriptResponse;
import org.springframework.util.Assert;

public class ExportCsvGet extends AbstractWebScript implements InitializingBean {
    private static final String VAR_EXPORT_ID = "exportID";

    private static final Logger LOG = Logger.getLogger(ExportCsvGet.class);
    
    private Properties globalProperties;
    
    public void setGlobalProperties(Properties globalProperties) {
        this.globalProperties = globalProperties;
    }

    public Properties getGlobalProperties() {
        return globalProperties;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // make sure we have a properties object (or else possibly
        // a lot of null checks would be necessary)
        
        Assert.notNull(globalProperties);
    }

    @Override
    public void execute(WebScriptRequest request, WebScriptResponse response)
            throws FileNotFoundException, IOException {

        String username = AuthenticationUtil.getFullyAuthenticatedUser();
        String guid = request.getServiceMatch().getTemplateVars().get(VAR_EXPORT_ID);
        // Falls back to the JVM temporary directory when qms.dir.export is unset.
        String exportDir = getGlobalProperties().getProperty("qms.dir.export", System.getProperty("java.io.tmpdir"));
        
        // the export id must not leave the export directory
        if (guid != null && (guid.contains("/") || guid.contains("\\") || guid.contains(".."))) {
            throw new WebScriptException(404, "Export file not found: " + guid);
        }
        
        // For example, user admin and id 42 give admin_export_csv_42.csv; a null id becomes the
        // text "null" in the name.
        File exportFile = new File(exportDir, String.format("%s_export_csv_%s.csv", username, guid));
        
        if (!exportFile.exists()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("File not found: " + exportFile);
            }
            // The exportFile reference is never null here, so the message always carries the
            // absolute path.
            throw new WebScriptException(404, "Export file not found: " + (null != exportFile ? exportFile.getAbsolutePath() : "file is null"));
        }
        
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Serving file %s (%s bytes)", exportFile, exportFile.length()));
        }
        
        response.setContentType("text/csv");
        response.setHeader("Content-Disposition", "attachment; filename=" + exportFile.getName());
        // The length is read from the file again here, after the debug log line has already read
        // it.
        response.setHeader("Content-Length", Long.toString(exportFile.length()));

        FileInputStream fileStream = new FileInputStream(exportFile);
        OutputStream outputStream = response.getOutputStream();

        // Both streams are closed in finally even when the copy throws, and closeQuietly swallows
        // close errors.
        try {
            IOUtils.copy(fileStream, outputStream);            
        } finally {
            IOUtils.closeQuietly(fileStream);
            IOUtils.closeQuietly(outputStream);
            
            if (!LOG.isDebugEnabled()) {
                
            } else {
                // With debug logging on, this only logs that the served file is being kept.
                LOG.debug("Debug enabled, not deleting file");
            }
        }
    }

}
