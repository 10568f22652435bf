/*
 * Rebuilds the summary and detail records of one organisation for one tax period. execute first
 * deletes the existing summary and detail rows whose org and period dates match, then runs the
 * engine. runEngine goes on only if a tax policy record for that org and exact period has entries.
 * calSummaryList then matches private and public rules against the model's "validcard" cards,
 * submits one AccountDetailTask per card under each matched rule, and sums the returned detail
 * rows into a summary with its tax and deduction. Detail rows are saved inside calSummaryList and
 * summaries afterwards in runEngine; errorMap and dataMap are concurrent maps shared with every
 * task.
 */
package kd.taxc.tcsd.business.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcsd.business.service.RuleService;
import kd.taxc.tcsd.business.service.TaxRateService;
import kd.taxc.tcsd.business.task.AccountDetailTask;
import kd.taxc.tcsd.common.util.CalUtils;
import kd.taxc.tcsd.common.util.UUID;

public class MoneyBookEngine extends EngineTask<EngineModel, DynamicObject> implements IEngine<EngineModel> {

	private static final String PAGE_ACCOUNT_SUMMARY = "tcsd_money_book_summary";

	private static final String PAGE_ACCOUNTING_DETAIL = "tcsd_money_book_detail";

	private static final String TCSD_TAX_POLICY = "tcsd_tax_policy";

	public static final String TCSD_RULE_ZJZB = "tcsd_rule_zjzb";

	public static final String TAX_ITEM = "taxitem";
	private static final String ORG_ID = "orgid";
	private static final String TAX_PERIOD = "taxperiod";

	public static final String HDZS = "hdzs";
	public static final String AQHZ = "aqhz";

	public static final String STARTDATE = "startdate";
	public static final String ENDDATE = "enddate";

	public static final String SKSSQQ = "skssqq";

	public static final String SKSSQZ = "skssqz";

	private static final String TAXATION = "taxation";

	private static Log logger = LogFactory.getLog(MoneyBookEngine.class);

	@Override
	protected DynamicObject execute() throws Exception {
		EngineModel model = this.getEngineModel();
		// 清理数据
		this.deleteData(model);
		// 执行取数引擎
		this.runEngine(model);
		// The engine's work is all saved to the database, so no result object is returned.
		return null;
	}

	/**
	 * Fills summaryList and summaryAccountingList in place; if no rule matches a card, nothing is
	 * added and nothing is saved here.
	 */
	private void calSummaryList(List<DynamicObject> summaryList, List<DynamicObject> summaryAccountingList, Map<String, Map<String, Object>> errorMap,
		Map<String, String> dataMap, EngineModel engineModel, String orgId) throws Exception {
		DynamicObjectCollection ruleList = RuleService.getRuleList(orgId, "private", TCSD_RULE_ZJZB);
		ruleList.addAll(RuleService.getPublicRules(orgId, "zjzb"));

		// 获取计提卡片数据的金额和征收方式
		Object validcard = engineModel.getCustom().get("validcard");
		List<Long> ids = new ArrayList<>();
		List<DynamicObject> validCards = new ArrayList<>();
		if (validcard != null) {
			validCards = (List<DynamicObject>)validcard;
			// Card key is rate number plus "hdzs" when isverify is true, else "aqhz"; a card with
			// rate number X and isverify false gives "Xaqhz", and a rule is kept when tnumber plus
			// its taxation value equals one of these keys.
			List<String> collect = validCards.stream().map(s -> {
				String taxation = s.getBoolean("isverify") ? HDZS : AQHZ;
				return s.getString("taxrate.number") + taxation;
			}).collect(Collectors.toList());
			// 过滤出对应的规则
			ids = ruleList.stream().filter(a -> {
				String key = a.getString("tnumber") + a.getString(TAXATION);
				return collect.contains(key);
			}).map(s -> s.getLong("id")).collect(Collectors.toList());
		}
		if(!CollectionUtils.isEmpty(ids)) {
			DynamicObjectType type = EntityMetadataCache.getDataEntityType(TCSD_RULE_ZJZB);
			// The rule list only drives the id match; the rules are loaded in full so their entry
			// rows and tax item reference can be read below.
			DynamicObject[] load = BusinessDataServiceHelper.load(ids.stream().toArray(), type);
			// 过滤出来的规则逐个分析
			Map<String, List<DynamicObject>> validCardMap =
				validCards.stream().collect(Collectors.groupingBy(s -> s.getString("taxrate.number") + (s.getString("isverify").equals("false") ? AQHZ : HDZS)));
			for (DynamicObject rule : load) {
				String taxation = rule.getString(TAXATION);
				String taxItemNumber = rule.getString("taxitem.number");
				List<DynamicObject> list = validCardMap.get(taxItemNumber + taxation);
				for (DynamicObject yhsCardItem : list) {
					MainEntityType entityType = EntityMetadataCache.getDataEntityType(PAGE_ACCOUNT_SUMMARY);
					DynamicObject summary = new DynamicObject(entityType);
					// 填报信息拼装
					summary.set(ORG_ID, orgId);
					summary.set(TAX_PERIOD, engineModel.getCustom().get(TAX_PERIOD));
					// 税种征收品目，填报项
					summary.set(TAX_ITEM, rule.getDynamicObject(TAX_ITEM).getLong("id"));
					// 所属期起始时间
					summary.set(SKSSQQ, DateUtils.stringToDate(engineModel.getStartDate()));
					// 所属期结束时间
					summary.set(SKSSQZ, DateUtils.stringToDate(engineModel.getEndDate()));
					// 业务名称取规则名称
					summary.set("businessname", rule.getString("name"));
					// Stays "0" when the rule has no tax item, which makes the tax payable zero.
					String taxRate = "0";
					// 查询税率表
					if (rule.getDynamicObject(TAX_ITEM) != null) {
						taxRate = TaxRateService.getTaxRate(rule.getDynamicObject(TAX_ITEM).getLong("id"));
					}
					// The serial number is stored on the summary and also handed to the task,
					// linking the detail rows it builds to this summary.
					String serialNo = UUID.randomUUID();
					summary.set("serialno", serialNo);
					summary.set("fittaxrate", rule.getDynamicObject(TAX_ITEM).getLong("id"));
					// Each task gets the rule's entry rows, the shared maps and the single card it
					// works on.
					AccountDetailTask ruleSettingTask = new AccountDetailTask(dataMap, errorMap, rule, engineModel, rule.getDynamicObjectCollection("entryentity"),
						serialNo, PAGE_ACCOUNTING_DETAIL, "", "3",yhsCardItem);
					List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
					// The detail rows returned by the task both feed this summary's amount and are
					// collected for one batch save after all rules.
					List<DynamicObject> accountingList = getFutureList(futures);
					summaryAccountingList.addAll(accountingList);
					// 收入总金额
					BigDecimal accountingamount = getAccountingAmount(accountingList);
					// Amounts 100.005 and 50 sum to 150.005, stored as 150.01 with HALF_UP.
					summary.set("taxamount", accountingamount.setScale(2, RoundingMode.HALF_UP));
					// 应纳税额 = 税率 * 金额
					BigDecimal payTaxCount = CalUtils.getRateBigDecimal(taxRate).multiply(accountingamount);
					summary.set("paytaxcount", payTaxCount.setScale(2, RoundingMode.HALF_UP));
					// 减免税
					DynamicObject deductionCode = null;
					if (rule.getBoolean("suitable")) {
						//  适用优惠税率时取规则的减免性质代码
						deductionCode = rule.getDynamicObject("deductioncode");
					}
					// "0" is stored when the rule is not marked suitable or has no deduction code.
					summary.set("deductioncode", deductionCode != null ? deductionCode.getString("id") : "0");
					String deductiontype = deductionCode != null ? getDeductiontype(deductionCode.getString("number")) : "";
					summary.set("deductiontype", deductiontype);
					summary.set("deduamount", getDeduAmount(deductiontype, payTaxCount));
					summaryList.add(summary);
				}
			}
			// Saved before the summaries, which runEngine saves after this method returns.
			SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Looks up the deduction policy by number and returns the deduction type of the first match,
	 * or "" when none exists.
	 */
	public String getDeductiontype(String number) {
		QFilter idFilter = new QFilter("number", "=", number);
		DynamicObjectCollection deductionPolicy =
			QueryServiceHelper.query("tpo_taxdeduction", "deductiontype", new QFilter[] {idFilter});
		if (deductionPolicy.size() > 0) {
			return deductionPolicy.get(0).getString("deductiontype");
		}
		return "";
	}

	/**
	 * Type "1" deducts the whole tax, type "2" half of it (123.45 gives 61.725, stored as 61.73),
	 * any other type deducts 0.
	 */
	private Object getDeduAmount(String deductiontype, BigDecimal payTaxCount) {
		BigDecimal deduAmount;
		if ("1".equals(deductiontype)) {
			deduAmount = payTaxCount;
		} else if ("2".equals(deductiontype)) {
			deduAmount = payTaxCount.multiply(new BigDecimal("0.5"));
		} else {
			deduAmount = BigDecimal.ZERO;
		}
		return deduAmount.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * 获取税种认定信息
	 */
	public DynamicObjectCollection getTaxConfirmCollection() {
		EngineModel model = this.getEngineModel();
		String orgId = model.getOrgId();
		Date startDate = DateUtils.stringToDate(model.getStartDate());
		Date endDate = DateUtils.stringToDate(model.getEndDate());
		// Long.parseLong throws NumberFormatException if the org id is not numeric.
		QFilter orgidFilter = new QFilter(ORG_ID, "=", Long.parseLong(orgId));
		QFilter reportPeriodFilter = new QFilter(STARTDATE, "=", startDate).and(new QFilter(ENDDATE, "=", endDate));
		DynamicObject confirm = QueryServiceHelper.queryOne(TCSD_TAX_POLICY, "id", new QFilter[] {orgidFilter, reportPeriodFilter});
		// Null when no policy has exactly this start and end date, which makes runEngine skip all
		// calculation.
		if (confirm == null) {
			return null;
		}
		DynamicObject policy = BusinessDataServiceHelper.loadSingle(confirm.get("id"), TCSD_TAX_POLICY);
		return policy.getDynamicObjectCollection("entryentity");
	}

	/**
	 * 汇总记账明细的金额
	 * 
	 * @param accountingList 记账明细
	 * @return 金额合计
	 */
	private BigDecimal getAccountingAmount(List<DynamicObject> accountingList) {

		// An empty list gives a total of 0.
		BigDecimal totalAmount = BigDecimal.ZERO;

		for (DynamicObject detail : accountingList) {
			totalAmount = totalAmount.add(detail.getBigDecimal("amount"));
		}

		return totalAmount;
	}

	@Override
	public void deleteData(EngineModel model) {

		// 企业id
		String orgId = model.getOrgId();
		// 开始时间
		Date startDate = DateUtils.stringToDate(model.getStartDate());
		// 结束时间
		Date endDate = DateUtils.stringToDate(model.getEndDate());
		// Only rows with this org and exactly these start and end dates are removed, so other
		// periods stay untouched.
		QFilter orgFilter = new QFilter(ORG_ID, "=", Long.parseLong(orgId));
		QFilter skssqqzFilter = new QFilter(SKSSQQ, "=", startDate).and(new QFilter(SKSSQZ, "=", endDate));

		DeleteServiceHelper.delete(PAGE_ACCOUNT_SUMMARY, new QFilter[] {orgFilter, skssqqzFilter});
		DeleteServiceHelper.delete(PAGE_ACCOUNTING_DETAIL, new QFilter[] {orgFilter, skssqqzFilter});

	}

	@Override
	public void runEngine(EngineModel model) {
		try {
			// The model is stored first because getTaxConfirmCollection reads it back through
			// getEngineModel.
			this.setEngineModel(model);
			logger.info("开始执行资金帐簿引擎");
			long start = System.currentTimeMillis();
			DynamicObjectCollection list = getTaxConfirmCollection();
			// Without policy entries nothing is calculated or saved, but the timing is still
			// logged.
			if (!CollectionUtils.isEmpty(list)) {
				List<DynamicObject> summaryList = new ArrayList<>();
				List<DynamicObject> summaryAccountingList = new ArrayList<>();
				Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
				Map<String, String> dataMap = new ConcurrentHashMap<>();
				EngineModel engineModel = this.getEngineModel();
				String orgId = engineModel.getOrgId();
				this.calSummaryList(summaryList, summaryAccountingList, errorMap, dataMap, engineModel, orgId);
				SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
			}
			logger.info("结束执行资金帐簿引擎，耗时：" + (System.currentTimeMillis() - start));
		} catch (Exception e) {
			// Any failure is rethrown unchecked with the same message and the original as cause.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
