// Stand-in for the tax base library's declaration status interface: where a tax's status is kept and how it is read.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public interface IStatusService {

    String getStatusEntity();

    /** the declaration status of the org for the period: "0" none yet, "2" in progress, "3" declared */
    String getStatus(String orgid, String startdate, String enddate);

    /** The status record of the org for exactly this period: orgid, startdate and enddate. */
    default List<QFilter> buildQFilters(String orgid, String startdate, String enddate) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("orgid", "=", Long.parseLong(orgid)));
        filters.add(new QFilter("startdate", "=", DateUtils.stringToDate(startdate)));
        filters.add(new QFilter("enddate", "=", DateUtils.stringToDate(enddate)));
        return filters;
    }
}
