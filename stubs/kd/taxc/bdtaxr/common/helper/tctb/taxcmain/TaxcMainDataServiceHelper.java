// Stand-in for the tax base library's tax main data service: answers from the orgs' tax main records (tctb_tax_main) in the store.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {

    /** one record per tax org: org, status, enable and the stamp-duty cards in yhsentity */
    public static final String TAX_MAIN = "tctb_tax_main";

    public static final String YHS_ENTITY = "yhsentity";

    /** audited */
    private static final String STATUS_AUDITED = "C";

    private static final String ENABLED = "1";

    /** Succeeds when the org has an audited, enabled tax main record. */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        if (orgId != null && !queryValidMains(Arrays.asList(orgId)).isEmpty()) {
            return TaxResult.success(Boolean.TRUE);
        }
        return TaxResult.fail(Boolean.FALSE);
    }

    /** Whether the org's valid tax main record holds stamp-duty cards. */
    public static TaxResult<Boolean> isTaxcMainYhsEnableByOrgId(Long orgId) {
        for (DynamicObject main : loadValidMains(Arrays.asList(orgId))) {
            if (!main.getDynamicObjectCollection(YHS_ENTITY).isEmpty()) {
                return TaxResult.success(Boolean.TRUE);
            }
        }
        return TaxResult.success(Boolean.FALSE);
    }

    /** The valid tax main records of these orgs, in the orgs' order, each with its yhsentity cards. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainYhsByOrgId(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return TaxResult.fail(new ArrayList<>());
        }
        return TaxResult.success(loadValidMains(orgIds));
    }

    /** The ids of every org with a valid tax main record. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIds() {
        List<Long> orgIds = queryValidMains(null).stream().map(row -> row.getLong("orgid")).distinct().collect(Collectors.toList());
        return TaxResult.success(orgIds);
    }

    private static DynamicObjectCollection queryValidMains(List<Long> orgIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("status", "=", STATUS_AUDITED));
        filters.add(new QFilter("enable", "=", ENABLED));
        if (orgIds != null) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        return QueryServiceHelper.query(TAX_MAIN, "id,org.id as orgid", filters.toArray(new QFilter[0]));
    }

    private static List<DynamicObject> loadValidMains(List<Long> orgIds) {
        DynamicObjectCollection rows = queryValidMains(orgIds);
        if (rows.isEmpty()) {
            return new ArrayList<>();
        }
        Object[] ids = rows.stream().map(row -> row.get("id")).toArray();
        DynamicObject[] mains = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(TAX_MAIN));
        Map<Long, DynamicObject> byOrg = Arrays.stream(mains)
                .collect(Collectors.toMap(main -> main.getLong("org.id"), Function.identity(), (a, b) -> a));
        List<DynamicObject> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            DynamicObject main = byOrg.get(orgId);
            if (main != null) {
                result.add(main);
            }
        }
        return result;
    }
}
