/*
 * Opens the rule forms tcsd_rule_yshtpz, tcsd_rule_cqzysj and tcsd_rule_zjzb through the host and
 * checks the values, required flags and F7 list filters their plugins set. Every test starts from
 * the same data: two tax rate cards, of which only card 50 is in force today, a sub tax item under
 * item 502, org 1's tax main rows for items 501 and 502, and data source rules reached through
 * pkrule ids. Picks go through the field's own list form, so the parent receives the return data a
 * user's choice would give. Results are read from the model, control flags, notifications and the
 * QFilters of the list a field would open.
 */
package kd.taxc.tcsd.formplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormHost;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcsd.business.service.RuleService;

/** The contract voucher, property transfer document and money book rule forms as the host opens them. */
public class RuleFormsTest {

    @Before
    public void load() {
        // Clearing first keeps the deletion of card 50 in the filter test from reaching other
        // tests.
        DataStore.clear();
        // Card 40 has an end date and card 50 none; item 502 has a verified tax main row with an
        // expiry date and an unverified one starting after it, which lets the tests show that the
        // row in force today wins over the verified one.
        DataStore.loadJson("""
            {"bos_org": [{"id": 1, "number": "01", "name": "Head", "enable": "1"}],
             "tpo_tcsd_taxrate": [{"id": 40, "startdate": "2018-01-01", "enddate": "2022-06-30", "entryentity": [
                 {"id": 401, "number": "001", "longnumber": "1.01.001", "taxrange": 40}]},
               {"id": 50, "startdate": "2022-07-01", "entryentity": [
                 {"id": 501, "number": "001", "longnumber": "2.04.001", "taxrange": 50},
                 {"id": 502, "number": "02001", "longnumber": "2.04.02001", "taxrange": 50},
                 {"id": 503, "number": "016", "longnumber": "2.06.016", "taxrange": 50}]}],
             "tpo_tcsd_subtaxitem": [{"id": 601, "number": "0200101", "parent": 502}],
             "tctb_tax_main": [{"org": 1, "status": "C", "enable": "1", "yhsentity": [
                 {"taxrate": 501, "isverify": true, "effectivedate": "2022-07-01", "declaretype": "acsb"},
                 {"taxrate": 502, "isverify": true, "effectivedate": "2022-07-01", "expirydate": "2023-12-31", "declaretype": "old"},
                 {"taxrate": 502, "isverify": false, "effectivedate": "2024-01-01", "declaretype": "aqsb"}]}],
             "tpo_taxdeduction": [{"id": 80, "number": "09129906"}],
             "tctb_custom_datasource": [{"id": 60, "entityname": "rim_inv_electric", "bizname": "Electricity invoices"}, {"id": 61, "entityname": "demo_contract"}],
             "tctb_datasource_rule": [{"id": 70, "billno": "RULE-CSD-CON-0001"}, {"id": 71, "billno": "RULE-CSD-CON-0000"},
                 {"id": 72, "billno": "RULE-CSD-CON-0002"}, {"id": 73, "billno": "RULE-CSD-DOC-0001"}],
             "tctb_datasource_pkrules": [{"id": 90, "basedataid": 70}, {"id": 91, "basedataid": 71}, {"id": 92, "basedataid": 72}, {"id": 93, "basedataid": 73}],
             "tcsd_rule_zjzb": [{"id": 31, "org": 1, "name": "books", "taxitem": 503, "rulepurpose": "sjjt", "suitable": true, "deductioncode": 80}]}
            """);
    }

    /** what a user's pick in the field's F7 list does */
    private static void pick(FormHost form, String field, long id) {
        // showList opens the F7 list as a child form; returning one selected row and closing it is
        // what sets the field in the parent.
        FormHost list = ((BasedataEdit) form.getControl(field)).showList();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(id));
        list.returnDataToParent(rows);
        list.close();
    }

    private static List<QFilter> listFilters(FormHost form, String field) {
        FormHost list = ((BasedataEdit) form.getControl(field)).showList();
        // Null when the field does not open its list, as subtaxitem does while no tax item is
        // chosen.
        return list == null ? null : ((ListShowParameter) list.getFormShowParameter()).getListFilterParameter().getQFilters();
    }

    private static String taxItems(FormHost form) {
        // Runs the tax item list's filters against tpo_tcsd_taxitem and lists the numbers found; a
        // list that did not open would make toArray throw, so that case is checked through
        // listFilters instead.
        return QueryServiceHelper.query("tpo_tcsd_taxitem", "number", listFilters(form, "taxitem").toArray(new QFilter[0]))
                .stream().map(r -> r.getString("number")).collect(Collectors.toList()).toString();
    }

    /** a new rule as the rule centre opens it */
    private static FormHost newRule(String formId) {
        // These are the parameters the centre passes; without them the form has no org, as the
        // parameterless open further down shows.
        return FormHost.open(formId, Map.of("orgid", "1", "ruletype", "private"));
    }

    @Test
    public void aNewRuleTakesTheCentresOrgAndRuleTypeAndTheCentreListsItOnceSaved() {
        for (String formId : List.of("tcsd_rule_yshtpz", "tcsd_rule_cqzysj", "tcsd_rule_zjzb")) {
            FormHost form = newRule(formId);
            form.getModel().setValue("enable", true);
            form.click("save");
            // Each saved rule must be the only private rule RuleService lists for org 1 in that
            // form's table, which holds only if the form stored org 1 and ruletype private from
            // its parameters.
            assertEquals(List.of(form.getModel().getValue("id")),
                    RuleService.getRuleList("1", "private", formId).stream().map(r -> r.get("id")).collect(Collectors.toList()));
        }
    }

    @Test
    public void choosingATaxItemSetsTaxationAndDeclareTypeFromTodaysCard() {
        for (String formId : List.of("tcsd_rule_yshtpz", "tcsd_rule_cqzysj")) {
            FormHost form = newRule(formId);
            form.getModel().createNewEntryRow("entryentity");
            // Item 501's verified tax main row gives declare type acsb, and both forms derive hdzs
            // taxation from it.
            pick(form, "taxitem", 501);
            assertEquals("hdzs", form.getModel().getValue("taxation"));
            assertEquals("acsb", form.getModel().getValue("declaretype"));
            // the taxation change dropped the setting rows
            assertEquals(0, form.getModel().getEntryRowCount("entryentity"));
        }
        FormHost books = newRule("tcsd_rule_zjzb");
        // For tcsd_rule_zjzb only the declare type is checked: 502's row in force today is the
        // unverified one, with aqsb.
        pick(books, "taxitem", 502);
        assertEquals("aqsb", books.getModel().getValue("declaretype"));
    }

    @Test
    public void anUnverifiedCardGivesAqhzAndTheSubTaxItemFollowsTheTaxItem() {
        FormHost form = newRule("tcsd_rule_cqzysj");
        // a new property transfer rule gets its taxation on creation, a contract voucher rule none
        assertEquals("aqhz", form.getModel().getValue("taxation"));
        // Opened without parameters, tcsd_rule_yshtpz leaves taxation empty.
        assertEquals("", FormHost.open("tcsd_rule_yshtpz", Map.of()).getModel().getValue("taxation"));
        for (String formId : List.of("tcsd_rule_yshtpz", "tcsd_rule_cqzysj")) {
            form = newRule(formId);
            IDataModel model = form.getModel();
            pick(form, "taxitem", 501);
            // Sub item 601 belongs to item 502 and is set while 501 is chosen.
            model.setValue("subtaxitem", 601L);
            // today's card of 502 is unverified; the verified one has expired
            pick(form, "taxitem", 502);
            assertEquals("aqhz", model.getValue("taxation"));
            // Moving to 502, the sub item's parent, keeps 601 and makes the sub item required.
            assertEquals(601L, ((DynamicObject) model.getValue("subtaxitem")).getLong("id"));
            assertTrue(((FieldEdit) form.getControl("subtaxitem")).isMustInput());
            pick(form, "taxitem", 501);
            // Item 501 has no sub item in the data; choosing it again clears the sub item and the
            // requirement.
            assertNull(model.getValue("subtaxitem"));
            assertFalse(((FieldEdit) form.getControl("subtaxitem")).isMustInput());
            model.setValue("subtaxitem", 601L);
            // Clearing the tax item clears any sub item with it.
            model.setValue("taxitem", null);
            assertNull(model.getValue("subtaxitem"));
        }
    }

    @Test
    public void untickingSuitableClearsTheDeductionAndSjjtMakesTheDeclareTypeRequired() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcsd_rule_zjzb");
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.setPkId(31L);
        // Rule 31 is loaded for edit with purpose sjjt, so the declare type is required as soon as
        // the form opens.
        FormHost form = FormHost.open(parameter);
        assertTrue(((FieldEdit) form.getControl("declaretype")).isMustInput());
        // Any other purpose drops the requirement.
        form.getModel().setValue("rulepurpose", "other");
        assertFalse(((FieldEdit) form.getControl("declaretype")).isMustInput());
        // Unticking suitable clears rule 31's deduction code 80.
        form.getModel().setValue("suitable", false);
        assertNull(form.getModel().getValue("deductioncode"));
    }

    @Test
    public void theFixedDataSourcesKeepDatatypeZjqs() {
        FormHost form = newRule("tcsd_rule_yshtpz");
        IDataModel model = form.getModel();
        model.batchCreateNewEntryRow("entryentity", 2);
        // Row 1 gets source 61 and jsflqs first, so the check can be seen to leave other rows
        // alone.
        model.setValue("table", 61L, 1);
        model.setValue("datatype", "jsflqs", 1);
        // Source 60 is one of the fixed sources, so row 0 becomes zjqs when it is chosen.
        model.setValue("table", 60L, 0);
        assertEquals("zjqs", model.getValue("datatype", 0));
        // Changing row 0 back to jsflqs is undone; across all these steps exactly one message is
        // shown, naming the source by its bizname.
        model.setValue("datatype", "jsflqs", 0);
        assertEquals("zjqs", model.getValue("datatype", 0));
        assertEquals("jsflqs", model.getValue("datatype", 1));
        assertEquals(List.of("Electricity invoices数据源的取数方式只能选择直接取数"), form.getNotifications());
    }

    @Test
    public void theF7ListsAreFiltered() {
        FormHost form = newRule("tcsd_rule_yshtpz");
        // the tax items of the tax range in force today, under the contract voucher items
        assertEquals("[001, 02001]", taxItems(form));
        // tcsd_rule_cqzysj matches none of card 50's items here, while tcsd_rule_zjzb below
        // matches only 016.
        assertEquals("[]", taxItems(newRule("tcsd_rule_cqzysj")));
        assertEquals("[016]", taxItems(newRule("tcsd_rule_zjzb")));
        // Without a tax item the sub item list does not open and the user is asked to pick a tax
        // item first.
        assertNull(listFilters(form, "subtaxitem"));
        assertEquals(List.of("请先选择税目"), form.getNotifications());
        // With no tax item, the table list allows only pkrule 91, whose rule is RULE-CSD-CON-0000.
        assertEquals("[id in [91]]", listFilters(form, "table").toString());
        pick(form, "taxitem", 501);
        // The sub item list is limited to children of the chosen item's number.
        assertEquals("[parent.number = 001]", listFilters(form, "subtaxitem").toString());
        // After item 501, number 001, pkrule 90, whose rule is RULE-CSD-CON-0001, is allowed too,
        // while 92 stays out.
        assertEquals("[id in [90, 91]]", listFilters(form, "table").toString());
        // tcsd_rule_cqzysj offers only pkrule 93, whose rule number is the DOC one.
        assertEquals("[id in [93]]", listFilters(newRule("tcsd_rule_cqzysj"), "table").toString());

        // With card 50 gone and card 40 ended, no card is in force today, so each form refuses the
        // tax item list with a message.
        DataStore.delete("tpo_tcsd_taxrate", new QFilter[]{new QFilter("id", "=", 50L)});
        for (String formId : List.of("tcsd_rule_yshtpz", "tcsd_rule_cqzysj", "tcsd_rule_zjzb")) {
            form = newRule(formId);
            assertNull(listFilters(form, "taxitem"));
            assertEquals(List.of("无可用的税目信息，请联系管理员！"), form.getNotifications());
        }
    }
}
