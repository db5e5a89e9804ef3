package com.rl.alfresco.qms.repo.workflow;

/**
 * Interface for QMS actions on workflow instances
 */
public interface WorkflowInstanceFacade {
    
    /**
     * The constant names are the strings that findById accepts, so renaming a constant changes
     * which type ids match.
     */
    public enum InstanceType {
        APPROVE,
        REVIEW,
        COMMENT,
        INVITE_COLLABORATOR,
        INACTIVATE;
        
        /**
         * Static utility to lookup an {@link InstanceType} by its id value.
         * @param id String
         * @return Instance type or null if not found
         */
        public static InstanceType findById(String id) {
           // The comparison ignores case. A null or unknown id matches nothing and yields null.
           for(InstanceType s : InstanceType.values()) {
              if(s.toString().equalsIgnoreCase(id)) {
                return s;
              }
           }
           return null;
         }      
    }    
    
    /**
     * Cancel the workflow and add a comment to the content
     * @return true if the workflow is still active after cancelling it
     */ 
    public boolean cancel();
    
    /**
     * Get the type of this workflow instance
     * @return InstanceType
     */
    public InstanceType getId();    

}
