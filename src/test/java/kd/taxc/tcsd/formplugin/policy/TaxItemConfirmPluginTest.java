/*
 * Opens the tax item page on a store that holds one org, its audited tax main data and six cards
 * over four items. The page lists the org's cards valid in the requested period with taxation, pay
 * period and ratio. A readonly parameter locks the page; a missing period defaults to the previous
 * calendar month; a missing org leaves the page empty.
 */
package kd.taxc.tcsd.formplugin.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormHost;
import kd.bos.orm.DataStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The tax item page: the org's cards valid in the period. */
public class TaxItemConfirmPluginTest {

    @Before
    public void load() {
        DataStore.clear();
        DataStore.loadJson("""
            {"bos_org": [{"id": 1, "name": "Demo"}],
             "tpo_tcsd_taxitem": [{"id": 501, "number": "001"}, {"id": 502, "number": "006"}, {"id": 503, "number": "016"}, {"id": 504, "number": "020"}],
             "tctb_tax_main": [{"id": 40, "org": 1, "status": "C", "enable": "1", "yhsentity": [
               {"taxrate": 501, "isverify": false, "period": "season", "effectivedate": "2026-01-01", "expirydate": "2026-12-31"},
               {"taxrate": 502, "isverify": true, "hdrate": 0.7, "period": "season", "effectivedate": "2026-11-15", "expirydate": "2027-12-31"},
               {"taxrate": 503, "isverify": false, "period": "month", "effectivedate": "2026-01-01", "expirydate": "2026-12-31"},
               {"taxrate": 504, "isverify": false, "period": "season", "effectivedate": "2026-01-01", "expirydate": "2026-09-30"},
               {"taxrate": 504, "isverify": true, "period": "season", "effectivedate": "2027-01-01", "expirydate": "2027-12-31"},
               {"taxrate": 503, "isverify": false, "period": "season", "effectivedate": "2026-01-01"}]}]}""");
    }

    @Test
    public void listsThePeriodsValidCardsReadOnly() {
        // Covers October to December 2026 and asks for a read-only page.
        FormHost page = FormHost.open("tcsd_tax_policy", Map.of("orgid", "1", "skssqq", "2026-10-01", "skssqz", "2026-12-31", "readonly", true));
        assertEquals(DateUtils.stringToDate("2026-12-31"), page.getModel().getValue("enddate"));
        // 502 starts on 15 November, inside the range; 504's cards lie outside it, one ending 30
        // September and the other starting in 2027; neither 503 card is listed; a non-verified
        // card shows —— for its ratio.
        assertEquals("[501 aqhz season ——, 502 hdzs season 0.7]", ((EntryGrid) page.getControl("entryentity")).getShownRows().stream()
                .map(r -> ((DynamicObject) r.get("taxitem")).getPkValue() + " " + r.get("taxation") + " " + r.get("paytaxperiod") + " " + r.get("hdrate"))
                .collect(Collectors.toList()).toString());
        // readonly locks org, both dates and the grid.
        for (String key : new String[]{"orgid", "startdate", "enddate", "entryentity"}) {
            assertFalse(key, page.isEnabled(key));
        }
    }

    @Test
    public void withoutPeriodThePreviousMonthAndWithoutOrgNoRows() {
        FormHost page = FormHost.open("tcsd_tax_policy", Map.of("orgid", "1"));
        // The expected period is the whole calendar month before today, from day 1 to
        // lengthOfMonth.
        LocalDate first = LocalDate.now().withDayOfMonth(1).minusMonths(1);
        assertEquals(DateUtils.stringToDate(first.toString()), page.getModel().getValue("startdate"));
        assertEquals(DateUtils.stringToDate(first.withDayOfMonth(first.lengthOfMonth()).toString()), page.getModel().getValue("enddate"));
        // Without readonly the grid stays editable.
        assertTrue(page.isEnabled("entryentity"));
        FormHost none = FormHost.open("tcsd_tax_policy", Map.of("skssqq", "2026-11-01", "skssqz", "2026-11-30"));
        assertNull(none.getModel().getValue("startdate"));
        // Without orgid neither the period nor rows are filled, even though dates were passed.
        assertEquals(0, none.getModel().getEntryRowCount("entryentity"));
    }
}
