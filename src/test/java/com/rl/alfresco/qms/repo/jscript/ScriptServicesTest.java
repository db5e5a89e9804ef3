/*
 * Tests the script-facing document and configuration services against the running host. The first
 * test has a user with no special rights create a folder through the script API. It then moves two
 * same-named documents into that folder, once with an extension and once without. The second
 * arrival must get a "1" before the extension or at the end, and the first must keep its name. The
 * second test reads two settings that must come back as the module's default values.
 */
package com.rl.alfresco.qms.repo.jscript;

import static com.rl.alfresco.qms.HostTestSupport.asUser;
import static com.rl.alfresco.qms.HostTestSupport.bean;
import static com.rl.alfresco.qms.HostTestSupport.createPerson;
import static com.rl.alfresco.qms.HostTestSupport.docLib;
import static com.rl.alfresco.qms.HostTestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rl.alfresco.qms.HostTestSupport;
import com.rl.alfresco.qms.model.QMSModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.junit.jupiter.api.Test;

/** The module's script API. */
class ScriptServicesTest {

    @Test
    void moveRenamesOnAClashAndCreateFolderWorksForAnyUser() {
        ServiceRegistry services = bean("ServiceRegistry", ServiceRegistry.class);
        NodeService nodeService = services.getNodeService();
        ScriptDocumentService script = bean("qms.documentScript", ScriptDocumentService.class);
        // A freshly made user with no site role, so createFolder is shown to work without special
        // rights.
        String user = unique("mover");
        createPerson(user, "Moa", "Mover", null);
        String report = unique("Report");
        String handbook = unique("Handbook");
        ScriptNode folder = asUser(user, () -> script.createFolder(unique("Target"), new ScriptNode(docLib(), services)));
        assertEquals(ContentModel.TYPE_FOLDER, nodeService.getType(folder.getNodeRef()));

        // With report "Report-7", the pair is "Report-7.txt" and "Report-71.txt"; with handbook
        // "Handbook-8" it is "Handbook-8" and "Handbook-81".
        for (String[] clash : new String[][] {{report + ".txt", report + "1.txt"}, {handbook, handbook + "1"}}) {
            NodeRef first = HostTestSupport.createDocument(user, QMSModel.TYPE_DOCUMENT, HostTestSupport.named(clash[0]), null);
            asUser(user, () -> {
                script.moveDocument(new ScriptNode(first, services), folder);
                return null;
            });
            // Created under the same name only after the first is moved away, since the document
            // library would not hold two children of one name.
            NodeRef second = HostTestSupport.createDocument(user, QMSModel.TYPE_DOCUMENT, HostTestSupport.named(clash[0]), null);
            asUser(user, () -> {
                script.moveDocument(new ScriptNode(second, services), folder);
                return null;
            });

            assertEquals(folder.getNodeRef(), nodeService.getPrimaryParent(second).getParentRef());
            assertEquals(clash[0], nodeService.getProperty(first, ContentModel.PROP_NAME));
            // The first keeps its name and the second gets the numbered one.
            assertEquals(clash[1], nodeService.getProperty(second, ContentModel.PROP_NAME));
        }
    }

    @Test
    void settingsFallBackToTheModuleDefaults() {
        ScriptGlobalConfigService config = bean("qms.globalConfigScript", ScriptGlobalConfigService.class);
        // Reads two settings and expects the module's default values to come back.
        assertEquals("Documents", config.getProperty("qms.documents.folder.name"));
        assertEquals("qms", config.getProperty("host.site.shortName"));
    }
}
