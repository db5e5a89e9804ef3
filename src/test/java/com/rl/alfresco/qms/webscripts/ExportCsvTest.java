package com.rl.alfresco.qms.webscripts;

import static com.rl.alfresco.qms.HostTestSupport.asUser;
import static com.rl.alfresco.qms.HostTestSupport.bean;
import static com.rl.alfresco.qms.HostTestSupport.createPerson;
import static com.rl.alfresco.qms.HostTestSupport.ctx;
import static com.rl.alfresco.qms.HostTestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.host.RepositorySkeleton;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.repo.web.scripts.MemoryWebScriptResponse;
import org.alfresco.repo.web.scripts.WebScriptRunner;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.QName;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.comments.CommentingService;

/** The CSV export web scripts, run by URL as the host dispatches them. */
class ExportCsvTest {
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    private static NodeService nodeService;
    private static String user;
    private static String q1;
    private static String q2;
    private static String other;

    @BeforeAll
    static void sites() {
        nodeService = bean("NodeService", NodeService.class);
        user = unique("exporter");
        createPerson(user, "Ex", "Porter", "ex@example.com");
        q1 = unique("exp-q1");
        q2 = unique("exp-q2");
        other = unique("exp-other");
        PermissionService permissions = bean("PermissionService", PermissionService.class);
        asUser(AuthenticationUtil.getSystemUserName(), () -> {
            NodeRef root = node(nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), ContentModel.ASSOC_CHILDREN,
                    ContentModel.TYPE_FOLDER, unique("categories"), new HashMap<>());
            NodeRef procedures = node(node(root, ContentModel.TYPE_CATEGORY, "Quality"), ContentModel.TYPE_CATEGORY, "Procedures");
            NodeRef audit = node(procedures, ContentModel.TYPE_CATEGORY, "Audit");

            NodeRef policies = node(site(q1, "rplp-qms-preset"), ContentModel.TYPE_FOLDER, "Policies");
            permissions.setPermission(policies, "dora", "Read", true);
            NodeRef alpha = doc(policies, "z-alpha.pdf", "Alpha", "application/pdf", procedures);
            nodeService.addAspect(alpha, QMSModel.ASPECT_APPROVED, Map.of(QMSModel.PROP_APPROVEDBY, "admin",
                    QMSModel.PROP_APPROVEDDATE, new GregorianCalendar(2024, 2, 5).getTime(), QMSModel.PROP_APPROVEDVERSIONLABEL, "1.0"));
            permissions.setPermission(alpha, user, "Read", true);
            permissions.setPermission(alpha, "GROUP_auditors", "Write", true);
            permissions.setPermission(alpha, "carl", "AddChildren", true);
            CommentingService comments = bean("qms.commentingService", CommentingService.class);
            comments.addComment(alpha, CommentingService.CommentType.CREATION);
            comments.addComment(alpha, "Aaa comment");
            doc(node(policies, ContentModel.TYPE_FOLDER, "Sub"), "a-beta.docx", "Beta", DOCX, audit);
            doc(nodeService.getPrimaryParent(policies).getParentRef(), "m-gamma.txt", "Gamma", "text/plain", null);
            doc(node(site(q2, "rplp-qms-preset"), ContentModel.TYPE_FOLDER, "F"), "delta.txt", "Delta", "text/plain", audit);
            doc(node(site(other, "site-dashboard"), ContentModel.TYPE_FOLDER, "F"), "epsilon.txt", "Epsilon", "text/plain", audit);
            return null;
        });
    }

    @Test
    void getAnswersTheCsvOfTheQmsSitesDocuments() {
        MemoryWebScriptResponse res = asUser(user, () -> WebScriptRunner.run(ctx(), "GET", "/qms/export/csv"));
        assertEquals(200, res.getStatus());
        assertEquals("text/csv", res.getContentType());
        List<List<String>> lines = parse(res.getContentAsString());
        assertEquals(new SimpleDateFormat("dd MMMM yyyy", new Locale("da", "DK")).format(new Date()), lines.get(0).get(0));
        assertEquals("QMS standards - Alfresco properties", lines.get(0).get(8));
        assertEquals(Collections.nCopies(17, " "), lines.get(1));
        assertEquals(29, lines.get(2).size());
        assertEquals(List.of("Level 1", "Level 2", "Level 3", "Name", "Folder"), lines.get(2).subList(0, 5));
        assertEquals("Local Permissions", lines.get(2).get(28));

        List<List<String>> rows = rows(lines, q1);
        assertEquals(List.of("z-alpha.pdf", "a-beta.docx", "m-gamma.txt"), rows.stream().map(r -> r.get(3)).toList());
        List<String> alpha = rows.get(0);
        assertEquals(List.of(q1 + "/documentLibrary/Policies", "admin", "05/03/2024", "1.0"), alpha.subList(4, 8));
        assertEquals(List.of("Alpha", "2", "application/pdf", user + " GROUP_auditors "), alpha.subList(25, 29));
        List<String> beta = rows.get(1);
        assertEquals(List.of("Quality", "Procedures", "Audit"), beta.subList(0, 3));
        assertEquals(List.of(q1 + "/documentLibrary/Policies/Sub"), beta.subList(4, 5));
        assertEquals(List.of("Beta", "0", DOCX, ""), beta.subList(25, 29));
        assertEquals(q1 + "/documentLibrary", rows.get(2).get(4));
        assertEquals(1, rows(lines, q2).size());
        assertEquals(0, rows(lines, other).size());
    }

    @Test
    void postWritesTheExportInTheBackgroundAndGetServesIt() throws Exception {
        MemoryWebScriptResponse post = asUser(user, () -> WebScriptRunner.run(ctx(), "POST", "/qms/export/csv"));
        assertEquals("application/json", post.getContentType());
        Matcher json = Pattern.compile("\\{\"exportID\": \"([-\\w]+)\"}\\s*").matcher(post.getContentAsString());
        assertTrue(json.matches(), post.getContentAsString());
        String id = json.group(1);

        File file = new File(exportDir(), user + "_export_csv_" + id + ".csv");
        file.deleteOnExit();
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        List<List<String>> written = parse(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        List<List<String>> direct = parse(asUser(user, () -> WebScriptRunner.run(ctx(), "GET", "/qms/export/csv")).getContentAsString());
        assertEquals(direct.subList(0, 3), written.subList(0, 3));
        List<List<String>> rows = rows(written, q1);
        assertEquals(List.of("(NOT DEFINED)", "Quality", "Procedures"), rows.get(0).subList(0, 3));
        for (int i = 0; i < 3; i++) {
            assertEquals(rows(direct, q1).get(i).subList(1, 29), rows.get(i).subList(1, 29));
        }
        assertEquals(rows(direct, q2), rows(written, q2));
        assertEquals(0, rows(written, other).size());

        MemoryWebScriptResponse get = asUser(user, () -> WebScriptRunner.run(ctx(), "GET", "/qms/export/csv/" + id));
        assertEquals("text/csv", get.getContentType());
        assertEquals("attachment; filename=" + file.getName(), get.getHeader("Content-Disposition"));
        assertEquals(Files.readString(file.toPath(), StandardCharsets.UTF_8), get.getContentAsString());
    }

    @Test
    void postOfAFailedExportLeavesNoFileForTheGet() throws Exception {
        NodeRef broken = asUser(AuthenticationUtil.getSystemUserName(), () -> {
            NodeRef gone = node(node(site(unique("exp-q3"), "rplp-qms-preset"), ContentModel.TYPE_FOLDER, "F"), ContentModel.TYPE_CATEGORY, "Gone");
            NodeRef doc = doc(nodeService.getPrimaryParent(gone).getParentRef(), "broken.txt", "Broken", "text/plain", gone);
            nodeService.deleteNode(gone);
            return doc;
        });
        try {
            String id = asUser(user, () -> WebScriptRunner.run(ctx(), "POST", "/qms/export/csv")).getContentAsString().split("\"")[3];
            Field executor = ExportCsvPost.class.getDeclaredField("executor");
            executor.setAccessible(true);
            ((ExecutorService) executor.get(bean("webscript.com.rl.alfresco.qms.export-csv.post", ExportCsvPost.class))).submit(() -> null).get();
            new File(exportDir(), user + "_export_csv_" + id + ".csv").deleteOnExit();
            assertEquals(404, asUser(user, () -> WebScriptRunner.run(ctx(), "GET", "/qms/export/csv/" + id)).getStatus());
        } finally {
            asUser(AuthenticationUtil.getSystemUserName(), () -> { nodeService.deleteNode(broken); return null; });
        }
    }

    @Test
    void getOfAnotherUsersUnknownOrEscapingIdIsNotFound() throws Exception {
        for (String id : List.of("mine", "..")) {
            File file = new File(exportDir(), user + "_export_csv_" + id + ".csv");
            Files.writeString(file.toPath(), id);
            file.deleteOnExit();
        }
        assertEquals(200, asUser(user, () -> WebScriptRunner.run(ctx(), "GET", "/qms/export/csv/mine")).getStatus());
        assertEquals(404, asUser("admin", () -> WebScriptRunner.run(ctx(), "GET", "/qms/export/csv/mine")).getStatus());
        assertEquals(404, asUser(user, () -> WebScriptRunner.run(ctx(), "GET", "/qms/export/csv/" + unique("none"))).getStatus());
        assertEquals(404, asUser(user, () -> WebScriptRunner.run(ctx(), "GET", "/qms/export/csv/..")).getStatus());
    }

    private static String exportDir() {
        return bean("global-properties", Properties.class).getProperty("qms.dir.export", System.getProperty("java.io.tmpdir"));
    }

    /** The lines of a ';'-separated CSV whose fields are all quoted. */
    private static List<List<String>> parse(String csv) {
        List<List<String>> lines = new ArrayList<>();
        for (String line : csv.split("\n")) {
            lines.add(Arrays.stream(line.split(";", -1)).map(f -> f.substring(1, f.length() - 1)).toList());
        }
        return lines;
    }

    private static List<List<String>> rows(List<List<String>> lines, String site) {
        return lines.subList(3, lines.size()).stream().filter(l -> l.get(4).startsWith(site + "/")).toList();
    }

    private static NodeRef site(String shortName, String preset) {
        NodeRef sites = nodeService.getChildByName(bean("host.repositorySkeleton", RepositorySkeleton.class).getCompanyHome(),
                ContentModel.ASSOC_CONTAINS, "Sites");
        NodeRef site = nodeService.createNode(sites, ContentModel.ASSOC_CONTAINS, QName.createQName(ContentModel.CM, shortName),
                SiteModel.TYPE_SITE, Map.of(ContentModel.PROP_NAME, shortName, SiteModel.PROP_SITE_PRESET, preset)).getChildRef();
        return nodeService.createNode(site, ContentModel.ASSOC_CONTAINS, RepositorySkeleton.ASSOC_DOCUMENT_LIBRARY,
                ContentModel.TYPE_FOLDER, Map.of(ContentModel.PROP_NAME, "documentLibrary")).getChildRef();
    }

    private static NodeRef node(NodeRef parent, QName type, String name) {
        return node(parent, ContentModel.ASSOC_CONTAINS, type, name, new HashMap<>());
    }

    private static NodeRef node(NodeRef parent, QName assoc, QName type, String name, Map<QName, Serializable> props) {
        props.put(ContentModel.PROP_NAME, name);
        return nodeService.createNode(parent, assoc, QName.createQName(ContentModel.CM, name), type, props).getChildRef();
    }

    /** A document with content, classified by the category in cm:categories and qms:topic. */
    private static NodeRef doc(NodeRef folder, String name, String title, String mimetype, NodeRef category) {
        Map<QName, Serializable> props = new HashMap<>();
        props.put(ContentModel.PROP_TITLE, title);
        if (category != null) {
            props.put(ContentModel.PROP_CATEGORIES, new ArrayList<>(List.of(category)));
            props.put(QMSModel.PROP_TOPIC, new ArrayList<>(List.of(category)));
        }
        NodeRef doc = node(folder, ContentModel.ASSOC_CONTAINS, ContentModel.TYPE_CONTENT, name, props);
        ContentWriter writer = bean("ContentService", ContentService.class).getWriter(doc, ContentModel.PROP_CONTENT, true);
        writer.setMimetype(mimetype);
        writer.putContent("text of " + name);
        return doc;
    }
}
