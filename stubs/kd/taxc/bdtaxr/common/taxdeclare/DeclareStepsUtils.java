// Stand-in for the tax base library's wizard steps helper: the state of each step of a declaration wizard, kept in its page cache.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;

public class DeclareStepsUtils {

    /** page-cache key of the steps: JSON page number -> "finish", "process" or "wait" */
    public static final String STEPS = "declaresteps";

    /**
     * Sets the states of the wizard's steps 1..stepCount: those before the current page finished, the current one in
     * process, the rest waiting; all finished once the status is "3" (declared).
     */
    public static void resetParentSteps(int stepCount, String currentPage, String status, IFormView view) {
        int current = Integer.parseInt(currentPage);
        Map<String, String> steps = new LinkedHashMap<>();
        for (int page = 1; page <= stepCount; page++) {
            String state;
            if ("3".equals(status) || page < current) {
                state = "finish";
            } else {
                state = page == current ? "process" : "wait";
            }
            steps.put(String.valueOf(page), state);
        }
        view.getPageCache().put(STEPS, SerializationUtils.toJsonString(steps));
    }
}
