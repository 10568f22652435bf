// Stand-in for the tax base library's org checks: the licence checks always refuse; the tax main check answers from the tax main data.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

public class OrgCheckUtil {

    public static final String TAXC_MAIN_DISABLED = "未审核或不可用的税务组织不可选。";

    /** The licence check of the org for the app and tax category: blocked (true) with a notice, always. */
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String categoryType) {
        return LicenseCheckServiceHelper.check(orgId, view, appId);
    }

    /** The licence check of the org for the app and tax category: blocked (true) with a notice, always. */
    public static boolean check(IFormView view, String orgId, String appId, String categoryType) {
        return LicenseCheckServiceHelper.check(orgId, view, appId);
    }

    /** Whether the org is blocked for having no audited, enabled tax main data; the notice is shown when asked. */
    public static boolean checkTaxcMainEnable(IFormView view, String orgId, boolean showMessage) {
        boolean enabled = orgId != null && !orgId.trim().isEmpty()
                && TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(orgId.trim())).isSuccess();
        if (!enabled && showMessage && view != null) {
            view.showErrorNotification(TAXC_MAIN_DISABLED);
        }
        return !enabled;
    }
}
