// Stand-in for the tax base library's page opener: shows a form with custom params, calling the plug-in back under the form id.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class PageShowCommon {

    /** Opens the form from the view; when it closes, the plug-in's closedCallBack gets the form id as action id. */
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams, Object plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(customParams == null ? new HashMap<>() : customParams);
        if (plugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        view.showForm(parameter);
    }
}
