/*
 * Finds and applies document templates kept in a configurable folder inside a site's document
 * library. getAvailableTemplates reads the folder settings from the global config bean on first
 * use and resolves the site and its template folder. Acting as the system user, it then returns
 * the ids of templates whose applicable types include the requested document type, provided that
 * type is among the allowed values of the model's document-type list constraint. findTemplateById
 * turns such an id back into a node through a full-text search, and copyTemplateTo copies that
 * node's content onto a target and renames the target to match. The site, folder, settings and
 * allowed values are held in instance fields and reused across calls.
 */
package com.rl.alfresco.qms.repo.constraint.impl;

import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.constraint.TemplateService;
import com.rl.alfresco.qms.repo.jscript.ScriptGlobalConfigService;
import com.rl.alfresco.qms.repo.utils.ApplicationContextHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.ConstraintDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.model.FileNotFoundException;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.MimetypeService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TemplateServiceImpl  implements TemplateService {

    private static final Logger LOGGER = Logger.getLogger(TemplateServiceImpl.class);
    /**
     * Site found by short name during setup and kept across calls, so a later setup pass with a
     * different or null site name can still use it.
     */
    private SiteInfo qmsSite;
    /**
     * Allowed values of the model's document-type list constraint. They are read from the
     * dictionary the first time a template carrying the template aspect is inspected, then reused
     * by every later call.
     */
    private List<String> allowedValuesList;
    private String templateFolderName;

    /**
     * Template folder node. Setup in getAvailableTemplates repeats on each call while this is null
     * and stops once it has been found.
     */
    private NodeRef templateFolderNodeRef;
    /**
     * Whether a missing template folder is created. It is true when the config property is missing
     * or empty.
     */
    private boolean createFolders;

    private final ContentService contentService;
    private final NodeService nodeService;
    private final MimetypeService mimetypeMap;
    private final SearchService searchService;
    private final FileFolderService fileFolderService;
    private final SiteService siteService;
    private final DictionaryService dictionaryService;

    /**
     * All collaborators are supplied once here; the configuration values come later from the
     * global config bean, not from the constructor.
     */
    public TemplateServiceImpl(NodeService nodeService, ContentService contentService, MimetypeService mimetypeMap,
            SearchService searchService, FileFolderService fileFolderService, SiteService siteService,
            DictionaryService dictionaryService) {
        this.nodeService = nodeService;
        this.contentService = contentService;
        this.mimetypeMap = mimetypeMap;
        this.searchService = searchService;
        this.fileFolderService = fileFolderService;
        this.siteService = siteService;
        this.dictionaryService = dictionaryService;
    }

    @Override
    public List<String> getAvailableTemplates(String qmsSiteName, final String documentType) {

        LOGGER.debug("Getting available templates for document type [" + documentType + "]");

        // Setup runs only until the template folder is known. After that, the cached site,
        // settings and folder are reused and the site name passed in is ignored.
        if (this.templateFolderNodeRef == null) {
                // The config bean is fetched on demand from the application context holder.
                // templateFolderName must be set here before locateTemplateFolderNodeRef compares
                // folder names against it.
                final ScriptGlobalConfigService globalConfig = (ScriptGlobalConfigService) ApplicationContextHolder.getApplicationContext().getBean(
                        "qms.globalConfigScript");
                this.templateFolderName = globalConfig.getProperty("qms.templates.folder.name");
                String createFoldersString = globalConfig.getProperty("qms.folder.creation.enabled");
                // Boolean.valueOf is true only for "true" in any letter case, so a value such as
                // "yes" turns creation off, while an empty or missing value turns it on.
                if (StringUtils.isEmpty(createFoldersString)) {
                    this.createFolders = true;
                } else {
                    this.createFolders = Boolean.valueOf(createFoldersString);
                }

                if (null != qmsSiteName) {
                    this.qmsSite = getQmsSite(qmsSiteName);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Found site: " + this.qmsSite + " locating template folder [" + this.templateFolderName + "]");
                        }
                }
            // Uses the cached site even when qmsSiteName is null, so a site found on an earlier
            // call can still be searched for its folder.
            if (qmsSite != null) {
                locateTemplateFolderNodeRef(qmsSite.getNodeRef());
            }
        }

        final List<String> templateList = new ArrayList<String>();
        if (this.templateFolderNodeRef != null) {
            // Runs as the system user, so the listing and the property reads don't depend on the
            // caller's permissions. Results go into the captured templateList, not into the return
            // value.
            AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<NodeRef>() {
                public NodeRef doWork() {
                    // Only files directly inside the template folder are listed; subfolders are
                    // not searched.
                    List<FileInfo> templates = TemplateServiceImpl.this.fileFolderService.listFiles(TemplateServiceImpl.this.templateFolderNodeRef);
                    for (FileInfo t : templates) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Inspecting template [" + t.getNodeRef() + "]");
                        }
                        LOGGER.info("template property keys :"+t.getProperties().keySet());
                        // Figure out allowed document types
                        // using the dynamic list constraint defined in the model
                        if (TemplateServiceImpl.this.allowedValuesList == null) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Lookup of dynamic template constraints defined in model [" + QMSModel.QMS_MODEL + "]");
                                }

                            if (TemplateServiceImpl.this.nodeService.hasAspect(t.getNodeRef(), QMSModel.ASPECT_QMSTEMPLATE)) {
                                Collection<ConstraintDefinition> modelConstraints = TemplateServiceImpl.this.dictionaryService
                                    .getConstraints(QMSModel.QMS_MODEL);
                                for (ConstraintDefinition cd : modelConstraints) {

                                    if (QMSModel.CONSTRAINT_DOCUMENT_TYPES.isMatch(cd.getName())) {
                                        if (LOGGER.isDebugEnabled()) {
                                            LOGGER.debug("Found constraint definition for [" + QMSModel.CONSTRAINT_DOCUMENT_TYPES + "]");
                                            }
                                        // Only a LIST constraint whose allowedValues parameter is
                                        // a List gets cached, and the loop stops at the first such
                                        // constraint.
                                        if ("LIST".equals(cd.getConstraint().getType())) {
                                            Map parameters = cd.getConstraint().getParameters();
                                            if (parameters.containsKey("allowedValues")) {
                                                Object allowedValues = parameters.get("allowedValues");
                                                if (LOGGER.isDebugEnabled()) {
                                                    LOGGER.debug("Found allowed values [" + allowedValues + "]");
                                                    }
                                                if (allowedValues instanceof List) {
                                                    TemplateServiceImpl.this.allowedValuesList = (List) allowedValues;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (TemplateServiceImpl.this.nodeService.hasAspect(t.getNodeRef(), QMSModel.ASPECT_QMSTEMPLATE)) {

                            // A document type outside the constraint's allowed values yields no
                            // templates, whatever the templates' applicable types say.
                            if (TemplateServiceImpl.this.allowedValuesList.contains(documentType)) {
                                // the document type is allowed, check the template's applicable types
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(documentType + " is in the list of allowed values");
                                }
                                Serializable applicableTypes = TemplateServiceImpl.this.nodeService.getProperty(t.getNodeRef(), QMSModel.PROP_APPLICABLE_TYPES);
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Applicable values defined on current template [" +
                                    applicableTypes + "]");
                                }
                            // Applicable types must be a list. Each entry equal to the document
                            // type adds the template id, so a repeated entry adds it again. For
                            // example, types [SOP, Form] with document type Form add this
                            // template's id once.
                            if (applicableTypes != null) {
                                if (applicableTypes instanceof List) {
                                    List<String> typeList = (List<String>)applicableTypes;
                                    for(String type : typeList) {
                                        if(type.equals(documentType)) {
                                            @SuppressWarnings("boxing")
                                        String templateId = TemplateServiceImpl.this.nodeService.getProperty(t.getNodeRef(), QMSModel.PROP_TEMPLATEID).toString();
                                        templateList.add(templateId);
                                        if (LOGGER.isDebugEnabled()) {
                                            LOGGER.debug("Found type match [" + type + "] for document [" + t.getName() + "] with templateId [" + templateId + "]");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                    // The runAs result is discarded by the caller, so null is enough here.
                    return null;
                }

            }, AuthenticationUtil.getSystemUserName());
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Could not locate folder " + this.templateFolderName + ", please create it!");
            }
        }

        return templateList;
    }

    /**
     * Looks for a child folder of the site's documentLibrary whose name equals templateFolderName
     * and stores it in templateFolderNodeRef, acting as the system user.
     */
    private void locateTemplateFolderNodeRef(final NodeRef siteNodeRef) {
        this.templateFolderNodeRef = AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<NodeRef>() {

            @Override
            public NodeRef doWork() {
                NodeRef nodeRef = null;
                // Get document library
                List<String> list = new ArrayList<String>();
                list.add("documentLibrary");
                FileInfo documentLibrary = null;
                try {
                    documentLibrary = TemplateServiceImpl.this.fileFolderService.resolveNamePath(siteNodeRef, list);
                } catch (FileNotFoundException e) {
                    // In practice a site should always be having document library; without one
                    // there is no template folder to find or create.
                    LOGGER.error(e.getMessage());
                    // The folder stays null, so setup is tried again on the next call to
                    // getAvailableTemplates.
                    return null;
                }

                // Loop through children
                List<FileInfo> folders = TemplateServiceImpl.this.fileFolderService.listFolders(documentLibrary.getNodeRef());
                for (FileInfo folder : folders) {
                    // The name comparison is exact and case-sensitive, and the first matching
                    // folder wins.
                    if (folder.getName().equals(TemplateServiceImpl.this.templateFolderName)) {
                        nodeRef = folder.getNodeRef();
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Found template folder " + nodeRef);
                            }
                        break;
                    }
                }

                // When creation is enabled and no folder matched, one is created, but nodeRef
                // stays null. This call therefore reports the folder as missing, and the next
                // call's setup finds the new folder.
                if (TemplateServiceImpl.this.createFolders && (null == nodeRef)) {
                    // Create folder as per configuration
                    TemplateServiceImpl.this.fileFolderService.create(documentLibrary.getNodeRef(), TemplateServiceImpl.this.templateFolderName,
                            ContentModel.TYPE_FOLDER);
                }

                return nodeRef;
            }
        }, AuthenticationUtil.getSystemUserName());

    }

    /**
     * Lists every site as the system user and returns the first one whose short name equals
     * qmsSiteName exactly, or null when none does. The scan is linear in the number of sites.
     */
    private SiteInfo getQmsSite(String qmsSiteName) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Looking up site for name = " + qmsSiteName);
        }

        SiteInfo qmsSite = null;
        List<SiteInfo> sites = null;

        // Run as system user
        sites = AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<List<SiteInfo>>() {

            @Override
            public List<SiteInfo> doWork() throws Exception {
                // No name or preset filter is given, so the list is not narrowed before the scan
                // below.
                return TemplateServiceImpl.this.siteService.listSites(null, null);
            }

        }, AuthenticationUtil.getSystemUserName());

        for (SiteInfo site : sites) {
            if (site.getShortName().equals(qmsSiteName)) {
                qmsSite = site;
                break;
            }
        }

        return qmsSite;
    }

    @Override
    public NodeRef findTemplateById(String templateId) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Searching for template id = " + templateId);
        }
        // Searches the workspace SpacesStore with Alfresco FTS for nodes that have the template
        // aspect and whose templateid equals the given id.
        SearchParameters sp = new SearchParameters();
        sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);
        // Escape backslashes and quotes so the id stays inside the quoted phrase
        String escapedTemplateId = templateId == null ? null : templateId.replace("\\", "\\\\").replace("\"", "\\\"");
        // An id such as Q"1 becomes Q\"1 inside the quoted phrase.
        sp.setQuery("ASPECT:\"qms:qmstemplate\" AND qms:templateid:\""
                + escapedTemplateId + "\"");
        ResultSet results = null;
        try {
            results = this.searchService.query(sp);
            // Duplicates only log a warning, and the first row is returned. No match throws, so
            // callers never receive null.
            if (results.length() > 1) {
                LOGGER.warn("Found more than one template with id = " + templateId + " (" + results.getNodeRefs() + ")");
            } else if (results.length() < 1) {
                throw new AlfrescoRuntimeException("Could not find any template with id = " + templateId);
            }

            return results.getRow(0).getNodeRef();
        } finally {
            // Closing in finally releases the result set both after the return and after the
            // throw.
            if (results != null) {
                results.close();
            }
        }

    }

    /**
     * Overwrites the target's content with the template's and gives the target's name the template's
     * extension in place of any it had.
     */
    @Override
    public void copyTemplateTo(NodeRef templateRef, NodeRef targetNodeRef) {
        // Get reader from template
        ContentReader reader = this.contentService.getReader(templateRef, ContentModel.PROP_CONTENT);

        // Get writer on target node
        ContentWriter writer = this.contentService.getWriter(targetNodeRef, ContentModel.PROP_CONTENT, true);

        // get the mimetype for the template
        String mimetype = reader.getMimetype();

        // Mimetype and encoding are set before putContent, so the written content carries the
        // template's format.
        writer.setMimetype(reader.getMimetype());
        writer.setEncoding(reader.getEncoding());

        // Copy content
        writer.putContent(reader);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.info("Copied content from template = " + this.nodeService.getProperty(templateRef, ContentModel.PROP_NAME) + "("
                    + templateRef + ")");
        }

        // Set extension according to content, append it to name
        String name = this.nodeService.getProperty(targetNodeRef, ContentModel.PROP_NAME).toString();
        // The extension comes from the template's mimetype, so a target named "Report" whose
        // template is a Word document becomes "Report.docx", as does one named "Report.txt".
        String extension = this.mimetypeMap.getExtension(mimetype);
        // Because of dot > 0, a name starting with a dot such as ".notes" is kept whole and
        // becomes ".notes.pdf". Only the last dot counts, so "Plan.v2.txt" with a PDF template
        // becomes "Plan.v2.pdf".
        int dot = name.lastIndexOf(".");
        String nameWithExtension = (dot > 0 ? name.substring(0, dot) : name) + "." + extension;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Setting name to " + nameWithExtension + " on node " + targetNodeRef);
        }
        // Only the name property changes here; the content was already replaced above.
        this.nodeService.setProperty(targetNodeRef, ContentModel.PROP_NAME, nameWithExtension);
    }

}
