// Stand-in for the tax base library's balance service: whether a rule setting's advanced config asks for an opening or closing balance.
package kd.taxc.bdtaxr.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class GlBalanceService {

    /** advanced config {"balance": "begin"}: the opening balance; {"balance": "end"}: the closing balance */
    public static final String BALANCE = "balance";
    public static final String BEGIN = "begin";
    public static final String END = "end";

    /** Whether the setting fetches an opening or closing balance instead of the period's rows. */
    public boolean financeBeginEnd(String subEntityName, String advancedConf) {
        return isBeginOrEnd(advancedConf);
    }

    /** Whether the setting on a tax data source fetches an opening or closing balance. */
    public boolean tdmBalanceNew(String subEntityName, String advancedConf) {
        return isBeginOrEnd(advancedConf);
    }

    private static boolean isBeginOrEnd(String advancedConf) {
        String balance = getBalance(advancedConf);
        return BEGIN.equals(balance) || END.equals(balance);
    }

    /** The balance the advanced config asks for, or null. */
    public static String getBalance(String advancedConf) {
        if (advancedConf == null || advancedConf.trim().isEmpty()) {
            return null;
        }
        Object parsed = JSON.parse(advancedConf);
        return parsed instanceof JSONObject ? ((JSONObject) parsed).getString(BALANCE) : null;
    }
}
