// Stand-in for the tax base library's permission helper: the current user's default org, from the setting bdtaxr.defaultorgid.
package kd.taxc.bdtaxr.common.tctb.common.util;

public class PermissionUtils {

    /** the system property holding the current user's default org id */
    public static final String DEFAULT_ORG = "bdtaxr.defaultorgid";

    /** The current user's default org id, or null when none is set. */
    public static Long getDefaultOrgId() {
        String orgId = System.getProperty(DEFAULT_ORG);
        return orgId == null || orgId.trim().isEmpty() ? null : Long.valueOf(orgId.trim());
    }
}
