/*
 * Checks whether an org's prepaid stamp-duty cards for a declaration period each have a matching
 * prepayment rule, and builds the period's draft bill from its summaries. checkCardNoRule loads
 * the cards valid for the period through getValidCard and builds a map of rules keyed by tax item
 * and levy mode through collectRuleList. It hands both to checkCardConfig, which opens a modal
 * listing the unmatched cards. The draft part is separate: zlbFilters gives queryZlb and deleteZlb
 * the same org-and-exact-dates match, and buildZlbBill deletes through it before saving a fresh
 * draft filled from the contract and money book summaries.
 */
package kd.taxc.tcsd.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 判断当前企业是否有预缴卡部，且校验卡部是否存在对应规则
 */
public class DeclareService {

    /**
     * Key used both to read the org id from the plugin's page cache and to pass it on to the rule
     * check form.
     */
    private static final String ORG_ID="orgid";

    /**
     * Entity names of the org's own rules for the three prepayment tabs, queried in
     * collectRuleList through RuleService.getRuleList.
     */
    private static final String TCSD_CONTRACT_VOUCHER = "tcsd_rule_yshtpz";

    private static final String TCSD_TRANSFER_DOCUMENTS = "tcsd_rule_cqzysj";

    private static final String TCSD_MONEY_ACCOUNT_BOOK = "tcsd_rule_zjzb";
    //和申报表预缴页签对应，预缴合同凭证
    public static final String YSHTPZ = "yshtpz";
    //和申报表预缴页签对应，产权转移书据
    public static final String CQZYSJ = "cqzysj";
    //和申报表预缴页签对应，资金账簿
    public static final String ZJZB = "zjzb";
    /**
     * Suffixes appended to a card's tax rate id to form the lookup key. They must equal the
     * taxation values stored on rules, since collectRuleList keys rules by taxitem_taxation.
     */
    private static final String VERIFY_LEVY = "hdzs";
    private static final String GATHER_BY_DATE = "aqhz";

    /**
     * Tax rate numbers whose cards are never reported as missing a rule.
     */
    private static final Set<String> NOCONTAINLIST=new LinkedHashSet<>();

    static {
        NOCONTAINLIST.add("013");//扩大再贷款政策在放款环节不征收印花税
        NOCONTAINLIST.add("014");//扩大再贷款政策在回收环节不征收印花税
    }

    /**
     * Does nothing when no card is valid for the period, so the three own-rule and three
     * shared-rule queries in collectRuleList run only when there is something to check.
     */
    public static void checkCardNoRule(String orgId,Date startDate,Date endDate,AbstractFormPlugin plugin){
        //查询出来有效期区间内，纳税申报表页面卡部的有效数据。
        List<DynamicObject> collect = getValidCard(orgId, startDate, endDate);
        if (collect.size() > 0) {
            Map<String, DynamicObject> taxItemList = collectRuleList(orgId);
            checkCardConfig(startDate,endDate,taxItemList,collect,plugin);
        }
    }

    public static void checkCardConfig(Date startDate, Date endDate,Map<String, DynamicObject> taxItemList, List<DynamicObject> orgTaxItemMainCollection,AbstractFormPlugin plugin){
        if(startDate==null||endDate==null){
            return;
        }
        //存在配置过的税目税率，但是没有在发生额期末规则和核定规则中匹配上的卡部数据
        List<DynamicObject> noRuleItems=orgTaxItemMainCollection.stream().filter(card->{
            if(NOCONTAINLIST.contains(card.getString("taxrate.number"))){
                return false;
            }
            String key= card.getString("taxrate.id")+"_"+(card.getString("isverify").equals("false")? GATHER_BY_DATE :VERIFY_LEVY);
            return taxItemList.get(key)==null;
        }).collect(Collectors.toList());
        // The modal opens only when at least one card is unmatched, and its close is routed back
        // to the plugin under the action "checkNoRuleCard".
        if(noRuleItems.size()>0){
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("tcsd_declare_rulecheck");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(plugin,"checkNoRuleCard"));
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("noRuleItems", noRuleItems);
            // The org id comes from the plugin's page cache, not from the cards, so the calling
            // page must have cached it under ORG_ID.
            customParams.put(ORG_ID, plugin.getPageCache().get(ORG_ID));
            parameter.setCustomParams(customParams);
            plugin.getView().showForm(parameter);
        }
    }


    /**
     *  按税目_征收方式分组规则
     */
    public static Map<String,DynamicObject> collectRuleList(String orgId) {
        //查出来本企业+共享给本企业的预缴规则
        DynamicObjectCollection yshtpz = RuleService.getRuleList(orgId, "private", TCSD_CONTRACT_VOUCHER);
        DynamicObjectCollection cqzysj = RuleService.getRuleList(orgId, "private", TCSD_TRANSFER_DOCUMENTS);
        DynamicObjectCollection zjzb = RuleService.getRuleList(orgId, "private", TCSD_MONEY_ACCOUNT_BOOK);
        // Shared rules are appended after the org's own rules of the same kind, so in the map
        // below an own rule wins over a shared one with the same key.
        yshtpz.addAll(RuleService.getPublicRules(orgId,YSHTPZ));
        cqzysj.addAll(RuleService.getPublicRules(orgId,CQZYSJ));
        zjzb.addAll(RuleService.getPublicRules(orgId,ZJZB));
        Map<String,DynamicObject> map=new HashMap<>();
        // computeIfAbsent keeps the first rule seen per key, so the order yshtpz, cqzysj, zjzb
        // also decides which kind's rule is kept when two kinds share a taxitem_taxation key. Only
        // whether a key is present matters to checkCardConfig.
        yshtpz.stream().forEach(s -> map.computeIfAbsent( s.getString("taxitem")+"_"+s.getString("taxation"), k -> s ));
        cqzysj.stream().forEach(s -> map.computeIfAbsent( s.getString("taxitem")+"_"+s.getString("taxation"), k -> s ));
        zjzb.stream().forEach(s -> map.computeIfAbsent( s.getString("taxitem")+"_"+s.getString("taxation"), k -> s ));
        return map;
    }


    /**
     * 查找有效期内的卡部数据
     */
    public static List<DynamicObject> getValidCard(String orgId, Date startDate, Date endDate){
        // The period code from DateUtils.getTaxLimit is compared with each card's period field, so
        // only cards declared at the same interval as the requested period are kept.
        String taxLimit = DateUtils.getTaxLimit(startDate, endDate);
        Boolean taxcMainYhsEnable = TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(Long.parseLong(orgId)).getData();
        // When stamp duty is not enabled for the org in the tax main data, or the query fails or
        // returns nothing, an empty list is returned and no check follows.
        if (taxcMainYhsEnable) {
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(Long.parseLong(orgId)));
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                //只取预缴卡部：period=taxLimit, 并且(在有效期区间内)
                DynamicObjectCollection yhs = result.getData().get(0).getDynamicObjectCollection("yhsentity");
                List<DynamicObject> collect = yhs.stream().filter(a -> taxLimit.equals(a.getString("period")))
                        .filter(a -> {
                            // A card without both dates is dropped. Otherwise, when its effective
                            // date precedes its expiry date, it is dropped if it starts after
                            // endDate or expires before startDate. For a quarterly period, a card
                            // that begins the day after the quarter ends is dropped, and one that
                            // starts within the quarter and runs past its end is kept.
                            if (a.get("effectivedate") != null && a.get("expirydate") != null) {
                                Date effectivedate = a.getDate("effectivedate");
                                Date expirydate = a.getDate("expirydate");
                                if (effectivedate.before(expirydate) && effectivedate.after(endDate)) {
                                    return false;
                                }

                                if (effectivedate.before(expirydate) && expirydate.before(startDate)) {
                                    return false;
                                }
                                return true;
                            }
                            return false;
                        }
                ).collect(Collectors.toList());
                // Sorted by tax rate id and then isverify, both compared as strings, so the cards
                // of one tax rate sit together in the list shown by the rule check form.
                return collect.stream().sorted(Comparator.comparing((DynamicObject d) -> d.getString("taxrate.id")).thenComparing((DynamicObject d) -> d.getString("isverify"))).collect(Collectors.toList());
            }
        }
        return new ArrayList<>();
    }


    public static final String TCSD_DRAFT_ZLB_BILL = "tcsd_draft_zlb_bill";
    public static final String ENTRYENTITY = "entryentity";
    private static final String PAGE_ACCOUNT_SUMMARY = "tcsd_contract_summary";
    private static final String TCSD_MONEY_BOOK_SUMMARY = "tcsd_money_book_summary";
    /**
     * Serves both as the column list of the summary queries and as the field names copied into
     * each draft row, so any name added here must exist on both summary entities and on the
     * draft's entry.
     */
    public static final String FIELDS = "taxitem,businessname,taxation,taxamount,verifybasis,verifyrate,fittaxrate,paytaxcount,serialno,deductioncode,deductiontype,deduamount";
    public static final String SFXGMJZ = "sfxgmjz";
    public static final String JZBL = "jzbl";
    public static final String YJSE = "yjse";
    private static final BigDecimal HUNDRED = new BigDecimal(100);
    public static final String TCSD_DECLARE_DRAFT = "tcsd_declare_draft";

    public static DynamicObject queryZlb(String orgId,String startdate,String enddate){
        // Returns the first matching draft with only its id and bill status, or null when the org
        // has no draft for exactly these dates.
        DynamicObjectCollection drafts = QueryServiceHelper.query(TCSD_DRAFT_ZLB_BILL, "id,billstatus", zlbFilters(orgId, startdate, enddate));
        return drafts.size() > 0 ? drafts.get(0) : null;
    }

    /** The org's drafts that match both dates exactly. */
    private static QFilter[] zlbFilters(String orgId,String startdate,String enddate) {
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        // orgId must be a numeric string, since Long.parseLong throws NumberFormatException
        // otherwise.
        QFilter q1 = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        // Both dates must match exactly, so a draft for an overlapping but different period is
        // neither found nor deleted.
        QFilter q2 = new QFilter("startdate", QCP.equals, startDate).and(new QFilter("enddate", QCP.equals, endDate));
        return new QFilter[]{q1, q2};
    }


    /**
     * Deletes the org's drafts that match both dates exactly, as queryZlb finds them, and returns
     * how many.
     */
    public static int deleteZlb(String orgId,String startdate,String enddate) {
        return DeleteServiceHelper.delete(TCSD_DRAFT_ZLB_BILL, zlbFilters(orgId, startdate, enddate));
    }

    /**
     * Replaces the org's draft for the period with a new one in status "A", holding one row per
     * contract summary and then per money book summary of the period, with the FIELDS columns.
     */
    public static void buildZlbBill(String  startdate,String  enddate,String orgId) {
        // Existing drafts for the same org and dates are removed first, so repeated builds do not
        // add a further draft for the period.
        deleteZlb(orgId, startdate, enddate);
        DynamicObject zlb = new DynamicObject(EntityMetadataCache.getDataEntityType(TCSD_DRAFT_ZLB_BILL));
        zlb.set("org", Long.parseLong(orgId));
        zlb.set("startdate", DateUtils.stringToDate(startdate));
        zlb.set("enddate", DateUtils.stringToDate(enddate));
        zlb.set("billstatus", "A");
        DynamicObjectCollection entry = zlb.getDynamicObjectCollection(ENTRYENTITY);
        // Summaries are matched on their own field names, orgid and skssqq/skssqz, against the
        // same org and the exact period dates of the draft.
        QFilter q1 = new QFilter("orgid", QCP.equals, Long.parseLong(orgId));
        QFilter q2 = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(startdate)).and(new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(enddate)));
        // Contract summary rows are added before money book summary rows. With no summaries at
        // all, the draft is still saved with an empty entry.
        for (String summaryEntity : new String[]{PAGE_ACCOUNT_SUMMARY, TCSD_MONEY_BOOK_SUMMARY}) {
            for (DynamicObject summary : QueryServiceHelper.query(summaryEntity, FIELDS, new QFilter[]{q1, q2})) {
                DynamicObject row = entry.addNew();
                // Copies each value by field name, unchanged, from the query row to the new entry
                // row.
                for (String field : FIELDS.split(",")) {
                    row.set(field, summary.get(field));
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{zlb});
    }
}
