/*
 * Connects this tax's declaration wizard to the shared engine in AbstractDeclarePlugin by
 * supplying the page map, status service, period kinds and template type. checkBeforeNextStep
 * initializes data when leaving page "1", then caches the billstatus of the matching zlb record.
 * beforeShowInnerTbPage reads that cached status to decide whether to run its card checks on pages
 * "2" and "3". closedCallBack opens the rule configuration form after a "checkNoRuleCard" dialog
 * returns data.
 */
package kd.taxc.tcsd.formplugin.declare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractDeclarePlugin;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcsd.business.engine.EngineUtils;
import kd.taxc.tcsd.business.service.DeclareService;
import kd.taxc.tcsd.business.service.StatusService;
import kd.taxc.tcsd.business.service.UpdateStatusService;
import kd.taxc.tcsd.common.util.TcsdConstant;

public class TcsdDeclarationPlugin extends AbstractDeclarePlugin {

	private static Log logger = LogFactory.getLog(TcsdDeclarationPlugin.class);
	public static final String COMMA = "，";
	private static final String DECLARE_PAGE_ENTITY = "bdtaxr_declare_old";
	private static final String TEMPLATE_TYPE = "yhs";
	private static final String ORG_ID = "orgid";
	public static final String AQHZ = "aqhz";
	public static final String HDZS = "hdzs";
	private static final String TCSD_RULE_CONFIGS = "tcsd_rule_configs";

	public TcsdDeclarationPlugin() {
		this.setDeclarePageMap(TaxStepsConstant.getTcsd());// 申报各个页面，formId作为key值
		this.setStatusService(new StatusService());// 抽象的状态管理接口, 告知引擎状态如何查询、更新
	}

	@Override
	protected String[] getTaxLimits() {
		return new String[] { "month", "year", "halfyear", "season" };
	}

	public String getTemplateType() {
		return TEMPLATE_TYPE;
	}

	@Override
	public String getDeclarePageEntity() {
		return DECLARE_PAGE_ENTITY;
	}

	/**
	 * Only page "3" gets parameters: refresh is "false" when status is "3" and "true" for any
	 * other status. Other pages get an empty map.
	 */
	public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
		Map<String, Object> customParams = new HashMap<>();
		if ("3".equals(focuspage)) {
			customParams.put("templatetype", this.getTemplateType());
			customParams.put("ParentCache", "true");
			customParams.put("refresh", String.valueOf(!"3".equals(status)));
		}
		return customParams;
	}

	protected void beforeShowInnerTbPage(String focuspage, String orgId) {
		String billStatus = this.getPageCache().get("cache_billstatus");
		// Both checks run only while the bill status is "A"; with no bill status cached, neither runs.
		if ("2".equals(focuspage)) {
			if ("A".equals(billStatus)) {
				String startDate = this.getPageCache().get("skssqq");
				String endDate = this.getPageCache().get("skssqz");
				DeclareService.checkCardNoRule(orgId, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), this);
			}
		}else if("3".equals(focuspage)){
			if ("A".equals(billStatus)){
				String startDate = this.getPageCache().get("skssqq");
				String endDate = this.getPageCache().get("skssqz");
				List<DynamicObject> collect = DeclareService.getValidCard(orgId, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
				// Cards whose isverify is "false" are dropped first, and the rest are grouped by
				// taxrate.number plus a suffix, so each group holds the cards of one taxrate
				// number.
				Map<String, List<DynamicObject>> validCardMap = collect.stream().filter(a -> !"false".equals(a.getString("isverify")))
						.collect(Collectors.groupingBy(s -> s.getString("taxrate.number")+ (s.getString("isverify").equals("false") ? AQHZ : HDZS)));
				if(validCardMap.size()>0){
					StringBuilder msg = new StringBuilder();
					for(List<DynamicObject> value : validCardMap.values()){
						// Only groups with more than one card are named: two cards sharing a
						// taxrate number add that name and one comma, while a single card adds
						// nothing.
						if(value.size()>1){
							msg.append(value.get(0).getString("taxrate.name"));
							msg.append(COMMA);
						}
					}
					if(msg.length()>0){
						// Drops the trailing comma before the localized notice is appended, and
						// the notice is shown only when at least one name was collected.
						msg.delete(msg.length() - 1, msg.length());
						msg.append(ResManager.loadKDString("核定征收的\"核定比例\"不唯一，会影响申报表核定比例的取数以及相关税额计算结果。您可通过编辑申报表或税种卡片进行修改。","TcsdDeclarationPlugin_3","taxc-tcsd",new Object[0]));
						this.getView().showMessage(msg.toString());
					}
				}
			}
		}
	}

	@Override
	public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
		logger.info("checkBeforeNextStep()。参数orgId：" + orgId + ",status：" + status + ",focusPage:" + focusPage);
		// Initialization runs only on page "1" and is skipped once status is "2", which this
		// method itself sets, or "3".
		if ("1".equals(focusPage) && !"3".equals(status) && !"2".equals(status)) {

			// 保存税务政策
			String policypageid = this.getPageCache().get("declarepageid");
			// The policy view is found through the page id cached under "declarepageid". Its
			// current data entity is saved, and a failed save stops the step with a notification.
			IFormView formview = this.getView().getView(policypageid);
			DynamicObject dataEntity = formview.getModel().getDataEntity(true);
			OperationResult result = OperationServiceHelper.executeOperate("save", TcsdConstant.TCSD_TAX_POLICY,
					new DynamicObject[]{dataEntity}, OperateOption.create());
			if (!result.isSuccess()) {
				this.getView().showErrorNotification(ResManager.loadKDString("信息不全导致初始化失败，请到基础资料-税务信息中完善相关税务信息","TcsdDeclarationPlugin_1","taxc-tcsd",new Object[0]));
				return false;
			}
			// 更新进行中
			EngineModel engineModel = new EngineModel(orgId, startdate, enddate);
			// The first seven characters of startdate become taxperiod; a shorter string throws
			// StringIndexOutOfBoundsException.
			String taxperiod = startdate.substring(0, 7);
			engineModel.addCustom("taxperiod", taxperiod);
			engineModel.addCustom("validcard",
					DeclareService.getValidCard(orgId, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate)));
			// The engine run, the bill build, the status update to "2" and the step reset share
			// one new transaction. Any failure marks it for rollback and is rethrown wrapped in a
			// RuntimeException, so this method does not return true.
			try (TXHandle h = TX.requiresNew()) {
				try {
					EngineUtils.execute(engineModel);
					DeclareService.buildZlbBill(startdate, enddate, orgId);
					UpdateStatusService.updateStatus(orgId, startdate, enddate, "2");
					DeclareStepsUtils.resetParentSteps(TaxStepsConstant.getTcsd().size(), "2", "2", this.getView());
				} catch (Throwable t) {
					h.markRollback();
					throw new RuntimeException(t);
				}
			}
		}
		// This runs on every call, so the cached bill status is refreshed even when initialization
		// is skipped; null is stored when no record exists.
		DynamicObject zlb = DeclareService.queryZlb(orgId, startdate, enddate);
		this.getPageCache().put("cache_billstatus", zlb == null ? null : zlb.getString("billstatus"));
		return true;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		Map<String,String> map = (Map<String,String>) event.getReturnData();
		// Only the "checkNoRuleCard" callback is handled, and a null or empty return opens
		// nothing.
		if("checkNoRuleCard".equals(event.getActionId())) {
			if (map == null || map.isEmpty()) return;
			Map<String, Object> customParams = new HashMap<>();
			// The org comes from this page's cache under "orgid", and the rule configuration form
			// opens in a new main tab with ruletype "private".
			customParams.put(ORG_ID, this.getPageCache().get(ORG_ID));
			customParams.put("ruletype", "private");
			PageShowCommon.showForm(ShowType.MainNewTabPage, TCSD_RULE_CONFIGS, getView(), customParams, this);
		}
	}

}
