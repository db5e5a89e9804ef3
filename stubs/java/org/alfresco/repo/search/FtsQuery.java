// Stand-in for the Alfresco host: the fts-alfresco query forms the module uses, parsed into a test on in-memory nodes.
package org.alfresco.repo.search;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/**
 * Grammar (anything else throws IllegalArgumentException):
 * <pre>
 * query  := or
 * or     := and ("OR" and)*
 * and    := unary ("AND" unary)*
 * unary  := "NOT" unary | "(" or ")" | term
 * term   := "TYPE:" qname | "ASPECT:" qname | "PATH:" value
 *         | ["@"] field ":" value | ["@"] field ":[" bound " TO " bound "]"
 * field  := prefix:local | {uri}local
 * value  := "quoted, \-escapes" | unquoted up to white space or ")"
 * bound  := MIN | MAX | yyyy-MM-dd | ISO date-time
 * </pre>
 * TYPE and ASPECT match sub classes; PATH steps are "/" (child) or "//" (descendant at any depth) with a QName or
 * "*"; a property term matches when any value of the property equals the text, ignoring case; a range matches
 * dates within it, both ends inclusive (a date-only upper bound takes in that whole day).
 */
final class FtsQuery {
    private final String text;
    private final NodeService nodeService;
    private final DictionaryService dictionaryService;
    private final NamespaceService namespaceService;
    private int pos;

    private FtsQuery(String text, NodeService nodeService, DictionaryService dictionaryService, NamespaceService namespaceService) {
        this.text = text;
        this.nodeService = nodeService;
        this.dictionaryService = dictionaryService;
        this.namespaceService = namespaceService;
    }

    static Predicate<NodeRef> parse(String query, NodeService nodeService, DictionaryService dictionaryService,
            NamespaceService namespaceService) {
        if (query == null) {
            throw new IllegalArgumentException("No query given");
        }
        FtsQuery parser = new FtsQuery(query, nodeService, dictionaryService, namespaceService);
        Predicate<NodeRef> predicate = parser.or();
        parser.skipSpace();
        // Terms placed side by side with no AND or OR between them stop the parse and throw here,
        // unlike Alfresco, which joins them with the default operator.
        if (parser.pos < query.length()) {
            throw parser.error("Unexpected input");
        }
        return predicate;
    }

    private Predicate<NodeRef> or() {
        Predicate<NodeRef> predicate = and();
        while (keyword("OR")) {
            predicate = predicate.or(and());
        }
        return predicate;
    }

    private Predicate<NodeRef> and() {
        Predicate<NodeRef> predicate = unary();
        while (keyword("AND")) {
            predicate = predicate.and(unary());
        }
        return predicate;
    }

    private Predicate<NodeRef> unary() {
        if (keyword("NOT")) {
            return unary().negate();
        }
        skipSpace();
        if (eat('(')) {
            Predicate<NodeRef> predicate = or();
            skipSpace();
            expect(')');
            return predicate;
        }
        return term();
    }

    private Predicate<NodeRef> term() {
        // Only TYPE, ASPECT, PATH and field terms parse here, so a bare word, or a + or = prefix,
        // throws, and a * in a value is taken literally, unlike Alfresco, which supports all of
        // these.
        if (eat("TYPE:")) {
            QName type = qname(value());
            return node -> dictionaryService.isSubClass(nodeService.getType(node), type);
        }
        if (eat("ASPECT:")) {
            QName aspect = qname(value());
            return node -> nodeService.getAspects(node).stream().anyMatch(a -> dictionaryService.isSubClass(a, aspect));
        }
        if (eat("PATH:")) {
            List<Step> steps = path(value());
            return node -> pathMatches(steps, 0, pathQNames(node), 0);
        }
        eat('@');
        QName property = field();
        expect(':');
        // Only square-bracket ranges with both ends inclusive parse as ranges here, while Alfresco
        // also takes < and > ends for exclusive bounds.
        if (eat('[')) {
            Long lower = bound(false);
            if (!keyword("TO")) {
                throw error("Expected TO");
            }
            Long upper = bound(true);
            skipSpace();
            expect(']');
            return node -> values(node, property).stream().anyMatch(v -> inRange(property, v, lower, upper));
        }
        String value = value();
        // Compares the whole value ignoring case and never matches a date, unlike Alfresco, which
        // matches the tokenized words of a text property.
        return node -> values(node, property).stream().anyMatch(v -> !(v instanceof Date) && v.toString().equalsIgnoreCase(value));
    }

    private List<Serializable> values(NodeRef node, QName property) {
        Serializable value = nodeService.getProperty(node, property);
        if (value == null) {
            return Collections.emptyList();
        }
        List<Serializable> values = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                if (v != null) {
                    values.add((Serializable) v);
                }
            }
        } else {
            values.add(value);
        }
        return values;
    }

    private static boolean inRange(QName property, Serializable value, Long lower, Long upper) {
        if (lower == null && upper == null) {
            return true;
        }
        if (!(value instanceof Date)) {
            // Ranges work only on date values here, unlike Alfresco, which also takes ranges over
            // numbers and text.
            throw new IllegalArgumentException("Range query on " + property + " which is not a date: " + value);
        }
        long time = ((Date) value).getTime();
        return (lower == null || time >= lower) && (upper == null || time <= upper);
    }

    /** MIN / MAX give null; a date-only upper bound gives the last millisecond of that day. */
    private Long bound(boolean upper) {
        skipSpace();
        int start = pos;
        while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && text.charAt(pos) != ']') {
            pos++;
        }
        String bound = text.substring(start, pos);
        if (bound.equals(upper ? "MAX" : "MIN")) {
            return null;
        }
        try {
            // Bounds such as NOW or date math fail to parse and throw here, although Alfresco
            // accepts them.
            if (bound.length() == 10) {
                LocalDate day = LocalDate.parse(bound);
                long startOfDay = (upper ? day.plusDays(1) : day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                return upper ? startOfDay - 1 : startOfDay;
            }
            if (bound.endsWith("Z") || bound.matches(".*[+-]\\d\\d:?\\d\\d$")) {
                return OffsetDateTime.parse(bound).toInstant().toEpochMilli();
            }
            return LocalDateTime.parse(bound).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw error("Bad range bound '" + bound + "'");
        }
    }

    private List<Step> path(String path) {
        List<Step> steps = new ArrayList<>();
        int i = 0;
        while (i < path.length()) {
            if (path.charAt(i) != '/') {
                throw new IllegalArgumentException("Bad path '" + path + "'");
            }
            i++;
            boolean descendant = i < path.length() && path.charAt(i) == '/';
            if (descendant) {
                i++;
            }
            int start = i;
            if (i < path.length() && path.charAt(i) == '{') {
                i = path.indexOf('}', i);
                if (i < 0) {
                    throw new IllegalArgumentException("Bad path '" + path + "'");
                }
            }
            while (i < path.length() && path.charAt(i) != '/') {
                i++;
            }
            String name = path.substring(start, i);
            if (name.isEmpty()) {
                throw new IllegalArgumentException("Bad path '" + path + "'");
            }
            steps.add(new Step(descendant, name.equals("*") ? null : qname(name)));
        }
        if (steps.isEmpty()) {
            throw new IllegalArgumentException("Bad path '" + path + "'");
        }
        return steps;
    }

    /** The association QNames from the store root down to the node. */
    private List<QName> pathQNames(NodeRef node) {
        List<QName> qnames = new ArrayList<>();
        for (Path.Element element : nodeService.getPath(node)) {
            Path.ChildAssocElement assoc = (Path.ChildAssocElement) element;
            if (assoc.getRef().getParentRef() != null) {
                qnames.add(assoc.getRef().getQName());
            }
        }
        return qnames;
    }

    private static boolean pathMatches(List<Step> steps, int step, List<QName> qnames, int index) {
        if (step == steps.size()) {
            return index == qnames.size();
        }
        Step s = steps.get(step);
        int last = s.descendant ? qnames.size() - 1 : index;
        for (int i = index; i <= last && i < qnames.size(); i++) {
            if ((s.qname == null || s.qname.equals(qnames.get(i))) && pathMatches(steps, step + 1, qnames, i + 1)) {
                return true;
            }
        }
        return false;
    }

    private QName field() {
        int start = pos;
        if (eat('{')) {
            int end = text.indexOf('}', pos);
            if (end < 0) {
                throw error("Unclosed {");
            }
            pos = end + 1;
        } else {
            name();
            expect(':');
        }
        name();
        return qname(text.substring(start, pos));
    }

    private void name() {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-.".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        if (pos == start) {
            throw error("Expected a name");
        }
    }

    private QName qname(String name) {
        if (name.startsWith("{")) {
            return QName.createQName(name);
        }
        if (name.indexOf(':') < 0) {
            throw new IllegalArgumentException("Name without prefix: '" + name + "' in query " + text);
        }
        return QName.createQName(name, namespaceService);
    }

    private String value() {
        if (eat('"')) {
            StringBuilder sb = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != '"') {
                if (text.charAt(pos) == '\\') {
                    pos++;
                }
                if (pos < text.length()) {
                    sb.append(text.charAt(pos++));
                }
            }
            expect('"');
            return sb.toString();
        }
        int start = pos;
        while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && text.charAt(pos) != ')') {
            pos++;
        }
        if (pos == start) {
            throw error("Expected a value");
        }
        return text.substring(start, pos);
    }

    private boolean keyword(String word) {
        skipSpace();
        int end = pos + word.length();
        if (text.startsWith(word, pos) && (end == text.length() || Character.isWhitespace(text.charAt(end)) || text.charAt(end) == '(')) {
            pos = end;
            return true;
        }
        return false;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean eat(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean eat(String s) {
        if (text.startsWith(s, pos)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!eat(c)) {
            throw error("Expected '" + c + "'");
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at " + pos + " in query: " + text);
    }

    private static final class Step {
        final boolean descendant;
        final QName qname;

        Step(boolean descendant, QName qname) {
            this.descendant = descendant;
            this.qname = qname;
        }
    }
}
