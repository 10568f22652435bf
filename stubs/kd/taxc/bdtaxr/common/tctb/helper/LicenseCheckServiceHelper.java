// Stand-in for the tax base library's licence check: stands for a licence server that is not here, so it always refuses.
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.form.IFormView;

public class LicenseCheckServiceHelper {

    public static final String NO_LICENSE = "该组织没有应用%s的许可，请联系管理员。";

    /** Whether the org is blocked for the app: always, with a notice, as no licence can be had. */
    public static boolean check(String orgId, IFormView view, String appId) {
        if (view != null) {
            view.showErrorNotification(String.format(NO_LICENSE, appId));
        }
        return true;
    }
}
