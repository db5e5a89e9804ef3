// Stand-in for the Alfresco host: a script extension that a script scope is handed to.
package org.alfresco.repo.jscript;

import org.alfresco.repo.processor.BaseProcessorExtension;

public abstract class BaseScopableProcessorExtension extends BaseProcessorExtension {
}
