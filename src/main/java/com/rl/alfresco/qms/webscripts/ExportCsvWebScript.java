/*
 * Builds a semicolon-delimited CSV report of the document-library content of every site whose
 * preset is the QMS preset, and puts it in the web script model. executeImpl writes a title row, a
 * spacer row and a header row, queries for the sites, and then runs one path query per site. For
 * each document found, getCsvProperties asks each getter in a fixed array for one column value and
 * formats it. The getters are small GetSerializable objects that read either the node's property
 * map or the node and permission services. setServiceRegistry must run before any request, because
 * it supplies both the services and the document type query.
 */
package com.rl.alfresco.qms.webscripts;

import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.utils.CsvBuilder;
import com.rl.alfresco.qms.repo.utils.ResultSetUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.AssociationRef;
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
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * Exports the properties of the documents in the document libraries of all
 * QMS sites as CSV data in the model.
*/
public class ExportCsvWebScript extends DeclarativeWebScript
{
	/**
	 * Produces one CSV cell for a node. The property map is passed in so that every getter in a
	 * row shares a single getProperties call.
	 */
	interface GetSerializable
	{
		public Serializable get(final NodeRef nr, final Map< QName,Serializable> propsMap);
	}
	
    private static final Logger logger = Logger.getLogger(ExportCsvWebScript.class);

	/**
	 * Dates are formatted with dkDateFormat in data cells, and with titleDateFormat only in the
	 * title row. FastDateFormat instances are thread-safe, so they can be shared static fields.
	 */
	private final static FastDateFormat dkDateFormat = FastDateFormat.getInstance("dd/MM/yyyy");
	private final static FastDateFormat titleDateFormat = FastDateFormat.getInstance("dd MMMM yyyy", new Locale("da","DK"));

	/**
	 * Set only in setServiceRegistry, because turning the QNames into prefix strings needs the
	 * NamespaceService.
	 */
	private String documentTypeSearch;

    public void setServiceRegistry(ServiceRegistry serviceRegistry) 
    {
        this.serviceRegistry = serviceRegistry;
        
        final NamespaceService nss = serviceRegistry.getNamespaceService();
        
        // Matches cm:content nodes but excludes forum posts. Posts are a subtype of content, so
        // comments would otherwise be exported as documents.
        documentTypeSearch = new StringBuilder()
			.append("TYPE:\"").append(ContentModel.TYPE_CONTENT.toPrefixString(nss))
			.append("\" AND NOT TYPE:\"").append(ForumModel.TYPE_POST.toPrefixString(nss)).append('\"')
			.toString();
		
	}
    /**
     * Uses the site type's full QName string rather than a prefixed name, so it can be built at
     * field initialisation without a NamespaceService.
     */
    private String sitesSearch = 
			new StringBuilder().append("TYPE:\"").append(SiteModel.TYPE_SITE.toString())
					.append("\" AND @st:sitePreset:\"").append(QMSModel.SITE_PRESET)
					.append('\"').toString();

	private ServiceRegistry serviceRegistry;

	@Override
	protected Map<String, Object> executeImpl(final WebScriptRequest req,
			final Status status, final Cache cache) 
	{				
		final SearchParameters spsites = new SearchParameters();

		spsites.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
		spsites.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);
		spsites.setQuery(sitesSearch);
		// -1 lifts the result limit so that every QMS site is listed.
		spsites.setMaxItems(-1);
		
		
		
		/*
		 * Find all sites and the list all its documents 
		 * in the "Document library" 
		 */
		final CsvBuilder cb = new CsvBuilder("\n", ";", "\"", " ");
				
		
		// The header labels must stay in the same order as the array from getGetSerializables.
		// There are 29 labels and 29 getters, one column each.
		cb.addFields(new String[]{titleDateFormat.format(new Date())}).addEmptyFields(7).addField("QMS standards - Alfresco properties").newLine()
			.addEmptyFields(17).newLine()
			.addFields(
					new String[]{
						"Level 1",
						"Level 2",
						"Level 3",
						"Name",
						"Folder",
						"Godkender",
						"Godkendelsesdato",
						"G.version",
						"Dok. Type",
						"Inaktiveret",
						"Inak. af",
						"Inak. dato",
						"original navn",						
						"Ejes af",
						"PDF transformering",
						"Påmindelsesdato",
						"Tilstand",
						"Skabelon",
						"Type",
						"Valid fra",
						"Valid til",
						"Valid indtil videre",
						"Versionsinfo",
						"Skabt d.",
						"Ændret d.",
						"Titel",
						"Antal kommentarer",
						"Mimetype",
						"Local Permissions"
						}).newLine();
		
		ResultSet results = null;
		try
		{
			// Each site row triggers a separate document query. Every row for every site is
			// appended to the same CsvBuilder, so the output is ordered by site first.
			results = this.serviceRegistry.getSearchService().query(spsites);
			
			logger.info("Nunmber of sites: " + results.length());
			
			for ( final ResultSetRow row : results)
			{
				addAllRelevantNodesFromSite(cb, row.getNodeRef());
			}
		}
		finally
		{
			// results stays null if query throws, so the guard stops close from hiding that
			// exception.
			if ( null != results )
			{
				results.close();
			}
		}

		
		// The model holds only the CSV text, under the key "cvsdata".
		final Map<String, Object> model = new HashMap<String, Object>(1);
		
		model.put("cvsdata", cb.getCsvString());

		return model;
	}

    private void addAllRelevantNodesFromSite(final CsvBuilder cb, final NodeRef siteNodeRef) 
    {
        final SearchParameters sp = new SearchParameters();
        sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);

        final String searchString = new StringBuilder()
        	.append("PATH:\"/").append(this.serviceRegistry.getNodeService().getPath(siteNodeRef).toPrefixString(this.serviceRegistry.getNamespaceService())).append("/")
        	.append("cm").append(":").append("documentLibrary").append("//*\"")
        	.append(" AND ")
        	.append(documentTypeSearch)
        	.toString();
        logger.info(searchString);
        sp.setQuery(searchString);
        sp.setMaxItems(-1);
        
        sp.addSort("@" + ContentModel.PROP_TITLE.toString(), true);
        
        final ResultSetUtils.ResultSetRunner handleDocument = new ResultSetUtils.ResultSetRunner() 
		{
        	// Initialised once, when the runner is created, so a single getter array is reused for
        	// every row of this site.
        	final GetSerializable[] getters = getGetSerializables();
        	
			@Override
			public void handleResultRow(final ResultSetRow row) 
			{
				getCsvProperties(cb, row.getNodeRef(), getters);
			}
		};
		
		ResultSetUtils.HandleResultSet(this.serviceRegistry.getSearchService().query(sp), handleDocument);
    }

    private GetSerializable[] getGetSerializables()
	{
    	return new GetSerializable[]
		{
			new CategoriesLevelGetSerializable(ContentModel.PROP_CATEGORIES, 2),
			new CategoriesLevelGetSerializable(ContentModel.PROP_CATEGORIES, 1),
			new CategoriesLevelGetSerializable(ContentModel.PROP_CATEGORIES, 0),
			new QNameGetSerializable(ContentModel.PROP_NAME),
			getSerializableFolderName(this.serviceRegistry.getNodeService()),
			new QNameGetSerializable(QMSModel.PROP_APPROVEDBY),
			new QNameGetSerializable(QMSModel.PROP_APPROVEDDATE),
			new QNameGetSerializable(QMSModel.PROP_APPROVEDVERSIONLABEL),
			new QNameGetSerializable(QMSModel.PROP_DOCUMENTTYPE),
			new QNameGetSerializable(QMSModel.PROP_INACTIVATED),
			new QNameGetSerializable(QMSModel.PROP_INACTIVATEDBY),
			new QNameGetSerializable(QMSModel.PROP_INACTIVATEDDATE),
			new QNameGetSerializable(QMSModel.PROP_ORIGINAL_NAME),
			new CategoriesGetSerializable(QMSModel.PROP_OWNEDBYUNIT),
			new QNameGetSerializable(QMSModel.PROP_PDFTRANSFORM),
			new QNameGetSerializable(QMSModel.PROP_REMINDERDATE),
			new QNameGetSerializable(QMSModel.PROP_STATE),
			new QNameGetSerializable(QMSModel.PROP_TEMPLATE),
			new QNameGetSerializable(QMSModel.PROP_TYPE),
			new QNameGetSerializable(QMSModel.PROP_VALIDFROM),
			new QNameGetSerializable(QMSModel.PROP_VALIDUNTIL),
			new QNameGetSerializable(QMSModel.PROP_VALIDUNTILFURTHERNOTICE),
			new QNameGetSerializable(QMSModel.PROP_VERSIONINFO),
			new QNameGetSerializable(ContentModel.PROP_CREATED),
			new QNameGetSerializable(ContentModel.PROP_MODIFIED),
			new QNameGetSerializable(ContentModel.PROP_TITLE),
			new QNameGetSerializable(ForumModel.PROP_COMMENT_COUNT, "0"),
			getSerializableMimeType(),
			getSerializablePermissions(this.serviceRegistry.getPermissionService())	
		};
	}

	/**
	 * Writes one CSV row per node. A Date is formatted as dd/MM/yyyy, a null becomes an empty
	 * field, and any other value uses toString. Getters that return collections therefore appear
	 * in their toString form.
	 */
	public void getCsvProperties(final CsvBuilder cb, final NodeRef nr, final GetSerializable[] getters) 
	{
		Map<QName, Serializable> nodeProps = serviceRegistry.getNodeService().getProperties(nr);

		
		for ( int index = 0; index < getters.length; index++ )
		{
			Serializable value = getters[index].get(nr, nodeProps);
		
			if ( value instanceof Date )
			{
				cb.addField(dkDateFormat.format(((Date)value)));
			}
			else if ( null != value )
			{
				cb.addField(value.toString());
			}
			else
			{
				cb.addEmptyField();
			}
		}
		
		cb.newLine();
	}
	
	/**
	 * Reads the username property of the first target association's node, and returns "no editor"
	 * if the node has no target associations.
	 */
	private GetSerializable getSerializableEditor(final NodeService ns)
	{
		return new GetSerializable() 
		{			
			@Override
			public Serializable get(final NodeRef nr, final Map<QName, Serializable> propsMap) 
			{
				final List<AssociationRef> assocs = ns.getTargetAssocs(nr, null);

				if ( null != assocs && 1 <= assocs.size() )
				{
					final NodeRef targetRef = assocs.get(0).getTargetRef();
					
					// Editor
					return ns.getProperty(targetRef, ContentModel.PROP_USERNAME);
				}
				
				return "no editor";
			}
		};
	}

	/**
	 * Builds the path of folder names between the document and the nearest ancestor of type
	 * st:sites, excluding both ends. For example, parents F, then L, then site S, then a st:sites
	 * node give "S/L/F/" while walking, and "S/L/F" once the trailing slash is removed.
	 */
	private GetSerializable getSerializableFolderName(final NodeService ns) 
	{
		return new GetSerializable() 
		{			
			@Override
			public Serializable get(final NodeRef nr, final Map<QName, Serializable> propsMap) 
			{
				NodeRef firstParent = ns.getPrimaryParent(nr).getParentRef();
				
				String result = "";
				
				// do while firstParent != sites
				while ( null != firstParent && !ns.getType(firstParent).isMatch(SiteModel.TYPE_SITES)) 
				{
					// Accumulate the name
					result = ns.getProperty(firstParent,ContentModel.PROP_NAME) + "/" + result;
					firstParent = ns.getPrimaryParent(firstParent).getParentRef();
				}
				
				if ( null != firstParent && !ns.getType(firstParent).isMatch(SiteModel.TYPE_SITES))
				{
					result = ns.getProperty(firstParent,ContentModel.PROP_NAME) + "/" + result;
				}
				
				// Remove last /
				final int index = result.lastIndexOf('/');
				
				// If no name was collected, the result is "" and lastIndexOf returns -1, so "" is
				// returned.
				if ( 1 < index )
				{
					return result.substring(0, result.lastIndexOf('/'));
				}
				else
				{
					return "";
				}
			}
		};
	}

	/**
	 * Lists, separated by spaces, the authorities that have permissions set directly on the node,
	 * for user, guest, wildcard and group authorities. Inherited entries and AddChildren entries
	 * are left out. An authority appears once per matching permission entry, and the list keeps a
	 * trailing space.
	 */
	private GetSerializable getSerializablePermissions( final PermissionService ps)
	{
		return new GetSerializable() 
		{			
			@Override
			public Serializable get(final NodeRef nr, final Map<QName, Serializable> propsMap) 
			{
				String result = "";
							
				for ( final AccessPermission ap : ps.getAllSetPermissions(nr))
				{
					final AuthorityType at = ap.getAuthorityType();		
					
					if ( !ap.isInherited() && 
						(AuthorityType.USER == at || 	
						 AuthorityType.GUEST == at ||
						 AuthorityType.WILDCARD == at ||
						 AuthorityType.GROUP == at) && 
						 !"AddChildren".equals(ap.getPermission()))
					{
						result = result + ap.getAuthority()+" ";
					}
				}
				
				return result;
			}
		};
	}
	/**
	 * Returns null, and so an empty cell, when there is no cm:content property or ContentData
	 * reports no content. Otherwise it returns the stored mimetype.
	 */
	private GetSerializable getSerializableMimeType()
	{
		return new GetSerializable() 
		{			
			@Override
			public Serializable get(final NodeRef nr, final Map<QName, Serializable> propsMap) 
			{
				if ( propsMap.containsKey(ContentModel.PROP_CONTENT))
				{
					ContentData cd = (ContentData) propsMap.get(ContentModel.PROP_CONTENT);
					if ( !ContentData.hasContent(cd))
					{
						return null;
					}
					
					return cd.getMimetype();
				}
				
				return null;
			}
		};
	}
	
	/**
	 * Joins the values of the properties in qns that are present, placing separator between them.
	 */
	class QNamesCombiningGetSerializable implements GetSerializable
	{
		final QName[] qns;
		final String separator;
		
		public QNamesCombiningGetSerializable(final String separator, final QName[] find)
		{
			this.qns = find;
			this.separator = separator;
		}
		
		@Override
		public Serializable get(NodeRef nr, Map<QName, Serializable> propsMap) 
		{
			String result = null;
		
			// result is reset to "" only when the first QName is present. A later present value is
			// appended after the separator.
			for ( int index = 0; index < this.qns.length; index++ )
			{
				if ( propsMap.containsKey(this.qns[index] ))
				{
					final Serializable value = propsMap.get(this.qns[index]);
					
					if ( 0 != index )
					{
						result = result + this.separator;
					}
					else
					{
						result = "";
					}
					
					result = result + value;
				}
			}
			
			return result;
		}
		
	}
	
	/**
	 * Reads one property straight from the map. A missing key and a null value both give
	 * notFoundValue. That value is null by default, and "0" for the comment count, so that column
	 * shows 0 rather than an empty field.
	 */
	class QNameGetSerializable implements GetSerializable
	{
		final QName qn;
		final Serializable notFoundValue;
		
		public QNameGetSerializable(final QName find)
		{
			this.qn = find;			
			this.notFoundValue = null;
		}

		public QNameGetSerializable(final QName find, final Serializable notFoundValue)
		{
			this.qn = find;	
			this.notFoundValue = notFoundValue;
		}

		@Override
		public Serializable get(NodeRef nr, Map<QName, Serializable> propsMap) 
		{
			Serializable s = propsMap.get(this.qn);
			
			return null == s ? this.notFoundValue: s;
		}
	}
	
	/**
	 * Always returns null, which getCsvProperties writes as an empty field.
	 */
	class NullValued implements GetSerializable
	{
		@Override
		public Serializable get(final NodeRef nr, final Map<QName, Serializable> propsMap) 
		{
			return null;
		}
	}
	
	/**
	 * Returns the local name of the node's type without its namespace, for example "content" for
	 * cm:content.
	 */
	class TypeGetSerializable implements GetSerializable
	{
		final NodeService ns;
		
		public TypeGetSerializable(final NodeService ns)
		{
			this.ns = ns;
		}

		@Override
		public Serializable get(NodeRef nr, Map<QName, Serializable> propsMap) 
		{
			final QName typeQName = this.ns.getType(nr);
			return typeQName.getLocalName();
		}
	}
	
	/**
	 * The answer is inverted: "yes" means the node has no target associations of type assoc, and
	 * "no" means it has at least one.
	 */
	class AssociationMissingGetSerializable implements GetSerializable
	{
		final NodeService ns;
		final QName assoc;
		
		public AssociationMissingGetSerializable(final NodeService ns, final QName assoc)
		{
			this.ns = ns;
			this.assoc = assoc;
		}

		@Override
		public Serializable get(NodeRef nr, Map<QName, Serializable> propsMap) 
		{
			final List<AssociationRef> assocs = this.ns.getTargetAssocs(nr, this.assoc);

			if ( null != assocs && 1 <= assocs.size() )
			{
				return "no";
			}
			else
			{
				return "yes";
			}
		}
	}
	
	/**
	 * Returns "X" if the last path element of any of the node's cm:categories matches the given
	 * QName. Otherwise it returns null, including when the node has no categories.
	 */
	class CategoryGetSerializable implements GetSerializable
	{
		final QName category;
		
		public CategoryGetSerializable(final QName find)
		{
			this.category = find;
		}

		@Override
		public Serializable get(NodeRef nr, Map<QName, Serializable> propsMap) 
		{
			Collection<NodeRef> categories = (Collection<NodeRef>) propsMap.get(ContentModel.PROP_CATEGORIES);
			
			if ( null == categories )
			{
				return null;
			}
			else
			{
				for ( NodeRef noderefCategory : categories )
				{
					Path categoryPath = serviceRegistry.getNodeService().getPath(noderefCategory);
					
					if ( QName.createQName(categoryPath.last().getElementString()).isMatch(this.category))
					{
						return "X";
					}
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Joins the cm:name of each category in the given property with commas. The result is null if
	 * the property is absent and "" if the collection is empty.
	 */
	class CategoriesGetSerializable implements GetSerializable
	{
		final QName categoryProp;
		
		public CategoriesGetSerializable(final QName find)
		{
			this.categoryProp = find;
		}

		@Override
		public Serializable get(NodeRef nr, Map<QName, Serializable> propsMap) 
		{
			Collection<NodeRef> categories = (Collection<NodeRef>) propsMap.get(this.categoryProp);
			
			if ( null == categories )
			{
				return null;
			}
			else
			{
				String result = "";
				
				for ( NodeRef noderefCategory : categories )
				{
					String name = (String)serviceRegistry.getNodeService().getProperty(noderefCategory, ContentModel.PROP_NAME);
					
					result = result +name+",";
				}
				
				// Remove the trailing separator, if any
				return result.isEmpty() ? result : result.substring(0, result.length() -1);
			}
		}
	}

	/**
	 * Replaces each category with its ancestor level steps up the primary-parent chain, then joins
	 * those names with commas. For example, category C under B under A gives A at level 2, B at
	 * level 1 and C at level 0. That is why levels 2, 1 and 0 fill the "Level 1", "Level 2" and
	 * "Level 3" columns.
	 */
	class CategoriesLevelGetSerializable implements GetSerializable
	{
		final QName categoryProp;
		final int level;
		final String separator = ",";
		
		public CategoriesLevelGetSerializable(final QName find, final int level)
		{
			this.categoryProp = find;
			this.level = level;
		}

		@Override
		public Serializable get(NodeRef nr, Map<QName, Serializable> propsMap) 
		{
			Collection<NodeRef> categories = (Collection<NodeRef>) propsMap.get(this.categoryProp);
			
			if ( null == categories )
			{
				return null;
			}
			else
			{
				String result = "";
				
				for ( NodeRef noderefCategory : categories )
				{
					// The loop variable overwrites noderefCategory. This affects only the current
					// iteration's copy of the reference, not the collection.
					for ( int l = 0; this.level > l; l++)
					{
						noderefCategory = serviceRegistry.getNodeService().getPrimaryParent(noderefCategory).getParentRef();
					}
					
					String name = (String)serviceRegistry.getNodeService().getProperty(noderefCategory, ContentModel.PROP_NAME);
					
					result = result +name+",";
				}
				
				// Remove the trailing separator, if any
				return result.isEmpty() ? result : result.substring(0, result.length() - this.separator.length());
			}
		}
	}
}
