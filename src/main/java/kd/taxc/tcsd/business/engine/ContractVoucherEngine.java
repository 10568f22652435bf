/*
 * Generates tax ledger summary records and their contract detail records for one organization and
 * tax period held in the engine model. execute and runEngine first remove that org's summary and
 * detail rows whose period start and end equal the model's dates. Then, only if a tcsd_tax_policy
 * record exists for exactly that org and period and has entries, they run calSummaryAccountList
 * for account type "1" and then "2". Each pass matches enabled rules against the model's
 * "validcard" entries, submits an AccountDetailTask per card to the shared thread pool, sums the
 * returned detail amounts and derives payable tax and relief per card. Summaries from both passes
 * collect in one list that is saved at the end.
 */
package kd.taxc.tcsd.business.engine;

import java.math.BigDecimal;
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

public class ContractVoucherEngine extends EngineTask<EngineModel, DynamicObject> implements IEngine<EngineModel> {
    private static final String PAGE_ACCOUNT_SUMMARY = "tcsd_contract_summary";

    private static final String PAGE_ACCOUNTING_DETAIL = "tcsd_contract_detail";

    private static final String TCSD_TAX_POLICY = "tcsd_tax_policy";
    public static final String TCSD_RULE_YSHTPZ = "tcsd_rule_yshtpz";
    public static final String TCSD_RULE_CQZYSJ = "tcsd_rule_cqzysj";
    public static final String TAX_ITEM = "taxitem";
    private static final String TAXATION = "taxation";
    private static final String TYPE = "type";
    private static final String ORG_ID = "orgid";
    public static final String AQHZ = "aqhz";

    public static final String HDZS = "hdzs";
    private static final String TAX_PERIOD = "taxperiod";

    public static final String SKSSQQ = "skssqq";

    public static final String SKSSQZ = "skssqz";
    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";

    private static Log logger = LogFactory.getLog(ContractVoucherEngine.class);


    @Override
    public DynamicObject execute() throws Exception {
        EngineModel model = getEngineModel();
        deleteData(model);
        runEngine(model);
        return null;
    }

    /**
     * Appends one summary per matching card to summaryList and that card's detail records to
     * summaryAccountingList. Both lists, errorMap and dataMap belong to the caller and are shared
     * across the two passes in runEngine. Private rules for entityName and public rules for the
     * derived rule type are merged. Only those whose tnumber plus taxation equals a card key are
     * kept, and these are then reloaded in full so their entries and references are available.
     */
    public void calSummaryAccountList(List<DynamicObject> summaryList,
                                      List<DynamicObject> summaryAccountingList,
                                      Map<String, Map<String, Object>> errorMap,
                                      Map<String, String> dataMap,
                                      EngineModel engineModel,
                                      String entityName,
                                      String accountType) throws Exception {
        String orgId = engineModel.getOrgId();
        DynamicObjectCollection ruleList = RuleService.getRuleList(orgId, "private", entityName);
        // Any account type other than "1" selects the cqzysj public rules.
        String ruleType = accountType.equals("1") ? "yshtpz" : "cqzysj";
        //公共规则
        ruleList.addAll(RuleService.getPublicRules(orgId, ruleType));
        Object validcard = engineModel.getCustom().get("validcard");
        List<Long> ids = new ArrayList<>();
        List<DynamicObject> validCards = new ArrayList<>();
        if (validcard != null) {
            validCards = (List<DynamicObject>) validcard;
            // A card key joins the tax rate number with hdzs when isverify is true, else with
            // aqhz. For example, number T1 verified gives T1hdzs, which matches a rule whose
            // tnumber is T1 and whose taxation is hdzs.
            List<String> collect = validCards.stream().map(x -> {
                String taxation = x.getBoolean("isverify") ? HDZS : AQHZ;
                return x.getString("taxrate.number") + taxation;
            }).collect(Collectors.toList());
            ids = ruleList.stream().filter(x -> {
                String key = x.getString("tnumber") + x.getString(TAXATION);
                return collect.contains(key);
            }).map(x -> x.getLong("id")).collect(Collectors.toList());
        }
        //根据启用规则查询
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.stream().toArray(), type);

        //原始凭证明细
        Map<String, List<DynamicObject>> validCardMap = validCards.stream().collect(Collectors.groupingBy(x -> {
            return x.getString("taxrate.number") + (x.getString("isverify").equals("false") ? AQHZ : HDZS);
        }));

        for (DynamicObject rule : load) {

            //计税方式 aqhz 按期汇总 hdzs 核定征收
            String taxation = rule.getString(TAXATION);
            String taxItemNumber = rule.getString("taxitem.number");
            List<DynamicObject> list = validCardMap.get(taxItemNumber + taxation);

            for (DynamicObject yhsCardItem : list) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(PAGE_ACCOUNT_SUMMARY);
                DynamicObject summary = new DynamicObject(entityType);
                summary.set(ORG_ID, orgId);
                summary.set(TAX_PERIOD, engineModel.getCustom().get(TAX_PERIOD));
                summary.set(SKSSQQ, DateUtils.stringToDate(engineModel.getStartDate()));
                summary.set(SKSSQZ, DateUtils.stringToDate(engineModel.getEndDate()));
                //税目三级
                long taxItemId = rule.getDynamicObject(TAX_ITEM).getLong("id");
                summary.set(TAX_ITEM, taxItemId);
                //计税方式
                summary.set(TAXATION, taxation);
                //规则业务名称
                summary.set("businessname", rule.getString("name"));
                //适用税率
                String fitTaxRate = TaxRateService.getTaxRate(taxItemId);
                summary.set("fittaxrate", taxItemId);

                //生成uuid
                String serialNo = UUID.randomUUID();
                summary.set("serialno", serialNo);
                // aqhz rows carry a verify rate of "0". Other rows take the card's hdrate, which
                // the hdzs branch parses with new BigDecimal, so a null or non-numeric hdrate
                // fails there.
                String verifyRate = AQHZ.equals(taxation) ? "0" : yhsCardItem.getString("hdrate");
                summary.set("verifyrate", verifyRate);
                //多线程更改
                AccountDetailTask ruleSettingTask = new AccountDetailTask(dataMap, errorMap, rule, engineModel, rule.getDynamicObjectCollection("entryentity"),
                        serialNo, PAGE_ACCOUNTING_DETAIL, "", accountType, yhsCardItem);
                // One task per card goes to the shared pool, and getFutureList, inherited from the
                // base, turns its futures into the detail records. dataMap and errorMap are shared
                // with every task, which is why runEngine creates them as concurrent maps.
                List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                //解析多线程执行结果，获得合同明细
                List<DynamicObject> accountingList = getFutureList(futures);

                summaryAccountingList.addAll(accountingList);

                //获取计税金额
                BigDecimal accountingAmount = getAccountingAmount(accountingList);

                //合同应纳税额
                BigDecimal payTaxCount = BigDecimal.ZERO;

                // Worked example: if getRateBigDecimal yields 0.0003 and the amount is 10000, aqhz
                // stores taxamount 10000.00 and pays 3.0000. hdzs with hdrate 0.7 stores
                // verifybasis 10000 unrounded and pays 2.10000. A taxation value that is neither
                // leaves payable tax at zero.
                if (AQHZ.equals(taxation)) {
                    //计税金额
                    summary.set("taxamount", accountingAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
                    //核定计税依据
                    summary.set("verifybasis", "0");
                    //按期汇总：应纳税额=税率*计税金额
                    payTaxCount = CalUtils.getRateBigDecimal(fitTaxRate).multiply(accountingAmount);
                } else if (HDZS.equals(taxation)) {
                    //核定计税依据
                    summary.set("verifybasis", accountingAmount);
                    summary.set("taxamount", "0");
                    //核定征收：核定应征税额=税率*计税依据*核定率
                    payTaxCount = CalUtils.getRateBigDecimal(fitTaxRate).multiply(accountingAmount).multiply(new BigDecimal(verifyRate));
                }
                // Only the stored value is rounded half-up to two places, while the unrounded
                // payTaxCount goes on to the relief calculation. For 3.0051 the row shows 3.01,
                // but a half relief is 1.50255, stored as 1.50.
                summary.set("paytaxcount", payTaxCount.setScale(2, BigDecimal.ROUND_HALF_UP));
                summary.set(TYPE, accountType);

                // 减免性质相关
                DynamicObject deductionCode = null;
                // The relief code applies only when the rule is flagged suitable. Otherwise
                // deductioncode is stored as "0", deductiontype as an empty string and deduamount
                // as 0.00.
                if (rule.getBoolean("suitable")) {
                    deductionCode = rule.getDynamicObject("deductioncode");
                }
                // 减免性质代码
                summary.set("deductioncode", deductionCode != null ? deductionCode.getString("id") : "0");
                // 减免类型
                String deductiontype = deductionCode != null ? getDeductiontype(deductionCode.getString("number")) : "";
                summary.set("deductiontype", deductiontype);
                // 减免金额
                summary.set("deduamount", getDeduAmount(deductiontype, payTaxCount));
                summaryList.add(summary);
            }

        }
        //保存规则设置对应的合同台账
        SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));
    }


    /**
     * Looks up the relief policy by number and returns the first matching row's deductiontype, or
     * an empty string when none matches. Only "1" and "2" lead to a nonzero relief in
     * getDeduAmount.
     */
    public String getDeductiontype(String number) {
        QFilter idFilter = new QFilter("number", "=", number);
        DynamicObjectCollection deductionPolicy = QueryServiceHelper.query("tpo_taxdeduction", "deductiontype",
                new QFilter[]{idFilter});
        if (deductionPolicy.size() > 0) {
            return deductionPolicy.get(0).getString("deductiontype");
        }
        return "";
    }

    /**
     * Type "1" relieves the full payable tax, type "2" half of it, and anything else nothing, each
     * rounded half-up to two places; for example, 2.10 under type 2 gives 1.05.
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
        return deduAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
    }


    /**
     * @Description 获取核定信息
     **/
    public DynamicObjectCollection getTaxConfirmCollection() {
        // Finds the policy header by org and by an exact match on both start and end dates, then
        // loads the full record for its entries. A null result means there is no policy for the
        // period, and runEngine then skips generation.
        EngineModel model = getEngineModel();
        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        QFilter orgidFilter = new QFilter(ORG_ID, "=", Long.parseLong(orgId));
        QFilter dateFilter = new QFilter(STARTDATE, "=", startDate)
                .and(new QFilter(ENDDATE, "=", endDate));
        DynamicObject confirm = QueryServiceHelper.queryOne(TCSD_TAX_POLICY, "id", new QFilter[]{orgidFilter, dateFilter});
        if (confirm == null) {
            return null;
        }
        DynamicObject policy = BusinessDataServiceHelper.loadSingle(confirm.get("id"), TCSD_TAX_POLICY);
        return policy.getDynamicObjectCollection("entryentity");
    }


    /**
     * @param accountingList
     * @return java.math.BigDecimal
     * @Description 获取合同明细计税金额
     **/
    private BigDecimal getAccountingAmount(List<DynamicObject> accountingList) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject detail : accountingList) {
            totalAmount = totalAmount.add(detail.getBigDecimal("amount"));
        }
        return totalAmount;
    }

    @Override
    public void deleteData(EngineModel model) {
        // Removes summaries and details whose org and period start and end exactly match the
        // model, so a rerun for the same period replaces rows rather than adding them. A
        // non-numeric org id makes Long.parseLong throw before anything is deleted.
        String orgId = model.getOrgId();
        QFilter orgFilter = new QFilter(ORG_ID, "=", Long.parseLong(orgId));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        QFilter skssqqzFilter = new QFilter(SKSSQQ, "=", startDate)
                .and(new QFilter(SKSSQZ, "=", endDate));
        DeleteServiceHelper.delete(PAGE_ACCOUNT_SUMMARY, new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete(PAGE_ACCOUNTING_DETAIL, new QFilter[]{orgFilter, skssqqzFilter});

    }


    @Override
    public void runEngine(EngineModel model) {
        // Stores the model first because getTaxConfirmCollection and the later getEngineModel call
        // read it back from the base. Any failure is rethrown unchecked with the same message.
        try {
            setEngineModel(model);
            logger.info("开始执行应税台账引擎");
            long start = System.currentTimeMillis();
            DynamicObjectCollection list = this.getTaxConfirmCollection();
            if (!CollectionUtils.isEmpty(list)) {
                List<DynamicObject> summaryList = new ArrayList<>();
                List<DynamicObject> summaryAccountingList = new ArrayList<>();
                Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
                //数据转换结果集
                Map<String, String> dataMap = new ConcurrentHashMap<>();
                EngineModel engineModel = this.getEngineModel();
                // The yshtpz rules run as account type "1" before the cqzysj rules run as type
                // "2". If the second pass fails, the details already saved by the first pass
                // remain, but no summaries are saved.
                calSummaryAccountList(summaryList, summaryAccountingList, errorMap, dataMap, engineModel, TCSD_RULE_YSHTPZ, "1");
                calSummaryAccountList(summaryList, summaryAccountingList, errorMap, dataMap, engineModel, TCSD_RULE_CQZYSJ, "2");
                SaveServiceHelper.save(summaryList.toArray(new DynamicObject[]{}));
            }
            logger.info("结束执行应税台账引擎，耗时：" + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
