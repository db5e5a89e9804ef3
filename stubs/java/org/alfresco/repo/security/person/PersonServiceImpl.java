// Stand-in for the Alfresco host: the person service, cm:person nodes in Company Home's People folder.
package org.alfresco.repo.security.person;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;

/**
 * Keeps people as cm:person nodes in a folder named People under Company Home, where Alfresco
 * keeps them in the system container's people folder.
 */
public class PersonServiceImpl implements PersonService {
    private static final QName COMPANY_HOME = QName.createQName(NamespaceService.APP_MODEL_1_0_URI, "company_home");
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    /** Throws when no person has that user name. */
    @Override
    public NodeRef getPerson(String userName) {
        NodeRef person = findPerson(userName);
        if (person == null) {
            // A missing person always gives an AlfrescoRuntimeException here and is never created,
            // unlike Alfresco, which throws NoSuchPersonException or may create the person.
            throw new AlfrescoRuntimeException("No person with user name " + userName);
        }
        return person;
    }

    /** The person with that user name, or null. */
    public NodeRef findPerson(String userName) {
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(getPeopleFolder())) {
            NodeRef node = assoc.getChildRef();
            if (ContentModel.TYPE_PERSON.equals(nodeService.getType(node))
                    && userName != null && userName.equals(nodeService.getProperty(node, ContentModel.PROP_USERNAME))) {
                return node;
            }
        }
        return null;
    }

    @Override
    public NodeRef createPerson(Map<QName, Serializable> properties) {
        String userName = (String) properties.get(ContentModel.PROP_USERNAME);
        if (userName == null) {
            throw new AlfrescoRuntimeException("A person needs " + ContentModel.PROP_USERNAME);
        }
        if (findPerson(userName) != null) {
            throw new AlfrescoRuntimeException("Person " + userName + " already exists");
        }
        return nodeService.createNode(getPeopleFolder(), ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(userName)),
                ContentModel.TYPE_PERSON, properties).getChildRef();
    }

    private NodeRef getPeopleFolder() {
        NodeRef root = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        for (ChildAssociationRef home : nodeService.getChildAssocs(root, RegexQNamePattern.MATCH_ALL, COMPANY_HOME)) {
            NodeRef people = nodeService.getChildByName(home.getChildRef(), ContentModel.ASSOC_CONTAINS, "People");
            if (people != null) {
                return people;
            }
        }
        throw new AlfrescoRuntimeException("No People folder in Company Home");
    }
}
