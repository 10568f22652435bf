/*
 * Builds one tax-detail record per fetch setting by summing an amount field over source-table rows
 * in the tax period, then adjusting that sum by sign and tax rate. getValue splits the setting
 * collection into batches, and executor handles one batch, first narrowing the model's period to
 * the card item's valid dates and then calling fetchData for each setting. Every setting in a
 * batch reuses one filter list, which fetchData clears when it finishes. fetchData reads rows
 * through a balance helper, a plain query or the custom-datasource path, and records in dataMap
 * which rule took each row, logging repeated takes in errorMap. getAmount then turns the raw total
 * into the stored amount.
 */
package kd.taxc.tcsd.business.task;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AccountDetailTask extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(AccountDetailTask.class);

    /**
     * Multiplier that getAmount applies when the data direction is anything other than "positive".
     */
    private BigDecimal reverse = new BigDecimal(-1);

    /**
     * Turns a percentage rate into a fraction, so "13%" becomes 0.13.
     */
    private BigDecimal ONE_HUNDRED = new BigDecimal(100);

    /**
     * getValue cuts the settings into sublists of this size, so 12 settings give batches of 5, 5
     * and 2.
     */
    private int batchSize = 5;

    /**
     * Maps rule entity type name + table name (+ sub-entity name) + row id to the name of the rule
     * that last took that row; fetchData both reads and overwrites it.
     */
    private Map<String, String> dataMap;

    /**
     * For each key taken by more than one rule, holds the rule type, the field and a "rulelist"
     * set of the rule names involved.
     */
    private Map<String, Map<String, Object>> errorMap;


    private DynamicObject rule;

    private EngineModel model;

    private DynamicObjectCollection collection;

    private String taxaccountserialno;

    private String entityType;

    /**
     * Optional percentage string that may carry a "%" sign; when it is blank, getAmount skips
     * every rate formula.
     */
    private String taxRate;

    private String type;

    /**
     * Its effective and expiry dates narrow the model's period in executor.
     */
    private DynamicObject yhsCardItem;

    public AccountDetailTask(Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule, EngineModel model,
                             DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate, String type, DynamicObject yhsCardItem) {
        this.dataMap = dataMap;
        this.errorMap = errorMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.type = type;
        this.yhsCardItem = yhsCardItem;
    }

    /**
     * Lists.partition returns consecutive views of the collection, each of batchSize items except
     * possibly the last.
     */
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(collection, batchSize);
    }

    /**
     * Produces one detail record per setting, in input order; the shared filter list is only safe
     * to reuse because fetchData empties it after each setting.
     */
    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("取数配置计算开始执行");
        long startTime = System.currentTimeMillis();
        String startDate = model.getStartDate();
        String endDate = model.getEndDate();
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);

        // Both dates are dereferenced without checks below, so the card item must carry them.
        Date effectivedate = yhsCardItem.getDate("effectivedate");
        Date expirydate = yhsCardItem.getDate("expirydate");
        // 需要判断规则的使用时间是否在所选期间内
        if (effectivedate.after(DateUtils.stringToDate(startDate))) {
            // The start moves only when the effective date is later and the end only when the
            // expiry date is earlier, so the window becomes the overlap of the period and the
            // card's validity.
            startDate = DateUtils.format(effectivedate,"yyyy-MM-dd");
            start = DateUtils.stringToDate(startDate);
        }
        if (expirydate.before(DateUtils.stringToDate(endDate))) {
            endDate = DateUtils.format(expirydate,"yyyy-MM-dd");
            end = DateUtils.stringToDate(endDate);
        }

        List<DynamicObject> list = new ArrayList<>(settings.size());
        // One list reused across settings; fetchData appends conditions to it and clears it at its
        // end.
        List<QFilter> filterList = new ArrayList<>();
        for (DynamicObject setting : settings) {
            fetchData(start, end, startDate, endDate, setting, filterList, list);
        }

        logger.info("取数配置计算数结束执行，耗时：" + (System.currentTimeMillis() - startTime) + ":" + list);
        return list;
    }

    private void fetchData(Date start, Date end, String startDate, String endDate, DynamicObject setting, List<QFilter> filterList, List<DynamicObject> list) {
        // skssqq and skssqz keep the model's full period, while taxperiod is built from the
        // narrowed dates.
        DynamicObject detailDynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
        detailDynamicObject.set("orgid", model.getOrgId());
        detailDynamicObject.set("taxaccountserialno", taxaccountserialno);
        detailDynamicObject.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
        detailDynamicObject.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
        detailDynamicObject.set("taxperiod", composeTaxPeriod(startDate, endDate));

        // The amount field reference is read without a null check, so every setting needs one.
        DynamicObject amountfield = setting.getDynamicObject("amountfield");
        detailDynamicObject.set("amountfield", amountfield.getLong("id"));
        detailDynamicObject.set("datatype", setting.get("datatype"));
        detailDynamicObject.set("datadirection", setting.get("datadirection"));
        detailDynamicObject.set("filtercondition", setting.get("filtercondition"));
        detailDynamicObject.set("type", type);
        String amountField = setting.getDynamicObject("amountfield").getString("fieldname");
        String fieldsubname = setting.getDynamicObject("amountfield").getString("fieldsubname");
        String advancedconf = setting.getString("advancedconfjson");
        // Stays zero when there is no table or no rows match, yet the record is still added with
        // zero amounts.
        BigDecimal detailTotalAmount = BigDecimal.ZERO;
        DynamicObject table = setting.getDynamicObject("table");
        if (table != null) {
            detailDynamicObject.set("table", table.getLong("id"));
            String entryName = table.getString("name");
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            // The "orgstate" entry names the organisation column; when it is absent, no
            // organisation filter is added.
            String orgFieldName = fieldMap.get("orgstate");
            if (null != orgFieldName) {
                filterList.add(new QFilter(orgFieldName, "=", Long.parseLong(model.getOrgId())));
            }


            // The service decides whether this setting reads opening or closing balances; in that
            // case the time filter is skipped, because the balance helper gets the model dates
            // itself.
            boolean isBeginOrEnd = (boolean) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "GlBalanceService", "financeBeginEnd", new Object[]{fieldsubname, advancedconf});
            if (!isBeginOrEnd){//不是取期初期末才走下面方法
                // The filter list travels inside the DTO so the service can add time conditions to
                // the same list used by the query below.
                RuleTimeFilterDto ruleTimeFilterDto = new RuleTimeFilterDto(advancedconf, start, end, filterList, fieldsubname, fieldMap, entryName);
                DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleFilterService", "setRuleConfigTimeFilter", new Object[]{ruleTimeFilterDto});
            }

            // 过滤条件设置
            String conditionjson = setting.getString("conditionjson");
            if (StringUtils.isNotBlank(conditionjson)) {
                QFilter qFilters = FilterBuilderUtils.buildFilter(conditionjson, entryName);
                if (qFilters != null) {
                    filterList.add(qFilters);
                }
            }

            // Output invoices are limited to status values "0" and "3".
            if (entryName.equals("tdm_invoice_output")) {
                filterList.add(new QFilter("invoicestatus", "in", Lists.newArrayList("0", "3")));
            }

            boolean isEntityField = false;
            String selectField = amountField;
            String selectFieldwithid;
            // When the amount sits on a sub-entity, the select reads "sub.field" and aliases the
            // sub id as id. For table "a", sub "b" and field "amt" this gives "b.id as id,b.amt",
            // and the key later includes "b".
            if (!entryName.equals(fieldsubname)) {//如果区分数据实体和对账明细实体，查询字段需要加上格式
                isEntityField = true;
                selectField = fieldsubname + "." + amountField;
                selectFieldwithid = fieldsubname + ".id as id," + fieldsubname + "." + amountField;

            } else {
                selectFieldwithid = "id," + amountField;
            }

            DynamicObjectCollection accountingList = null;

            // There are three routes: the balance helper, a plain query with the built filters,
            // or, for tdm_finance_main, a two-step lookup through tctb_custom_datasource.
            if (!"tdm_finance_main".equals(entryName)){

                if (isBeginOrEnd){//取用期初期末内置函数 直接给到期初期末的结果
                    accountingList  = GetGLBalanceCommonUtil.queryAccountingList(entryName, selectFieldwithid, advancedconf,amountField,model.getStartDate(),model.getEndDate(),filterList);

                }else {
                    accountingList = QueryServiceHelper.query(entryName, selectFieldwithid, filterList.toArray(new QFilter[0]));
                    isBeginOrEnd = (boolean) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "GlBalanceService", "tdmBalanceNew", new Object[]{fieldsubname, advancedconf});

                }
            } else {
                // 财务数据源：从自定义数据源（tctb_custom_datasource）取组织字段和日期字段，
                // 按组织和期间查询主表ID，再按sbbid查询明细数据
                QFilter tableid = new QFilter("id", "=", table.getLong("id"));
                QFilter[] filters = new QFilter[]{tableid};
                // This local collection hides the field of the same name inside this block.
                DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource",
                        "name,subname,ischild,entryentity.id,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate",filters);

               DynamicObject orgstate =null;
               DynamicObject datastate =null;
                // When several entries are flagged, the last flagged one is used for each role.
                for (DynamicObject d : collection) {
                    if ("true".equals(d.getString("entryentity.orgstate"))) {
                        orgstate = d;
                    }
                    if ("true".equals(d.getString("entryentity.datastate"))) {
                        datastate = d;
                    }
                }
                // If either the organisation field or the date field is missing, accountingList
                // stays null and the total stays zero.
                if(orgstate!=null&&datastate!=null){
                    QFilter orgFilter = new QFilter(orgstate.getString("entryentity.fieldname"), "=",Long.parseLong(model.getOrgId()));

                    // The date bounds come from the narrowed startDate and endDate, not from the
                    // model's full period.
                    QFilter skssqqFilter = new QFilter(datastate.getString("entryentity.fieldname"), ">=",DateUtils.getDayFirst(DateUtils.stringToDate(startDate)));
                    QFilter skssqzFilter = new QFilter(datastate.getString("entryentity.fieldname"), "<=",DateUtils.getDayLast(DateUtils.stringToDate(endDate)));
                    DynamicObjectCollection fidCollection = QueryServiceHelper.query(entryName, "id",
                            new QFilter[]{orgFilter,skssqqFilter,skssqzFilter});
                    if (CollectionUtils.isNotEmpty(fidCollection)){
                        List<String> sbbids = new ArrayList<>();
                        for (DynamicObject dynamicObject : fidCollection) {
                            sbbids.add(dynamicObject.getString("id"));
                        }
                        // Main-table ids become the sbbid match. The condition JSON is built
                        // against fieldsubname here, because the detail rows are queried from that
                        // entity and not from entryName.
                        QFilter filter = new QFilter("sbbid", "in",sbbids);

                        if (StringUtils.isNotBlank(conditionjson) && StringUtils.isNotBlank(fieldsubname)) {
                            QFilter q = FilterBuilderUtils.buildFilter(conditionjson, fieldsubname);
                            if (q != null) {
                                filter = filter.and(q);
                            }
                        }
                        accountingList = QueryServiceHelper.query(fieldsubname,selectFieldwithid
                              , new QFilter[]{filter});
                    }
                }
            }
            if (accountingList != null && accountingList.size() > 0) {
                for (DynamicObject dynamicObject : accountingList) {
                    if (dynamicObject == null) {

                        continue;
                    }
                    // The id comes from the column aliased as id, which is the sub-entity id when
                    // isEntityField is true.
                    String entryId = dynamicObject.getString("id");
                    String ruletype = rule.getDataEntityType().getName();
                    String key = ruletype + entryName + entryId;
                    if (isEntityField) {
                        key = ruletype + entryName + fieldsubname + entryId;
                    }
                    String entryIdData = dataMap.get(key);
                    // A row already taken by an earlier rule adds both rule names to the error
                    // set, while the row's amount is still counted.
                    if (null != entryIdData) {
                        // 多条规则取到同一行数据时记录到错误信息中
                        Map<String, Object> map = errorMap.computeIfAbsent(key, k -> new HashMap<>());
                        map.put("type", rule.getDataEntityType().getName());
                        map.put("field", rule.getDataEntityType().getName());
                        Set<String> set = (Set<String>) map.computeIfAbsent("rulelist", k -> new HashSet<>());
                        set.add(entryIdData);
                        set.add(rule.getString("name"));
                    }
                    // The current rule overwrites the previous owner, so the last rule to take a
                    // row is what later rules see.
                    dataMap.put(key, rule.getString("name"));


                    // The finance route queries the sub-entity directly, so it reads the bare
                    // field name; other routes read the prefixed selectField.
                    detailTotalAmount = detailTotalAmount.add(getAbsAmount(setting, entryName.equals("tdm_finance_main")?amountField:selectField,dynamicObject));
                }
            }
        }

        detailDynamicObject.set("fetchamount", detailTotalAmount);
        String dataDirection = setting.getString("datadirection");
        // The raw total is kept as fetchamount, and this sign- and rate-adjusted value becomes
        // amount.
        BigDecimal amount = getAmount(taxRate, setting.getString("datatype"), detailTotalAmount, dataDirection);
        detailDynamicObject.set("amount", amount);
        detailDynamicObject.set("absolute", setting.getString("absolute"));
        list.add(detailDynamicObject);

        // Clearing here keeps one setting's conditions out of the next setting's query.
        filterList.clear();
    }

    /**
     * 通过开始结束日期计算税款所属期
     *
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @return taxPeriod 税款所属期
     */
    public String composeTaxPeriod(String startDate, String endDate) {
        // Expects "yyyy-MM-dd" strings. The year comes only from the start date, so a range
        // crossing a year shows the start year. Months compare as two-digit text: "03" to "03"
        // yields the single-month label, and "01" to "03" yields the range label.
        String year = startDate.substring(0, 4);
        String startMonth = startDate.substring(5, 7);
        String endMonth = endDate.substring(5, 7);
        String taxPeriod;
        if (StringUtils.equals(startMonth, endMonth)) {// 1个月
            taxPeriod = String.format(ResManager.loadKDString("%1$s年%2$s月", "AccountDetailTask_0", "taxc-tcsd"), year, startMonth);
        } else {//多个月
            taxPeriod = String.format(ResManager.loadKDString("%1$s年%2$s-%3$s月", "AccountDetailTask_1", "taxc-tcsd"), year, startMonth, endMonth);
        }
        return taxPeriod;
    }

    /**
     * 取绝对值
     */
    public BigDecimal getAbsAmount(DynamicObject setting, String amountField, DynamicObject dynamicObject) {
        BigDecimal amount;
        // Boolean.TRUE.equals treats a null flag as false, so the signed value is kept.
        if (Boolean.TRUE.equals(setting.getBoolean("absolute"))) {
            amount = dynamicObject.getBigDecimal(amountField).abs();
        } else {
            amount = dynamicObject.getBigDecimal(amountField);
        }
        return amount;
    }

    /**
     * 取数金额 计算公式：
     * 正常：合计
     * 倒扣：合计*-1
     * 价税分离：金额/（1+税率）
     * 除以税率倒算：金额/税率
     * 含税价还原：金额/税率*（1+税率）
     *
     * @param detailTotalamount 取数金额
     */
    private BigDecimal getAmount(String taxRate, String dataType, BigDecimal detailTotalamount, String datadirection) {
        BigDecimal amount;
        // Any direction other than "positive", including null, flips the sign.
        if ("positive".equals(datadirection)) {
            amount = detailTotalamount;
        } else {
            amount = detailTotalamount.multiply(reverse);
        }
        if (StringUtils.isNotBlank(taxRate)) {
            // "13%" gives 13 / 100 = 0.13, which is exact, so no scale is needed for this
            // division.
            BigDecimal rate = new BigDecimal(taxRate.replaceAll("%", "")).divide(ONE_HUNDRED);
            if ("jsflqs".equals(dataType)) {// 价税分离取数
                // Removes the tax from a tax-inclusive total: 113 / 1.13 = 100.00, rounded half-up
                // to 2 places.
                amount = amount.divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
            } else if ("cysldsqs".equals(dataType)) {// 除以税率倒算数
                // 13 / 0.13 = 100.00. A zero rate makes this division throw ArithmeticException.
                amount = amount.divide(rate, 2, RoundingMode.HALF_UP);
            }
            // 13 / 0.13 = 100.00, then × 1.13 = 113.0000, since the product's scale is 2 + 2. A
            // zero rate throws here as well.
            if ("sehshsj".equals(dataType)) {// 含税价还原
                amount = amount.divide(rate, 2, RoundingMode.HALF_UP).multiply(BigDecimal.ONE.add(rate));
            }
        }
        return amount;
    }

}
