/*
 * Lists the tax item cards that are valid for an organisation within a date range, in an entry
 * grid. A new form whose show parameters carry an org id sets and caches the org, derives start
 * and end dates and then loads the cards from DeclareService into the grid. A package-data
 * listener registered in initialize shows a dash in the hdrate column of aqhz rows. afterBindData
 * disables the header fields and the grid when the parameters mark the form readonly.
 */
package kd.taxc.tcsd.formplugin.policy;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcsd.business.service.DeclareService;

public class TaxItemConfirmPlugin extends AbstractFormPlugin {

    private static final String TAX_ITEM = "taxitem";

    private static final String ORG_ID = "orgid";

    private static final String START_DATE = "startdate";

    private static final String END_DATE = "enddate";

    private static final String TAXATION = "taxation";

    /**
     * These are the stored taxation values: a card whose isverify reads "false" becomes aqhz, and
     * any other card becomes hdzs.
     */
    private static final String HDZS = "hdzs";
    
    private static final String AQHZ = "aqhz";


    private static final String PAY_TAX_PERIOD = "paytaxperiod";

    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Every cell the grid packages passes through packageData once this listener is
        // registered.
        entryGrid.addPackageDataListener(e -> packageData(e));
    }

    public void packageData(PackageDataEvent e) {
        // The event source is cast to FieldEdit so its key can be compared; only the hdrate column
        // is acted on.
        FieldEdit columnDesc =( FieldEdit)e.getSource();
        DynamicObject rowData = e.getRowData();
        String taxation = rowData.getString(TAXATION);
        if(columnDesc!=null && taxation!=null) {
        	// Only the displayed text changes; the loaded hdrate value of an aqhz row stays in the
        	// model.
        	if(taxation.equals(AQHZ) && "hdrate".equals(columnDesc.getKey())) {
        		e.setFormatValue("——");
        	}
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get(ORG_ID);
        // Without an org id nothing is set, cached or loaded, so the dates stay unset and the grid
        // stays empty.
        if (!StringUtils.isEmpty(orgId)) {
            getModel().setValue(ORG_ID, orgId);
            this.getPageCache().put(ORG_ID, orgId);
            initStartEndDate(customParams);
            Date start = (Date) getModel().getValue(START_DATE);
            Date end = (Date) getModel().getValue(END_DATE);

            loadTaxItemData(orgId, start, end);
        }
    }

    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // When the readonly parameter is present it must be a Boolean. A null map or a missing key
        // leaves the form editable.
        if (customParams != null && customParams.get("readonly") != null && (Boolean) customParams.get("readonly")) {
            getView().setEnable(Boolean.FALSE, ORG_ID, START_DATE, END_DATE, ENTRY_ENTITY);
        }
    }

    /**
     * 加载对应的分录数据
     *
     * @param orgId
     * @param startDate
     * @param endDate
     */
    public void loadTaxItemData(String orgId, Date startDate, Date endDate) {
    	if(startDate==null || endDate==null) {
    		return;//开始结束时间为空的话，无法加载分录数据
    	}
        // 有效的数据
        List<DynamicObject> collect = DeclareService.getValidCard(orgId,startDate,endDate);
        // 清除分录数据
        getModel().deleteEntryData(ENTRY_ENTITY);


        // The grid is cleared before this check, so a range with no valid cards leaves an empty
        // grid rather than the previous rows.
        if (CollectionUtils.isEmpty(collect)) {
            return;
        }

        // Rows are created in one batch sized to the card list and filled by index in list order
        // inside beginInit/endInit. updateView then refreshes the grid once.
        getModel().beginInit();
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, collect.size());


        int row = 0;
        for (DynamicObject card : collect) {
            getModel().setValue(TAX_ITEM, card.getString("taxrate.id"), row);
            getModel().setValue(TAXATION, card.getString("isverify").equals("false") ? AQHZ : HDZS, row);
            getModel().setValue(PAY_TAX_PERIOD, card.getString("period"), row);
            getModel().setValue("hdrate", card.get("hdrate"), row);
            getModel().setValue("effectivedate",card.get("effectivedate"),row);
            getModel().setValue("expirydate",card.get("expirydate"),row);
            row++;
        }
        getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 初始化开始结束日期
     *
     * @param customParams 参数
     */
    public void initStartEndDate(Map<String, Object> customParams) {
        // By default the range is the whole previous month: any day in March gives 1 February to
        // the last day of February. A supplied skssqq moves the start, and so the default end
        // becomes the last day of that month. A supplied skssqz replaces the end.
        Date now = new Date();
        Date first = DateUtils.getFirstDateOfMonth(now);
        Date firstDate = DateUtils.addMonth(first, -1);
        if (null != customParams.get("skssqq")) {
            firstDate = DateUtils.stringToDate(customParams.get("skssqq").toString(), "yyyy-MM-dd");
        }
        Date endDate = DateUtils.getLastDateOfMonth(firstDate);
        if (null != customParams.get("skssqz")) {
            endDate = DateUtils.stringToDate(customParams.get("skssqz").toString(), "yyyy-MM-dd");
        }
        getModel().setValue(START_DATE, firstDate);
        getModel().setValue(END_DATE, endDate);
    }

}
