package com.rl.alfresco.qms.model;

import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Constants related to content model relating to custom metadata extraction for this model.
 * Properties, aspects, model information etc. should be defined in {@link QMSModel}.
 * @see QMSModel
 */
public interface MetadataConstants {

	/*
	 * Derived properties - this properties are only derived values
	 */	
	/**
	 * enum representing qms:version-info property for qms:document and subtypes
	 * Property must be set by the application.
	 */
	public static enum PROP_VERSIONINFO {
		/**
		 * The key is resolved through I18NUtil on every getValue call, so the text follows the
		 * locale of the calling thread.
		 */
		NEW ("qms.version-info.new-document");
		
		final String value;
		
		PROP_VERSIONINFO(String value) {
			this.value = value;
		}
		
		public String getValue(){
			return I18NUtil.getMessage(value);
		}
	}
	
	/**
	 * enum representing the status values (as message keys) for qms:document and subtypes
	 * Property must be set by the application.
	 */
	public static enum PROP_STATUS {
		
		NEW ("qms.status.new"),
		WORK_IN_PROGRESS ("qms.status.work.in.progress"),
		ON_REVIEW("qms.status.on.review"),
		REVIEWED("qms.status.reviewed"),
		WAIT_FOR_APPROVAL("qms.status.waiting.for.approval"),
		APPROVED("qms.status.approved"),
		INACTIVE("qms.status.inactive");


		final String value;
		
		PROP_STATUS(String value) {
			this.value = value;
		}
		
		/**
		 * Returns the raw message key, not localized text, unlike PROP_VERSIONINFO.getValue.
		 */
		public String getValue(){
			return value;
		}
		
		/**
		 * Matches the constant name, not the message key, ignoring case: "work_in_progress" gives
		 * WORK_IN_PROGRESS. Returns null when nothing matches, including for a null id.
		 */
		public static PROP_STATUS findById (String id) {
			for(PROP_STATUS type : PROP_STATUS.values()) {
				if (type.toString().equalsIgnoreCase(id)){
					return type;
				}
			}
			return null;
		}	
	}


}
