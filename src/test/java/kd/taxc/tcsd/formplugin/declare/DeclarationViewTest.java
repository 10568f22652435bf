/*
 * Drives the declaration view and the report sheet form against a store that holds one org and an
 * October policy with status 3. The view is opened for November with the org and period locked.
 * Each tab click restyles the tabs and may replace the single page shown in flexcontent. The
 * report receives cell values through a clientCallBack event and sums them into fields rounded to
 * two places.
 */
package kd.taxc.tcsd.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormHost;
import kd.bos.orm.DataStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The declaration view with its tabs, and the report summary of the main sheet. */
public class DeclarationViewTest {

    @Before
    public void load() {
        DataStore.clear();
        DataStore.loadJson("""
            {"bos_org": [{"id": 1, "name": "Demo"}],
             "tcsd_tax_policy": [{"id": 77, "orgid": 1, "startdate": "2026-10-01", "enddate": "2026-10-31", "status": "3"}]}""");
    }

    private static FormHost open(String formId) {
        return FormHost.open(formId, Map.of("orgid", "1", "skssqq", "2026-11-01", "skssqz", "2026-11-30"));
    }

    /**
     * Asserts that exactly one child page is shown in flexcontent, so a tab that opens nothing
     * leaves the previous page as the only child.
     */
    private static FormHost shown(FormHost view) {
        assertEquals(1, view.getChildren().size());
        FormHost page = view.getChildren().get(0);
        assertEquals("flexcontent", page.getFormShowParameter().getOpenStyle().getTargetKey());
        return page;
    }

    @Test
    public void opensOnTheDeclarationWithOrgAndPeriodLocked() {
        FormHost view = open("tcsd_declare_show");
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        assertEquals(DateUtils.stringToDate("2026-11-01"), view.getModel().getValue("skssqq"));
        assertEquals(DateUtils.stringToDate("2026-11-30"), view.getModel().getValue("skssqz"));
        assertFalse(view.isEnabled("org"));
        assertFalse(view.isEnabled("daterange"));
        // The active tab gets the light blue background and a blue 2px border; an inactive one
        // gets white with no border.
        assertEquals("{bc=#F3F6FF, s={b={b=2px_solid_#5582F3}}}", view.getControlMetadata("tabpageap1").toString());
        assertEquals("{bc=#ffffff, s={b={b=0px_solid_#ffffff}}}", view.getControlMetadata("tabpageap4").toString());
        assertEquals("bdtaxr_declare_old", shown(view).getFormShowParameter().getFormId());
    }

    @Test
    public void tabsShowTheHistoryDataThenThePeriodsPolicyBill() {
        FormHost view = open("tcsd_declare_show");
        view.click("tabpageap2");
        assertEquals("#ffffff", view.getControlMetadata("tabpageap1").get("bc"));
        assertEquals("#F3F6FF", view.getControlMetadata("tabpageap2").get("bc"));
        FormHost data = shown(view);
        assertEquals("tcsd_taxdata_tab", data.getFormShowParameter().getFormId());
        // The data page is read-only history for November, with status 3.
        assertEquals("{from=history, orgid=1, readonly=true, skssqq=2026-11-01, skssqz=2026-11-30, status=3}",
                new TreeMap<>(data.getFormShowParameter().getCustomParams()).toString());
        // only October has a policy
        view.click("tabpageap3");
        // With no November policy, tab 3 keeps the data page in place.
        assertSame(data, shown(view));
        DataStore.loadJson("""
            {"tcsd_tax_policy": [{"id": 78, "orgid": 1, "startdate": "2026-11-01", "enddate": "2026-11-30", "status": "2"}]}""");
        view.click("tabpageap3");
        FormHost bill = shown(view);
        BillShowParameter parameter = (BillShowParameter) bill.getFormShowParameter();
        // Once November has policy 78, tab 3 shows that bill in view status.
        assertEquals("tcsd_tax_policy 78 VIEW", parameter.getFormId() + " " + parameter.getPkId() + " " + parameter.getBillStatus());
        assertFalse(bill.isEnabled("entryentity"));
        view.click("tabpageap4");
        // Tab 4 opens nothing here, so the bill stays.
        assertSame(bill, shown(view));
    }

    @Test
    public void theReportSumsTheMainSheetsCellsToTwoPlaces() {
        FormHost report = open("tcsd_sbbbz");
        // Cell keys are sheet, row and field joined by #; row 3 has an empty value.
        report.customEvent("clientCallBack", """
            {"sheetid": "tcsd_zb", "data": {"tcsd_zb#15#currentreturnamount": "12.345", "tcsd_zb#1#taxamountornum": "10000",
             "tcsd_zb#13#taxamountornum": "2", "tcsd_zb#3#taxamountornum": "", "tcsd_zb#2#approvalbasis": "10000",
             "tcsd_zb#2#approvedratio": "0.5", "tcsd_zb#15#remissiontaxamount": "1.004", "tcsd_zb#15#currentsmallreduction": "3.7035"}}""");
        // aqhzynse: 10000 x 0.0003 + 2 x 5; hdzsynse: 10000 x 0.5 x 0.0005
        assertEquals("[12.35, 13.00, 2.50, 1.00, 3.70]", Stream.of("bqybtse", "aqhzynse", "hdzsynse", "bqjmse", "bqxgm")
                .map(f -> ((BigDecimal) report.getModel().getValue(f)).toPlainString()).collect(Collectors.toList()).toString());
    }
}
