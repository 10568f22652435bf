/*
 * Fills a prompt dialog's grid from the items passed by the opening form. When its OK button is
 * clicked, it hands a flag back to the parent and closes. afterCreateNewData copies the orgid
 * parameter into this page's cache and creates one "entryentity" row per item; click reacts only
 * to "btnok".
 */
package kd.taxc.tcsd.formplugin.declare;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 提示弹框
 */
public class CheckRulePlugin extends AbstractFormPlugin implements ItemClickListener{
    private static final String BTNOK = "btnok";
    private static final String TCSD_RULE_CONFIGS = "tcsd_rule_configs";
    private static final String ORG_ID = "orgid";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNOK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        getPageCache().put(ORG_ID, (String) this.getView().getFormShowParameter().getCustomParam(ORG_ID));
        // noRuleItems must be a JSONArray of card rows that carry taxrate, isverify and period.
        JSONArray customParam = (JSONArray) this.getView().getFormShowParameter().getCustomParam("noRuleItems");
        // Rows are created and filled between beginInit and endInit, and updateView then redraws
        // the grid with the new rows.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", customParam.size());
        for (int i = 0; i < customParam.size(); i++) {
            JSONObject card = (JSONObject) customParam.get(i);
            model.setValue("taxitem", card.getJSONObject("taxrate").getLong("id"), i);
            // Only the exact string "false" maps to aqhz; any other isverify value, such as
            // "true", gives hdzs.
            model.setValue("taxation", card.getString("isverify").equals("false") ? "aqhz" : "hdzs", i);
            model.setValue("period", card.getString("period"), i);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button){
            Button btn = (Button)source;
            if (btn.getKey().equals(BTNOK)){
                // The parent receives {"flag": "true"} both as return data and through
                // returnDataToParent, so a closed callback on the caller gets a non-empty map.
                Map<String,Object> map = new HashMap<>();
                map.put("flag","true");
                this.getView().setReturnData(map);
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        }
    }

}
