/*
 * Supplies a dictionary list-of-values constraint whose allowed values are template ids fetched at
 * call time from the qms.templateService bean instead of a configured list. The documentType
 * property is the only input that narrows the list, and it is also the one parameter reported
 * back. Setting allowed values and initialize do nothing, and single values are not checked
 * against the list.
 */
package com.rl.alfresco.qms.repo.constraint;

import com.rl.alfresco.qms.repo.constraint.impl.TemplateServiceImpl;
import com.rl.alfresco.qms.repo.utils.ApplicationContextHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.acegisecurity.context.ContextHolder;

import org.alfresco.repo.dictionary.constraint.ListOfValuesConstraint;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;

public class TemplatesConstraint extends ListOfValuesConstraint {
    private static final Logger LOGGER = Logger.getLogger(TemplatesConstraint.class);
    private String documentType;

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    @Override
    public String getType() {
        return "TEMPLATE";
    }

    @Override
    protected void evaluateSingleValue(Object value) {
        return;
    }

    public TemplateServiceImpl getTemplatesConstraintBean() {

            // Looks the bean up in the application context on every call instead of keeping a
            // reference. The cast throws ClassCastException if the bean has another type.
            return (TemplateServiceImpl) ApplicationContextHolder.getApplicationContext().getBean("qms.templateService");

    }

    @Override
    public List<String> getAllowedValues() {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Get templates!");

        if (null == getTemplatesConstraintBean())
           return Collections.emptyList();

        ThreadLocalRequestContext.getRequestContext();
        ContextHolder.getContext();

        // Passes null as the site name, so the result depends on documentType and on how the
        // implementation treats a null site.
        return getTemplatesConstraintBean().getAvailableTemplates(null,documentType);
    }

    @Override
    public void setAllowedValues(List list) {
            return;
    }

    @Override
    public void initialize() {
            return;
    }

    @Override
    public Map<String, Object> getParameters() {
       final Map<String, Object> params = new HashMap<>(1);
        params.put("documentType", documentType);

        return params;
    }

}
