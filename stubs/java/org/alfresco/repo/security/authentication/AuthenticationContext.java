// Stand-in for the Alfresco host: the authentication context bean.
package org.alfresco.repo.security.authentication;

public class AuthenticationContext {
    public String getSystemUserName() {
        return AuthenticationUtil.getSystemUserName();
    }
}
