/*
 * Drives the rule configuration centre through the host and checks its org tree, its rule list on
 * each tab, and its open and add actions against a small fixed data set. Each test opens the form
 * with a rule type, and usually org 1. It then reads back the tree focus, the CURRENT_NODE and
 * CURRENT_TEMP_NODE page cache keys, entry rows, notifications and the client calls the view proxy
 * recorded. The licence check refuses every org, so tests put CURRENT_NODE into the page cache
 * themselves to reach the listing an allowed click would leave.
 */
package kd.taxc.tcsd.formplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormHost;
import kd.bos.orm.DataStore;

/** The rule configuration centre as the host opens it; the licence stand-in refuses every org. */
public class RuleConfigsPluginTest {

    /**
     * Each refused action adds this message once, so the tests compare whole notification lists
     * and the count matters.
     */
    private static final String NO_LICENCE = "该组织没有应用tcsd的许可，请联系管理员。";

    @Before
    public void load() {
        // Clearing first keeps rows added by another test, such as org 4 in the tree test, out of
        // this one.
        DataStore.clear();
        // Org 3 is disabled and only org 1 has tax main data; tax item 501 carries the Purchase
        // name and rate shown in listed rows, and org 2's rule 22 sits in the same table as org
        // 1's rule 21 so the org filter can be seen.
        DataStore.loadJson("""
            {"bos_org": [{"id": 1, "number": "01", "name": "Head", "enable": "1"},
                 {"id": 2, "number": "02", "name": "Branch", "parent": 1, "enable": "1"}, {"id": 3, "number": "03", "name": "Closed", "enable": "0"}],
             "tctb_tax_main": [{"org": 1, "status": "C", "enable": "1"}],
             "tpo_tcsd_taxrate": [{"id": 50, "startdate": "2022-07-01", "entryentity": [{"id": 501, "number": "001", "name": "Purchase", "taxrate": "0.3‰"}]}],
             "tcsd_rule_yshtpz": [{"id": 11, "org": 1, "ruletype": "private", "name": "own", "taxitem": 501, "taxation": "aqhz"},
                 {"id": 12, "org": 1, "ruletype": "public", "name": "shared", "taxitem": 501, "taxation": "hdzs"}],
             "tcsd_rule_cqzysj": [{"id": 21, "org": 1, "ruletype": "private", "name": "land", "taxitem": 501, "taxation": "hdzs"},
                 {"id": 22, "org": 2, "ruletype": "private", "name": "branch land", "taxitem": 501, "taxation": "aqhz"}]}
            """);
    }

    private static FormHost open(String ruletype) {
        return FormHost.open("tcsd_rule_configs", Map.of("orgid", "1", "ruletype", ruletype));
    }

    /**
     * Joins each row's chosen fields with slashes, so one string compares a whole row, e.g. rule
     * 21 gives 21/land/核定征收/Purchase/0.3‰.
     */
    private static List<String> rows(FormHost form, String entry, String... fields) {
        return form.getModel().getEntryEntity(entry).stream()
                .map(r -> Arrays.stream(fields).map(r::getString).collect(Collectors.joining("/"))).collect(Collectors.toList());
    }

    private static List<String> proxyCalls(FormHost form) {
        // The cast relies on the host's view proxy service being a ClientViewProxy; the calls come
        // back in the order they were made.
        return ((ClientViewProxy) form.getService(IClientViewProxy.class)).getCalls();
    }

    @Test
    public void theOrgsRulesOfTheTypeAreListedPerTabBehindTheLicence() {
        FormHost form = open("private");
        TreeView tree = form.getControl("treeviewap");
        // The orgid parameter decides which node has focus on open.
        assertEquals("1", tree.getFocusNodeId());
        // the licence refuses the org: no current node, the node kept as the temporary one, nothing listed
        assertEquals(List.of(NO_LICENCE), form.getNotifications());
        // The refused node is kept as the temporary node and not as the current one, which the add
        // buttons later check again.
        assertNull(form.getPageCache().get("CURRENT_NODE"));
        assertEquals("1", form.getPageCache().get("CURRENT_TEMP_NODE"));
        assertTrue(form.getModel().getEntryEntity("yshtpzentity").isEmpty());
        ((Tab) form.getControl("tabap")).selectTab("cqzysjruletab");
        assertTrue(form.getModel().getEntryEntity("cqzysjentity").isEmpty());

        // what a click the licence server allowed leaves in the page cache
        form.getPageCache().put("CURRENT_NODE", "1");
        ((Tab) form.getControl("tabap")).selectTab("cqzysjruletab");
        // Org 2's rule 22 is left out, and taxation shows the caption for hdzs, not the stored
        // value.
        assertEquals(List.of("21/land/核定征收/Purchase/0.3‰"), rows(form, "cqzysjentity", "cqzysjid", "cqzysjrulename", "cqzysjtaxation", "cqzysjtaxname", "cqzysjtaxrate"));
        ((Tab) form.getControl("tabap")).selectTab("yshtpzruletab");
        // Ruletype private keeps the public rule 12 out of the list.
        assertEquals(List.of("own/按期汇总/private"), rows(form, "yshtpzentity", "yshtpzrulename", "ruletaxation", "yshtpzruletype"));
        // Only the two listings made with a current node sent calls, one setCustomProperties for
        // row 0 each, giving image and flex the same colour and icon.
        assertEquals(List.of("cqzysjentity.setCustomProperties[0, {cqzysj_image={bc=#FFF2E9, src=/icons/pc/label/swy_zy_86_86.png}, cqzysj_flex={bc=#FFF2E9, src=/icons/pc/label/swy_zy_86_86.png}}]",
                "yshtpzentity.setCustomProperties[0, {yshtpz_image={bc=#FFF2E9, src=/icons/pc/label/swy_zy_86_86.png}, yshtpz_flex={bc=#FFF2E9, src=/icons/pc/label/swy_zy_86_86.png}}]"), proxyCalls(form));
    }

    @Test
    public void sharedRulesGetTheSharedColourAndImage() {
        FormHost form = open("public");
        form.getPageCache().put("CURRENT_NODE", "1");
        ((Tab) form.getControl("tabap")).selectTab("yshtpzruletab");
        // Type public lists only rule 12.
        assertEquals(List.of("shared/核定征收"), rows(form, "yshtpzentity", "yshtpzrulename", "ruletaxation"));
        // A public row gets a colour and icon that differ from the private ones in the test above.
        assertEquals(List.of("yshtpzentity.setCustomProperties[0, {yshtpz_image={bc=#E7F0FF, src=/icons/pc/label/swy_fp_86_86.png}, yshtpz_flex={bc=#E7F0FF, src=/icons/pc/label/swy_fp_86_86.png}}]"), proxyCalls(form));
    }

    @Test
    public void theTreeHoldsTheEnabledOrgsAndSearchAndRefreshSelectInIt() {
        FormHost form = FormHost.open("tcsd_rule_configs", Map.of("ruletype", "private"));
        TreeView tree = form.getControl("treeviewap");
        // The tree's nodes are cached as text under the control key; Branch sits under Head, and
        // the disabled Closed org is absent.
        String cached = form.getPageCache().get("treeviewap");
        assertTrue(cached.contains("Branch") && !cached.contains("Closed"));
        // no org passed and no parent form: the first node is selected
        assertEquals("1", tree.getFocusNodeId());
        Search search = form.getControl("entitysearchap");
        // The lower-case search text still finds Branch, so matching ignores case; the match
        // becomes the focus and the temporary node.
        search.enter("bran");
        assertEquals("2", tree.getFocusNodeId());
        assertEquals("2", form.getPageCache().get("CURRENT_TEMP_NODE"));
        form.getNotifications().clear();
        // No match shows the no-data message and leaves the focus on org 2.
        search.enter("nowhere");
        assertEquals(List.of("暂无相关数据。"), form.getNotifications());
        assertEquals("2", tree.getFocusNodeId());

        // Org 4 is added as a second root after the form opened; only the refresh below rebuilds
        // the tree with it.
        DataStore.loadJson("{\"bos_org\": [{\"id\": 4, \"number\": \"04\", \"name\": \"Annex\", \"enable\": \"1\"}]}");
        ((Toolbar) form.getControl("toolbarap")).itemClick("refresh");
        // Two roots after refresh: Head, holding Branch, and Annex.
        assertEquals(2, tree.getNodes().size());
        assertTrue(form.getPageCache().get("treeviewap").contains("Annex"));
        search.enter("annex");
        assertEquals("4", tree.getFocusNodeId());
        // searchbefore returns the focus to org 2, the node that had it before Annex.
        form.click("searchbefore");
        assertEquals("2", tree.getFocusNodeId());
    }

    @Test
    public void openingOrAddingARuleStopsAtTheChecksOrAsksForAnOrg() {
        FormHost form = open("private");
        form.getPageCache().put("CURRENT_NODE", "1");
        ((Tab) form.getControl("tabap")).selectTab("yshtpzruletab");
        ((EntryGrid) form.getControl("yshtpzentity")).selectRows(0);
        form.getNotifications().clear();
        // Opening the selected rule and adding one through the custom event are each refused by
        // the licence check.
        form.click("cardflexpanelap1");
        form.customEvent("addNewRule", "{\"ruletype\": \"public\"}");
        assertEquals(List.of(NO_LICENCE, NO_LICENCE), form.getNotifications());
        // no current node: the node the licence refused is checked again, org 2 has no tax main data
        form.getPageCache().remove("CURRENT_NODE");
        form.getPageCache().put("CURRENT_TEMP_NODE", "2");
        // Org 2 fails the tax main check, whose message comes instead of the licence one.
        form.click("yshtruleadd");
        form.getPageCache().remove("CURRENT_TEMP_NODE");
        // With neither node key cached, the add asks for an org first.
        form.click("zjzbruleadd");
        assertEquals(List.of("未审核或不可用的税务组织不可选。", "请先在左边组织树上选择组织。"), form.getNotifications().subList(2, 4));
        // None of these attempts opened a child form.
        assertTrue(form.getChildren().isEmpty());
    }
}
