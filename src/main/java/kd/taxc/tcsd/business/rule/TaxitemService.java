/*
 * Reads an organisation's tax main data and keeps the "yhsentity" rows valid on a given date:
 * effectivedate set and not after that date, expirydate absent or not before it. findTaxitemIds
 * returns the taxrate ids of those rows; findDeclareType returns the declaretype of the first such
 * row with the given taxrate id. Both look only at the first tax main record and query afresh on
 * each call.
 */
package kd.taxc.tcsd.business.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class TaxitemService {

    /**
     *  查看该组织下，有效的税种品目有哪些
     */
    public static List<Long> findTaxitemIds(Long orgId, Date now) {

        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgId));
        if(result.isSuccess() && !EmptyCheckUtils.isEmpty(result.getData())) { // 基础信息数据不为空

            List<DynamicObject> taxMains = result.getData();
            DynamicObject taxMain = taxMains.get(0);
            DynamicObjectCollection yhsEntitys = taxMain.getDynamicObjectCollection("yhsentity");
            // Both bounds are inclusive: a row whose effective or expiry date equals now is kept.
            return yhsEntitys.stream()
                    .filter(d -> d.getDate("effectivedate") != null && d.getDate("effectivedate").compareTo(now) <= 0)
                    .filter(d -> d.getDate("expirydate") == null || d.getDate("expirydate").compareTo(now) >= 0)
                    .map(d -> d.getLong("taxrate.id")).collect(Collectors.toList());

        }
        // Empty when the query fails or returns no tax main data.
        return new ArrayList<>();
    }

    public static String findDeclareType(Long orgId,Long taxitemId, Date now) {

        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgId));
        if(result.isSuccess() && !EmptyCheckUtils.isEmpty(result.getData())) { // 基础信息数据不为空

            List<DynamicObject> taxMains = result.getData();
            DynamicObject taxMain = taxMains.get(0);
            DynamicObjectCollection yhsEntitys = taxMain.getDynamicObjectCollection("yhsentity");
            return yhsEntitys.stream()
                    .filter(d -> d.getDate("effectivedate") != null && d.getDate("effectivedate").compareTo(now) <= 0)
                    .filter(d -> d.getDate("expirydate") == null || d.getDate("expirydate").compareTo(now) >= 0)
                    .filter(d -> d.getLong("taxrate.id") == taxitemId)
                    .map(d -> d.getString("declaretype")).findFirst().orElse("");
        }
        // Empty string when the query fails or has no data; it is also returned when no valid row
        // matches.
        return "";
    }

}
