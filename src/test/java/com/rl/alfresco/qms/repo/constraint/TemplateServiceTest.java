/*
 * Tests template lookup by site and document type, which goes through the script wrapper and the
 * service. The first test makes one template for "Rutin" and one for "Policy". The script service
 * must offer each only for its own type and nothing for an unknown type. The model's template
 * constraint must list the Rutin template but not the Policy one. The last two tests check that
 * lookup by an unknown id throws, and that a site without a templates folder gets one the first
 * time its templates are asked for.
 */
package com.rl.alfresco.qms.repo.constraint;

import static com.rl.alfresco.qms.HostTestSupport.asUser;
import static com.rl.alfresco.qms.HostTestSupport.bean;
import static com.rl.alfresco.qms.HostTestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rl.alfresco.qms.HostTestSupport;
import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.constraint.impl.TemplateServiceImpl;
import com.rl.alfresco.qms.repo.jscript.ScriptTemplateService;

import java.util.List;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.dictionary.ConstraintDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.MimetypeService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteService;
import org.junit.jupiter.api.Test;

/** Templates by site and document type, the model's template constraint and lookup by id. */
class TemplateServiceTest {

    @Test
    void templatesOfTheSiteAreOfferedForTheirApplicableTypes() {
        String routine = HostTestSupport.createTemplate("Rutin", "r");
        String policy = HostTestSupport.createTemplate("Policy", "p");
        ScriptTemplateService script = bean("qms.templateScript", ScriptTemplateService.class);

        // The site short name "qms" is the host site that createTemplate writes into.
        List<String> routineTemplates = script.getAvailableTemplates("qms", "Rutin");
        assertTrue(routineTemplates.contains(routine));
        assertFalse(routineTemplates.contains(policy));
        assertTrue(script.getAvailableTemplates("qms", "Policy").contains(policy));
        // An unknown type yields an empty list, not an exception.
        assertTrue(script.getAvailableTemplates("qms", "NotADocumentType").isEmpty());

        TemplatesConstraint constraint = null;
        // Scans every constraint of the QMS model and keeps the last one that is a
        // TemplatesConstraint.
        for (ConstraintDefinition definition : bean("DictionaryService", DictionaryService.class).getConstraints(QMSModel.QMS_MODEL)) {
            if (definition.getConstraint() instanceof TemplatesConstraint) {
                constraint = (TemplatesConstraint) definition.getConstraint();
            }
        }
        assertNotNull(constraint);
        assertTrue(constraint.getAllowedValues().contains(routine));
        // The constraint's allowed values hold the Rutin template but not the Policy one.
        assertFalse(constraint.getAllowedValues().contains(policy));
    }

    @Test
    void findTemplateByIdThrowsForAnUnknownId() {
        TemplateService templateService = bean("qms.templateService", TemplateService.class);
        String id = HostTestSupport.createTemplate("Rutin", "x");
        assertNotNull(templateService.findTemplateById(id));
        // Prefixing a real id makes one that cannot exist, so the test never depends on what else
        // is in the repository.
        assertThrows(AlfrescoRuntimeException.class, () -> templateService.findTemplateById("missing-" + id));
    }

    @Test
    void missingTemplatesFolderIsCreated() {
        NodeService nodeService = bean("NodeService", NodeService.class);
        FileFolderService fileFolderService = bean("FileFolderService", FileFolderService.class);
        String shortName = unique("other");
        // The site is built as raw nodes under the parent of the existing site, so it has a
        // document library but none of the folders a site bootstrap would add.
        NodeRef docLib = asUser(AuthenticationUtil.getSystemUserName(), () -> {
            NodeRef sites = nodeService.getPrimaryParent(bean("SiteService", SiteService.class).getSite("qms").getNodeRef()).getParentRef();
            NodeRef site = fileFolderService.create(sites, shortName, SiteModel.TYPE_SITE).getNodeRef();
            return fileFolderService.create(site, "documentLibrary", ContentModel.TYPE_FOLDER).getNodeRef();
        });
        // A new instance built by hand from the host's services, so no state from the host's own
        // bean takes part.
        TemplateServiceImpl fresh = new TemplateServiceImpl(nodeService, bean("ContentService", ContentService.class),
                bean("MimetypeService", MimetypeService.class), bean("SearchService", SearchService.class), fileFolderService,
                bean("SiteService", SiteService.class), bean("DictionaryService", DictionaryService.class));
        assertNull(fileFolderService.searchSimple(docLib, "Templates"));

        // Asking for templates must not fail on the missing folder; it returns an empty list and
        // makes the folder as a side effect.
        assertTrue(fresh.getAvailableTemplates(shortName, "Rutin").isEmpty());

        assertEquals(ContentModel.TYPE_FOLDER, nodeService.getType(fileFolderService.searchSimple(docLib, "Templates")));
    }
}
