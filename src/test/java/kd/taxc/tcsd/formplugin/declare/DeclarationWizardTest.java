/*
 * Walks the declaration wizard over the example data through its rule check after the first step
 * and its check on the next page. Tests change cards on tax main 40 through addCard, or change
 * rules or policies, and then open the wizard for org 1 and November 2026. Child forms are looked
 * up by form id: the modal rule check, the rule configs tab, the data tab and the report. rows
 * renders the rule check's entries as item id, taxation and period.
 */
package kd.taxc.tcsd.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormHost;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The declaration wizard's pages 2 and 3 on the README example's data: the check for cards without rule, the ratio check. */
public class DeclarationWizardTest {

    @Before
    public void load() throws Exception {
        DataStore.clear();
        DataStore.loadJson(new String(Files.readAllBytes(Paths.get("example/ledger-data.json")), "UTF-8"));
    }

    private static FormHost nextStep() {
        FormHost wizard = FormHost.open("tcsd_declaration", Map.of("orgid", "1", "skssqq", "2026-11-01", "skssqz", "2026-11-30"));
        wizard.click("btnnext");
        return wizard;
    }

    /**
     * Appends a monthly card valid through 2026 to tax main 40 and saves it; a verified card shows
     * as hdzs, an unverified one as aqhz.
     */
    private static void addCard(long taxItem, boolean verified) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle(40L, "tctb_tax_main");
        DynamicObject card = main.getDynamicObjectCollection("yhsentity").addNew();
        card.set("taxrate", taxItem);
        card.set("isverify", verified);
        card.set("period", "month");
        card.set("effectivedate", "2026-01-01");
        card.set("expirydate", "2026-12-31");
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    private static String shown(FormHost form) {
        return form.getChildren().stream().map(c -> c.getFormShowParameter().getFormId()).collect(Collectors.toList()).toString();
    }

    private static FormHost child(FormHost form, String formId) {
        // Takes the first child with that form id; if there is none, orElseThrow raises
        // NoSuchElementException.
        return form.getChildren().stream().filter(c -> formId.equals(c.getFormShowParameter().getFormId())).findFirst().orElseThrow();
    }

    private static String rows(FormHost check) {
        return check.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getDynamicObject("taxitem").getPkValue() + " " + r.getString("taxation") + " " + r.getString("period"))
                .collect(Collectors.toList()).toString();
    }

    @Test
    public void aCardWithoutRuleIsListedAndOkOpensTheOrgsPrivateRules() {
        DataStore.delete("tcsd_rule_cqzysj", null);
        FormHost wizard = nextStep();
        FormHost check = child(wizard, "tcsd_declare_rulecheck");
        assertEquals(ShowType.Modal, check.getFormShowParameter().getOpenStyle().getShowType());
        // With the land rules gone, card 504 has no rule.
        assertEquals("[504 aqhz month]", rows(check));
        check.click("btnok");
        // OK closes the check and opens the org's private rules in a new main tab.
        assertTrue(check.isClosed());
        FormHost rules = child(wizard, "tcsd_rule_configs");
        assertEquals(ShowType.MainNewTabPage, rules.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("1", rules.getFormShowParameter().getCustomParam("orgid"));
        assertEquals("private", rules.getFormShowParameter().getCustomParam("ruletype"));
    }

    @Test
    public void sharedRulesCoverCardsAndRates013And014NeedNone() {
        // the money book rule becomes org 2's, shared with org 1; the purchase rule covers aqhz only
        DataStore.loadJson("""
            {"tpo_tcsd_taxitem": [{"id": 505, "number": "013", "name": "Relending"}],
             "tcsd_rule_zjzb": [{"id": 21, "org": 2, "ruletype": "public", "enable": true, "taxitem": 503, "taxation": "aqhz"}],
             "tcsd_sharingplan": [{"orgentity": [{"orgid": 1}], "ruleentity": [{"ruleid": 21, "type": "zjzb"}]}]}
            """);
        // Item 505 has number 013, so its card needs no rule.
        addCard(505, false);
        addCard(501, true);
        // Card 501 is verified, so it is hdzs and the aqhz purchase rule does not cover it; the
        // rule shared from org 2 covers 503.
        assertEquals("[501 hdzs month]", rows(child(nextStep(), "tcsd_declare_rulecheck")));
    }

    @Test
    public void allCardsCoveredShowNoCheckAndClosingTheCheckOpensNothing() {
        assertEquals("[tcsd_taxdata_tab]", shown(nextStep()));
        DataStore.delete("tcsd_rule_cqzysj", null);
        FormHost wizard = nextStep();
        // Closing the check without OK opens no rule configs.
        child(wizard, "tcsd_declare_rulecheck").close();
        assertEquals("[tcsd_taxdata_tab]", shown(wizard));
    }

    @Test
    public void aComputedPeriodWithoutDraftGoesOnToPageTwoUnchecked() {
        DataStore.loadJson("""
            {"tcsd_tax_policy": [{"orgid": 1, "startdate": "2026-11-01", "enddate": "2026-11-30", "status": "2"}]}""");
        DataStore.delete("tcsd_rule_cqzysj", null);
        // A policy already at status 2 with no draft skips the rule check, even though the land
        // card is uncovered.
        assertEquals("[tcsd_taxdata_tab]", shown(nextStep()));
    }

    @Test
    public void pageThreeNamesOnlyTaxItemsWithSeveralVerifiedCards() {
        addCard(502, true);
        addCard(503, false);
        addCard(504, true);
        FormHost wizard = nextStep();
        // The second click runs the next page's check and opens the report.
        wizard.click("btnnext");
        // Unverified 503 and single-card items raise nothing; only the construction item, which
        // has several verified cards, is named.
        assertEquals(1, wizard.getMessages().size());
        assertTrue(wizard.getMessages().get(0), wizard.getMessages().get(0).startsWith("Construction contract核定征收"));
        Map<String, Object> params = child(wizard, "tcsd_sbbbz").getFormShowParameter().getCustomParams();
        assertEquals("yhs", params.get("templatetype"));
        // The report opens on the yhs template and is told to refresh.
        assertEquals("true", params.get("refresh"));
    }

    @Test
    public void aDeclaredPeriodOpensOnTheReportUnrefreshedAndUnchecked() {
        DataStore.loadJson("""
            {"tcsd_tax_policy": [{"orgid": 1, "startdate": "2026-11-01", "enddate": "2026-11-30", "status": "3"}]}""");
        addCard(502, true);
        FormHost wizard = FormHost.open("tcsd_declaration", Map.of("orgid", "1", "skssqq", "2026-11-01", "skssqz", "2026-11-30"));
        // A declared period opens straight on the report, unrefreshed.
        assertEquals("false", child(wizard, "tcsd_sbbbz").getFormShowParameter().getCustomParam("refresh"));
        // No check message even though card 502 now has a second verified card.
        assertTrue(wizard.getMessages().isEmpty());
    }
}
