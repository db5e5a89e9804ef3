// Stand-in for the Alfresco host: the dictionary of types, aspects and constraints read from M2 model XML.
package org.alfresco.repo.dictionary;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.repo.dictionary.constraint.ListOfValuesConstraint;
import org.alfresco.repo.namespace.NamespaceServiceImpl;
import org.alfresco.service.cmr.dictionary.Constraint;
import org.alfresco.service.cmr.dictionary.ConstraintDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.namespace.QName;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.BeanWrapperImpl;

public class DictionaryServiceImpl implements DictionaryService {
    private final Map<QName, ClassDef> classes = new ConcurrentHashMap<>();
    private final Map<QName, List<ConstraintDefinition>> constraints = new ConcurrentHashMap<>();
    private NamespaceServiceImpl namespaceService;

    public void setNamespaceService(NamespaceServiceImpl namespaceService) {
        this.namespaceService = namespaceService;
    }

    /** A type or aspect: its parent, mandatory aspects and property defaults. */
    private static final class ClassDef {
        private final QName parent;
        private final boolean aspect;
        private final List<QName> mandatoryAspects = new ArrayList<>();
        private final Set<QName> properties = new LinkedHashSet<>();
        private final Map<QName, Serializable> defaults = new LinkedHashMap<>();

        private ClassDef(QName parent, boolean aspect) {
            this.parent = parent;
            this.aspect = aspect;
        }
    }

    private static final class ConstraintDef implements ConstraintDefinition {
        private final QName name;
        private final Constraint constraint;

        private ConstraintDef(QName name, Constraint constraint) {
            this.name = name;
            this.constraint = constraint;
        }

        @Override
        public QName getName() {
            return name;
        }

        @Override
        public Constraint getConstraint() {
            return constraint;
        }
    }

    @Override
    public boolean isSubClass(QName className, QName ofClassName) {
        for (QName c = className; c != null; c = getParent(c)) {
            if (c.equals(ofClassName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Collection<ConstraintDefinition> getConstraints(QName model) {
        List<ConstraintDefinition> list = constraints.get(model);
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    public QName getParent(QName className) {
        ClassDef def = classes.get(className);
        return def == null ? null : def.parent;
    }

    public boolean isAspect(QName className) {
        ClassDef def = classes.get(className);
        return def != null && def.aspect;
    }

    /** The mandatory aspects of the class, of its super classes and of those aspects. */
    public Set<QName> getMandatoryAspects(QName className) {
        Set<QName> aspects = new LinkedHashSet<>();
        collectMandatoryAspects(className, aspects);
        return aspects;
    }

    private void collectMandatoryAspects(QName className, Set<QName> aspects) {
        for (QName c = className; c != null; c = getParent(c)) {
            ClassDef def = classes.get(c);
            if (def == null) {
                return;
            }
            for (QName aspect : def.mandatoryAspects) {
                if (aspects.add(aspect)) {
                    collectMandatoryAspects(aspect, aspects);
                }
            }
        }
    }

    /** The properties the class itself defines. */
    public Set<QName> getPropertyNames(QName className) {
        ClassDef def = classes.get(className);
        return def == null ? Collections.emptySet() : Collections.unmodifiableSet(def.properties);
    }

    /** The default property values of the class and its super classes (a sub class's default wins). */
    public Map<QName, Serializable> getDefaults(QName className) {
        Map<QName, Serializable> defaults = new HashMap<>();
        for (QName c = className; c != null; c = getParent(c)) {
            ClassDef def = classes.get(c);
            if (def == null) {
                break;
            }
            for (Map.Entry<QName, Serializable> e : def.defaults.entrySet()) {
                defaults.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return defaults;
    }

    /** Reads an M2 model: its namespaces, constraints, types and aspects. */
    public void loadModel(InputStream in) {
        Element root;
        try {
            Document doc = new SAXReader().read(in);
            root = doc.getRootElement();
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Cannot read model", e);
        }
        Map<String, String> prefixes = new HashMap<>();
        for (Element ns : children(root, "imports", "import")) {
            prefixes.put(ns.attributeValue("prefix"), ns.attributeValue("uri"));
        }
        for (Element ns : children(root, "namespaces", "namespace")) {
            prefixes.put(ns.attributeValue("prefix"), ns.attributeValue("uri"));
            namespaceService.registerNamespace(ns.attributeValue("prefix"), ns.attributeValue("uri"));
        }
        QName modelName = resolve(root.attributeValue("name"), prefixes);
        List<ConstraintDefinition> modelConstraints = new ArrayList<>();
        for (Element c : children(root, "constraints", "constraint")) {
            modelConstraints.add(new ConstraintDef(resolve(c.attributeValue("name"), prefixes), createConstraint(c)));
        }
        constraints.put(modelName, modelConstraints);
        for (Element t : children(root, "types", "type")) {
            readClass(t, false, prefixes);
        }
        for (Element a : children(root, "aspects", "aspect")) {
            readClass(a, true, prefixes);
        }
    }

    private void readClass(Element e, boolean aspect, Map<String, String> prefixes) {
        String parent = e.elementTextTrim("parent");
        // The parent is not checked to exist, unlike Alfresco's dictionary, which rejects a model
        // whose parent class cannot be found.
        ClassDef def = new ClassDef(parent == null ? null : resolve(parent, prefixes), aspect);
        for (Element a : children(e, "mandatory-aspects", "aspect")) {
            def.mandatoryAspects.add(resolve(a.getTextTrim(), prefixes));
        }
        // Only property names and converted defaults are kept, and associations are not read at
        // all, while Alfresco's dictionary keeps full property and association definitions with
        // type, mandatory, multiple and constraint settings.
        for (Element p : children(e, "properties", "property")) {
            QName name = resolve(p.attributeValue("name"), prefixes);
            def.properties.add(name);
            String value = p.elementText("default");
            if (value != null) {
                def.defaults.put(name, convert(p.elementTextTrim("type"), value));
            }
        }
        classes.put(resolve(e.attributeValue("name"), prefixes), def);
    }

    private static Serializable convert(String dataType, String value) {
        switch (dataType == null ? "" : dataType) {
            case "d:boolean":
                return Boolean.valueOf(value.trim());
            case "d:int":
                return Integer.valueOf(value.trim());
            case "d:long":
                return Long.valueOf(value.trim());
            case "d:float":
            case "d:double":
                return Double.valueOf(value.trim());
            default:
                return value;
        }
    }

    /** A LIST constraint, or one whose type is a class name; parameters are set as bean properties. */
    private static Constraint createConstraint(Element c) {
        String type = c.attributeValue("type");
        Constraint constraint;
        // LIST is the only type known by name, so REGEX, LENGTH or MINMAX are tried as class names
        // and fail, whereas Alfresco builds these in.
        if ("LIST".equals(type)) {
            constraint = new ListOfValuesConstraint();
        } else {
            try {
                constraint = (Constraint) Class.forName(type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalArgumentException("Cannot create constraint of type " + type, e);
            }
        }
        BeanWrapperImpl wrapper = new BeanWrapperImpl(constraint);
        for (Element p : children(c, null, "parameter")) {
            Element list = p.element("list");
            Object value;
            if (list != null) {
                List<String> values = new ArrayList<>();
                for (Element v : children(list, null, "value")) {
                    values.add(v.getText());
                }
                value = values;
            } else {
                value = p.elementText("value");
            }
            wrapper.setPropertyValue(p.attributeValue("name"), value);
        }
        constraint.initialize();
        return constraint;
    }

    @SuppressWarnings("unchecked")
    private static List<Element> children(Element parent, String container, String name) {
        Element holder = container == null ? parent : parent.element(container);
        return holder == null ? Collections.emptyList() : holder.elements(name);
    }

    private QName resolve(String prefixed, Map<String, String> prefixes) {
        int colon = prefixed.indexOf(':');
        String prefix = prefixed.substring(0, colon);
        String uri = prefixes.containsKey(prefix) ? prefixes.get(prefix) : namespaceService.getNamespaceURI(prefix);
        if (uri == null) {
            throw new IllegalArgumentException("Namespace prefix " + prefix + " is not mapped");
        }
        return QName.createQName(uri, prefixed.substring(colon + 1));
    }
}
