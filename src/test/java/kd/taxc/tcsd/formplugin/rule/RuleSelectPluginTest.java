package kd.taxc.tcsd.formplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormHost;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** The rule picker as the host opens it, its result caught by the opener's close callback. */
public class RuleSelectPluginTest {

    private Object returned;

    @Before
    public void load() {
        DataStore.clear();
        DataStore.loadJson("""
            {"tcsd_rule_yshtpz": [{"id": 13, "org": 1, "ruletype": "public", "enable": true},
                                  {"id": 14, "org": 1, "ruletype": "private", "enable": true},
                                  {"id": 15, "org": 1, "ruletype": "public", "enable": false},
                                  {"id": 16, "org": 4, "ruletype": "public", "enable": true}],
             "tcsd_rule_cqzysj": [{"id": 31, "org": 1, "ruletype": "public", "enable": true}],
             "tcsd_rule_zjzb": [{"id": 21, "org": 1, "ruletype": "public", "enable": true}]}
            """);
    }

    private FormHost open(List<Map<String, Object>> rules) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcsd_select_rule");
        parameter.setCustomParams(Map.of("org", Map.of("id", 1), "ruleentity", rules, "current_tab", "zjzbtab"));
        parameter.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                returned = e.getReturnData();
            }
        }, "tcsd_select_rule"));
        return FormHost.open(parameter);
    }

    private static String offered(FormHost picker, String type) {
        List<QFilter> filters = picker.<BillList>getControl(type + "list").getFilterParameter().getQFilters();
        return DataStore.find("tcsd_rule_" + type, filters.toArray(new QFilter[0])).stream().map(r -> r.getLong("id")).collect(Collectors.toList()).toString();
    }

    private static String chosen(FormHost picker, String type) {
        return Arrays.toString(picker.<BillList>getControl(type + "list").getSelectedRows().getPrimaryKeyValues());
    }

    @Test
    public void theListsOfferTheOrgsEnabledPublicRulesAndOkReturnsTheChosenOnesByType() {
        FormHost picker = open(List.of(Map.of("type", "yshtpz", "ruleid", 13), Map.of("type", "zjzb", "ruleid", 21)));
        assertEquals("[13]", offered(picker, "yshtpz"));
        assertEquals("[31]", offered(picker, "cqzysj"));
        assertEquals("[21]", offered(picker, "zjzb"));
        assertEquals("[13]", chosen(picker, "yshtpz"));
        assertEquals("[]", chosen(picker, "cqzysj"));
        assertEquals("[21]", chosen(picker, "zjzb"));
        assertEquals("zjzbtab", picker.<Tab>getControl("tabap").getCurrentTab());
        picker.<BillList>getControl("cqzysjlist").putSelectedRows(SharingPlanEditTest.rows(31L));
        picker.click("btnok");
        assertTrue(picker.isClosed());
        Map<?, ?> ids = (Map<?, ?>) returned;
        assertEquals("[13] [31] [21]", Arrays.toString((Object[]) ids.get("yshtpz")) + " " + Arrays.toString((Object[]) ids.get("cqzysj"))
                + " " + Arrays.toString((Object[]) ids.get("zjzb")));
    }

    @Test
    public void okWithNothingChosenSaysSoAndStaysOpen() {
        FormHost picker = open(List.of());
        picker.click("btnok");
        assertEquals(List.of("请选择至少一条规则！"), picker.getNotifications());
        assertFalse(picker.isClosed());
        assertNull(returned);
    }
}
