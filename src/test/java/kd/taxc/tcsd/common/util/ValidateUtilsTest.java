/*
 * Checks ValidateUtils.validate on contract rules built in memory and on one loaded from the
 * store. For each enabled rule it reports setting rows with a zero VAT rate, and only then pairs
 * of rows that repeat. Each message sits in a map under KEY_MSG; zero-rate messages also carry the
 * rule under KEY_RULE.
 */
package kd.taxc.tcsd.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ValidateUtilsTest {

    /**
     * Builds an unsaved rule with one setting row for each datatype and rate pair; an odd number
     * of strings makes the index i + 1 run past the array.
     */
    private static DynamicObject rule(boolean enable, String... datatypeAndVatrate) {
        DynamicObject rule = new DynamicObject(EntityMetadataCache.getDataEntityType("tcsd_rule_yshtpz"));
        rule.set("enable", enable);
        for (int i = 0; i < datatypeAndVatrate.length; i += 2) {
            DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
            row.set("bizname", "sales");
            row.set("datatype", datatypeAndVatrate[i]);
            row.set("vatrate", datatypeAndVatrate[i + 1]);
        }
        return rule;
    }

    @Test
    public void validateReportsZeroVatRatesThenDuplicateRows() {
        // Rows 1 and 2 carry a zero rate; row 3 has rate 13 but repeats row 1.
        DynamicObject rule = rule(true, "jsflqs", "0", "cysldsqs", "0", "jsflqs", "13");
        List<Map<String, Object>> result = ValidateUtils.validate(Arrays.asList(rule));
        assertEquals(3, result.size());
        assertEquals("第1行增值税税率需大于0。", result.get(0).get(ValidateUtils.KEY_MSG));
        assertEquals("第2行增值税税率需大于0。", result.get(1).get(ValidateUtils.KEY_MSG));
        assertSame(rule, result.get(0).get(ValidateUtils.KEY_RULE));
        // rows 1 and 3 agree on every setting field; the rate is not one of them
        assertEquals("取数规则第1行和3行重复，请勿重复配置", result.get(2).get(ValidateUtils.KEY_MSG));
        // The duplicate message names row numbers but not its rule.
        assertFalse(result.get(2).containsKey(ValidateUtils.KEY_RULE));
    }

    @Test
    public void validateSkipsDisabledRulesAndAcceptsDistinctRows() {
        // A disabled rule gives no message even with zero rates and duplicate rows.
        assertEquals(0, ValidateUtils.validate(Arrays.asList(rule(false, "jsflqs", "0", "jsflqs", "0"))).size());
        // Zero rates on datatypes zjqs and sehshsj are not reported, and the two differing rows
        // are not duplicates.
        assertEquals(0, ValidateUtils.validate(Arrays.asList(rule(true, "zjqs", "0", "sehshsj", "0"))).size());
    }

    @Test
    public void validateFindsDuplicateRowsOfAStoredRule() {
        DataStore.clear();
        DataStore.loadJson("""
            {"tctb_custom_datasource": [{"id": 60}], "tctb_datasource_field": [{"id": 70}, {"id": 71}],
             "tcsd_rule_yshtpz": [{"id": 1, "enable": true, "entryentity": [
                 {"seq": 1, "table": 60, "amountfield": 70}, {"seq": 2, "table": 60, "amountfield": 71}, {"seq": 3, "table": 60, "amountfield": 70}]}]}
            """);
        // Rows 1 and 3 share table 60 and amount field 70; row 2 differs in its amount field.
        List<Map<String, Object>> result = ValidateUtils.validate(Arrays.asList(BusinessDataServiceHelper.loadSingle(1L, "tcsd_rule_yshtpz")));
        assertEquals(1, result.size());
        assertEquals("取数规则第1行和3行重复，请勿重复配置", result.get(0).get(ValidateUtils.KEY_MSG));
    }
}
