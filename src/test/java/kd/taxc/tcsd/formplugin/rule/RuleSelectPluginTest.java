/*
 * Checks the rule picker that the sharing plan editor opens from edit rule: which rules each of
 * its three lists offers, which rows it preselects from the selected plan, and what OK hands back
 * to the editor. SharingPlanEditTest's static helpers turn list filters into ids, build selected
 * rows and read a plan's rule rows.
 */
package kd.taxc.tcsd.formplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormHost;
import kd.bos.orm.DataStore;

/** The rule picker as the sharing plan editor's edit rule opens it. */
public class RuleSelectPluginTest {

    @Before
    public void load() {
        // Rules 14, 15 and 16 each fail one condition, being private, disabled or of org 4, so 13
        // alone can be offered in the yshtpz list; plan A holds rules 13 and 21, and plan B holds
        // none.
        DataStore.clear();
        DataStore.loadJson("""
            {"tcsd_rule_yshtpz": [{"id": 13, "org": 1, "ruletype": "public", "enable": true},
                                  {"id": 14, "org": 1, "ruletype": "private", "enable": true},
                                  {"id": 15, "org": 1, "ruletype": "public", "enable": false},
                                  {"id": 16, "org": 4, "ruletype": "public", "enable": true}],
             "tcsd_rule_cqzysj": [{"id": 31, "org": 1, "ruletype": "public", "enable": true}],
             "tcsd_rule_zjzb": [{"id": 21, "org": 1, "ruletype": "public", "enable": true}],
             "tcsd_edit_sharingplan": [{"org": 1, "planentity": [
                 {"name": "A", "ruleentity": [{"ruleid": 13, "type": "yshtpz"}, {"ruleid": 21, "type": "zjzb"}]}, {"name": "B"}]}]}
            """);
    }

    /** the editor of org 1's plans, with the given plan's card selected and edit rule clicked */
    private static FormHost editRule(int plan) {
        FormHost editor = FormHost.open("tcsd_edit_sharingplan", new HashMap<>(Map.of("orgid", "1")));
        // Edit rule acts on the selected plan card, and the picker becomes the editor's first
        // child.
        editor.<EntryGrid>getControl("planentity").selectRows(plan);
        editor.click("editrule");
        return editor;
    }

    private static String offered(FormHost picker, String type) {
        // Runs the list's filters on that type's table and lists the ids they match.
        return SharingPlanEditTest.ids("tcsd_rule_" + type, picker.<BillList>getControl(type + "list").getFilterParameter().getQFilters());
    }

    private static String chosen(FormHost picker, String type) {
        return Arrays.toString(picker.<BillList>getControl(type + "list").getSelectedRows().getPrimaryKeyValues());
    }

    @Test
    public void theListsOfferTheOrgsEnabledPublicRulesAndOkReturnsTheChosenOnesByType() {
        FormHost editor = editRule(0);
        FormHost picker = editor.getChildren().get(0);
        assertEquals("[13]", offered(picker, "yshtpz"));
        assertEquals("[31]", offered(picker, "cqzysj"));
        assertEquals("[21]", offered(picker, "zjzb"));
        // The preselection follows plan A's rule rows by type.
        assertEquals("[13]", chosen(picker, "yshtpz"));
        assertEquals("[]", chosen(picker, "cqzysj"));
        assertEquals("[21]", chosen(picker, "zjzb"));
        // Rule 31 is chosen while 13 and 21 stay selected; after OK plan A holds all three, sorted
        // by the rules helper.
        picker.<BillList>getControl("cqzysjlist").putSelectedRows(SharingPlanEditTest.rows(31L));
        picker.click("btnok");
        assertTrue(picker.isClosed());
        assertEquals("[cqzysj 31, yshtpz 13, zjzb 21]", SharingPlanEditTest.rules(editor, 0));
    }

    @Test
    public void okWithNothingChosenSaysSoAndStaysOpen() {
        FormHost editor = editRule(1);
        FormHost picker = editor.getChildren().get(0);
        // Plan B has no rules, so nothing is preselected and OK is refused without touching the
        // plan.
        picker.click("btnok");
        assertEquals(List.of("请选择至少一条规则！"), picker.getNotifications());
        assertFalse(picker.isClosed());
        assertEquals("[]", SharingPlanEditTest.rules(editor, 1));
    }
}
