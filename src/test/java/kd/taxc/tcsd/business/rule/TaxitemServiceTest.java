/*
 * Checks which tax item ids an org's cards give for a single date. Cards come from the org's tax
 * main data and count only when that data has status C. A card counts when its effective and
 * expiry dates enclose the date, with both ends inclusive.
 */
package kd.taxc.tcsd.business.rule;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.orm.DataStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TaxitemServiceTest {

    @Test
    public void findTaxitemIdsGivesTheItemsOfTheCardsInForceOnTheDate() {
        DataStore.clear();
        DataStore.loadJson("""
            {"tpo_tcsd_taxrate": [{"id": 50, "startdate": "2022-07-01", "entryentity": [{"id": 501}, {"id": 502}, {"id": 503}, {"id": 504}]}],
             "tctb_tax_main": [{"org": 1, "status": "C", "enable": "1", "yhsentity": [
                 {"taxrate": 501, "effectivedate": "2026-01-01"},
                 {"taxrate": 502, "effectivedate": "2025-01-01", "expirydate": "2026-03-31"},
                 {"taxrate": 503, "effectivedate": "2026-04-01", "expirydate": "2026-12-31"},
                 {"taxrate": 504}]},
               {"org": 2, "status": "A", "enable": "1", "yhsentity": [{"taxrate": 501, "effectivedate": "2026-01-01"}]}]}
            """);
        // On 31 March, 502 still counts on its last day, 503 has not started, and 504, which has
        // no dates, is never listed.
        assertEquals(List.of(501L, 502L), TaxitemService.findTaxitemIds(1L, DateUtils.stringToDate("2026-03-31")));
        // On 1 April, 503 starts the same day 502 has ended.
        assertEquals(List.of(501L, 503L), TaxitemService.findTaxitemIds(1L, DateUtils.stringToDate("2026-04-01")));
        // Before 2025 no card has started, including 502.
        assertEquals(List.of(), TaxitemService.findTaxitemIds(1L, DateUtils.stringToDate("2024-12-31")));
        // an org whose tax main data is not audited has no cards
        assertEquals(List.of(), TaxitemService.findTaxitemIds(2L, DateUtils.stringToDate("2026-04-01")));
    }
}
