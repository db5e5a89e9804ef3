/*
 * Starts a CSV export of document properties from every QMS-preset site and returns an export ID
 * at once, while the work runs in the background. executeImpl queues a worker on a single-thread
 * executor; the worker runs as the requesting user, finds the sites and hands each one to
 * addAllRelevantNodesFromSite. That method queries the content under the site's documentLibrary
 * and turns each document into one row through getCsvProperties. Each cell comes from one
 * GetSerializable in the array built by getGetSerializables. All rows collect in one CsvBuilder,
 * which is written to a temp file that is then renamed to the final name.
 */
package com.rl.alfresco.qms.webscripts;

import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.nodecache.NodeContext;
import com.rl.alfresco.qms.repo.utils.CsvBuilder;
import com.rl.alfresco.qms.repo.utils.ResultSetUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class ExportCsvPost extends DeclarativeWebScript {

  /**
   * First %s is the user name and the second is the export GUID; for user "admin" the file is
   * "admin_export_csv_<guid>.csv". A later lookup of the exportID would need to rebuild this same
   * name.
   */
  public static final String EXPORT_CSV_filename_format = "%s_export_csv_%s.csv";
  /**
   * Rows are written under this name first, so a file with the final name only appears once the
   * whole CSV has been written.
   */
  private static final String TMP_EXPORT_CSV_filename_format = "tmp-%s_export_csv_%s.csv";

  private final static Logger logger = Logger.getLogger(ExportCsvPost.class);

  /**
   * Formats every Date cell in getCsvProperties; a SimpleDateFormat instance holds mutable state
   * while formatting.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
  /**
   * Uses the Danish locale, so the month in the title cell is a Danish month name.
   */
  private static final SimpleDateFormat titleDateFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("da", "DK"));

  /**
   * Global property key for the export directory; if it is unset, the worker falls back to
   * java.io.tmpdir.
   */
  public static final String EXPORT_DIR_PROP = "qms.dir.export";
  /**
   * Built in setServiceRegistry because the prefixed type names need the NamespaceService; it
   * stays null until that setter has run.
   */
  private String documentTypeSearch;
  /**
   * Matches site nodes whose st:sitePreset equals the QMS preset, so sites with any other preset
   * are left out of the export.
   */
  private String sitesSearch = "TYPE:\"" + SiteModel.TYPE_SITE.toString() + "\" AND @st:sitePreset:\"" + QMSModel.SITE_PRESET + "\"";

  /**
   * Has a single worker thread, so exports queued on this instance run one after another in
   * submission order.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
  private ServiceRegistry serviceRegistry;
  private Properties globalProperties;

  public void setServiceRegistry(ServiceRegistry serviceRegistry) {
    this.serviceRegistry = serviceRegistry;
    NamespaceService nss = serviceRegistry.getNamespaceService();

    // Matches cm:content and its subtypes but drops forum posts, so comment nodes stored under
    // documents produce no rows.
    documentTypeSearch = "TYPE:\"" + ContentModel.TYPE_CONTENT.toPrefixString(nss) + "\" AND NOT TYPE:\"" + ForumModel.TYPE_POST.toPrefixString(nss) + "\"";
  }

  public void setGlobalProperties(Properties globalProperties) {
    this.globalProperties = globalProperties;
  }

  public Properties getGlobalProperties() {
    return globalProperties;
  }

  @Override
  protected Map<String, Object> executeImpl(final WebScriptRequest req, Status status, Cache cache) {

    // Spawn thread to export the data.
    final String guid = GUID.generate();
    // Captured on the request thread, because the worker thread has no authentication context of
    // its own; runAs below restores this user so searches and permission checks see what the
    // requester sees.
    final String username = AuthenticationUtil.getFullyAuthenticatedUser();
    logger.info("Start CSV export - user: " + username + " - exportID: " + guid);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        logger.info("Running CSV export worker");
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>() {
          @Override
          public Object doWork() throws Exception {
            // An empty property value is returned as is and is not replaced by the temp-dir
            // fallback.
            String exportDir = getGlobalProperties().getProperty(EXPORT_DIR_PROP, System.getProperty("java.io.tmpdir"));
            File tmpExportFile = new File(exportDir, String.format(TMP_EXPORT_CSV_filename_format, username, guid));
            File exportFile = new File(exportDir, String.format(EXPORT_CSV_filename_format, username, guid));
            if (logger.isDebugEnabled()) {
              logger.debug("Export file: " + exportFile.getAbsolutePath() + " - TMP Export file: " + tmpExportFile.getAbsolutePath());
            }

            // Find the sites of the search
            SearchParameters spsites = new SearchParameters();
            spsites.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
            spsites.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);
            spsites.setQuery(sitesSearch);
            // -1 removes the result limit so every matching site is returned.
            spsites.setMaxItems(-1);

            // Header rows are added before any site is visited, and every document row is appended
            // to this one builder. The whole CSV therefore stays in memory until it is written in
            // one go.
            CsvBuilder cb = new CsvBuilder("\n", ";", "\"", " ");

            // Title row: the current date, seven empty cells, then the label.
            cb.addFields(titleDateFormat.format(new Date())).addEmptyFields(7).addField("QMS standards - Alfresco properties").newLine();
            // A spacer row made of 17 empty cells.
            cb.addEmptyFields(17).newLine();
            // These 29 headers line up one-to-one with the 29 getters from getGetSerializables.
            // Adding, removing or reordering a column means changing both lists in step.
            cb.addFields("Level 1", "Level 2", "Level 3", "Name", "Folder", "Godkender", "Godkendelsesdato", "G.version",
                    "Dok. Type", "Inaktiveret", "Inak. af", "Inak. dato", "original navn", "Ejes af", "PDF transformering",
                    "Påmindelsesdato", "Tilstand", "Skabelon", "Type", "Valid fra", "Valid til", "Valid indtil videre",
                    "Versionsinfo", "Skabt d.", "Ændret d.", "Titel", "Antal kommentarer", "Mimetype",
                    "Local Permissions").newLine();

            // This first run of the query only logs the site count and is closed right away; the
            // same parameters are queried again below to do the actual export.
            ResultSet results = serviceRegistry.getSearchService().query(spsites);
            logger.info("Number of sites: " + results.length());
            results.close();

            OutputStream fos = null;
            boolean written = false;
            
            try {
              fos = new BufferedOutputStream(new FileOutputStream(tmpExportFile));
              ResultSetUtils.ResultSetRunner handleSite = new ResultSetUtils.ResultSetRunner() {

                @Override
                public final void handleResultRow(ResultSetRow row) {
                  addAllRelevantNodesFromSite(cb, row.getNodeRef());
                }
              };

              // Each site row is passed to addAllRelevantNodesFromSite, which appends that site's
              // documents in search order.
              ResultSetUtils.HandleResultSet(serviceRegistry.getSearchService().query(spsites), handleSite);
              // Nothing reaches the file until every site has been processed, so an exception in
              // any site leaves the temp file empty.
              IOUtils.write(cb.getCsvString(), fos);
              // Set only after the write succeeded; it is the only thing that allows the rename.
              written = true;
            }
            catch (Exception e) {
              // Failures are logged and the temp file is not moved, so a GET of the exportID finds no
              // export. The HTTP response has already returned the exportID.
              logger.error(e,e);
            }
            finally {
              IOUtils.closeQuietly(fos);
            }

            try {
              if (written) {
                // Renaming only after a full write keeps a half-written CSV from ever appearing
                // under the final name.
                FileUtils.moveFile(tmpExportFile, exportFile);
              }
            }
            catch (Exception e) {
              // A failed move is ignored; the temp file is handled below
            }
            finally {
              // Debug logging decides whether a leftover temp file is kept or deleted.
              if (logger.isDebugEnabled()) {
                logger.debug("In debug-mode: Not deleting temp-file: " + tmpExportFile.getAbsolutePath());
              }
              else {
                // After a successful move the temp file no longer exists and this does nothing.
                // After a failed export or move it removes the leftover file. Debug mode keeps the
                // file for inspection.
                FileUtils.deleteQuietly(tmpExportFile);
              }
            }
            logger.info("... CSV export finished");
            return null;
          }
        }, username);
      }
    });
    
    // Returned before the worker has run; the client keeps exportID to pick up the file later.
    Map<String, Object> result = new HashMap<String, Object>(1);
    result.put("exportID", guid);
    return result;
  }

  /**
   * Appends one row per content node below the site's cm:documentLibrary at any depth, excluding
   * forum posts. The PATH clause is built from the site's own repository path, so nodes outside
   * the document library are skipped.
   */
  private void addAllRelevantNodesFromSite(CsvBuilder cb, NodeRef siteNodeRef) {
    SearchParameters sp = new SearchParameters();
    sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
    sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);
    String searchString = "PATH:\"/" + serviceRegistry.getNodeService().getPath(siteNodeRef).toPrefixString(serviceRegistry.getNamespaceService()) + "/"
            + "cm:documentLibrary"
            + "//*\""
            + " AND "
            + documentTypeSearch;

    logger.info(searchString);
    sp.setQuery(searchString);
    sp.setMaxItems(-1);
    // Rows within a site are ordered by cm:title ascending; site order comes from the site query.
    sp.addSort("@" + ContentModel.PROP_TITLE.toString(), true);
    // A single site context is shared by every row of this site.
    final NodeContext siteNc = new NodeContext(serviceRegistry.getNodeService(), siteNodeRef);

    // The getters are built once per site and reused for every document of that site.
    final GetSerializable[] serializables = getGetSerializables();

    ResultSetUtils.ResultSetRunner handleDocument = new ResultSetUtils.ResultSetRunner() {

      @Override
      public void handleResultRow(ResultSetRow row) {
        getCsvProperties(cb, siteNc, new NodeContext(serviceRegistry.getNodeService(), row.getNodeRef()), serializables);
      }
    };

    ResultSetUtils.HandleResultSet(serviceRegistry.getSearchService().query(sp), handleDocument);
  }

  private GetSerializable[] getGetSerializables() {
    return new GetSerializable[] { new CategoriesLevelGetSerializable(QMSModel.PROP_TOPIC, 2),
        new CategoriesLevelGetSerializable(QMSModel.PROP_TOPIC, 1), new CategoriesLevelGetSerializable(QMSModel.PROP_TOPIC, 0),
        new QNameGetSerializable(ContentModel.PROP_NAME), getSerializableFolderName(serviceRegistry.getNodeService()),
        new QNameGetSerializable(QMSModel.PROP_APPROVEDBY), new QNameGetSerializable(QMSModel.PROP_APPROVEDDATE),
        new QNameGetSerializable(QMSModel.PROP_APPROVEDVERSIONLABEL), new QNameGetSerializable(QMSModel.PROP_DOCUMENTTYPE),
        new QNameGetSerializable(QMSModel.PROP_INACTIVATED), new QNameGetSerializable(QMSModel.PROP_INACTIVATEDBY),
        new QNameGetSerializable(QMSModel.PROP_INACTIVATEDDATE), new QNameGetSerializable(QMSModel.PROP_ORIGINAL_NAME),
        new CategoriesGetSerializable(QMSModel.PROP_OWNEDBYUNIT), new QNameGetSerializable(QMSModel.PROP_PDFTRANSFORM),
        new QNameGetSerializable(QMSModel.PROP_REMINDERDATE), new QNameGetSerializable(QMSModel.PROP_STATE),
        new QNameGetSerializable(QMSModel.PROP_TEMPLATE), new QNameGetSerializable(QMSModel.PROP_TYPE),
        new QNameGetSerializable(QMSModel.PROP_VALIDFROM), new QNameGetSerializable(QMSModel.PROP_VALIDUNTIL),
        new QNameGetSerializable(QMSModel.PROP_VALIDUNTILFURTHERNOTICE), new QNameGetSerializable(QMSModel.PROP_VERSIONINFO),
        new QNameGetSerializable(ContentModel.PROP_CREATED), new QNameGetSerializable(ContentModel.PROP_MODIFIED),
        new QNameGetSerializable(ContentModel.PROP_TITLE), new QNameGetSerializable(ForumModel.PROP_COMMENT_COUNT, "0"),
        getSerializableMimeType(), getSerializablePermissions(serviceRegistry.getPermissionService())
    };
  }

  /**
   * Builds one CSV line for node nr, with one cell per getter in array order. The property map is
   * read once and passed to every getter so they do not each load it again. Dates use dd/MM/yyyy,
   * null becomes an empty field, and any other value uses toString, so a Boolean becomes "true" or
   * "false".
   */
  public void getCsvProperties(CsvBuilder cb, NodeContext siteNc, NodeContext nr, GetSerializable[] getters) {
    Serializable value = null;
    Map<QName, Serializable> nodeProps = nr.properties();

    for (int index = 0; index < getters.length; index++) {
      value = getters[index].get(siteNc, nr, nodeProps);
      if (value instanceof Date) {
        cb.addField(dateFormat.format((Date) value));
      }
      else if (null != value) {
        cb.addField(value.toString());
      }
      else {
        cb.addEmptyField();
      }
    }

    cb.newLine();
  }

  /**
   * Returns the cm:userName of the first association target, or "no editor" when the node has no
   * targets.
   */
  private GetSerializable getSerializableEditor(NodeService ns) {
    return new GetSerializable() {

      @Override
      public Serializable get(NodeContext siteNc, NodeContext nr, Map<QName, Serializable> propsMap) {
        Collection<NodeContext> assocs = nr.targets();
        if (null != assocs && 1 <= assocs.size()) {
          return assocs.iterator().next().getProperty(ContentModel.PROP_USERNAME);
        }
        return "no editor";
      }
    };
  }

  /**
   * Uses the site's cm:title, falling back to cm:name when the title is null or empty.
   */
  private GetSerializable getSerializableSiteTitle(NodeService ns) {
    return new GetSerializable() {

      @Override
      public Serializable get(NodeContext siteNc, NodeContext nr, Map<QName, Serializable> propsMap) {
        String result = "";
        result = (String) siteNc.getProperty(ContentModel.PROP_TITLE);
        if (StringUtils.isEmpty(result)) {
          result = (String) siteNc.getProperty(ContentModel.PROP_NAME);
        }
        return result;
      }
    };
  }

  /**
   * Builds the folder path from the site down to the document's parent. For a document in
   * documentLibrary/A of site foo, the loop adds "A/", then "documentLibrary/A/", then
   * "foo/documentLibrary/A/", and stops at the sites-type container.
   */
  private GetSerializable getSerializableFolderName(NodeService ns) {
    return new GetSerializable() {

      @Override
      public Serializable get(NodeContext siteNc, NodeContext nr, Map<QName, Serializable> propsMap) {
        NodeContext firstParent = nr.parent();
        String result = "";
        // Each step prepends the parent's name, so the walk up the tree yields a path that reads
        // from top to bottom.
        while (null != firstParent && !firstParent.type().isMatch(SiteModel.TYPE_SITES)) {
          result = firstParent.getProperty(ContentModel.PROP_NAME) + "/" + result;
          firstParent = firstParent.parent();
        }
        if (null != firstParent && !firstParent.type().isMatch(SiteModel.TYPE_SITES)) {
          result = firstParent.getProperty(ContentModel.PROP_NAME) + "/" + result;
        }
        // Drops the trailing slash: "foo/documentLibrary/A/" becomes "foo/documentLibrary/A". An
        // empty result has no slash, so lastIndexOf gives -1 and "" is returned.
        int index = result.lastIndexOf('/');
        if ((index) > 1){
            return result.substring(0, result.lastIndexOf('/'));
        }
        return "";
      }
    };
  }

  /**
   * Lists authorities that have non-inherited permissions set on the node itself. Only user,
   * guest, wildcard and group authorities count, and AddChildren entries are skipped. Each name is
   * followed by a space, and an authority with two such permissions appears twice.
   */
  private GetSerializable getSerializablePermissions(PermissionService ps) {
    return new GetSerializable() {

      @Override
      public Serializable get(NodeContext siteNc, NodeContext nr, Map<QName, Serializable> propsMap) {
        String result = "";
        for (AccessPermission ap : ps.getAllSetPermissions(nr.nodeRef)) {
          AuthorityType at = ap.getAuthorityType();
          if (!ap.isInherited()
                  && (AuthorityType.USER == at || AuthorityType.GUEST == at || AuthorityType.WILDCARD == at || AuthorityType.GROUP == at)) {
            if (!"AddChildren".equals(ap.getPermission())) {
              result = result + ap.getAuthority() + " ";
            }
          }
        }
        return result;
      }

    };
  }

  /**
   * Returns the mimetype only when cm:content is present and ContentData.hasContent is true;
   * otherwise it returns null, which gives an empty cell.
   */
  private GetSerializable getSerializableMimeType() {
    return new GetSerializable() {

      @Override
      public Serializable get(NodeContext siteNc, NodeContext nr, Map<QName, Serializable> propsMap) {
        if (propsMap.containsKey(ContentModel.PROP_CONTENT)) {
          ContentData cd = (ContentData) propsMap.get(ContentModel.PROP_CONTENT);
          if (!ContentData.hasContent(cd)) {
            return null;
          }
          return cd.getMimetype();
        }
        return null;
      }

    };
  }

  /**
   * Joins the values of several properties, in array order, with the separator. Nothing is
   * appended for absent keys, and the result is null when none of the properties is present.
   */
  class QNamesCombiningGetSerializable implements GetSerializable {

    final QName[] qns;
    final String separator;

    public QNamesCombiningGetSerializable(String separator, QName[] find) {
      super();
      this.qns = find;
      this.separator = separator;
    }

    @Override
    public Serializable get(NodeContext siteNc, NodeContext nr, Map<QName, Serializable> propsMap) {
      String result = null;
      for (int index = 0; index < qns.length; index++) {
        if (propsMap.containsKey(qns[index])) {
          Serializable value = propsMap.get(qns[index]);
          if (0 != index) {
            result = result + separator;
          }
          else {
            result = "";
          }
          result = result + value;
        }
      }
      return result;
    }

  }

  /**
   * Reads one property from the preloaded map. When it is missing or null, the fallback is
   * returned instead; the comment-count column uses "0" so documents without comments show 0
   * rather than an empty cell.
   */
  class QNameGetSerializable implements GetSerializable {

    final QName qn;
    final Serializable notFoundValue;

    public QNameGetSerializable(QName find) {
      super();
      this.qn = find;
      this.notFoundValue = null;
    }

    public QNameGetSerializable(QName find, Serializable notFoundValue) {
      super();
      this.qn = find;
      this.notFoundValue = notFoundValue;
    }

    @Override
    public Serializable get(NodeContext siteNc, NodeContext nr, Map<QName, Serializable> propsMap) {
      Serializable s = propsMap.get(qn);
      return null == s ? notFoundValue : s;
    }

  }

  /**
   * Returns the node's type QName, which getCsvProperties writes out through toString.
   */
  class TypeGetSerializable implements GetSerializable {

    final NodeService ns;

    public TypeGetSerializable(NodeService ns) {
      this.ns = ns;
    }

    public Serializable get(NodeContext siteNc, NodeContext nr, Map<QName, Serializable> propsMap) {
      return nr.type();
    }

  }

  /**
   * Reports "yes" when the node has no target of the given association, including when targets
   * returns null, and "no" when at least one exists.
   */
  class AssociationMissingGetSerializable implements GetSerializable {

    final NodeService ns;
    final QName assoc;

    public AssociationMissingGetSerializable(NodeService ns, QName assoc) {
      super();
      this.ns = ns;
      this.assoc = assoc;
    }

    public Serializable get(NodeContext siteNc, NodeContext nr, Map<QName, Serializable> propsMap) {
      Collection<NodeContext> assocs = nr.targets(assoc);
      return null != assocs && 1 <= assocs.size() ? "no" : "yes";
    }

  }

  /**
   * Marks a node with "X" when the last element of the path of any of its cm:categories matches
   * the given QName; otherwise it returns null, giving an empty cell.
   */
  class CategoryGetSerializable implements GetSerializable {

    final QName category;
    final NodeService ns;

    /**
     * Reads serviceRegistry from the enclosing instance at construction, so setServiceRegistry
     * must have run before one is created.
     */
    public CategoryGetSerializable(QName find) {
      super();
      this.ns = serviceRegistry.getNodeService();
      this.category = find;
    }

    @Override
    public Serializable get(NodeContext siteNc, NodeContext nr, Map<QName, Serializable> propsMap) {
      // If not categorized at all there is no property ContentModel.PROP_CATEGORIES
      Collection<NodeRef> categories = (Collection<NodeRef>) propsMap.get(ContentModel.PROP_CATEGORIES);
      if (null == categories) {
        return null;
      }
      Path categoryPath;
      for (NodeRef noderefCategory : categories) {
        categoryPath = ns.getPath(noderefCategory);
        if (QName.createQName(categoryPath.last().getElementString()).isMatch(category)) {
          return "X";
        }
      }
      return null;
    }

  }

  /**
   * Writes the cm:name of every category in the property as a comma-separated list. An empty
   * collection yields "", and a category without a name contributes "null".
   */
  class CategoriesGetSerializable implements GetSerializable {

    final QName categoryProp;
    final NodeService ns;

    public CategoriesGetSerializable(QName find) {
      super();
      this.ns = serviceRegistry.getNodeService();
      this.categoryProp = find;
    }

    @Override
    public Serializable get(NodeContext siteNc, NodeContext nr, Map<QName, Serializable> propsMap) {
      // If not categorized at all there is no category property
      Collection<NodeRef> categories = (Collection<NodeRef>) propsMap.get(categoryProp);
      if (null == categories) {
        return null;
      }
      String result = "";
      for (NodeRef noderefCategory : categories) {
        String name = (String) ns.getProperty(noderefCategory, ContentModel.PROP_NAME);
        result = result + name + ",";
      }
      // Guards the substring below: on an empty string, length minus one would be -1.
      if (result.isEmpty()) {
        return result;
      }
      return result.substring(0, (result.length() - 1));
    }

  }

  /**
   * Writes, for each category in the property, the name of its ancestor that many levels up. Level
   * 0 is the category itself; with level 2, category C under A/B yields "A". These columns are
   * headed Level 1 to Level 3, so level 2 is the topmost of the three.
   */
  class CategoriesLevelGetSerializable implements GetSerializable {

    final QName categoryProp;
    final int level;
    final String separator = ",";
    /**
     * Used to cut the trailing separator after the loop.
     */
    final int sepLength = separator.length();
    final NamespaceService nss;
    final NodeService ns;

    public CategoriesLevelGetSerializable(QName find, int level) {
      super();
      this.nss = serviceRegistry.getNamespaceService();
      this.ns = serviceRegistry.getNodeService();
      this.categoryProp = find;
      this.level = level;
    }

    @Override
    public Serializable get(NodeContext siteNc, NodeContext nr, Map<QName, Serializable> propsMap) {
      // If not categorized at all there is no category property
      Collection<NodeRef> categories = (Collection<NodeRef>) propsMap.get(categoryProp);
      if (null == categories) {
        return null;
      }
      String result = "";
      int returnLength;
      QName type;
      for (NodeRef noderefCategory : categories) {
        // Each step moves to the primary parent; the walk ends early when there is no parent.
        for (int l = 0; level > l; l++) {
          noderefCategory = ns.getPrimaryParent(noderefCategory).getParentRef();
          if (null == noderefCategory) {
            break;
          }
          type = ns.getType(noderefCategory);
          // Climbing past the top of the category tree reaches a node that is not cm:category.
          // Nulling the reference then makes the cell read "(NOT DEFINED)" instead of showing a
          // non-category name.
          if (!ContentModel.TYPE_CATEGORY.isMatch(type)) {
            noderefCategory = null;
            break;
          }
        }
        // Finished the path as asked for
        String name;
        if (null == noderefCategory) {
          name = "(NOT DEFINED)";
        }
        else {
          name = (String) ns.getProperty(noderefCategory, ContentModel.PROP_NAME);
        }
        result = result
                + (null != name ? name : "(NO NAME)")
                + separator;
      }
      // Strips the final separator: "A,B," has length 4, so 3 characters remain, giving "A,B". An
      // empty collection yields -1, so it reads "(NO CATEGORIES)". A single category with an empty
      // name yields "," and 0, so it reads the same.
      returnLength = result.length() - sepLength;
      if (0 < returnLength) {
        return result.substring(0, returnLength);
      }
      else {
        return "(NO CATEGORIES)";
      }
    }

  }

  /**
   * Always returns null, which getCsvProperties writes as an empty field.
   */
  class NullValued implements GetSerializable {

    @Override
    public Serializable get(NodeContext siteNc, NodeContext nr, Map<QName, Serializable> propsMap) {
      return null;
    }

  }

  /**
   * Supplies one CSV cell. Its arguments are the site being exported, the document node, and that
   * document's properties already loaded once per row. A Date return is formatted as a date, null
   * becomes an empty field, and anything else is written with toString.
   */
  interface GetSerializable {

    public Serializable get(NodeContext siteNc, NodeContext nr, Map<QName, Serializable> propsMap);
  }

}
