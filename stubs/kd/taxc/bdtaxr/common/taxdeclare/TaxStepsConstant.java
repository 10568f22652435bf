// Stand-in for the tax base library's declaration wizard steps: page number -> the form shown on that page.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TaxStepsConstant {

    /** the stamp-duty wizard: 1 tax policy, 2 tax data (the ledgers), 3 the declaration report */
    private static final Map<String, String> TCSD;

    static {
        Map<String, String> steps = new LinkedHashMap<>();
        steps.put("1", "tcsd_tax_policy");
        steps.put("2", "tcsd_taxdata_tab");
        steps.put("3", "tcsd_sbbbz");
        TCSD = Collections.unmodifiableMap(steps);
    }

    public static Map<String, String> getTcsd() {
        return TCSD;
    }
}
