// Stand-in for the Alfresco host: a patch the host applies once at start, as the system user.
package org.alfresco.repo.admin.patch;

import org.alfresco.repo.security.authentication.AuthenticationUtil;

public abstract class AbstractPatch {
    private String id;
    private boolean applied;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Applies the patch as the system user, once; answers its report. */
    public synchronized String apply() {
        if (applied) {
            return null;
        }
        String report = AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<String>() {
            @Override
            public String doWork() throws Exception {
                return applyInternal();
            }
        }, AuthenticationUtil.getSystemUserName());
        applied = true;
        return report;
    }

    protected abstract String applyInternal() throws Exception;
}
