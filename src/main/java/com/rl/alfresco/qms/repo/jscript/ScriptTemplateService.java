/*
 * Lets repository scripts look up templates, returning the template service's list for a site
 * short name and a document type.
 */
package com.rl.alfresco.qms.repo.jscript;

import com.rl.alfresco.qms.repo.constraint.impl.TemplateServiceImpl;

import java.util.List;

import org.alfresco.repo.processor.BaseProcessorExtension;

public class ScriptTemplateService extends BaseProcessorExtension {
	
	final TemplateServiceImpl templateService;
	
	
	public ScriptTemplateService(TemplateServiceImpl templateService) {
		this.templateService = templateService;
	}

	/**
	 * Arguments and the resulting list pass through unchanged, with no checks here.
	 */
	public List<String> getAvailableTemplates(String siteShortName, String documentType) {
		return templateService.getAvailableTemplates(siteShortName, documentType);
	}

}
