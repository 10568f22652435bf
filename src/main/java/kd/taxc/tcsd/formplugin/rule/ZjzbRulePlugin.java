/*
 * Handles the lookups of a simpler rule form: beforeF7Select sends taxitem and table selections to
 * their own handlers. The tax item list keeps long numbers under "1.03." or "2.06." and, from a
 * cutoff date on, only items of the currently valid tax rate record. The table lookup is always
 * limited to one fixed rule code, whatever the tax item. Turning off suitable clears
 * deductioncode.
 */
package kd.taxc.tcsd.formplugin.rule;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class ZjzbRulePlugin extends AbstractRulePlugin implements BeforeF7SelectListener {
    /**
     * The only rule code used for table lookups; unlike YshtRulePlugin, the tax item plays no
     * part.
     */
    private final static String RULE_TYPE_CODE = "RULE-CSD-BK-0000";
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit taxitem = this.getControl("taxitem");
        taxitem.addBeforeF7SelectListener(this);
        BasedataEdit table = this.getControl("table");
        table.addBeforeF7SelectListener(this);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("suitable".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            Boolean suitable = (Boolean) changeSet[0].getNewValue();
            // Only switching suitable off clears deductioncode; switching it on leaves the field
            // as it is.
            if(!suitable) {
                getModel().setValue("deductioncode", null);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Properties with no case here open their lookup unchanged.
        switch (name) {
            case "taxitem":
                taxitemBeforeF7(evt);
                break;
            case "table":
                tableBeforeF7(evt);
                break;
        }
    }

    /**
     * Scopes the lookup to the current org, if one is set, and lists only data-source rules whose
     * basedataid.billno equals RULE_TYPE_CODE.
     */
    private void tableBeforeF7(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            formShowParameter.setUseOrgId(org.getLong("id"));
        }
        QFilter filter = new QFilter("basedataid.billno", "=", RULE_TYPE_CODE);
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id",
                new QFilter[]{filter});
        formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in",
                collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
    }

    /**
     * Cancels the lookup with a tip when no tax rate record has startdate on or before now and
     * enddate empty or on or after now.
     */
    private void taxitemBeforeF7(BeforeF7SelectEvent evt) {
        Date now = new Date();
        // 查询当前有效的税目税率
        QFilter startDateFilter = new QFilter("startdate", "<=", now);
        QFilter endDateFilter = new QFilter("enddate", "is null", null)
                .or(new QFilter("enddate", ">=", now));
        DynamicObject taxRate = QueryServiceHelper.queryOne("tpo_tcsd_taxrate", "id", new QFilter[]{startDateFilter, endDateFilter});
        if (taxRate == null) {
            getView().showTipNotification(ResManager.loadKDString("无可用的税目信息，请联系管理员！", "ZjzbRulePlugin_0", "taxc-tcsd"));
            evt.setCancel(true);
            return;
        }
        Date cutoff = DateUtils.stringToDate("2022-08-01");
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        // The tree filter below keeps the navigation nodes "1", "2", "03" and "06", to fit these
        // list prefixes.
        listFilterParameter.setFilter(new QFilter("longnumber", "like", "1.03.%").or(new QFilter("longnumber", "like", "2.06.%")));
        QFilter treeFilter = new QFilter("number", "=", "1").or(new QFilter("number", "=", "2"))
                .or(new QFilter("number", "=", "03")).or(new QFilter("number", "=", "06"));
        // From the cutoff on, list and tree are both also limited to the valid tax rate's id in
        // taxrange; before it, only the number prefixes apply.
        if (now.compareTo(cutoff) >= 0) {
            listFilterParameter.getQFilters().add(new QFilter("taxrange", "=", taxRate.getLong("id")));
            treeFilter = treeFilter.and(new QFilter("taxrange", "=", taxRate.getLong("id")));
        }
        List<QFilter> treeFilters = Collections.singletonList(treeFilter);
        TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
        treeFilterParameter.setQFilters(treeFilters);

    }
}
