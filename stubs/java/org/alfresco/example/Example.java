// Stand-in for the Alfresco host: the example start; it starts the host with the module and creates a document as a user would.
package org.alfresco.example;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.repo.host.Host;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.springframework.context.ConfigurableApplicationContext;

public class Example {
    private static final String QMS = "http://redpill-linpro.com/model/1.0";

    public static void main(String[] args) {
        ConfigurableApplicationContext ctx = Host.start();
        ServiceRegistry services = ctx.getBean("ServiceRegistry", ServiceRegistry.class);
        NodeService nodeService = services.getNodeService();
        FileFolderService fileFolderService = services.getFileFolderService();
        RetryingTransactionHelper txn = services.getTransactionService().getRetryingTransactionHelper();

        AuthenticationUtil.setFullyAuthenticatedUser(AuthenticationUtil.getAdminUserName());
        NodeRef document = txn.doInTransaction(() -> {
            Map<QName, Serializable> person = new HashMap<>();
            person.put(ContentModel.PROP_USERNAME, "jdoe");
            person.put(ContentModel.PROP_FIRSTNAME, "Jane");
            person.put(ContentModel.PROP_LASTNAME, "Doe");
            person.put(ContentModel.PROP_EMAIL, "jdoe@example.com");
            NodeRef jdoe = services.getPersonService().createPerson(person);

            NodeRef docLib = fileFolderService.searchSimple(services.getSiteService().getSite("qms").getNodeRef(), "documentLibrary");
            NodeRef template = fileFolderService.create(fileFolderService.searchSimple(docLib, "Templates"), "Routine template",
                    ContentModel.TYPE_CONTENT).getNodeRef();
            Map<QName, Serializable> templateProps = new HashMap<>();
            templateProps.put(QName.createQName(QMS, "templateid"), "routine");
            templateProps.put(QName.createQName(QMS, "applicabletypes"), new ArrayList<>(Arrays.asList("Rutin")));
            nodeService.addAspect(template, QName.createQName(QMS, "qmstemplate"), templateProps);
            ContentWriter writer = services.getContentService().getWriter(template, ContentModel.PROP_CONTENT, true);
            writer.setMimetype("text/plain");
            writer.setEncoding("UTF-8");
            writer.putContent("1. Purpose\n2. Scope\n3. Routine\n");

            Map<QName, Serializable> props = new HashMap<>();
            props.put(ContentModel.PROP_NAME, "Handling of complaints");
            props.put(QName.createQName(QMS, "template"), "routine");
            NodeRef doc = nodeService.createNode(docLib, ContentModel.ASSOC_CONTAINS, QName.createQName(QMS, "complaints"),
                    QName.createQName(QMS, "document"), props).getChildRef();
            nodeService.createAssociation(doc, jdoe, QName.createQName(QMS, "ownedbyuser"));
            return doc;
        });
        AuthenticationUtil.clearCurrentSecurityContext();

        NamespaceService namespaceService = services.getNamespaceService();
        int comments = 0;
        for (var forum : nodeService.getChildAssocs(document, ForumModel.ASSOC_DISCUSSION, RegexQNamePattern.MATCH_ALL)) {
            for (var topic : nodeService.getChildAssocs(forum.getChildRef())) {
                comments += nodeService.getChildAssocs(topic.getChildRef()).size();
            }
        }
        System.out.println("name:     " + nodeService.getProperty(document, ContentModel.PROP_NAME));
        System.out.println("folder:   " + nodeService.getPath(nodeService.getPrimaryParent(document).getParentRef()).toPrefixString(namespaceService));
        System.out.println("state:    " + nodeService.getProperty(document, QName.createQName(QMS, "state")));
        System.out.println("author:   " + nodeService.getProperty(document, ContentModel.PROP_AUTHOR));
        System.out.println("comments: " + comments);
        ctx.close();
    }
}
