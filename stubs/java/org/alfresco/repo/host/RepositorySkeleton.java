// Stand-in for the Alfresco host: makes the repository skeleton at start (Company Home, Sites, People, admin, the host site and its group).
package org.alfresco.repo.host;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.repo.site.SiteServiceImpl;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.springframework.beans.factory.InitializingBean;

public class RepositorySkeleton implements InitializingBean {
    public static final QName ASSOC_COMPANY_HOME = QName.createQName(NamespaceService.APP_MODEL_1_0_URI, "company_home");
    public static final QName ASSOC_DOCUMENT_LIBRARY = QName.createQName(ContentModel.CM, "documentLibrary");

    private NodeService nodeService;
    private AuthorityService authorityService;
    private SiteServiceImpl siteService;
    private Properties globalProperties;
    private NodeRef companyHome;
    private PersonService personService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public void setSiteService(SiteServiceImpl siteService) {
        this.siteService = siteService;
    }

    public void setGlobalProperties(Properties globalProperties) {
        this.globalProperties = globalProperties;
    }

    @Override
    public void afterPropertiesSet() {
        AuthenticationUtil.runAsSystem(() -> {
            NodeRef root = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
            companyHome = nodeService.createNode(root, ContentModel.ASSOC_CONTAINS, ASSOC_COMPANY_HOME, ContentModel.TYPE_FOLDER,
                    props(ContentModel.PROP_NAME, "Company Home")).getChildRef();
            NodeRef sites = folder(companyHome, "Sites", SiteModel.TYPE_SITES, SiteModel.TYPE_SITES);
            folder(companyHome, "People", QName.createQName(ContentModel.CM, "people"), ContentModel.TYPE_FOLDER);
            Map<QName, Serializable> admin = props(ContentModel.PROP_USERNAME, AuthenticationUtil.getAdminUserName());
            admin.put(ContentModel.PROP_FIRSTNAME, globalProperties.getProperty("host.admin.firstName"));
            admin.put(ContentModel.PROP_LASTNAME, globalProperties.getProperty("host.admin.lastName"));
            admin.put(ContentModel.PROP_EMAIL, globalProperties.getProperty("host.admin.email"));
            personService.createPerson(admin);

            String shortName = globalProperties.getProperty("host.site.shortName");
            Map<QName, Serializable> siteProps = props(ContentModel.PROP_NAME, shortName);
            siteProps.put(SiteModel.PROP_SITE_PRESET, globalProperties.getProperty("host.site.preset"));
            siteProps.put(ContentModel.PROP_TITLE, globalProperties.getProperty("host.site.title"));
            NodeRef site = nodeService.createNode(sites, ContentModel.ASSOC_CONTAINS, QName.createQName(ContentModel.CM, shortName),
                    SiteModel.TYPE_SITE, siteProps).getChildRef();
            NodeRef docLib = folder(site, "documentLibrary", ASSOC_DOCUMENT_LIBRARY, ContentModel.TYPE_FOLDER);
            nodeService.addAspect(docLib, SiteModel.ASPECT_SITE_CONTAINER, props(SiteModel.PROP_COMPONENT_ID, "documentLibrary"));
            // Only the site's main group is made, whereas Alfresco's site creation also makes one
            // group per site role under it.
            authorityService.createAuthority(AuthorityType.GROUP, siteService.getSiteGroup(shortName, false), shortName,
                    new LinkedHashSet<>(List.of("APP.SHARE", "AUTH.ALF")));
            return null;
        });
    }

    public NodeRef getCompanyHome() {
        return companyHome;
    }

    private NodeRef folder(NodeRef parent, String name, QName assocQName, QName type) {
        return nodeService.createNode(parent, ContentModel.ASSOC_CONTAINS, assocQName, type, props(ContentModel.PROP_NAME, name)).getChildRef();
    }

    private static Map<QName, Serializable> props(QName name, Serializable value) {
        Map<QName, Serializable> props = new HashMap<>();
        props.put(name, value);
        return props;
    }
}
