/*
 * Lets the user pick rules from three bill lists, one per tab, and hands the chosen ids back to
 * the form that opened it. initialize limits every list to enabled "public" rules of the org
 * passed in the custom params. afterCreateNewData preselects the rules the caller already chose,
 * read from "ruleentity", and opens the tab named by "current_tab". On OK, click gathers the
 * selected primary keys of each list into a map keyed "yshtpz", "cqzysj" and "zjzb", returns it to
 * the parent and closes the form.
 */
package kd.taxc.tcsd.formplugin.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class RuleSelectPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * Custom-param key for the tab key to open on load; afterCreateNewData calls toString on its
     * value, so the caller must always pass it.
     */
    private static final String CURRENT_TAB = "current_tab";


    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is handled, in click; the tab listener is registered, but tabSelected
        // has no body, so switching tabs changes no filter or selection.
        this.addClickListeners("btnok");
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }

    @Override
    public void initialize() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject org = (JSONObject) customParams.get("org");
        // With no "org" param the filter compares against id 0 rather than being dropped, so the
        // lists still stay limited by org.
        QFilter orgFilter = new QFilter("org", "=", org == null ? Long.valueOf(0L) : org.getLong("id"));
        QFilter ruleTypeFilter = new QFilter("ruletype", "=", "public");
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // The same three filter objects are given to each list, but each list gets its own
        // ListFilterParameter.
        setFilter("yshtpzlist", orgFilter, ruleTypeFilter, enableFilter);
        setFilter("cqzysjlist", orgFilter, ruleTypeFilter, enableFilter);
        setFilter("zjzblist", orgFilter, ruleTypeFilter, enableFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Each element must carry "type" (one of the three keys used below) and "ruleid";
        // selectRules reads the array's size, so the caller must pass it.
        JSONArray ruleentity = (JSONArray) customParams.get("ruleentity");
        //选择已选择的规则
        selectRules(ruleentity, "yshtpzlist","yshtpz");
        selectRules(ruleentity, "cqzysjlist","cqzysj");
        selectRules(ruleentity, "zjzblist","zjzb");

        Tab tabap = getControl("tabap");
        tabap.activeTab(customParams.get(CURRENT_TAB).toString());
    }

    /**
     * Marks as selected every rule in ruleentity whose "type" equals type; e.g.
     * [{type:"zjzb",ruleid:5},{type:"yshtpz",ruleid:7}] with type "yshtpz" selects only row 7, and
     * an entry with no type never matches.
     */
    private void selectRules(JSONArray ruleentity, String billList, String type) {
        BillList list = this.getControl(billList);
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        for (int i = 0; i < ruleentity.size(); i++) {
            JSONObject jsonObject = ruleentity.getJSONObject(i);
            String entryType = jsonObject.getString("type");
            if(type.equals(entryType)){
                Long ruleid = jsonObject.getLong("ruleid");
                listSelectedRowCollection.add(new ListSelectedRow(ruleid));
            }
        }
        list.putSelectedRows(listSelectedRowCollection);
    }

    /**
     * Adds every given filter to a new filter parameter and installs it on the named list.
     */
    private void setFilter(String billList, QFilter... filters) {
        BillList list = this.getControl(billList);
        ListFilterParameter filterParameter = new ListFilterParameter();
        for(QFilter filter : filters) {
            filterParameter.getQFilters().add(filter);
        }
        list.setFilterParameter(filterParameter);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button && "btnok".equals(((Button) source).getKey())) {
            // The keys match the type values read by selectRules, so the parent can send the same
            // ids back as ruleentity entries next time.
            Map<String, Object[]> result = new HashMap<>();
            BillList yshtpzlist = this.getControl("yshtpzlist");
            ListSelectedRowCollection yshtpzrows = yshtpzlist.getSelectedRows();
            Object[] yshtpzids = yshtpzrows.getPrimaryKeyValues();
            result.put("yshtpz",yshtpzids);
            BillList cqzysjlist = this.getControl("cqzysjlist");
            ListSelectedRowCollection cqzysjrows = cqzysjlist.getSelectedRows();
            Object[] cqzysjids = cqzysjrows.getPrimaryKeyValues();
            result.put("cqzysj",cqzysjids);
            BillList zjzblist = this.getControl("zjzblist");
            ListSelectedRowCollection zjzbrows = zjzblist.getSelectedRows();
            Object[] zjzbids = zjzbrows.getPrimaryKeyValues();
            result.put("zjzb",zjzbids);
            // The form refuses only when all three lists are empty, so one row on any tab is
            // enough; on refusal it shows an error and stays open.
            if(yshtpzids.length == 0 && cqzysjids.length == 0 && zjzbids.length == 0){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择至少一条规则！", "RuleSelectPlugin_1", "taxc-tcsd"));
                return;
            }
            // Data is handed to the parent before the view closes.
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }
}
