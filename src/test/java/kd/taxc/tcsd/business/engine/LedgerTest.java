/*
 * Drives the declaration wizard's first step on the example data file and checks what it writes:
 * summary rows for the contract and money book ledgers, their detail rows linked by serial number,
 * and the draft bill built from them. Each test reloads the store in load and may change cards,
 * rules or settings. It then calls nextStep and reads the summaries back keyed by business name.
 * Amounts are compared by value through assertMoney, so a difference in scale such as 75 against
 * 75.00 still passes.
 */
package kd.taxc.tcsd.business.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormHost;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcsd.business.service.DeclareService;

/** The ledger the declaration wizard's first step builds from the README example's data. */
public class LedgerTest {

    /**
     * Columns read from either summary entity; item is the tax item number, and serialno is the
     * value details matches detail rows on.
     */
    private static final String FIELDS = "businessname,taxitem.number as item,taxation,taxamount,verifybasis,verifyrate,fittaxrate,paytaxcount,deductiontype,deduamount,serialno";

    @Before
    public void load() throws Exception {
        // Clearing first keeps rows saved by an earlier test out of this one, since every test
        // writes ledgers and some change rules or cards.
        DataStore.clear();
        // Reads the example data as UTF-8 so its Chinese text survives; the relative path resolves
        // against the directory the tests run from.
        DataStore.loadJson(new String(Files.readAllBytes(Paths.get("example/ledger-data.json")), "UTF-8"));
    }

    /**
     * Opens the wizard for org 1 and November 2026 and clicks next, which runs the step that
     * builds the ledgers; the host is returned for tests that inspect its page cache.
     */
    private static FormHost nextStep() {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", "1");
        params.put("skssqq", "2026-11-01");
        params.put("skssqz", "2026-11-30");
        FormHost wizard = FormHost.open("tcsd_declaration", params);
        wizard.click("btnnext");
        return wizard;
    }

    /**
     * Collects org 1's summaries of the given entity into a map by business name; two summaries
     * with the same name make Collectors.toMap throw IllegalStateException.
     */
    private static Map<String, DynamicObject> summaries(String entity) {
        return QueryServiceHelper.query(entity, FIELDS, new QFilter[]{new QFilter("orgid", "=", 1L)}).stream()
                .collect(Collectors.toMap(s -> s.getString("businessname"), s -> s));
    }

    /**
     * Lists the amount of each detail row whose taxaccountserialno equals the summary's serialno,
     * with trailing zeros stripped so 250000.00 prints as 250000.
     */
    private static List<String> details(String entity, DynamicObject summary) {
        return QueryServiceHelper.query(entity, "amount", new QFilter[]{new QFilter("taxaccountserialno", "=", summary.getString("serialno"))})
                .stream().map(d -> d.getBigDecimal("amount").stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    /**
     * Uses compareTo rather than equals so 75 matches 75.00; a null field makes compareTo throw
     * NullPointerException.
     */
    private static void assertMoney(String expected, DynamicObject row, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)));
    }

    @Test
    public void contractLedgerTaxesByPeriodAndByVerifiedBasis() {
        nextStep();
        Map<String, DynamicObject> ledger = summaries("tcsd_contract_summary");
        assertEquals(3, ledger.size());
        DynamicObject purchase = ledger.get("Purchase contracts");
        // two November contracts; the October one is outside the period
        assertMoney("250000", purchase, "taxamount");
        // 75 is 250000 times 0.0003.
        assertMoney("75", purchase, "paytaxcount");
        assertMoney("0", purchase, "deduamount");
        assertEquals(501L, purchase.getLong("fittaxrate"));
        assertEquals("[250000]", details("tcsd_contract_detail", purchase).toString());
        DynamicObject construction = ledger.get("Construction contracts");
        assertEquals("hdzs", construction.getString("taxation"));
        assertMoney("1000000", construction, "verifybasis");
        assertMoney("0.7", construction, "verifyrate");
        // 210 is the basis 1000000 times the ratio 0.7, that is 700000, times 0.0003.
        assertMoney("210", construction, "paytaxcount");
        assertEquals("2", construction.getString("deductiontype"));
        // With deduction type 2 the deduction here is 105, half of the 210 payable.
        assertMoney("105", construction, "deduamount");
        assertMoney("1500", ledger.get("Land transfers"), "paytaxcount");
    }

    /**
     * Moving the card's start to 10 November drops the rows before that day: of the 250000 from
     * the two November contracts, only 50000 remains.
     */
    @Test
    public void aCardTakingEffectInThePeriodSumsOnlyRowsFromThatDayOn() {
        DynamicObject main = BusinessDataServiceHelper.loadSingle(40L, "tctb_tax_main");
        main.getDynamicObjectCollection("yhsentity").get(0).set("effectivedate", "2026-11-10");
        SaveServiceHelper.save(new DynamicObject[]{main});
        nextStep();
        assertMoney("50000", summaries("tcsd_contract_summary").get("Purchase contracts"), "taxamount");
    }

    @Test
    public void moneyBookLedgerTaxesTheCapital() {
        nextStep();
        DynamicObject capital = summaries("tcsd_money_book_summary").get("Paid-in capital");
        assertMoney("5000000", capital, "taxamount");
        // 1250 is 5000000 times 0.00025.
        assertMoney("1250", capital, "paytaxcount");
        assertEquals(503L, capital.getLong("fittaxrate"));
        assertEquals("[5000000]", details("tcsd_money_book_detail", capital).toString());
    }

    @Test
    public void firstStepRebuildsTheDraftFromBothLedgers() {
        FormHost wizard = nextStep();
        // The first step leaves bill status A in the page cache and sets the period's policy to
        // status 2.
        assertEquals("A", wizard.getPageCache().get("cache_billstatus"));
        assertEquals("2", QueryServiceHelper.queryOne("tcsd_tax_policy", "status", null).getString("status"));
        DynamicObjectCollection drafts = QueryServiceHelper.query("tcsd_draft_zlb_bill", "id,billstatus", null);
        assertEquals(1, drafts.size());
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(drafts.get(0).get("id"), "tcsd_draft_zlb_bill");
        // Draft rows follow the three contract summaries, then the money book one.
        assertEquals("[Purchase contracts, Construction contracts, Land transfers, Paid-in capital]", draft.getDynamicObjectCollection("entryentity")
                .stream().map(row -> row.getString("businessname")).collect(Collectors.toList()).toString());
        // Index 1 is construction, so this is the 210 carried over from the contract ledger.
        assertMoney("210", draft.getDynamicObjectCollection("entryentity").get(1), "paytaxcount");
    }

    @Test
    public void aRerunReplacesThePeriodsRowsAndNoPolicyLeavesNone() {
        nextStep();
        // Runs the engine directly, outside the wizard, with the period's valid cards passed under
        // validcard; the counts stay at three summaries and three details, so a rerun replaces the
        // period's rows rather than adding to them.
        EngineModel model = new EngineModel("1", "2026-11-01", "2026-11-30");
        model.addCustom("validcard", DeclareService.getValidCard("1", DateUtils.stringToDate("2026-11-01"), DateUtils.stringToDate("2026-11-30")));
        EngineUtils.execute(model);
        assertEquals(3, summaries("tcsd_contract_summary").size());
        assertEquals(3, QueryServiceHelper.query("tcsd_contract_detail", "id", null).size());
        DeclareService.buildZlbBill("2026-11-01", "2026-11-30", "1");
        // The 1 is the single draft buildZlbBill just made.
        assertEquals(1, DeclareService.deleteZlb("1", "2026-11-01", "2026-11-30"));
        DataStore.delete("tcsd_tax_policy", null);
        // With no policy row left, a rerun clears both ledgers and writes nothing.
        EngineUtils.execute(model);
        assertTrue(summaries("tcsd_contract_summary").isEmpty());
        assertTrue(summaries("tcsd_money_book_summary").isEmpty());
    }

    @Test
    public void settingsTurnTheFetchedAmount() {
        DynamicObject purchase = BusinessDataServiceHelper.loadSingle(11L, "tcsd_rule_yshtpz");
        // Reversing the data direction negates the purchase amount and its tax, giving -250000 and
        // -75.
        purchase.getDynamicObjectCollection("entryentity").get(0).set("datadirection", "reverse");
        DynamicObject land = BusinessDataServiceHelper.loadSingle(13L, "tcsd_rule_cqzysj");
        // With absolute set, the negative land contract added below counts as +1000000, taking
        // land transfers from 3000000 to 4000000.
        land.getDynamicObjectCollection("entryentity").get(0).set("absolute", true);
        // the engines hand the task no rate, so a rate conversion leaves the amount as it is
        land.getDynamicObjectCollection("entryentity").get(0).set("datatype", "jsflqs");
        SaveServiceHelper.save(new DynamicObject[]{purchase, land});
        // The signing date of 16 November puts this contract inside the period.
        DataStore.loadJson("{\"demo_contract\": [{\"org\": 1, \"signdate\": \"2026-11-16\", \"kind\": \"land\", \"amount\": -1000000}]}");
        nextStep();
        Map<String, DynamicObject> ledger = summaries("tcsd_contract_summary");
        assertMoney("-250000", ledger.get("Purchase contracts"), "taxamount");
        assertMoney("-75", ledger.get("Purchase contracts"), "paytaxcount");
        assertMoney("4000000", ledger.get("Land transfers"), "taxamount");
    }

    @Test
    public void aRowTakenByTwoRulesCountsForBothAndACardWithoutRuleGetsNoSummary() {
        DynamicObject second = BusinessDataServiceHelper.loadSingle(11L, "tcsd_rule_yshtpz");
        // An id of 0 on both the rule and its setting row makes the save store a new rule with its
        // own row.
        second.set("id", 0L);
        second.set("name", "Purchase contracts again");
        second.getDynamicObjectCollection("entryentity").get(0).set("id", 0L);
        // Without any cqzysj rule the land card is left uncovered, so no land summary is written.
        DataStore.delete("tcsd_rule_cqzysj", null);
        SaveServiceHelper.save(new DynamicObject[]{second});
        nextStep();
        Map<String, DynamicObject> ledger = summaries("tcsd_contract_summary");
        // A TreeSet sorts the names so the assertion does not depend on query order.
        assertEquals("[Construction contracts, Purchase contracts, Purchase contracts again]", new java.util.TreeSet<>(ledger.keySet()).toString());
        assertMoney("250000", ledger.get("Purchase contracts again"), "taxamount");
        // Both purchase rules count the same 250000, so one source row can feed several rules.
        assertMoney("250000", ledger.get("Purchase contracts"), "taxamount");
    }

    @Test
    public void invoicesCountInStatus0Or3AndFinanceReportsThroughTheirHeaders() {
        // Registers invoices and finance headers as custom data sources, each with an org field
        // and a date field marked for filtering, plus amount fields for invoices and for finance
        // details.
        DataStore.loadJson("""
            {"tctb_custom_datasource": [
                {"id": 62, "name": "tdm_invoice_output", "entryentity": [{"fieldname": "org", "orgstate": true}, {"fieldname": "issuedate", "datastate": true}]},
                {"id": 63, "name": "tdm_finance_main", "entryentity": [{"fieldname": "org", "orgstate": true}, {"fieldname": "period", "datastate": true}]}],
             "tctb_datasource_field": [{"id": 72, "fieldname": "amount", "fieldsubname": "tdm_invoice_output"},
                {"id": 73, "fieldname": "amount", "fieldsubname": "tdm_finance_detail"}],
             "tdm_invoice_output": [{"org": 1, "issuedate": "2026-11-02", "invoicestatus": "0", "amount": 100},
                {"org": 1, "issuedate": "2026-11-03", "invoicestatus": "3", "amount": 200},
                {"org": 1, "issuedate": "2026-11-04", "invoicestatus": "2", "amount": 400}],
             "tdm_finance_main": [{"id": 9301, "org": 1, "period": "2026-11-30"}, {"id": 9302, "org": 1, "period": "2026-10-31"}],
             "tdm_finance_detail": [{"sbbid": 9301, "amount": 300}, {"sbbid": 9302, "amount": 900}]}
            """);
        DynamicObject purchase = BusinessDataServiceHelper.loadSingle(11L, "tcsd_rule_yshtpz");
        DynamicObjectCollection settings = purchase.getDynamicObjectCollection("entryentity");
        settings.get(0).set("table", 62L);
        settings.get(0).set("amountfield", 72L);
        // Clearing the condition lets every invoice row of the org and period through to the
        // status check.
        settings.get(0).set("conditionjson", "");
        // The second setting row reads finance detail amounts, which are reached through their
        // headers' org and period.
        settings.addNew().set("table", 63L);
        settings.get(1).set("amountfield", 73L);
        settings.get(1).set("datadirection", "positive");
        SaveServiceHelper.save(new DynamicObject[]{purchase});
        nextStep();
        DynamicObject ledger = summaries("tcsd_contract_summary").get("Purchase contracts");
        // Invoices give 100 + 200 = 300 with the status 2 invoice left out; finance gives 300 with
        // the detail under the October header 9302 left out; the tax base is therefore 600.
        assertEquals("[300, 300]", details("tcsd_contract_detail", ledger).toString());
        assertMoney("600", ledger, "taxamount");
    }
}
