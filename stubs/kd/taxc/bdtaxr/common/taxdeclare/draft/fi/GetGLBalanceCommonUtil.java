// Stand-in for the tax base library's balance query: the rows making up an opening or closing balance of a data source.
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.mservice.GlBalanceService;

public class GetGLBalanceCommonUtil {

    /**
     * The rows of the data source that make up the balance the advanced config asks for: for the opening
     * balance every row dated before the period, for the closing balance every row dated up to its end
     * (the date field is the one the data source marks with datastate). The other filters apply as given.
     *
     * @param amountField the amount summed by the caller over the rows
     */
    public static DynamicObjectCollection queryAccountingList(String entityName, String selectFields, String advancedConf,
                                                              String amountField, String startDate, String endDate,
                                                              List<QFilter> filterList) {
        List<QFilter> filters = new ArrayList<>(filterList);
        String balance = GlBalanceService.getBalance(advancedConf);
        String dateField = getDateField(entityName);
        if (dateField != null) {
            if (GlBalanceService.BEGIN.equals(balance)) {
                filters.add(new QFilter(dateField, "<", DateUtils.getDayFirst(DateUtils.stringToDate(startDate))));
            } else if (GlBalanceService.END.equals(balance)) {
                filters.add(new QFilter(dateField, "<=", DateUtils.getDayLast(DateUtils.stringToDate(endDate))));
            }
        }
        return QueryServiceHelper.query(entityName, selectFields, filters.toArray(new QFilter[0]));
    }

    private static String getDateField(String entityName) {
        DynamicObjectCollection sources = QueryServiceHelper.query(RuleConfigUtils.CUSTOM_DATASOURCE, "id",
                new QFilter[]{new QFilter("name", "=", entityName)});
        for (DynamicObject source : sources) {
            String dateField = RuleConfigUtils.get(source.getLong("id")).get("datastate");
            if (dateField != null) {
                return dateField;
            }
        }
        return null;
    }
}
