// Stand-in for the Alfresco host: who is signed in (fully authenticated) and who work runs as, per thread.
package org.alfresco.repo.security.authentication;

/**
 * Keeps the signed-in and run-as user names per thread in two ThreadLocals that runAs saves and
 * restores around each piece of work.
 */
public final class AuthenticationUtil {
    private static final String SYSTEM_USER_NAME = "System";
    private static final String ADMIN_USER_NAME = "admin";
    private static final ThreadLocal<String> FULL_USER = new ThreadLocal<>();
    private static final ThreadLocal<String> RUN_AS_USER = new ThreadLocal<>();

    public interface RunAsWork<Result> {
        Result doWork() throws Exception;
    }

    private AuthenticationUtil() {
    }

    public static <R> R runAs(RunAsWork<R> work, String uid) {
        String fullBefore = FULL_USER.get();
        String runAsBefore = RUN_AS_USER.get();
        if (fullBefore == null) {
            FULL_USER.set(uid);
        }
        RUN_AS_USER.set(uid);
        try {
            return work.doWork();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions come out wrapped in a plain RuntimeException here, whereas
            // Alfresco's runAs wraps them in an AlfrescoRuntimeException.
            throw new RuntimeException(e);
        } finally {
            FULL_USER.set(fullBefore);
            RUN_AS_USER.set(runAsBefore);
        }
    }

    public static <R> R runAsSystem(RunAsWork<R> work) {
        return runAs(work, SYSTEM_USER_NAME);
    }

    public static void setFullyAuthenticatedUser(String userName) {
        FULL_USER.set(userName);
        RUN_AS_USER.set(userName);
    }

    public static void clearCurrentSecurityContext() {
        FULL_USER.remove();
        RUN_AS_USER.remove();
    }

    public static String getFullyAuthenticatedUser() {
        return FULL_USER.get();
    }

    public static String getRunAsUser() {
        return RUN_AS_USER.get();
    }

    public static boolean isRunAsUserTheSystemUser() {
        return SYSTEM_USER_NAME.equals(RUN_AS_USER.get());
    }

    public static boolean isMtEnabled() {
        return false;
    }

    public static String getSystemUserName() {
        return SYSTEM_USER_NAME;
    }

    public static String getAdminUserName() {
        return ADMIN_USER_NAME;
    }
}
