// Stand-in for the Alfresco host: a script extension, known to scripts by its extension name.
package org.alfresco.repo.processor;

public abstract class BaseProcessorExtension {
    private String extensionName;

    public void setExtensionName(String extensionName) {
        this.extensionName = extensionName;
    }
}
