// Stand-in for the Alfresco host: loads M2 models into the dictionary and registers message bundles.
package org.alfresco.repo.dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.extensions.surf.util.I18NUtil;

public class DictionaryBootstrap implements InitializingBean, ApplicationContextAware {
    private List<String> models = Collections.emptyList();
    private List<String> labels = Collections.emptyList();
    private ApplicationContext applicationContext;

    public void setModels(List<String> models) {
        this.models = models;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws IOException {
        DictionaryServiceImpl dictionary = applicationContext.getBean("DictionaryService", DictionaryServiceImpl.class);
        for (String model : models) {
            try (InputStream in = applicationContext.getResource(model).getInputStream()) {
                dictionary.loadModel(in);
            }
        }
        for (String label : labels) {
            I18NUtil.registerResourceBundle(label);
        }
    }
}
