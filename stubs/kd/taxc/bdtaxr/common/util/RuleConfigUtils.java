// Stand-in for the tax base library's data-source helper: the field each role flag marks in a custom data source (tctb_custom_datasource).
package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RuleConfigUtils {

    public static final String CUSTOM_DATASOURCE = "tctb_custom_datasource";

    /** the role flags of a data source's field rows: org, date, year and month field */
    private static final String[] ROLES = {"orgstate", "datastate", "yearstate", "monthstate"};

    /** role flag -> field name, for the roles the data source marks; when several rows carry a flag, the last wins. */
    public static Map<String, String> get(Long tableId) {
        StringBuilder select = new StringBuilder("entryentity.fieldname as fieldname");
        for (String role : ROLES) {
            select.append(",entryentity.").append(role).append(" as ").append(role);
        }
        Map<String, String> fieldMap = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(CUSTOM_DATASOURCE, select.toString(), new QFilter[]{new QFilter("id", "=", tableId)})) {
            for (String role : ROLES) {
                if (row.getBoolean(role)) {
                    fieldMap.put(role, row.getString("fieldname"));
                }
            }
        }
        return fieldMap;
    }
}
