/*
 * Drives a page with an organization tree and three tabbed entry grids, each grid listing the
 * rules of one rule entity for the selected organization. The page cache holds the shared state:
 * the accepted node (CURRENT_NODE), a rejected node (CURRENT_TEMP_NODE), the active tab
 * (CURRENT_TAB) and the rule type passed in by the caller (RULETYPE). A tree click checks the
 * license and the tax-organization status, caches the node and loads the grid of the current tab;
 * a tab switch reloads from the cached node. Clicks on rule controls, or a custom "addNewRule"
 * event, open a rule bill in a new tab, and closing that bill reselects a tree node.
 */
package kd.taxc.tcsd.formplugin.rule;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;

/**
 * @功能描述: 印花税规则配置
 */
public class RuleConfigsPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener {
    /**
     * Key under which the caller's rule type is read from the show parameters and kept in the page
     * cache. It is also forwarded to opened rule forms and used as the query filter value for
     * every grid.
     */
    public static final String RULETYPE = "ruletype";

    /**
     * Class-wide logger. None of the methods here write to it.
     */
    private static Log logger = LogFactory.getLog(RuleConfigsPlugin.class);

    /**
     * TreeView 标识
     */
    private static String TREE_ORG = "treeviewap";

    /**
     * yshtpz 规则实体
     */
    private static final String ENTITY_YSHTPZ = "tcsd_rule_yshtpz";
    /**
     * cqzysj 规则实体
     */
    private static final String ENTITY_CQZYSJ = "tcsd_rule_cqzysj";

    /**
     * Rule entity backing the zjzb tab, its grid and its card controls.
     */
    private static final String ENTITY_ZJZB = "tcsd_rule_zjzb";

    /**
     * 当前节点缓存key
     */
    private static final String CURRENT_NODE = "CURRENT_NODE";
    /**
     * Page-cache key for a node the user clicked that failed the license or status check.
     * openRuleForm falls back to it when no accepted node is cached.
     */
    private static final String CURRENT_TEMP_NODE = "CURRENT_TEMP_NODE";
    /**
     * 当前标签页缓存key
     */
    private static final String CURRENT_TAB = "CURRENT_TAB";

    /**
     * 规则类别
     */
    private static final String RULE_TYPE_YSHTPZ = "yshtpz";
    /**
     * Together with RULE_TYPE_YSHTPZ and RULE_TYPE_ZJZB, this forms the prefix of the grid keys
     * "<type>entity", "<type>_flex" and "<type>_image" used in setBackgroundAndImage.
     */
    private static final String RULE_TYPE_CQZYSJ = "cqzysj";
    private static final String RULE_TYPE_ZJZB = "zjzb";

    /**
     * Keys of the yshtpz tab's buttons, card panels, image and labels. click() sends any of them
     * to the yshtpz rule form, and registerListener subscribes to all of them.
     */
    private Set<String> yshtpzKeys = new HashSet<>(Arrays.asList("yshtruleadd","yshtruleup","yshtruledown","yshtrulelabel","cardflexpanelap1","cardflexpanelap2",
            "cardflexpanelap3","cardflexpanelap4","cardflexpanelap5","cardflexpanelap6","cardflexpanelap7"
    ,"yshtpz_image","labelap_modifydate","labelap_jzjt","labelap_taxrate","labelap_enable","labelap_disable"));

    /**
     * Same role as yshtpzKeys, for the cqzysj tab. The members carry a "1" suffix or a cqzysj
     * prefix so that they stay distinct from the other two sets.
     */
    private Set<String> cqzysjKeys = new HashSet<>(Arrays.asList("cqzysjruleadd","cqzysjruleup","cqzysjruledown","cqzysjrulelabel","cardflexpanelap11",
            "cardflexpanelap21","cardflexpanelap31","cardflexpanelap41","cardflexpanelap51","cardflexpanelap61","cardflexpanelap71","cqzysj_image",
            "labelap_modifydate1","labelap_jzjt1","labelap_cqzysjtype","labelap_enable1","labelap_disable1"));

    /**
     * Same role as yshtpzKeys, for the zjzb tab. click() tests the three sets in order, so a key
     * found in more than one set would only reach the first match.
     */
    private Set<String> zjzbKeys = new HashSet<>(Arrays.asList("zjzbruleadd","zjzbruleup","zjzbruledown","zjzbrulelabel","cardflexpanelap12",
            "cardflexpanelap22","cardflexpanelap32","cardflexpanelap42","cardflexpanelap52","cardflexpanelap62","cardflexpanelap72","zjzb_image",
            "labelap_modifydate2","labelap_jzjt2","labelap_zjzbtype","labelap_enable2","labelap_disable2"));
    @Override
    public void initialize() {
        // The listener is attached in initialize, so node clicks reach treeNodeClick before any
        // data is created.
        TreeView tree = getView().getControl(TREE_ORG);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // Enter in the search box runs orgSearchListener against the tree cached under TREE_ORG.
        Search search = this.getControl("entitysearchap");
        search.addEnterListener(this::orgSearchListener);
        this.addClickListeners(yshtpzKeys.toArray(new String[0]));
        this.addClickListeners(cqzysjKeys.toArray(new String[0]));
        this.addClickListeners(zjzbKeys.toArray(new String[0]));
        // These two buttons step through search results and are handled at the end of click().
        this.addClickListeners("searchbefore", "searchnext");
        this.addItemClickListeners("toolbarap");
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    /**
     * Searches the serialized tree, which OrgUtils.buildOrgTree is expected to store under the
     * TREE_ORG page-cache key, and selects only the first match. When nothing is cached yet, or
     * nothing matches, the same "no data" tip is shown.
     */
    private void orgSearchListener(SearchEnterEvent event) {
        IPageCache pageCache = this.getPageCache();
        String treeCache = pageCache.get(TREE_ORG);
        if (treeCache == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "RuleConfigsPlugin_8", "taxc-tcsd", new Object[0]));
            return;
        }
        // The tree is rebuilt from its JSON copy on each search, so results reflect the last
        // build, not later changes to the live control.
        TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        List<TreeNode> nodes = SearchUtil.getList(event.getText(), root);
        if (!nodes.isEmpty()) {
            TreeView treeView = this.getView().getControl(TREE_ORG);
            TreeUtils.checkNode(getPageCache(), treeView, nodes.get(0).getId());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "RuleConfigsPlugin_8", "taxc-tcsd", new Object[0]));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("refresh".equals(itemKey)) {
            refreshData();
        }
    }

    /**
     * Clears the tree and rebuilds it from scratch, then reselects a node through checkNode.
     * Because the cached CURRENT_NODE is kept, the previously selected organization is reselected
     * when it is still in the tree.
     */
    private void refreshData() {
        TreeView treeView = getView().getControl(TREE_ORG);
        treeView.deleteAllNodes();
        IFormView view = getView();
        IPageCache cache = getPageCache();
        OrgUtils.buildOrgTree(view, treeView, cache);
        checkNode(treeView, cache);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        TreeView treeView = this.getView().getControl(TREE_ORG);
        IFormView view = getView();
        IPageCache cache = getPageCache();
        // Presets the tab key to the first tab so that the first tree selection loads the yshtpz
        // grid even before any tabSelected event fires.
        this.getPageCache().put(CURRENT_TAB, "yshtpzruletab");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller's rule type is cached before the tree is built, because checkNode can fire
        // treeNodeClick, and the loaders read RULETYPE from the cache.
        this.getPageCache().put(RULETYPE, (String) customParams.get(RULETYPE));
        OrgUtils.buildOrgTree(view, treeView, cache);
        checkNode(treeView, cache);
        // The tip about updating the tax items only shows while the current time is before this
        // fixed cutoff. It stays visible for 20000 ms.
        Date endDate = DateUtils.stringToDate("2022-08-01 00:00:00");
        Date now = new Date();
        if (endDate.after(now)) {
            String tip = ResManager.loadKDString("《中华人民共和国印花税法》（中华人民共和国主席令第89号）于2022年7月1日起施行，请注意更新印花税税目。", "RuleConfigsPlugin_10", "taxc-tcsd", new Object[0]);
            this.getView().showTipNotification(tip, 20000);
        }
    }

    /**
     * 加载 yshtpz 规则数据
     *
     * @param ruleType
     */
    private void loadyshtpzrule(String ruleType) {
        this.getModel().deleteEntryData("yshtpzentity");
        // When no node is cached, "0" is parsed, so the query filters on org 0. A non-numeric
        // cached value would throw NumberFormatException.
        QFilter org = new QFilter("org", QCP.equals, Long.parseLong(getPageCache().get(CURRENT_NODE) == null ? "0" : getPageCache().get(CURRENT_NODE)));
        QFilter ruleTypeFilter = new QFilter("ruletype", QCP.equals, ruleType);
        // Rows are sorted by ruletype descending, and each row's ruletype later picks its colour
        // and icon in setBackgroundAndImage.
        DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_YSHTPZ, "id,org.name as org,org.status as status,ruletype,enable,name,modifytime,taxitem.name as taxname,taxitem.taxrate as taxrate,taxation,subtaxitem.projectname as subtaxitem", new QFilter[]{org,ruleTypeFilter}, "ruletype desc");
        // Maps the stored taxation combo value to its display text, so the grid shows the caption
        // rather than the raw code. An unknown value maps to null.
        Map<String, String> taxationMap = MetadataUtil.getComboItemsMap(ENTITY_YSHTPZ, "taxation");
        // beginInit/endInit bracket the bulk row creation so the model does not fire change events
        // per setValue. updateView then pushes the whole entry to the client at once.
        this.getModel().beginInit();
        for (DynamicObject rule : rules) {
            int row = this.getModel().createNewEntryRow("yshtpzentity");
            this.getModel().setValue("yshtpzid", rule.get("id"), row);
            this.getModel().setValue("yshtpzrulename", rule.getString("name"), row);
            this.getModel().setValue("yshtpzmodifydate", rule.get("modifytime"), row);
            this.getModel().setValue("yshtpzenable", rule.get("enable"), row);
            this.getModel().setValue("ruletaxation", taxationMap.get(rule.get("taxation")), row);
            String ruletype = rule.getString("ruletype");
            this.getModel().setValue("yshtpzruletype", ruletype, row);
            this.getModel().setValue("taxname", rule.get("taxname"), row);
            this.getModel().setValue("subtaxname", rule.get("subtaxitem"), row);
            this.getModel().setValue("taxrate", rule.get("taxrate"), row);
            // Styling is sent per row after the row's values are set, using the row index returned
            // by createNewEntryRow.
            this.setBackgroundAndImage(row, RULE_TYPE_YSHTPZ, ruletype);

        }
        this.getModel().endInit();
        this.getView().updateView("yshtpzentity");
    }

    /**
     * 加载 cqzysj 规则数据
     *
     * @param ruleType
     */
    private void loadcqzysjrule(String ruleType) {
        // Same flow as loadyshtpzrule: clear, query by the cached org and rule type, fill rows,
        // then style each row.
        this.getModel().deleteEntryData("cqzysjentity");
        String fields = "id,org.name as org,org.status as status,ruletype,enable,name,modifytime,taxitem.name as taxname,taxitem.taxrate as taxrate,taxation,subtaxitem.projectname as subtaxitem";
        QFilter org = new QFilter("org", QCP.equals, Long.parseLong(getPageCache().get(CURRENT_NODE) == null ? "0" : getPageCache().get(CURRENT_NODE)));
        QFilter ruleTypeFilter = new QFilter("ruletype", QCP.equals, ruleType);
        DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_CQZYSJ, fields,new QFilter[]{org,ruleTypeFilter}, "ruletype desc");
        Map<String, String> taxationMap = MetadataUtil.getComboItemsMap(ENTITY_YSHTPZ, "taxation");
        this.getModel().beginInit();
        for (DynamicObject rule : rules) {
            int row = this.getModel().createNewEntryRow("cqzysjentity");
            this.getModel().setValue("cqzysjid", rule.get("id"), row);
            this.getModel().setValue("cqzysjrulename", rule.getString("name"), row);
            this.getModel().setValue("cqzysjmodifydate", rule.get("modifytime"), row);
            String ruletype = rule.getString("ruletype");
            this.getModel().setValue("cqzysjruletype", ruletype, row);
            this.getModel().setValue("cqzysjenable", rule.getString("enable"), row);
            this.getModel().setValue("cqzysjtaxname", rule.get("taxname"), row);
            this.getModel().setValue("cqzysjsubtaxname", rule.get("subtaxitem"), row);
            this.getModel().setValue("cqzysjtaxrate", rule.get("taxrate"), row);
            this.getModel().setValue("cqzysjtaxation", taxationMap.get(rule.get("taxation")), row);
            this.setBackgroundAndImage(row, RULE_TYPE_CQZYSJ, ruletype);
        }
        this.getModel().endInit();
        this.getView().updateView("cqzysjentity");
    }

    private void loadzjzbrule(String ruleType) {
        this.getModel().deleteEntryData("zjzbentity");
        // Unlike the other two loaders, this field list has no subtaxitem, so the zjzb grid has no
        // sub-tax-item column to fill.
        String fields = "id,org.name as org,org.status as status,ruletype,enable,name,modifytime,taxitem.name as taxname,taxitem.taxrate as taxrate,taxation";
        QFilter org = new QFilter("org", QCP.equals, Long.parseLong(getPageCache().get(CURRENT_NODE) == null ? "0" : getPageCache().get(CURRENT_NODE)));
        QFilter ruleTypeFilter = new QFilter("ruletype", QCP.equals, ruleType);
        DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_ZJZB, fields, new QFilter[]{org,ruleTypeFilter}, "ruletype desc");
        Map<String, String> taxationMap = MetadataUtil.getComboItemsMap(ENTITY_YSHTPZ, "taxation");
        this.getModel().beginInit();
        for (DynamicObject rule : rules) {
            int row = this.getModel().createNewEntryRow("zjzbentity");
            this.getModel().setValue("zjzbid", rule.get("id"), row);
            this.getModel().setValue("zjzbrulename", rule.getString("name"), row);
            this.getModel().setValue("zjzbmodifydate", rule.get("modifytime"), row);
            String ruletype = rule.getString("ruletype");
            this.getModel().setValue("zjzbruletype", ruletype, row);
            this.getModel().setValue("zjzbenable", rule.getString("enable"), row);
            this.getModel().setValue("zjzbtaxname", rule.get("taxname"), row);
            this.getModel().setValue("zjzbtaxrate", rule.get("taxrate"), row);
            this.getModel().setValue("zjzbtaxation", taxationMap.get(rule.get("taxation")), row);
            this.setBackgroundAndImage(row, RULE_TYPE_ZJZB, ruletype);
        }
        this.getModel().endInit();
        this.getView().updateView("zjzbentity");
    }

    /**
     * 设置背景色和图片
     * @param row
     * @param type 什么标签页 yshtpz cqzysj zjzb
     * @param ruletype
     */
    private void setBackgroundAndImage(int row, String type, String ruletype) {
        // The two maps are built fresh per row, and both client keys below share one propertiesMap
        // instance.
        Map<String, Object> propertiesMap = new HashMap<>(16);
        Map<String, Object> pmap = new HashMap<>(16);
        //根据不同的分配规则类型设置相应的背景色和图片
        if ("private".equals(ruletype)) {
            // Any ruletype other than "private", including null, falls into the else branch and
            // gets the second colour/icon pair.
            propertiesMap.put("bc", "#FFF2E9");
            propertiesMap.put("src", "/icons/pc/label/swy_zy_86_86.png");
        }else {
            propertiesMap.put("bc", "#E7F0FF");
            propertiesMap.put("src", "/icons/pc/label/swy_fp_86_86.png");
        }
        // The keys are derived from the tab type. For example, type "cqzysj" sets "cqzysj_flex"
        // and "cqzysj_image" on row n of control "cqzysjentity".
        pmap.put(type+"_flex",propertiesMap);
        pmap.put(type+"_image",propertiesMap);
        // The cast assumes the view's IClientViewProxy service is the ClientViewProxy
        // implementation; any other implementation would throw ClassCastException.
        ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);
        client.invokeControlMethod(type+"entity", "setCustomProperties", new Object[]{row, pmap});
    }

    /**
     * 选中组织树节点：优先缓存的当前节点或传入的组织，其次上级页面的组织，否则选中第一个节点
     *
     * @param treeView
     * @param cache
     */
    private void checkNode(TreeView treeView, IPageCache cache) {

        // Selection priority is: the cached node, then the "orgid" show parameter, then the parent
        // page's org field, and finally the first tree node.
        Object orgid = cache.get(CURRENT_NODE);
        //缓存中没有当前节点时取传入的组织
        if (orgid == null || StringUtils.isEmpty(String.valueOf(orgid))) {
            orgid = this.getView().getFormShowParameter().getCustomParam("orgid");
        }

        // Once an org id is found from the cache or the parameter, it is selected without any
        // status check, and the method returns.
        if (orgid != null) {
            //若orgid不为空 检查节点
            TreeUtils.checkNode(cache, treeView, String.valueOf(orgid));
            return;
        } else if (cache.get(CURRENT_NODE) != null) {
            //缓存节点的组织状态为2时 重新选中该节点
            String status = OrgUtils.getOrgStatusById(cache.get(CURRENT_NODE));
            // The status-"2" branch is reached only when orgid is still null, yet the cache holds
            // a non-null value for CURRENT_NODE.
            if ("2".equals(status)) {
                TreeUtils.checkNode(cache, treeView, cache.get(CURRENT_NODE));
                return;
            }
        }
        //取上级页面的组织
        DynamicObject org = null;
        try {
            // The parent view or its model may be absent, or may have no "org" field. Any
            // exception is treated as having no preset org.
            org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
        } catch (Exception ee) {
            org = null;
        }
        //预设节点 不可用 或者 为空 默认选择第一个节点
        if (org == null || !"1".equals(org.getString("enable"))) {
            TreeUtils.checkFirstNode(cache, treeView);
        } else {
            TreeUtils.checkNode(cache, treeView, org.getString("id"));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (yshtpzKeys.contains(key)) {
            EntryGrid yshtpzentity = this.getControl("yshtpzentity");
            int[] selectRows = yshtpzentity.getSelectRows();
            // Uses only the first selected grid row, and leaves pkid null when no row is selected.
            Object pkid = selectRows.length > 0 ? this.getModel().getValue("yshtpzid", selectRows[0]) : null;
            // Keys whose text contains "ysht", such as "yshtruleadd" or "yshtpz_image", always
            // open a new rule. Other keys, such as "cardflexpanelap3", edit the selected row. For
            // example, clicking "cardflexpanelap1" with row 2 selected opens the rule whose id is
            // in row 2.
            if (key.contains("ysht")) {
                pkid = null;
            }
            this.openRuleForm(ENTITY_YSHTPZ, pkid, "yshtpz");
        } else if (cqzysjKeys.contains(key)) {
            EntryGrid cqzysjentity = this.getControl("cqzysjentity");
            int[] selectRows = cqzysjentity.getSelectRows();
            Object pkid = selectRows.length > 0 ? this.getModel().getValue("cqzysjid", selectRows[0]) : null;
            // Same substring rule for this tab: "cqzysjruleadd" or "labelap_cqzysjtype" open a new
            // rule, while "labelap_jzjt1" edits the selected row.
            if (key.contains("cqzysj")) {
                pkid = null;
            }
            this.openRuleForm(ENTITY_CQZYSJ, pkid, "cqzysj");
        }else if (zjzbKeys.contains(key)) {
            EntryGrid zjzbentity = this.getControl("zjzbentity");
            int[] selectRows = zjzbentity.getSelectRows();
            Object pkid = selectRows.length > 0 ? this.getModel().getValue("zjzbid", selectRows[0]) : null;
            if (key.contains("zjzb")) {
                pkid = null;
            }
            this.openRuleForm(ENTITY_ZJZB, pkid, "zjzb");
        }
        // Checked independently of the branches above, since the search step keys belong to none
        // of the three key sets.
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String[] btns = {"searchbefore", "searchnext"};
            SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, this.getControl(TREE_ORG), btns, TREE_ORG);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Any form closing back to this page, whatever its callback id, triggers reselection. This
        // re-runs the load for the current tab when the tree click fires again.
        super.closedCallBack(event);
        TreeView treeView = this.getView().getControl(TREE_ORG);
        IPageCache cache = getPageCache();
        checkNode(treeView, cache);
    }

    /**
     * Needs an organization: the cached accepted node is preferred, otherwise the rejected
     * temporary node is rechecked. checkOrg returning true blocks the open. A null pkid opens an
     * empty bill in add mode, otherwise the bill opens in edit mode. The callback id is the form
     * id, and closedCallBack does not tell them apart.
     */
    private void openRuleForm(String formId, Object pkid, String ruletype) {
        String orgId = this.getPageCache().get(CURRENT_NODE);
        if (StringUtils.isBlank(orgId)) {
            if (StringUtils.isBlank(this.getPageCache().get(CURRENT_TEMP_NODE))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。", "RuleConfigsPlugin_4", "taxc-tcsd", new Object[0]));
                return;
            } else {
                String nodeId = this.getPageCache().get(CURRENT_TEMP_NODE);
                TreeView treeView = getControl(TREE_ORG);
                // Locates the temporary node in the tree before its status is checked again.
                TreeUtils.getTreeNode(this.getPageCache(), treeView, nodeId);
                // 查询状态
                boolean check = checkOrg(nodeId);
                if(check){
                    return;
                }
            }
        } else {
            boolean check = checkOrg(orgId);
            if(check){
                return;
            }
        }

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formId);
        if (pkid == null) {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        Map<String, Object> customParams = new HashMap<>(  );
        // Passes the accepted node id only. On the temporary-node path this value is the blank
        // orgId read above.
        customParams.put("orgid",orgId);
        // The rule type comes from the page cache, not from the ruletype argument.
        customParams.put(RULETYPE,this.getPageCache().get(RULETYPE));
        showParameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    /**
     * Validates the clicked node before accepting it. When a check fails, the tree is moved back
     * to the previously accepted node and the clicked id is parked in CURRENT_TEMP_NODE. Only a
     * node that passes becomes CURRENT_NODE and triggers a grid load.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        IPageCache pageCache = getPageCache();
        //上一次选中的节点 先取出来
        String current = getPageCache().get(CURRENT_NODE);

        //上次的可用节点 与nodeId 相同 表示重复点击上次的节点
        if (nodeId.equals(current)) {
            // A repeat click on the accepted node clears current, so a failed check on that repeat
            // click passes null as the node to reselect.
            current = null;
        }
        TreeView treeView = getControl(TREE_ORG);
        TreeUtils.getTreeNode(getPageCache(), treeView, nodeId);
        String categoryType = "yhs";
        // The "yhs" category is applied to the license check unless the page was opened with rule
        // type "public", in which case no category is passed.
        if ("public".equals(getPageCache().get(RULETYPE))){
            categoryType = null;
        }
        //授权检查
        boolean check = OrgCheckUtil.withoutLicenseCheck(getView(), nodeId, "tcsd",categoryType);
        if (check) {
            TreeUtils.checkNode(getPageCache(), treeView, current);
            pageCache.put(CURRENT_TEMP_NODE, nodeId);
            return;
        }
        // 组织状态及检查
        if(StringUtils.isNotEmpty(nodeId)){
            // 查询当前组织是否有可用 且 审核配置
            if(!TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(nodeId)).isSuccess()){
                getView().showErrorNotification(ResManager.loadKDString("未审核或不可用的税务组织不可选。", "RuleConfigsPlugin_9",
                        "taxc-tcsd", new Object[0]));
                TreeUtils.checkNode(getPageCache(), treeView, current);
                pageCache.put(CURRENT_TEMP_NODE, nodeId);
                return;
            }
        }
        // 清空临时节点
        pageCache.remove(CURRENT_TEMP_NODE);
        //缓存当前节点
        pageCache.put(CURRENT_NODE, nodeId);
        String tab = this.getPageCache().get(CURRENT_TAB);
        // CURRENT_TAB is preset in afterCreateNewData, so the null branch only matters if that
        // cache entry is missing. An unknown tab key loads nothing.
        if (null != tab) {
            //根据选择的组织拿到对应的分配规则并展示
            if ("yshtpzruletab".equals(tab)) {
                loadyshtpzrule(getPageCache().get(RULETYPE));
            } else if ("cqzysjruletab".equals(tab)) {
                loadcqzysjrule(getPageCache().get(RULETYPE));
            } else if ("zjzbruletab".equals(tab)) {
                loadzjzbrule(getPageCache().get(RULETYPE));
            }

        } else {
            //默认选择第一个标签页 并查询正确的分配规则
            loadyshtpzrule(getPageCache().get(RULETYPE));
        }
    }

    /**
     * 标签切换监听
     *
     * @param evt
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // The tab is cached before loading so that later tree clicks reload this same tab.
        this.getPageCache().put(CURRENT_TAB, tabKey);
        //根据选择的组织拿到对应的分配规则并展示
        if ("yshtpzruletab".equals(tabKey)) {
            // Reloads using the cached CURRENT_NODE. When no node is cached yet, the query runs
            // against org 0.
            loadyshtpzrule(this.getPageCache().get(RULETYPE));
        } else if ("cqzysjruletab".equals(tabKey)) {
            loadcqzysjrule(this.getPageCache().get(RULETYPE));
        } else if ("zjzbruletab".equals(tabKey)) {
            loadzjzbrule(this.getPageCache().get(RULETYPE));
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String args = e.getEventArgs();
        // The event arguments are expected to be a JSON object holding at least the rule type
        // under RULETYPE.
        Map<String, String> argsMap = SerializationUtils.fromJsonString(args, Map.class);
        String eventName = e.getEventName();
        if ("addNewRule".equals(eventName)) {
            //新增规则之前先校验授权
            boolean check = LicenseCheckServiceHelper.check(getPageCache().get(CURRENT_NODE), getView(), "tcsd");
            if (check) {
                return;
            }
            // The rule type tested here comes from the event arguments, not from the page cache.
            if ("public".equals(argsMap.get(RULETYPE))){
                getView().showErrorNotification(ResManager.loadKDString("暂不支持新增可分配规则","RuleConfigsPlugin_7",
                        "taxc-tcsd", new Object[0]));
                return;
            }
            // Defaults to the yshtpz entity, which is kept if the tab control is missing. Any tab
            // other than the first two maps to the zjzb entity.
            String formId = ENTITY_YSHTPZ;

            Tab tabap = this.getControl("tabap");
            if (tabap != null) {
                String currentTab = tabap.getCurrentTab();

                if ("yshtpzruletab".equals(currentTab)) {
                    formId = ENTITY_YSHTPZ;
                } else if ("cqzysjruletab".equals(currentTab)) {
                    formId = ENTITY_CQZYSJ;
                } else {
                    formId = ENTITY_ZJZB;
                }
            }
            //整理传参
            this.openRuleForm(formId, null, argsMap.get(RULETYPE));
        }
    }

    /**
     * Returns true when the org must be blocked: either the tax-organization enable check fails,
     * or the license check for "tcsd" fails. The category follows the same "public" rule used in
     * treeNodeClick.
     */
    private boolean checkOrg(String orgId) {
        String categoryType = "yhs";
        if ("public".equals(getPageCache().get(RULETYPE))){
            categoryType = null;
        }
        if( OrgCheckUtil.checkTaxcMainEnable(this.getView(),orgId,true)){
            return true;
        }
        return  OrgCheckUtil.check(this.getView(), orgId, "tcsd",categoryType);
    }
}
