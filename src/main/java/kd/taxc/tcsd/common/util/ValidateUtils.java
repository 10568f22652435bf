/*
 * Checks enabled rule records and collects error messages instead of throwing. The "entryentity"
 * rows of each rule are checked two ways. A row whose data type is JSFLQS or CYSLDSQS must carry a
 * non-zero vatrate, and no two rows may match on all the compared fields. Each message is a map
 * with "type" set to "error" and a localized "msg". Only the vatrate messages also carry the rule
 * under "rule".
 */
package kd.taxc.tcsd.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.enums.DataType;

/***
 * 各种校验
 */
public class ValidateUtils {
    public static final String KEY_TYPE = "type";
    public static final String KEY_RULE = "rule";
    public static final String KEY_MSG = "msg";
    /**
     * These fields are compared pairwise to detect duplicate rows within one rule.
     */
    private static String[] FIELDS_SETTING = {"bizname", "table", "amountfield", "datatype", "absolute", "datadirection", "filtercondition"};

    private static String getErrorFormatAccounting() {
        return ResManager.loadKDString("取数规则第%1$d行和%2$d行重复，请勿重复配置","ValidateUtils_2","taxc-tcsd",new Object[0]);
    }

    /**
     * Returns an empty list when no enabled rule has a problem. For each enabled rule, the vatrate
     * messages come before the duplicate messages.
     */
    public static List<Map<String, Object>> validate(List<DynamicObject> currentRuleList)
    {
        List<Map<String, Object>> result = new ArrayList<>();

        for (int i = 0; i < currentRuleList.size(); i++) {
            DynamicObject currentRule = currentRuleList.get(i);
            // Disabled rules are skipped entirely, so their rows are never checked.
            if(!currentRule.getBoolean("enable"))continue;
            result.addAll(checkVatrate(currentRule));
            result.addAll(checkInOneRule(currentRule));
        }

        return result;
    }

    private static List<Map<String, Object>> checkInOneRule(DynamicObject rule) {
        List<Map<String, Object>> msgList = new ArrayList<>();
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entryentity.size(); i++) {
            // Compares each unordered pair once: four rows give six comparisons, and three
            // identical rows yield three messages.
            for (int j = i + 1; j < entryentity.size(); j++) {
                DynamicObject row1 = entryentity.get(i);
                DynamicObject row2 = entryentity.get(j);
                compareAccounting(msgList, row1, row2, FIELDS_SETTING);
            }
        }
        return msgList;
    }

    private static void compareAccounting(List<Map<String, Object>> msgList, DynamicObject row1, DynamicObject row2, String[] fieldNames) {
        boolean equals = true;
        for (String field : fieldNames) {
            // A field that is null on row1 is not compared, so it counts as matching whatever row2
            // holds there.
            if (null != row1.get(field) && !row1.get(field).equals(row2.get(field))) {
                equals = false;
                break;
            }
        }
        if (equals) {
            // The message names both rows by their "seq" values, not by their position in the
            // list.
            String msg = String.format(getErrorFormatAccounting(), row1.get("seq"), row2.get("seq"));
            Map<String, Object> map = new HashMap<>();
            map.put(KEY_TYPE, "error");
            map.put(KEY_MSG, msg);
            msgList.add(map);
        }
    }

    /**
     * 校验增值税税率属性
     */
    public static List<Map<String, Object>> checkVatrate(DynamicObject rule){
        List<Map<String, Object>> msgList = new ArrayList<>();
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject row = entryentity.get(i);
            String dataType = row.getString("datatype");
            // Zero is tested with compareTo, so both 0 and 0.00 fail; the row number reported is
            // the 1-based position i + 1.
            if((dataType.equals(DataType.JSFLQS.getCode()) || dataType.equals(DataType.CYSLDSQS.getCode())) && BigDecimal.ZERO.compareTo(row.getBigDecimal("vatrate"))==0){
                Map<String, Object> map = new HashMap<>();
                map.put(KEY_TYPE, "error");
                map.put(KEY_RULE, rule);
                map.put(KEY_MSG, String.format(ResManager.loadKDString("第%d行增值税税率需大于0。","ValidateUtils_1","taxc-tcsd",new Object[0]),(i + 1)));
                msgList.add(map);
            }
        }
        return msgList;
    }

}
