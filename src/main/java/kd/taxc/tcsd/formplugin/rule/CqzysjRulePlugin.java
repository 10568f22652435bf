/*
 * Handles a rule bill form that decides how tax is computed for the chosen tax item and narrows
 * the lookup lists of three base data fields. taxation becomes hdzs when the org's main-data
 * record has a card for the item that is in force today with isverify true, and aqhz otherwise.
 * This is decided for new bills and again whenever taxitem changes, and any change of taxation
 * empties the entry rows. subtaxitem is required only for item number 02001 and is cleared when it
 * no longer belongs to the chosen item. registerListener routes all three fields' lookup dialogs
 * to beforeF7Select, which picks the filter builder by field name.
 */
package kd.taxc.tcsd.formplugin.rule;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class CqzysjRulePlugin extends AbstractRulePlugin implements BeforeF7SelectListener {

    public static final String TCSD_RULE_CQZYSJ = "tcsd_rule_cqzysj";
    /**
     * Bill number of the data source rule whose records supply the ids allowed in the table
     * lookup.
     */
    private static final String RULE_TYPE_CODE = "RULE-CSD-DOC-0001";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long id = (Long) this.getModel().getValue("id");
        // Id 0 marks an unsaved bill. The default is derived only for forms bound to the
        // tcsd_rule_cqzysj entity; other entity names get nothing here.
        if (id.longValue() == 0) {
            if (TCSD_RULE_CQZYSJ.equals(this.getModel().getDataEntityType().getName())) {
                // While org or taxitem is still empty, setTaxation returns false, so aqhz is
                // written.
                if (!setTaxation(null)) {
                    this.getModel().setValue("taxation", "aqhz");
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject taxitem = (DynamicObject) this.getModel().getValue("taxitem");
        if (taxitem != null) {
            BasedataEdit subtaxitem = this.getControl("subtaxitem");
            // Applies on load the same 02001 requirement that propertyChanged sets when the item
            // is edited.
            subtaxitem.setMustInput("02001".equals(taxitem.getString("number")));
        }
    }

    /**
     * Returns true only after writing hdzs, and the callers write aqhz on false. itemId lets
     * propertyChanged pass the newly chosen item's id; null falls back to the model's taxitem.
     * Even when an id is passed, both org and taxitem must already hold values, or false is
     * returned.
     */
    private boolean setTaxation(Long itemId) {
        Object org = this.getModel().getValue("org");
        Object taxitem = this.getModel().getValue("taxitem");
        if (org != null && taxitem != null) {
            Date now = new Date();
            Long id = ((DynamicObject) org).getLong("id");
            if (itemId == null) {
                itemId = ((DynamicObject) taxitem).getLong("id");
            }
            TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(id));
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                String finalItemId = itemId.toString();
                // Only the first main-data record is searched. Within it, only the first yhsentity
                // row for the item counts, and only if its effectivedate is on or before now and
                // its expirydate is empty or on or after now. For example, a row effective since
                // last year with no expiry gives hdzs if isverify is true and false otherwise.
                Optional<DynamicObject> present = taxResult.getData().get(0).getDynamicObjectCollection("yhsentity").stream().filter(d -> d.getString("taxrate.id").equals(finalItemId)).filter(d -> d.getDate("effectivedate").compareTo(now) <= 0).filter(d -> d.getDate("expirydate") == null || d.getDate("expirydate").compareTo(now) >= 0).findFirst();
                if (present.isPresent() && present.get().getBoolean("isverify")) {
                    this.getModel().setValue("taxation", "hdzs");
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit taxitem = this.getControl("taxitem");
        taxitem.addBeforeF7SelectListener(this);
        BasedataEdit subtaxitem = this.getControl("subtaxitem");
        subtaxitem.addBeforeF7SelectListener(this);
        BasedataEdit table = this.getControl("table");
        table.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        /*
         * 切换计算模式时，清空Entry
         */
        if ("taxation".equals(name)) {
            // Entry rows belong to one calculation mode, so any change of taxation empties them,
            // including the change that setTaxation or the aqhz default makes.
            this.getModel().deleteEntryData("entryentity");
        }
        if ("suitable".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            Boolean suitable = (Boolean) changeSet[0].getNewValue();
            // Unchecking suitable also clears deductioncode.
            if (!suitable) {
                this.getModel().setValue("deductioncode", null);
            }
        }
        if ("taxitem".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Clearing the tax item clears subtaxitem but leaves taxation and the 02001
            // requirement as they were.
            if (changeSet[0].getNewValue() != null) {
                DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
                if (!setTaxation(newValue.getLong("id"))) {
                    this.getModel().setValue("taxation", "aqhz");
                }
                String number = newValue.getString("number");
                BasedataEdit subtaxitemEdit = this.getControl("subtaxitem");
                subtaxitemEdit.setMustInput("02001".equals(number));
                DynamicObject subtaxitem = (DynamicObject) this.getModel().getValue("subtaxitem");
                // The sub item is kept only when its parent number equals the new item's number.
                if (subtaxitem != null && !StringUtils.equals(subtaxitem.getString("parent.number"), number)) {
                    this.getModel().setValue("subtaxitem", null);
                }
            } else {
                this.getModel().setValue("subtaxitem", null);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        switch (name) {
            case "taxitem":
                taxitemBeforeF7(evt);
                break;
            case "table":
                tableBeforeF7(evt);
                break;
            case "subtaxitem":
                subtaxitemBeforeF7(evt);
                break;
            default:
                break;
        }
    }

    /**
     * With no taxitem the dialog is cancelled with an error. Otherwise the list shows only sub
     * items whose parent number is the chosen item's number.
     */
    private void subtaxitemBeforeF7(BeforeF7SelectEvent evt) {
        DynamicObject taxitem = (DynamicObject) this.getModel().getValue("taxitem");
        if (taxitem == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税目", "CqzysjRulePlugin_1", "taxc-tcsd",new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        listFilterParameter.setFilter(new QFilter("parent.number", "=", taxitem.getString("number")));
    }

    /**
     * The list is shown under the bill's org when one is set. It is limited to the ids of
     * tctb_datasource_pkrules records whose basedataid.billno equals RULE_TYPE_CODE; if no such
     * record exists, the in-filter gets an empty id list.
     */
    private void tableBeforeF7(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject org =(DynamicObject) this.getModel().getValue("org");
        if(org!=null){
            formShowParameter.setUseOrgId(org.getLong("id"));
        }
        QFilter filter = new QFilter("basedataid.billno", "=", RULE_TYPE_CODE);
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
        formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
    }


    private void taxitemBeforeF7(BeforeF7SelectEvent evt) {
        Date now = new Date();
        QFilter q1 = new QFilter("startdate", "<=", now);
        QFilter q2 = new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", now));
        // Fetches one tax rate record in force today: startdate on or before now, and enddate
        // empty or on or after now. With none, the dialog is cancelled with a tip.
        DynamicObject taxRate = QueryServiceHelper.queryOne("tpo_tcsd_taxrate", "id", new QFilter[]{q1, q2});
        if (taxRate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("无可用的税目信息，请联系管理员！", "CqzysjRulePlugin_0", "taxc-tcsd", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        Date cutoff = DateUtils.stringToDate("2022-08-01");
        // The list is limited to items under 1.02. or 2.05.
        listFilterParameter.setFilter(new QFilter("longnumber", "like", "1.02.%").or(new QFilter("longnumber", "like", "2.05.%")));
        // The tree panel offers only nodes numbered 1, 2, 02 or 05.
        QFilter treeFilter = new QFilter("number", "=", "1").or(new QFilter("number", "=", "2")).or(new QFilter("number", "=", "02")).or(new QFilter("number", "=", "05"));
        // Before the cutoff, neither the list nor the tree is limited by taxrange. From the cutoff
        // onward, both use the id of the tax rate record found above.
        if(now.compareTo(cutoff) >= 0){
            // From the cutoff onward, the list is also limited to this tax range.
            listFilterParameter.getQFilters().add(new QFilter("taxrange","=",taxRate.getLong("id")));
            treeFilter.and(new QFilter("taxrange","=",taxRate.getLong("id")));
        }
        List<QFilter> treeFilters = Collections.singletonList(treeFilter);
        TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
        treeFilterParameter.setQFilters(treeFilters);
    }
}
