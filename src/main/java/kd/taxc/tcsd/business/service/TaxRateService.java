/*
 * Returns the tax rate of one entry row of the tpo_tcsd_taxrate entity, found by that row's id, as
 * a string, or null when no row has that id.
 */
package kd.taxc.tcsd.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxRateService {



    public static final String TPO_TCSD_TAXRATE = "tpo_tcsd_taxrate";


    public static String getTaxRate(Long id){
        String selectFields="entryentity.taxrate as taxrate";
        QFilter idfilter = new QFilter("entryentity.id", QCP.equals,id);
        DynamicObject dyObj = QueryServiceHelper.queryOne(TPO_TCSD_TAXRATE, selectFields, new QFilter[]{idfilter});
        return dyObj!=null?dyObj.getString("taxrate"):null;
    }

}
