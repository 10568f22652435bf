// Stand-in for the tax base library's rule time filter request: the period, the data source and the filter list to extend.
package kd.taxc.bdtaxr.common.dto;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RuleTimeFilterDto {

    private final Date startDate;
    private final Date endDate;
    private final List<QFilter> filterList;
    private final Map<String, String> fieldMap;

    public RuleTimeFilterDto(String advancedConf, Date startDate, Date endDate, List<QFilter> filterList,
                             String subEntityName, Map<String, String> fieldMap, String entityName) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.filterList = filterList;
        this.fieldMap = fieldMap;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public List<QFilter> getFilterList() {
        return filterList;
    }

    /** role flag of the data source ("orgstate", "datastate", ...) -> field name */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
