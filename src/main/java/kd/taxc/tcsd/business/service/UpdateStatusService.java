/*
 * Sets the status of the tcsd_tax_policy record for an org and its exact period dates, loading the
 * full record before saving it.
 */
package kd.taxc.tcsd.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class UpdateStatusService {

	public static boolean updateStatus(String orgid, String startdate, String enddate,String status) {
		// 根据组织和所属期查询申报状态记录
		QFilter q1 = new QFilter("orgid", QCP.equals, Long.parseLong(orgid));
		QFilter q2 = new QFilter("startdate", QCP.equals, DateUtils.stringToDate(startdate)).and(new QFilter("enddate", QCP.equals, DateUtils.stringToDate(enddate)));
		// The query only finds the record's id. The record itself is loaded in full below, so the
		// save writes the complete record with the new status.
		DynamicObject dobj = QueryServiceHelper.queryOne("tcsd_tax_policy", "id", new QFilter[] { q1, q2 });
		if (dobj != null) {
			String fid = String.valueOf(dobj.getLong("id"));
			DynamicObject policy = BusinessDataServiceHelper.loadSingle(fid, "tcsd_tax_policy");
			policy.set("status", status);
			SaveServiceHelper.save(new DynamicObject[] { policy });
		}
		// Returns true whether or not a record was found, so a period with no policy record is
		// left unchanged without any sign to the caller.
		return true;
	}
}
