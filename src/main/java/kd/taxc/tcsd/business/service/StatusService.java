/*
 * Reports the declaration status of an org for a period, read from the tcsd_tax_policy record
 * matched by buildQFilters.
 */
package kd.taxc.tcsd.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.IStatusService;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 用于获取申报状态
 */
public class StatusService implements IStatusService {

	private static final String STATUS_ENTITY = "tcsd_tax_policy";

	@Override
	public String getStatusEntity() {
		return STATUS_ENTITY;
	}

	@Override
	public String getStatus(String orgid, String startdate, String enddate) {
		List<QFilter> list = buildQFilters(orgid, startdate, enddate);
		DynamicObject dobj = QueryServiceHelper.queryOne(getStatusEntity(), "id,status", list.toArray(new QFilter[0]));
		// "0" is returned when no record matches or its status is blank; otherwise the stored
		// status is returned as it is.
		String status = "0";
		if (dobj != null) {
			if (StringUtil.isNotBlank(dobj.getString("status"))) {
				status = dobj.getString("status");
			}
		}
		return status;
	}
}
