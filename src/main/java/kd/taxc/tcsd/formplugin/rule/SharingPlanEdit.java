/*
 * Drives a bill form that holds, for the tax organization in the header field org, a card entry of
 * sharing plans. Each plan card has its own sub-entry of organizations and a sub-entry of rule
 * rows tagged with one of three types (yshtpz, cqzysj, zjzb). The header fields planname and
 * autoshar mirror the selected card: selection handlers copy the card into them, and
 * propertyChanged copies edits back, except while the page-cache flag refresh is set between a
 * refresh's before and after operation hooks. Opening the form or choosing an organization looks
 * up that organization's stored plan and reloads the form through showBill and the refresh
 * operation. Pickers return through closedCallBack, which rebuilds the selected plan's sub-entry
 * rows; beforeDoOperation checks Save, and closing through bar_close compares the cards with the
 * stored plans first.
 */
package kd.taxc.tcsd.formplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Edit plugin for sharing plans.
 **/
public class SharingPlanEdit extends AbstractBillPlugIn implements SelectRowsEventListener, TabSelectListener {

    private static final String TABAP = "tabap";
    private static final String CURRENT_TAB = "current_tab";
    private static final String ORG = "org";
    private static final String ITEM_CLOSE = "bar_close";
    /**
     * Resource project passed to every ResManager.loadKDString call here, so all SharingPlanEdit_n
     * message keys are looked up under it.
     */
    private static final String systemType = "taxc-tcsd";
    /**
     * Platform line separator; checkChangeData puts it between the messages of different plans,
     * never before the first one.
     */
    private final static String SEPARATOR = System.getProperty("line.separator");

    /**
     * Key of the plan card entry; the two keys below name sub-entries under each plan row, so
     * model calls on them act on the plan row made current by setEntryCurrentRowIndex, or on the
     * parent row index passed to setValue.
     */
    private static final String PLANENTITY = "planentity";
    private static final String RULEENTITY = "ruleentity";
    private static final String ORGENTITY = "orgentity";
    /**
     * Hooks this plugin to the plan cards' selection, which drives selectRowsChange, and to the
     * tab control, which drives tabSelected; together they keep the header fields and rule lists
     * in step with the chosen card.
     */
    @Override
    public void initialize() {
        CardEntry planentity = this.getControl(PLANENTITY);
        planentity.addSelectRowsListener(this);
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
    }
    /**
     * The four controls that open the organization picker and the label that forwards to the
     * add-plan button all go to click; the toolbar item listeners let beforeItemClick intercept
     * bar_close.
     */
    @Override
    public void registerListener(EventObject e){
        addClickListeners("flex_addorg", "vector_addorg", "label_addorg", "label_moreorg", "labelcreate");
        addItemClickListeners("advcontoolbarap1");
        Toolbar toolbarMain = this.getControl("tbmain");
        toolbarMain.addItemClickListener(this);
    }
    /**
     * Settles the org for a new form in this order: custom param or parent view, then the user's
     * default org. getOrgid returns an empty string when neither source has one, which leaves the
     * field empty so the default-org branch runs.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // organization passed in or taken from the parent view
        this.getModel().setValue(ORG, getOrgid(customParams));

        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        if (org == null) {
            // fall back to the user's default organization
            Long orgid = PermissionUtils.getDefaultOrgId();
            this.getModel().setValue(ORG, orgid);
        }

        org = (DynamicObject)this.getModel().getValue(ORG);
        // Runs only when an org was resolved and the custom params lack the initialized marker;
        // showBill merges that marker into the form's own show parameter, so the reloaded page
        // still carries it. A stored plan for the org selects edit mode, none selects a new bill.
        if (org != null && !customParams.containsKey("initialized")) {
            String orgId = org.getString("id");
            Map<String, Object> custom = new HashMap<>();
            custom.put("orgid", orgId);
            custom.put("initialized", Boolean.TRUE); // keeps the reloaded page from reloading again
            QFilter filter = new QFilter("org", "=", Long.parseLong(orgId));
            DynamicObject plan = QueryServiceHelper.queryOne("tcsd_edit_sharingplan", "id", new QFilter[] {filter});
            if(plan != null){
                // open the existing plan of the organization
                showBill(plan.getLong("id"),custom);
            }else{
                showBill(null,custom);

            }
        }
    }

    /**
     * Organization of the current plan, taken from the custom params or the parent view.
     */
    public Object getOrgid(Map<String, Object> customParams) {
        // The custom param wins and may be a string, since both callers of showBill store the id
        // as a string. Otherwise the parent view's org id is used; an empty string, not null,
        // marks that neither source has an org, including a parent view whose org is empty.
        Object orgId = customParams.get("orgid");
        if (orgId != null) return orgId;
        if (this.getView().getParentView() != null) {
            DynamicObject org =
                (DynamicObject)this.getView().getParentView().getModel().getValue(ORG);
            return org == null ? "" : org.getLong("id");
        }
        return "";
    }

    // toggles between the "add organization" and "more organizations" labels
    private void updateAddLableName() {
        // Reads the org sub-entry of the current plan row, so it must run after that row is set;
        // with at least one organization row label_moreorg is shown and label_addorg hidden,
        // otherwise the reverse.
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity(ORGENTITY);

        if(null != orgEntity && !orgEntity.isEmpty()){
            this.getView().setVisible(Boolean.TRUE, "label_moreorg");
            this.getView().setVisible(Boolean.FALSE, "label_addorg");
        }else{
            this.getView().setVisible(Boolean.FALSE, "label_moreorg");
            this.getView().setVisible(Boolean.TRUE, "label_addorg");
        }
    }

    /**
     * Before binding, the header is filled from card 0 and each rule list gets an id filter built
     * from the rule rows the model currently sees; setFilter only sets the filter and leaves
     * loading to the binding.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        this.resetPlanName(0);

        DynamicObjectCollection entity= this.getModel().getEntryEntity(RULEENTITY);
        this.setFilter(entity,"yshtpz");
        this.setFilter(entity,"cqzysj");
        this.setFilter(entity,"zjzb");
    }

    /**
     * selectRowsChanged follows selectCard so that selectRowsChange runs for card 0, filling the
     * header and re-selecting the open tab; afterAddRow uses the same pair for a new card.
     */
    @Override
    public void afterBindData(EventObject e) {
        // select the first plan by default
        CardEntry planentity = this.getControl(PLANENTITY);
        planentity.selectCard(0);
        planentity.selectRowsChanged(Collections.singletonList(0), null);
        this.updateAddLableName();

        this.setVisible();
    }

    /**
     * Chooses panels by plan count: with no plans flexnodata and planflex are shown and flexdata
     * and planentity hidden, otherwise the reverse. It runs after binding and at the end of
     * afterDoOperation, so removing the last plan or adding the first flips the layout.
     */
    private void setVisible() {
        int row = this.getModel().getEntryRowCount(PLANENTITY);
        if (row > 0) {
            this.getView().setVisible(Boolean.FALSE, "flexnodata", "planflex");
            this.getView().setVisible(Boolean.TRUE, "flexdata", "planentity");
        } else {
            this.getView().setVisible(Boolean.TRUE, "flexnodata", "planflex");
            this.getView().setVisible(Boolean.FALSE, "flexdata", "planentity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A new header org replaces the whole set of plans: the model's changed flag is cleared
        // first, then the form reloads on that org's stored plan or as a new bill. showBill merges
        // into the existing custom params, so entries from earlier loads stay in place.
        if (ORG.equals(e.getProperty().getName())) {
            this.getModel().setDataChanged(false);

            Map<String, Object> custom = new HashMap<>();

            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            if (org != null) {
                String orgid = org.getString("id");
                custom.put("orgid", orgid);

                QFilter filter = new QFilter("org", "=", Long.parseLong(orgid));
                DynamicObject plan = QueryServiceHelper.queryOne("tcsd_edit_sharingplan", "id", new QFilter[] {filter});
                if(plan != null){
                    showBill(plan.getLong("id"),custom);
                }else{
                    showBill(null,custom);

                }
            }
        } else if ("planname".equals(e.getProperty().getName())) {
            CardEntry planentity = this.getControl(PLANENTITY);
            int[] selectRows = planentity.getSelectRows();
            if(selectRows.length > 0 && !"true".equals(this.getPageCache().get("refresh"))){
                this.getModel().setValue("name", e.getChangeSet()[0].getNewValue(),selectRows[0]);

            }
            this.updateAddLableName();

        } else if ("autoshar".equals(e.getProperty().getName())) {
            // Same write-back for the auto-share flag, into the card field entryautoshar, under
            // the same refresh guard.
            CardEntry planentity = this.getControl(PLANENTITY);
            int[]  selectRows = planentity.getSelectRows();
            if(selectRows.length > 0 && !"true".equals(this.getPageCache().get("refresh"))){
                this.getModel().setValue("entryautoshar", e.getChangeSet()[0].getNewValue(),selectRows[0]);
            }
        } else if ("orgid".equals(e.getProperty().getName())) {
            // Editing an organization row can turn the org sub-entry from empty to filled or back,
            // so the labels are re-evaluated.
            this.updateAddLableName();
        }
    }

    // reloads the form with the given plan, or as a new one
    private void showBill(Object pkId,Map<String,Object> customParams) {
        // Changes the form's own show parameter instead of opening a new form: custom params are
        // merged in, then an id selects edit status and also goes into the model's id, while null
        // selects add-new status. The refresh operation reloads the page with them, passing
        // through beforeDoOperation, which sets the refresh flag, and afterDoOperation, which
        // clears it.
        BillShowParameter billShowParameter =
            (BillShowParameter)this.getView().getFormShowParameter();
        billShowParameter.getCustomParams().putAll(customParams);
        if(pkId != null){
            billShowParameter.setPkId(pkId);
            this.getModel().setValue("id", pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
            billShowParameter.setStatus(OperationStatus.EDIT);
        }else{
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
        }
        this.getView().invokeOperation("refresh");
    }

  /**
   * Reloads one rule list, whose control key is the type plus list (zjzb gives zjzblist). Its ids
   * are the ruleid values of the rule rows of that type under the current plan row, and a second
   * filter keeps only enabled rules; refreshData then queries with both filters.
   */
  private void refreshRuleList(String type) {
    BillList list = this.getControl(type + "list");

    ListFilterParameter filterParameter = new ListFilterParameter();
    List<Long> ids = new ArrayList<>();
    DynamicObjectCollection entity= this.getModel().getEntryEntity(RULEENTITY);
    if(entity!=null){
      for(DynamicObject object:entity){
        if (type.equals(object.getString("type"))) {
          ids.add(object.getLong("ruleid"));
        }
      }
    }
    QFilter idsFilter = new QFilter("id", "in", ids);
    filterParameter.setFilter(idsFilter);
    QFilter enableFilter = new QFilter("enable", "=", true);
    filterParameter.getQFilters().add(enableFilter);

    list.setFilterParameter(filterParameter);

    list.refreshData();
  }

  /**
   * Same id filter as refreshRuleList but without the enable filter and without refreshData,
   * because beforeBindData calls it just before binding loads the lists. A type with no rule rows
   * gives an in filter over an empty list.
   */
  private void setFilter(DynamicObjectCollection entity, String type) {
        BillList list = this.getControl(type + "list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>();

        if(entity!=null){
            for(DynamicObject object:entity){
                if (type.equals(object.getString("type"))) {
                    ids.add(object.getLong("ruleid"));
                }
            }
        }
        QFilter idsFilter = new QFilter("id", "in", ids);
        filterParameter.setFilter(idsFilter);

        list.setFilterParameter(filterParameter);
    }

    /**
     * Any of the four add-organization controls opens the picker, but only when a card is
     * selected; the labelcreate label clicks button_addplan so both routes run the same add-plan
     * action.
     */
    @Override
    public void click(EventObject evt){
        Object source = evt.getSource();
        if ((source instanceof Vector && "vector_addorg".equals(((Vector)source).getKey()))
            || (source instanceof Label && "label_addorg".equals(((Label)source).getKey()))
            || (source instanceof Label && "label_moreorg".equals(((Label)source).getKey()))
            || ((source instanceof Container && "flex_addorg".equals(((Container)source).getKey())))) {
            if(checkPlanNotSelected()){
                return;
            }
            showOrgSelect();
        }else if(source instanceof Label && "labelcreate".equals(((Label)source).getKey())){
            Button button = this.getControl("button_addplan");
            button.click();
        }
    }

    /**
     * Returns true and shows the SharingPlanEdit_0 error when no card is selected, so callers
     * return early; false means at least one row is selected and selectRows[0] can be read.
     */
    private boolean checkPlanNotSelected() {
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] selectedRows = planentity.getSelectRows();
        if(selectedRows == null || selectedRows.length == 0){
            this.getView().showErrorNotification(ResManager.loadKDString("\u6ca1\u6709\u5171\u4eab\u65b9\u6848\u88ab\u9009\u4e2d\uff0c\u8bf7\u5148\u6dfb\u52a0\u5171\u4eab\u65b9\u6848\u3002", "SharingPlanEdit_0", systemType));
            return true;
        }
        return false;
    }

    /**
     * True when every selected row equals the given index; with one selected row r it is true only
     * for r. On an empty selection allMatch is true for any row, and showOrgSelect is reached only
     * after checkPlanNotSelected has ruled that case out.
     */
    private boolean isCurrentSelect(int row){
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] rows = planentity.getSelectRows();
       return Arrays.stream(rows).allMatch(s -> s == row);
    }

    // opens the organization picker for the selected plan
    private void showOrgSelect() {
        // Lists bos_org with the selected card's current organizations pre-selected. A plan's seq
        // is one-based, so seq 3 matches row index 2. The list is then limited to subordinates of
        // the header org in the default view and to the ids from queryTaxcMainOrgIds, both filters
        // applying together, and the choice returns to closedCallBack as selectorg.
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true, 2);
        parameter.setCaption(ResManager.loadKDString("\u9009\u62e9\u88ab\u5171\u4eab\u7ec4\u7ec7", "SharingPlanEdit_1", systemType));
       Optional<DynamicObject> optional = this.getModel().getEntryEntity(PLANENTITY).stream().filter(s -> isCurrentSelect(s.getInt("seq")-1)).findFirst();
       ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
      if(optional.isPresent()){
        DynamicObject planentity = optional.get();
        DynamicObjectCollection orgEntity = planentity.getDynamicObjectCollection(ORGENTITY);
        for (DynamicObject entity : orgEntity) {
          ListSelectedRow row = new ListSelectedRow();
          DynamicObject org = entity.getDynamicObject("orgid");
          row.setName(org.getString("name"));
          row.setNumber(org.getString("number"));
          row.setPrimaryKeyValue(org.get("id"));
          listSelectedRowCollection.add(row);
        }
      }
        parameter.setListSelectedRowCollection(listSelectedRowCollection);

        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        // Without a header org the picker is not opened at all, even though the pre-selection was
        // already built.
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u4e2d\u7a0e\u52a1\u7ec4\u7ec7\u3002", "SharingPlanEdit_2", systemType));
            return;
        }

        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();

        List<Long> orgList = new ArrayList<>();
        orgList.add(org.getLong("id"));
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), orgList, true);
        filters.add(new QFilter("id", "in", subOrgIds.toArray()));
        filters.add(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
        parameter.setCloseCallBack(new CloseCallBack(this, "selectorg"));
        this.getView().showForm(parameter);
    }


    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();
        if (newRows != null && newRows.size() > 0) {
            Integer startRowIndex = newRows.get(0);
            this.resetPlanName(startRowIndex);
            Tab tab = this.getControl(TABAP);
            tab.selectTab(tab.getCurrentTab());
        }
        this.updateAddLableName();

    }

    // copies name and auto-share flag of the given plan row into the header fields
    private void resetPlanName(Integer startRowIndex) {
        // no plan selected: use the first one
        if(-1 == startRowIndex){
           // afterDeleteRow passes the deleted index minus one, so deleting row 0 arrives here as
           // -1 and shows the first card.
           startRowIndex = 0;
        }

        // Reads the one-row slice from start to start + 1; when no row comes back, for example
        // after the last card was deleted, the header is reset to an empty name and false.
        DynamicObject[] planentities = this.getModel().getEntryEntity(PLANENTITY,startRowIndex,startRowIndex + 1);
        if( planentities != null && planentities.length > 0){
            this.getModel().setValue("planname", planentities[0].getString("name"));
            this.getModel().setValue("autoshar", planentities[0].getBoolean("entryautoshar"));
        }else{
            this.getModel().setValue("planname", "");
            this.getModel().setValue("autoshar", false);
        }
    }


    /**
     * Only new plan cards are handled: the first added row is selected and the selection event
     * raised, so the header shows the new card's name and flag.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            CardEntry planentity = this.getControl(PLANENTITY);
            // select the newly added plan
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if(rowDataEntities != null && rowDataEntities.length > 0){
                int rowIndex = rowDataEntities[0].getRowIndex();
                planentity.selectCard(rowIndex);
                planentity.selectRowsChanged(Collections.singletonList(rowIndex), null);
            }
        }
    }

    /**
     * Only plan-card deletions are handled. All three rule lists are reloaded from the rule rows
     * the model now treats as current, and the labels follow the current plan's organization rows.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
          // show the plan before the deleted one
          this.resetPlanName(e.getRowIndexs()[0] - 1);
          this.refreshRuleList("yshtpz");
          this.refreshRuleList("cqzysj");
          this.refreshRuleList("zjzb");

          this.updateAddLableName();
        }
    }

    /**
     * Does nothing without a selected card; each of the three rule tabs maps to its rule type, and
     * other tab keys are ignored.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] rows = planentity.getSelectRows();
        if(rows == null || rows.length == 0){
            return;
        }

        if (tabKey.equals("yshtpztab")) {
            this.refreshRuleList("yshtpz");
        } else if (tabKey.equals("cqzysjtab")) {
            this.refreshRuleList("cqzysj");
        } else if (tabKey.equals("zjzbtab")) {
            this.refreshRuleList("zjzb");
        }
    }

    /**
     * Both branches replace a sub-entry of the selected card wholesale. The card becomes the
     * current plan row first, because deleteEntryData and createNewEntryRow act on that row's
     * sub-entry. The rows are then rebuilt between beginInit and endInit, and the view is updated
     * explicitly.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("selectorg".equals(evt.getActionId())) {
            // organization picker
            ListSelectedRowCollection orgs = (ListSelectedRowCollection)evt.getReturnData();
            // A null result leaves the plan unchanged. Otherwise the old organizations are dropped
            // and one row per chosen organization is created, its primary key written to orgid
            // under planIndex; choosing three organizations gives exactly three rows.
            if (orgs != null) {
                EntryGrid planentity = this.getControl(PLANENTITY);
                int[] selectRows = planentity.getSelectRows();
                int planIndex = selectRows[0];
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, planIndex);
                this.getModel().beginInit();
                this.getModel().deleteEntryData(ORGENTITY);
                for (ListSelectedRow selectedRow : orgs) {
                    int index = this.getModel().createNewEntryRow(ORGENTITY);
                    this.getModel().setValue("orgid", selectedRow.getPrimaryKeyValue(), index,planIndex);
                }

                this.getModel().endInit();
                this.getView().updateView(ORGENTITY);
            }

        } else if ("tcsd_select_rule".equals(evt.getActionId())) {
            // rule picker
            Map<String, Object[]> idmap = (Map<String, Object[]>)evt.getReturnData();
            // The map is keyed by rule type with the chosen ids as values, so {zjzb: [a, b],
            // cqzysj: [c]} gives three rows, two of type zjzb. All three lists are then refreshed,
            // since any type may have changed.
            if (idmap != null) {
            EntryGrid planentity = this.getControl(PLANENTITY);
            int[] rows = planentity.getSelectRows();
            if(rows !=null && rows.length > 0){
                int planindex = rows[0];
                // As for the org picker, the rule rows are rebuilt under the selected plan.
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, planindex);
                this.getModel().beginInit();
                this.getModel().deleteEntryData(RULEENTITY);
                for (Map.Entry<String, Object[]> entry : idmap.entrySet()) {
                String type = entry.getKey();
                Object[] value = entry.getValue();
                for (Object id : value) {
                    int ruleindex = this.getModel().createNewEntryRow(RULEENTITY);
                    this.getModel().setValue("type", type, ruleindex,planindex);
                    this.getModel().setValue("ruleid", id, ruleindex,planindex);
                }
                }
                this.getModel().endInit();
                this.getView().updateView(RULEENTITY);

                this.refreshRuleList("yshtpz");
                this.refreshRuleList("cqzysj");
                this.refreshRuleList("zjzb");
            }
            }
        }
    }

    /**
     * Save checks run in a fixed order and stop at the first failure, cancelling with one message.
     * The order is: at least one plan, then a header org that passes isTaxcMainByOrgId (an empty
     * org skips this), then a unique name, an organization and a rule for each plan.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // no plans, nothing to save
            int planCount = this.getModel().getEntryRowCount(PLANENTITY);
            if (planCount == 0) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("\u5f53\u524d\u6570\u636e\u4e3a\u7a7a\u3002", "SharingPlanEdit_3", systemType));
                args.setCancel(true);
                return;
            }
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            if(null != org){
                if(!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()){
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("\u5f53\u524d\u7a0e\u52a1\u7ec4\u7ec7\u672a\u5ba1\u6838\u6216\u4e0d\u53ef\u7528\uff0c\u65e0\u6cd5\u6267\u884c\u5f53\u524d\u64cd\u4f5c\u3002", "SharingPlanEdit_10", systemType));
                    args.setCancel(true);
                    return;
                }
            }

            // each plan needs a unique name, at least one organization and at least one rule
            DynamicObjectCollection planentity = this.getModel().getEntryEntity(PLANENTITY);
            // Each step makes that plan the current row so the org count and rule rows read below
            // are its own. Names go through a HashSet in card order: names A, B, A fail on the
            // third card and report A.
            Set<String> planNames = new HashSet<String>(planentity.size());
            for (int row = 0; row < planentity.size(); row++) {
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, row);
                int orgCount = this.getModel().getEntryRowCount(ORGENTITY);
                String planName = planentity.get(row).getString("name");
                if(planNames.contains(planName)){
                    String errMsg = String.format(ResManager.loadKDString("\u65b9\u6848\u540d\u79f0\uff08%s\uff09\u91cd\u590d\uff0c\u8bf7\u8bbe\u7f6e\u4e0d\u540c\u7684\u65b9\u6848\u540d\u79f0\u3002",
                            "SharingPlanEdit_11", systemType), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                planNames.add(planName);

                if (orgCount == 0) {
                    String errMsg = String.format(ResManager.loadKDString("\u65b9\u6848\uff08%s\uff09\u914d\u7f6e\u6709\u8bef\uff0c\u88ab\u5171\u4eab\u7ec4\u7ec7\u4e3a\u7a7a\uff0c\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u88ab\u5171\u4eab\u7ec4\u7ec7\u3002",
                        "SharingPlanEdit_5", systemType), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection ruleentity = this.getModel().getEntryEntity(RULEENTITY);
                if (ruleentity.size() == 0) {
                    String errMsg = String.format(ResManager.loadKDString("\u65b9\u6848\uff08%s\uff09\u914d\u7f6e\u6709\u8bef\uff0c\u5171\u4eab\u89c4\u5219\u4e3a\u7a7a\uff0c\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u6761\u5171\u4eab\u89c4\u5219\u3002", "SharingPlanEdit_6", systemType), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
            }

            // The loop leaves the last plan as the current row; the selected card is made current
            // again so later sub-entry reads follow the selection.
            EntryGrid planentitys = this.getControl(PLANENTITY);
            int[] selectRows = planentitys.getSelectRows();
            if (selectRows.length > 0) {
            int planIndex = selectRows[0];
            this.getModel().setEntryCurrentRowIndex(PLANENTITY, planIndex);
            }
        } else if (args.getSource() instanceof Refresh) {
            // propertyChanged reads this flag to stop header write-back while the refresh rebinds;
            // afterDoOperation resets it.
            this.getPageCache().put("refresh", "true");
        } else if (args.getSource() instanceof DeleteEntry) {
            // The platform's delete for deleteorg is always cancelled here; confirmCallBack
            // removes the selected organization rows only after the user confirms. The message
            // names the first selected organization and the header plan name.
            DeleteEntry deleteEntry = (DeleteEntry)args.getSource();

            if ("deleteorg".equals(deleteEntry.getOperateKey())) {
                args.setCancel(true);
                EntryGrid orgentity = this.getControl(ORGENTITY);
                int[] selectRows = orgentity.getSelectRows();
                String orgName = this.getModel().getEntryRowEntity(ORGENTITY,orgentity.getSelectRows()[0]).getString("orgid.name");
                // ask for confirmation before removing the organization
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform", this);
                Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("\u53d6\u6d88", "SharingPlanEdit_7", systemType));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("\u786e\u5b9a", "SharingPlanEdit_8", systemType));
                String msg = String.format(ResManager.loadKDString("\u662f\u5426\u5c06\u201c%1$s\u201d\u4ece\u201c%2$s\u201d\u89c4\u5219\u4e2d\u5254\u9664\uff1f", "SharingPlanEdit_9", systemType), orgName, this.getModel().getValue("planname"));
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }
        }
    }

    /**
     * editrule opens the rule picker for the selected card, passing the header org, that plan's
     * rule rows and the open tab key. The modal's result returns to closedCallBack as
     * tcsd_select_rule.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperateKey().equals("editrule")) {
            if(checkPlanNotSelected()){
                return;
            }
            EntryGrid planentity = this.getControl(PLANENTITY);
            // The save check may have left the current plan row on another plan, so it is set to
            // the selected card before that plan's rule rows are read.
            this.getModel().setEntryCurrentRowIndex(PLANENTITY, planentity.getSelectRows()[0]);
            Map<String, Object> custom = new HashMap<>();
            custom.put(ORG, this.getModel().getValue(ORG));
            custom.put(RULEENTITY, this.getModel().getEntryEntity(RULEENTITY));

            Tab tabap = this.getControl(TABAP);
            custom.put(CURRENT_TAB, tabap.getCurrentTab());

            PageShowCommon.showForm(ShowType.Modal, "tcsd_select_rule", this.getView(), custom,
                this);
        } else if (args.getSource() instanceof DeleteEntry) {
            // After a plan card is deleted, the whole bill is saved at once through
            // SaveServiceHelper. This service call is not the form's Save operation, so the checks
            // in beforeDoOperation do not run for it.
            DeleteEntry deleteEntry = (DeleteEntry)args.getSource();
            if ("deleteplan".equals(deleteEntry.getOperateKey())) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                SaveServiceHelper.save(new DynamicObject[] {dataEntity});
            }
        } else if (args.getOperateKey().equals("refresh")) {
            // Ends the write-back guard that beforeDoOperation set when the refresh began.
            if ("true".equals(this.getPageCache().get("refresh"))) {
                this.getPageCache().put("refresh", "false");
            }
        }

        // Runs after every operation, so the panels follow the plan count after adds, deletes and
        // reloads.
        this.setVisible();
    }

    /**
     * The platform's own unsaved-data check is switched off; unsaved plans are detected by
     * checkChangeData when bar_close is used.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e){
        e.setCheckDataChange(false);
    }

    /**
     * Only bar_close is intercepted. When a change is found, closing is cancelled and a Yes/No box
     * opens with the checkChangeData text as its detail; Yes closes the view in confirmCallBack,
     * No keeps editing. With no change the close goes ahead.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), ITEM_CLOSE)) {
            String resultMsg = checkChangeData();
            if (StringUtil.isNotBlank(resultMsg)) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ITEM_CLOSE, this);
                Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("\u8fd4\u56de\u7f16\u8f91", "SharingPlanEdit_12", systemType));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("\u76f4\u63a5\u9000\u51fa", "SharingPlanEdit_13", systemType));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u5185\u5bb9\uff0c\u662f\u5426\u4e0d\u4fdd\u5b58\u76f4\u63a5\u9000\u51fa\uff1f\r\n\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002",
                    "SharingPlanEdit_14", systemType);
                this.getView().showConfirm(msg, resultMsg, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            }
        }
    }

    /**
     * Describes unsaved changes of the plans, both new and edited ones; empty if there are none.
     */
    private String checkChangeData() {
        // Compares each card with the stored tcsd_sharingplan of the same id, and returns an empty
        // string at once when there are no cards. A card with no stored plan is reported as new
        // and not compared further.
        DynamicObjectCollection planCollection = this.getModel().getEntryEntity(PLANENTITY);
        if (planCollection.isEmpty()){
            return "";
        }
        StringBuilder msg = new StringBuilder();
        for (DynamicObject newPlan : planCollection) {
            StringBuilder words = new StringBuilder();
            String newName = newPlan.getString("name");
            DynamicObject oldPlan = BusinessDataServiceHelper.loadSingle("tcsd_sharingplan",
                    "id,name,autoshar,creator,createtime,ruleentity,ruleentity.ruleid,ruleentity.id,orgentity,orgentity.orgid,orgentity" +
                            ".id",
                    new QFilter[]{new QFilter("id", "=", newPlan.getLong("id"))});
            if (ObjectUtils.isEmpty(oldPlan)) {
                String name = String.format(ResManager.loadKDString("\u5171\u4eab\u65b9\u6848\uff08%s\uff09\u4e3a\u65b0\u589e\u65b9\u6848\u8fd8\u672a\u4fdd\u5b58\uff01",
                        "SharingPlanEdit_15", systemType), newName);
                if (StringUtil.isBlank(msg)){
                    msg.append(name);
                }else {
                    msg.append(SEPARATOR).append(name);
                }
                continue;
            }
            // For the stored plan, org ids come from orgid_id; for the card they come from the
            // referenced org object's id.
            List<String> ruleEntityList = oldPlan.getDynamicObjectCollection(RULEENTITY).stream().map(o -> o.getString("ruleid")).collect(Collectors.toList());
            List<String> orgEntityList = oldPlan.getDynamicObjectCollection(ORGENTITY).stream().map(o -> o.getString("orgid_id")).collect(Collectors.toList());
            String oldName = oldPlan.getString("name");
            String oldAutoshar = oldPlan.getString("autoshar");

            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            DynamicObjectCollection ruleCol = newPlan.getDynamicObjectCollection(RULEENTITY);
            ruleCol.stream().forEach(ruleRow -> ruleList.add(ruleRow.getString("ruleid")));
            DynamicObjectCollection orgCol = newPlan.getDynamicObjectCollection(ORGENTITY);
            orgCol.stream().forEach(orgRow -> orgList.add(orgRow.getDynamicObject("orgid").getString("id")));
            // The card's entryautoshar and the stored autoshar are compared as strings.
            String newAutoshar = newPlan.getString("entryautoshar");
            if (!newName.equals(oldName)){
                String name = ResManager.loadKDString("\u65b9\u6848\u540d\u79f0", "SharingPlanEdit_16", systemType);
                words.append(name).append(",");
            }
            if (!newAutoshar.equals(oldAutoshar)){
                String name = ResManager.loadKDString("\u81ea\u52a8\u5171\u4eab", "SharingPlanEdit_17", systemType);
                words.append(name).append(",");
            }
            // isEqualCollection ignores order but counts duplicates, so rules [1, 2] and [2, 1]
            // match while [1, 1] and [1] do not.
            if (!CollectionUtils.isEqualCollection(ruleList,ruleEntityList)){
                String name = ResManager.loadKDString("\u5171\u4eab\u89c4\u5219\u5361\u7247", "SharingPlanEdit_18", systemType);
                words.append(name).append(",");
            }
            if (!CollectionUtils.isEqualCollection(orgList,orgEntityList)){
                String name = ResManager.loadKDString("\u88ab\u5171\u4eab\u8303\u56f4", "SharingPlanEdit_19", systemType);
                words.append(name).append(",");
            }
            // Each changed field's label was followed by a comma; the last comma is removed, so a
            // plan whose name and rules changed gets the prefix plus two labels joined by one
            // comma. A plan with no differences adds nothing.
            String name = String.format(ResManager.loadKDString("\u5171\u4eab\u65b9\u6848\uff08%s\uff09\u53d8\u66f4\u5b57\u6bb5\uff1a", "SharingPlanEdit_20", systemType), newName);
            if (StringUtil.isNotBlank(words)) {
                words.deleteCharAt(words.lastIndexOf(","));
                if (StringUtil.isBlank(msg)){
                    msg.append(name).append(words);
                }else {
                    msg.append(SEPARATOR).append(name).append(words);
                }
            }
        }

        return msg.toString();
    }

    /**
     * For orgDeleteConform, Yes deletes every selected organization row, not only the one named in
     * the message, and refreshes the labels; Cancel leaves the rows. For bar_close, Yes closes the
     * view directly, since beforeClosed switched off the platform's change check.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals("orgDeleteConform", callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid orgentity = this.getControl(ORGENTITY);
                this.getModel().deleteEntryRows(ORGENTITY,orgentity.getSelectRows());
                this.updateAddLableName();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        }  else if (StringUtil.equalsIgnoreCase(callBackId, ITEM_CLOSE)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().close();
            }
        }
    }
}
