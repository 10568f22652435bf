// Stand-in for the tax base library's rule filter service: limits a data source's query to the period.
package kd.taxc.bdtaxr.mservice;

import java.util.Calendar;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class RuleFilterService {

    /**
     * Adds the period filter to the request's filter list: on the data source's date field (datastate)
     * from the first day's start to the last day's end; without a date field, on its year and month
     * fields (yearstate, monthstate); without either, nothing.
     */
    public void setRuleConfigTimeFilter(RuleTimeFilterDto dto) {
        Map<String, String> fieldMap = dto.getFieldMap();
        String dateField = fieldMap.get("datastate");
        if (dateField != null) {
            dto.getFilterList().add(new QFilter(dateField, ">=", DateUtils.getDayFirst(dto.getStartDate())));
            dto.getFilterList().add(new QFilter(dateField, "<=", DateUtils.getDayLast(dto.getEndDate())));
            return;
        }
        String yearField = fieldMap.get("yearstate");
        String monthField = fieldMap.get("monthstate");
        if (yearField != null && monthField != null) {
            int startYear = get(dto, true, Calendar.YEAR);
            int startMonth = get(dto, true, Calendar.MONTH) + 1;
            int endYear = get(dto, false, Calendar.YEAR);
            int endMonth = get(dto, false, Calendar.MONTH) + 1;
            QFilter filter;
            if (startYear == endYear) {
                filter = new QFilter(yearField, "=", startYear).and(new QFilter(monthField, ">=", startMonth))
                        .and(new QFilter(monthField, "<=", endMonth));
            } else {
                filter = new QFilter(yearField, "=", startYear).and(new QFilter(monthField, ">=", startMonth))
                        .or(new QFilter(yearField, ">", startYear).and(new QFilter(yearField, "<", endYear)))
                        .or(new QFilter(yearField, "=", endYear).and(new QFilter(monthField, "<=", endMonth)));
            }
            dto.getFilterList().add(filter);
        }
    }

    private static int get(RuleTimeFilterDto dto, boolean start, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start ? dto.getStartDate() : dto.getEndDate());
        return calendar.get(field);
    }
}
