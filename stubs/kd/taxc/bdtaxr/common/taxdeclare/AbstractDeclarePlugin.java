// Stand-in for the tax base library's declaration wizard: shows the steps' pages for an org and period and moves on with the next-step button.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Opened with the custom params orgid, skssqq and skssqz (yyyy-MM-dd), the wizard keeps them in its page cache with
 * the declaration status and shows step page 1 (a declared period: the last page) in its container. The next-step
 * button asks checkBeforeNextStep, reads the status again and shows the next page.
 */
public abstract class AbstractDeclarePlugin extends AbstractFormPlugin {

    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    public static final String STATUS = "status";
    /** the page number shown */
    public static final String FOCUSPAGE = "focuspage";
    /** the page id of the form shown on that page */
    public static final String DECLAREPAGEID = "declarepageid";

    public static final String BTN_NEXT = "btnnext";
    /** the container the steps' pages are shown in */
    public static final String CONTAINER = "flexcontent";

    private Map<String, String> declarePageMap = new HashMap<>();

    private IStatusService statusService;

    public void setDeclarePageMap(Map<String, String> declarePageMap) {
        this.declarePageMap = declarePageMap;
    }

    public void setStatusService(IStatusService statusService) {
        this.statusService = statusService;
    }

    /** the tax limits (month, season, halfyear, year) the declaration accepts */
    protected abstract String[] getTaxLimits();

    public abstract String getDeclarePageEntity();

    /** Whether the wizard may leave focusPage for the next page; may do the step's work. */
    public abstract boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage);

    /** Custom params of the page about to be shown, besides orgid, skssqq, skssqz and status. */
    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        return new HashMap<>();
    }

    /** Called before a page is shown, once the status is in the page cache. */
    protected void beforeShowInnerTbPage(String focuspage, String orgId) {
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_NEXT);
    }

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String orgId = param(params, ORGID);
        String startdate = param(params, SKSSQQ);
        String enddate = param(params, SKSSQZ);
        if (orgId == null || startdate == null || enddate == null) {
            getView().showErrorNotification("请选择申报组织和税款所属期。");
            return;
        }
        String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
        if (!Arrays.asList(getTaxLimits()).contains(taxLimit)) {
            getView().showErrorNotification("税款所属期不是可申报的期限：" + startdate + " ~ " + enddate);
            return;
        }
        getPageCache().put(ORGID, orgId);
        getPageCache().put(SKSSQQ, startdate);
        getPageCache().put(SKSSQZ, enddate);
        String status = refreshStatus();
        List<String> pages = pages();
        String page = "3".equals(status) ? pages.get(pages.size() - 1) : pages.get(0);
        beforeShowInnerTbPage(page, orgId);
        showInnerPage(page);
    }

    @Override
    public void click(EventObject evt) {
        if (BTN_NEXT.equals(((Control) evt.getSource()).getKey())) {
            nextStep();
        }
    }

    private void nextStep() {
        String orgId = getPageCache().get(ORGID);
        String focusPage = getPageCache().get(FOCUSPAGE);
        List<String> pages = pages();
        int index = pages.indexOf(focusPage);
        if (orgId == null || index < 0 || index == pages.size() - 1) {
            return;
        }
        String startdate = getPageCache().get(SKSSQQ);
        String enddate = getPageCache().get(SKSSQZ);
        if (!checkBeforeNextStep(orgId, startdate, enddate, getPageCache().get(STATUS), focusPage)) {
            return;
        }
        String next = pages.get(index + 1);
        refreshStatus();
        beforeShowInnerTbPage(next, orgId);
        showInnerPage(next);
    }

    /** Reads the declaration status of the cached org and period into the page cache. */
    private String refreshStatus() {
        String orgId = getPageCache().get(ORGID);
        String startdate = getPageCache().get(SKSSQQ);
        String enddate = getPageCache().get(SKSSQZ);
        String status = statusService.getStatus(orgId, startdate, enddate);
        getPageCache().put(STATUS, status);
        return status;
    }

    /** Shows the page's form in the container in place of the one before, and notes its page id. */
    private void showInnerPage(String page) {
        String orgId = getPageCache().get(ORGID);
        String startdate = getPageCache().get(SKSSQQ);
        String enddate = getPageCache().get(SKSSQZ);
        String status = getPageCache().get(STATUS);
        Map<String, Object> params = new HashMap<>();
        params.put(ORGID, orgId);
        params.put(SKSSQQ, startdate);
        params.put(SKSSQZ, enddate);
        params.put(STATUS, status);
        params.putAll(createCustomParams(orgId, startdate, enddate, status, page));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(declarePageMap.get(page));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(CONTAINER);
        parameter.setCustomParams(params);
        getPageCache().put(FOCUSPAGE, page);
        DeclareStepsUtils.resetParentSteps(declarePageMap.size(), page, status, getView());
        getView().showForm(parameter);
        getPageCache().put(DECLAREPAGEID, parameter.getPageId());
    }

    /** the page numbers in order */
    private List<String> pages() {
        List<String> pages = new ArrayList<>(declarePageMap.keySet());
        pages.sort((a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
        return pages;
    }

    private static String param(Map<String, Object> params, String name) {
        Object value = params == null ? null : params.get(name);
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }
}
