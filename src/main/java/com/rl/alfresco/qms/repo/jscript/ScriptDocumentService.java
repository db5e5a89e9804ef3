/*
 * Gives repository scripts document moving and folder creation. It unwraps ScriptNode arguments
 * into NodeRefs and calls the document service, so the system-user move with renaming and the
 * placement strategy's folder creation apply as they are.
 */
package com.rl.alfresco.qms.repo.jscript;

import com.rl.alfresco.qms.repo.document.impl.DocumentServiceImpl;

import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.repo.processor.BaseProcessorExtension;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;

public class ScriptDocumentService extends BaseProcessorExtension {

    final DocumentServiceImpl documentService;
    final ServiceRegistry serviceRegistry;

    public ScriptDocumentService(DocumentServiceImpl documentService, ServiceRegistry serviceRegistry) {
        this.documentService = documentService;
        this.serviceRegistry = serviceRegistry;
    }

    public void moveDocument(ScriptNode document, ScriptNode folder) {
        documentService.moveDocument(document.getNodeRef(), folder.getNodeRef());
    }

    public ScriptNode createFolder(String folderName, ScriptNode folder) {
        NodeRef nodeRef = documentService.createFolder(folderName, folder.getNodeRef());
        // The new folder is wrapped with the service registry, so the script gets a usable node
        // object back.
        return new ScriptNode(nodeRef, serviceRegistry);
    }



}
