/*
 * Shows a read-only view of a declaration as four styled tabs, each loading a different form into
 * the "flexcontent" container. The org and the two period dates arrive as string custom parameters
 * from the opener. afterCreateNewData writes them into the model, locks the org and date range,
 * and activates the first tab. Clicking a tab header restyles all headers and then loads that
 * tab's form through showTab.
 */
package kd.taxc.tcsd.formplugin.declare;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcsd.common.util.TcsdConstant;

public class DeclareShowPlugin extends AbstractFormPlugin implements TabSelectListener {
	private static final String ORG ="org";
	private static final String PARA_ORG ="orgid";
	private static final String SKSSQQ ="skssqq";
	private static final String SKSSQZ ="skssqz";
	private static final String TABPAGEAP1 = "tabpageap1";
	private static final String TABPAGEAP2 = "tabpageap2";
	private static final String TABPAGEAP3 = "tabpageap3";
	private static final String TABPAGEAP4 = "tabpageap4";
	private static final String[] TAB_KEYS = new String[]{TABPAGEAP1,TABPAGEAP2,TABPAGEAP3,TABPAGEAP4};

	@Override
	public void registerListener(EventObject e) {
		// Tab headers are registered as click targets, and those clicks go to setActiveTab, which
		// both styles and loads the tab.
		this.addClickListeners(TAB_KEYS);
	}

	/**
	 * The chosen tab gets a light background and a 2px bottom border. Every other tab gets a white
	 * background and a zero-width border, so exactly one tab looks active.
	 */
	private void setActiveTab(String tabKey){
		//激活项
		Map<String, Object> stylemap = new HashMap<>(2);
		stylemap.put("bc", "#F3F6FF");
		String linestyle = "2px_solid_#5582F3";
		Map<String, Object> style = new HashMap<>();
		Map<String, Object> border = new HashMap<>();
		border.put("b", linestyle);
		style.put("b", border);
		stylemap.put("s", style);
		getView().updateControlMetadata(tabKey,stylemap);
		//未激活项
		Map<String, Object> inactiveStylemap = new HashMap<>(2);
		inactiveStylemap.put("bc", "#ffffff");
		String inactiveLinestyle = "0px_solid_#ffffff";
		Map<String, Object> inactiveStyle = new HashMap<>();
		Map<String, Object> inactiveBorder = new HashMap<>();
		inactiveBorder.put("b", inactiveLinestyle);
		inactiveStyle.put("b", inactiveBorder);
		inactiveStylemap.put("s", inactiveStyle);
		Arrays.asList(TAB_KEYS).forEach(key->{
			if(!key.equals(tabKey)){
				getView().updateControlMetadata(key,inactiveStylemap);
			}
		});
		showTab(tabKey);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control)evt.getSource()).getKey();
		if (Arrays.asList(TAB_KEYS).contains(key)) {
			setActiveTab(key);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.getModel().setValue(ORG, this.getParam(PARA_ORG));
		this.getModel().setValue(SKSSQQ, DateUtils.stringToDate(this.getParam(SKSSQQ)));
		this.getModel().setValue(SKSSQZ, DateUtils.stringToDate(this.getParam(SKSSQZ)));
		this.getView().setEnable(Boolean.FALSE,new String[]{ORG});
		this.getView().setEnable(Boolean.FALSE,new String[]{"daterange"});
		setActiveTab(TABPAGEAP1);
	}

	@Override
	public void tabSelected(TabSelectEvent event) {
		// Selecting a tab through the tab control loads its form without restyling the headers.
		showTab(event.getTabKey());
	}

	private void showTab(String tabKey){
		String formId = "";
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// Tab 1 passes the caller's own parameters through unchanged.
		if(TABPAGEAP1.equals(tabKey)){
			formId = "bdtaxr_declare_old";
		}else if(TABPAGEAP2.equals(tabKey)){
			formId = "tcsd_taxdata_tab";

			// Tab 2 gets a new map instead of the caller's parameters. It sees only the org, the
			// period dates and the fixed status, from and readonly values.
			customParams = new HashMap<>();
			customParams.put(PARA_ORG,this.getParam(PARA_ORG));
			customParams.put(SKSSQQ,this.getParam(SKSSQQ));
			customParams.put(SKSSQZ,this.getParam(SKSSQZ));
			customParams.put("status","3");
			customParams.put("from","history");
			customParams.put("readonly", true);
		}else if(TABPAGEAP3.equals(tabKey)) {
			BillShowParameter parameter = new BillShowParameter();
			parameter.setFormId(TcsdConstant.TCSD_TAX_POLICY);
			parameter.setBillStatus(BillOperationStatus.VIEW);
			// The policy must match the period start, the period end and the org exactly;
			// Long.parseLong throws if orgid is missing or not numeric.
			QFilter q1 = new QFilter(TcsdConstant.START_DATE, "=", DateUtils.stringToDate(getParam(SKSSQQ)));
			QFilter q2 = new QFilter(TcsdConstant.END_DATE, "=", DateUtils.stringToDate(getParam(SKSSQZ)));
			QFilter q3 = new QFilter(TcsdConstant.ORG_ID, "=", Long.parseLong(getParam(PARA_ORG)));
			DynamicObject policy = QueryServiceHelper.queryOne(TcsdConstant.TCSD_TAX_POLICY, "id", new QFilter[]{q1, q2, q3});
			// With no matching policy nothing is shown, and the return keeps the generic form path
			// below from running for this tab.
			if (policy != null) {
				parameter.setPkId(policy.get("id"));
				parameter.getOpenStyle().setShowType(ShowType.InContainer);
				parameter.getOpenStyle().setTargetKey("flexcontent");
				customParams.put("readonly",true);
				parameter.setCustomParams(customParams);
				getView().showForm(parameter);
			}
			return;
		}

		// Tab 4 leaves formId empty, so choosing it loads no form.
		if(!StringUtils.isEmpty(formId)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId(formId);
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.getOpenStyle().setTargetKey("flexcontent");
			parameter.setCustomParams(customParams);
			getView().showForm(parameter);
		}
	}

	/**
	 * The cast makes a parameter value that is not a String throw ClassCastException; an absent
	 * key gives null.
	 */
	private String getParam(String param) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		return (String)customParams.get(param);
	}

}
