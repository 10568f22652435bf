// Stand-in for the tax base library's declaration report page: its org and period, and the sheets' cell values handed to the plug-in.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The report takes its org and period from the custom params orgid, skssqq and skssqz, or, with the custom param
 * ParentCache "true", from the page cache of the form it is shown in. A sheet sends its cell values as the custom
 * event "clientCallBack" with the args {"sheetid": "...", "data": {"sheet#row#field": "value", ...}}.
 */
public abstract class AbstractDeclareReportPlugin extends AbstractFormPlugin {

    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    public static final String CALLBACK_EVENT = "clientCallBack";

    public abstract String getTaxType();

    public abstract String getTemplateType();

    /** the tax limits (month, season, halfyear, year) the report accepts */
    protected abstract String[] getTaxLimits();

    /** The cell values of one sheet, keyed sheet#row#field. */
    public abstract void clientCallBackMethod(Map<String, String> dataMap, String sheetid);

    /** Sets the report's period; by default an editable one from the params. */
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        initStartAndEndDate(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object templateType = customParams.get("templatetype");
        if (templateType != null && !templateType.toString().equals(getTemplateType())) {
            getView().showErrorNotification("申报表模板类型不符：" + templateType);
            return;
        }
        String orgId = param(ORGID);
        if (orgId != null) {
            getPageCache().put(ORGID, orgId);
        }
        initPeriod(getModel(), getPageCache(), orgId, customParams);
    }

    /**
     * Keeps the period in the page cache and in the form's skssqq and skssqz fields where it has them, those fields
     * editable or not; without a period given, the month before this one. A period of a tax limit the report does
     * not accept is refused with a notice.
     */
    protected void initStartAndEndDate(boolean editable) {
        Date start = DateUtils.stringToDate(param(SKSSQQ));
        Date end = DateUtils.stringToDate(param(SKSSQZ));
        if (start == null || end == null) {
            start = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(new Date()), -1);
            end = DateUtils.getLastDateOfMonth(start);
        }
        if (!Arrays.asList(getTaxLimits()).contains(DateUtils.getTaxLimit(start, end))) {
            getView().showErrorNotification("税款所属期不是可申报的期限：" + DateUtils.format(start) + " ~ " + DateUtils.format(end));
            return;
        }
        getPageCache().put(SKSSQQ, DateUtils.format(start));
        getPageCache().put(SKSSQZ, DateUtils.format(end));
        IDataModel model = getModel();
        for (String field : new String[]{SKSSQQ, SKSSQZ}) {
            if (model.getDataEntityType().getProperty(field) != null) {
                model.setValue(field, SKSSQQ.equals(field) ? start : end);
                getView().setEnable(editable, field);
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if (!CALLBACK_EVENT.equals(e.getEventName())) {
            return;
        }
        JSONObject args = JSON.parseObject(e.getEventArgs());
        Map<String, String> dataMap = new HashMap<>();
        JSONObject data = args.getJSONObject("data");
        if (data != null) {
            data.forEach((key, value) -> dataMap.put(key, value == null ? null : value.toString()));
        }
        clientCallBackMethod(dataMap, args.getString("sheetid"));
    }

    /** A custom param, or with ParentCache "true" the value in the page cache of the form this one is shown in. */
    private String param(String name) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object value = customParams.get(name);
        IFormView parent = getView().getParentView();
        if ("true".equals(String.valueOf(customParams.get("ParentCache"))) && parent != null && parent.getPageCache().get(name) != null) {
            value = parent.getPageCache().get(name);
        }
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }
}
