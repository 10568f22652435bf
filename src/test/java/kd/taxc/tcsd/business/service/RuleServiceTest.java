/*
 * Checks rule lookup by org, rule type and shared plan, and reading a tax item row's rate. The
 * shared store holds three orgs and four contract rules that differ in org, type and enable flag.
 * One sharing plan shares rule 13 with org 2 under type yshtpz and rule 21 under type cqzysj.
 */
package kd.taxc.tcsd.business.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;

public class RuleServiceTest {

    @Before
    public void load() {
        DataStore.clear();
        DataStore.loadJson("""
            {"bos_org": [{"id": 1, "name": "Head"}, {"id": 2, "name": "Branch", "parent": 1}, {"id": 3, "name": "Other"}],
             "tpo_tcsd_taxrate": [{"id": 50, "startdate": "2022-07-01", "entryentity": [
                 {"id": 501, "number": "001", "name": "Purchase contract", "taxrate": "0.3‰"},
                 {"id": 502, "number": "006", "name": "Lease contract", "taxrate": "1‰"}]}],
             "tcsd_rule_yshtpz": [
                 {"id": 11, "org": 1, "ruletype": "private", "enable": true, "name": "own", "taxitem": 501, "taxation": "aqhz"},
                 {"id": 12, "org": 1, "ruletype": "private", "enable": false, "name": "own, disabled", "taxitem": 501, "taxation": "aqhz"},
                 {"id": 13, "org": 1, "ruletype": "public", "enable": true, "name": "shared", "taxitem": 502, "taxation": "hdzs"},
                 {"id": 14, "org": 2, "ruletype": "private", "enable": true, "name": "branch own", "taxitem": 501, "taxation": "aqhz"}],
             "tcsd_rule_zjzb": [{"id": 21, "org": 1, "ruletype": "public", "enable": true, "name": "books"}],
             "tcsd_sharingplan": [{"name": "plan", "orgentity": [{"orgid": 2}],
                 "ruleentity": [{"ruleid": 13, "type": "yshtpz"}, {"ruleid": 21, "type": "cqzysj"}]}]}
            """);
    }

    @Test
    public void getRuleListGivesTheOrgsEnabledRulesOfTheType() {
        // Rule 12 is disabled and rule 14 belongs to org 2, so own is the only private rule of org
        // 1.
        DynamicObjectCollection rules = RuleService.getRuleList("1", "private", "tcsd_rule_yshtpz");
        assertEquals(1, rules.size());
        assertEquals("own", rules.get(0).getString("name"));
        // tnumber comes from the tax item row the rule points at, here 501 with number 001.
        assertEquals("001", rules.get(0).getString("tnumber"));
        assertEquals(501L, rules.get(0).getLong("taxitem"));
        // Public rules of the org itself are found by ruletype, with no sharing plan involved.
        assertEquals("shared", RuleService.getRuleList("1", "public", "tcsd_rule_yshtpz").get(0).getString("name"));
    }

    @Test
    public void getPublicRulesGivesTheRulesSharedToTheOrgByType() {
        // The plan lists rule 13 for org 2 under yshtpz, so the shared rule comes back with its
        // item's number 006.
        DynamicObjectCollection shared = RuleService.getPublicRules("2", "yshtpz");
        assertEquals("[shared]", shared.stream().map(r -> r.getString("name")).collect(Collectors.toList()).toString());
        assertEquals("006", shared.get(0).getString("tnumber"));
        // rule 21 is listed under the type cqzysj, so it is looked up among the cqzysj rules only
        assertTrue(RuleService.getPublicRules("2", "cqzysj").isEmpty());
        // Rule 21 is a zjzb rule, but the plan does not list it under zjzb, so nothing is found.
        assertTrue(RuleService.getPublicRules("2", "zjzb").isEmpty());
        // Org 3 is in no plan's org entries.
        assertTrue(RuleService.getPublicRules("3", "yshtpz").isEmpty());
    }

    @Test
    public void getTaxRateReadsTheRateOfATaxItemRow() {
        assertEquals("1‰", TaxRateService.getTaxRate(502L));
        // 50 is a header id, not an item row id, so no rate is found.
        assertNull(TaxRateService.getTaxRate(50L));
    }
}
