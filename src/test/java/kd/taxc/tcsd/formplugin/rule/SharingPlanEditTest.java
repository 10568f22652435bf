/*
 * Exercises the sharing plan editor, which holds an org's plans as planentity rows, each with its
 * own rows of shared orgs and shared rules, and shows the selected plan in its header fields and
 * rule lists. Tests open it for an org through the host and act on it by clicks, child forms and
 * answers to confirms. They then check the model, the tcsd_edit_sharingplan store and the public
 * rules RuleService gives receiving orgs. Save checks the plans before it writes, and a refused
 * save leaves the store as it was. Several static helpers here are also used by
 * RuleSelectPluginTest.
 */
package kd.taxc.tcsd.formplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormHost;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.tcsd.business.service.RuleService;

/** The sharing plan editor as the host opens it. */
public class SharingPlanEditTest {

    /** org 1's saved plans: A shares rule 13 with Branch, B shares nothing with Depot */
    private static final String PLANS = """
        {"tcsd_edit_sharingplan": [{"org": 1, "planentity": [
            {"name": "A", "orgentity": [{"orgid": 2}], "ruleentity": [{"ruleid": 13, "type": "yshtpz"}]},
            {"name": "B", "orgentity": [{"orgid": 5}]}]}]}
        """;

    @Before
    public void load() {
        DataStore.clear();
        // Org 3 has no tax main data and org 4 is not under Head; rule 16 belongs to org 4, so it
        // is never among org 1's rules.
        DataStore.loadJson("""
            {"bos_org": [{"id": 1, "name": "Head"}, {"id": 2, "name": "Branch", "parent": 1}, {"id": 3, "name": "Shop", "parent": 2},
                         {"id": 4, "name": "Other"}, {"id": 5, "name": "Depot", "parent": 2}],
             "tctb_tax_main": [{"org": 1, "status": "C", "enable": "1"}, {"org": 2, "status": "C", "enable": "1"},
                               {"org": 4, "status": "C", "enable": "1"}, {"org": 5, "status": "C", "enable": "1"}],
             "tcsd_rule_yshtpz": [{"id": 13, "org": 1, "ruletype": "public", "enable": true, "name": "shared"},
                                  {"id": 16, "org": 4, "ruletype": "public", "enable": true, "name": "other's"}],
             "tcsd_rule_zjzb": [{"id": 21, "org": 1, "ruletype": "public", "enable": true, "name": "books"}]}
            """);
    }

    private static FormHost open(String orgId) {
        return FormHost.open("tcsd_edit_sharingplan", new HashMap<>(Map.of("orgid", orgId)));
    }

    static String ids(String entity, List<QFilter> filters) {
        // Runs the filters directly on the store, so a list's filter is checked by the ids it
        // actually matches.
        return DataStore.find(entity, filters.toArray(new QFilter[0])).stream().map(r -> r.getLong("id")).collect(Collectors.toList()).toString();
    }

    static ListSelectedRowCollection rows(Object... ids) {
        // Wraps ids as the selected rows that lists and pickers return.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        return rows;
    }

    /** what the org list's OK does */
    private static void choose(FormHost list, Object... ids) {
        list.returnDataToParent(rows(ids));
        list.close();
    }

    private static String orgs(FormHost editor, int plan) {
        // Names each org row by its referenced org, in row order.
        return editor.getModel().getEntryEntity("planentity").get(plan).getDynamicObjectCollection("orgentity").stream()
                .map(row -> row.getString("orgid.name")).collect(Collectors.toList()).toString();
    }

    private static String publicRules(String orgId, String type) {
        // A saved plan's sharing shows up here, in the public rules RuleService gives the
        // receiving org.
        return RuleService.getPublicRules(orgId, type).stream().map(r -> r.getLong("id")).collect(Collectors.toList()).toString();
    }

    @Test
    public void aPlanMadeInTheEditorSharesItsRulesWithItsOrgs() {
        FormHost editor = open("1");
        // labelcreate adds a new plan card and makes it current, so the fields set next belong to
        // it.
        editor.click("labelcreate");
        editor.getModel().setValue("planname", "Plan A");
        editor.getModel().setValue("autoshar", true);
        editor.click("label_addorg");
        FormHost orgList = editor.getChildren().get(0);
        // Head's subordinates with tax main data: Shop has none, Other is not under Head
        assertEquals("[1, 2, 5]", ids("bos_org", ((ListShowParameter) orgList.getFormShowParameter()).getListFilterParameter().getQFilters()));
        choose(orgList, 2L, 5L);
        editor.<Tab>getControl("tabap").selectTab("zjzbtab");
        editor.click("editrule");
        FormHost picker = editor.getChildren().get(0);
        // The picker opens on the tab the editor had selected.
        assertEquals("zjzbtab", picker.<Tab>getControl("tabap").getCurrentTab());
        assertEquals("[21]", ids("tcsd_rule_zjzb", picker.<BillList>getControl("zjzblist").getFilterParameter().getQFilters()));
        picker.<BillList>getControl("zjzblist").putSelectedRows(rows(21L));
        picker.click("btnok");
        // After OK the editor's lists show the new plan's rules: zjzb 21 and no yshtpz rule.
        assertEquals("[21]", ids("tcsd_rule_zjzb", editor.<BillList>getControl("zjzblist").getFilterParameter().getQFilters()));
        assertEquals("[]", ids("tcsd_rule_yshtpz", editor.<BillList>getControl("yshtpzlist").getFilterParameter().getQFilters()));
        editor.click("save");
        assertEquals("[]", editor.getNotifications().toString());
        // Saving shares rule 21 with each chosen org and not with org 4.
        assertEquals("[21]", publicRules("2", "zjzb"));
        assertEquals("[21]", publicRules("5", "zjzb"));
        assertEquals("[]", publicRules("4", "zjzb"));
        FormHost reopened = open("1");
        assertEquals("Plan A", reopened.getModel().getValue("planname"));
        assertEquals(true, reopened.getModel().getValue("autoshar"));
        // Reopening reads the plan back, with its orgs in the order they were chosen.
        assertEquals("[Branch, Depot]", orgs(reopened, 0));
    }

    private static String stored() {
        // The whole stored table as text, compared before and after a save to show a refusal wrote
        // nothing.
        return DataStore.all("tcsd_edit_sharingplan").toString();
    }

    private static void assertRefused(FormHost editor, String message) {
        String before = stored();
        editor.getNotifications().clear();
        editor.click("save");
        assertEquals(List.of(message), editor.getNotifications());
        assertEquals(before, stored());
    }

    @Test
    public void saveIsRefusedWithAMessageForEachFault() {
        DataStore.loadJson(PLANS);
        // Org 2 has no saved plan and none was added, so there is nothing to save.
        assertRefused(open("2"), "当前数据为空。");
        FormHost shop = open("3");
        shop.click("labelcreate");
        // Org 3 has no tax main data, so its new plan is refused on the org check.
        assertRefused(shop, "当前税务组织未审核或不可用，无法执行当前操作。");
        FormHost editor = open("1");
        // Plan A passes, so the check stops at B, which has an org but no rule.
        assertRefused(editor, "方案（B）配置有误，共享规则为空，请至少选择一条共享规则。");
        editor.<EntryGrid>getControl("planentity").selectRows(1);
        editor.getModel().setValue("planname", "A");
        // The duplicate name is reported instead of B's empty rules, so names are checked before
        // that.
        assertRefused(editor, "方案名称（A）重复，请设置不同的方案名称。");
    }

    @Test
    public void deletingAnOrgAsksFirstAndAPlanLeftWithoutOrgIsNotSaved() {
        DataStore.loadJson(PLANS);
        FormHost editor = open("1");
        // with no org row selected, delete org stops before it asks
        editor.click("deleteorg");
        assertTrue(editor.getConfirms().isEmpty());
        editor.<EntryGrid>getControl("orgentity").selectRows(0);
        editor.click("deleteorg");
        // The prompt names both the org and the plan.
        assertEquals("是否将“Branch”从“A”规则中剔除？", editor.getConfirms().get(0).getMessage());
        assertEquals("[Branch]", orgs(editor, 0));
        // Cancel keeps the row; the Yes given later to the same confirm removes it.
        editor.getConfirms().get(0).answer(MessageBoxResult.Cancel);
        assertEquals("[Branch]", orgs(editor, 0));
        editor.getConfirms().get(0).answer(MessageBoxResult.Yes);
        assertEquals("[]", orgs(editor, 0));
        // Plan A is checked before B, so its empty org list is reported and not B's missing rules.
        assertRefused(editor, "方案（A）配置有误，被共享组织为空，请至少选择一个被共享组织。");
    }

    @Test
    public void theOrgPickerPreselectsTheSelectedPlansOrgsAndItsChoiceReplacesThem() {
        DataStore.loadJson(PLANS);
        FormHost editor = open("1");
        editor.<EntryGrid>getControl("planentity").selectRows(1);
        // Selecting card 1 loads plan B into the header fields.
        assertEquals("B", editor.getModel().getValue("planname"));
        editor.click("label_moreorg");
        FormHost orgList = editor.getChildren().get(0);
        // The org list opens with B's org 5 already selected.
        assertEquals("[5]", List.of(((ListShowParameter) orgList.getFormShowParameter()).getListSelectedRowCollection().getPrimaryKeyValues()).toString());
        choose(orgList, 1L, 2L);
        // The choice replaces B's orgs in the order chosen and leaves plan A alone.
        assertEquals("[Head, Branch]", orgs(editor, 1));
        assertEquals("[Branch]", orgs(editor, 0));
    }

    @Test
    public void editRuleAfterARefusedSaveActsOnTheSelectedPlan() {
        DataStore.loadJson(PLANS);
        FormHost editor = open("1");
        // the check stops at plan B while card A stays selected
        assertRefused(editor, "方案（B）配置有误，共享规则为空，请至少选择一条共享规则。");
        // Edit rule follows the selected card A, not plan B, where the check stopped.
        editor.click("editrule");
        FormHost picker = editor.getChildren().get(0);
        assertEquals(List.of(13L), List.of(picker.<BillList>getControl("yshtpzlist").getSelectedRows().getPrimaryKeyValues()));
        picker.<BillList>getControl("zjzblist").putSelectedRows(rows(21L));
        picker.click("btnok");
        assertEquals("[yshtpz 13, zjzb 21]", rules(editor, 0));
        assertEquals("[]", rules(editor, 1));
    }

    static String rules(FormHost editor, int plan) {
        return editor.getModel().getEntryEntity("planentity").get(plan).getDynamicObjectCollection("ruleentity").stream()
                .map(row -> row.getString("type") + " " + row.getLong("ruleid")).sorted().collect(Collectors.toList()).toString();
    }

    @Test
    public void deletingAPlanSavesAtOnce() {
        DataStore.loadJson(PLANS);
        // The loaded plans already share rule 13 with org 2 before the editor opens.
        assertEquals("[13]", publicRules("2", "yshtpz"));
        FormHost editor = open("1");
        editor.<EntryGrid>getControl("planentity").selectRows(0);
        // Deleting plan A writes at once and moves the selection to B.
        editor.click("deleteplan");
        assertEquals("B", editor.getModel().getValue("planname"));
        assertEquals("[]", publicRules("2", "yshtpz"));
        // Only plan B remains in tcsd_sharingplan.
        assertEquals("[B]", DataStore.all("tcsd_sharingplan").stream().map(p -> p.getString("name")).collect(Collectors.toList()).toString());
    }

    @Test
    public void closingWithUnsavedChangesListsThemAndAsksFirst() {
        DataStore.loadJson(PLANS);
        FormHost unchanged = open("1");
        // With nothing changed, closing needs no confirmation.
        unchanged.<Toolbar>getControl("tbmain").itemClick("bar_close");
        assertTrue(unchanged.isClosed());
        FormHost editor = open("1");
        editor.getModel().setValue("autoshar", true);
        editor.click("labelcreate");
        editor.getModel().setValue("planname", "C");
        editor.<Toolbar>getControl("tbmain").itemClick("bar_close");
        // The detail has one line per plan: A's changed fields by caption, since A was selected
        // when autoshar changed, and a note that C is new and unsaved.
        assertEquals("共享方案（A）变更字段：自动共享" + System.lineSeparator() + "共享方案（C）为新增方案还未保存！", editor.getConfirms().get(0).getDetail());
        // No keeps the editor open; Yes closes it without saving.
        editor.getConfirms().get(0).answer(MessageBoxResult.No);
        assertFalse(editor.isClosed());
        editor.getConfirms().get(0).answer(MessageBoxResult.Yes);
        assertTrue(editor.isClosed());
    }

    @Test
    public void opensForTheParentsOrgElseTheUsersDefaultOrg() {
        DataStore.loadJson(PLANS);
        // With no orgid and no parent form, the org comes from the user's default org, set here
        // through a system property that the finally block clears so no other test inherits it.
        System.setProperty(PermissionUtils.DEFAULT_ORG, "1");
        try {
            FormHost editor = FormHost.open("tcsd_edit_sharingplan", new HashMap<>());
            assertEquals("A", editor.getModel().getValue("planname"));
        } finally {
            System.clearProperty(PermissionUtils.DEFAULT_ORG);
        }
        BillShowParameter rule = new BillShowParameter();
        rule.setFormId("tcsd_rule_yshtpz");
        rule.setPkId(16L);
        rule.setBillStatus(BillOperationStatus.EDIT);
        BillShowParameter plans = new BillShowParameter();
        plans.setFormId("tcsd_edit_sharingplan");
        // Shown from an edit of org 4's rule 16, the editor takes that rule's org, which has no
        // plans.
        FormHost editor = FormHost.open(rule).show(plans);
        assertEquals(4L, ((DynamicObject) editor.getModel().getValue("org")).getLong("id"));
        assertEquals(0, editor.getModel().getEntryRowCount("planentity"));
    }
}
