// Stand-in for the Alfresco host: whether the repository is still starting.
package org.alfresco.repo.admin;

public class RepositoryState {
    private volatile boolean bootstrapping = true;

    public boolean isBootstrapping() {
        return bootstrapping;
    }

    public void setBootstrapping(boolean bootstrapping) {
        this.bootstrapping = bootstrapping;
    }
}
