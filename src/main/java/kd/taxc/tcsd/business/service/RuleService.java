/*
 * Looks up stamp-duty prepayment rules for an org: either its own enabled rules of one entity and
 * rule type, or the rules shared to it through sharing plans for one of the three prepayment tabs.
 * DeclareService combines both kinds per tab. Every query selects the same selectFields columns,
 * so own and shared rows have the same shape.
 */
package kd.taxc.tcsd.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预缴规则查询
 */
public class RuleService {
    //和申报表预缴页签对应，预缴合同凭证
    public static final String YSHTPZ = "yshtpz";

    //和申报表预缴页签对应，产权转移书据
    public static final String CQZYSJ = "cqzysj";

    //和申报表预缴页签对应，资金账簿
    public static final String ZJZB = "zjzb";


    private static final String TCSD_CONTRACT_VOUCHER = "tcsd_rule_yshtpz";
    private static final String TCSD_TRANSFER_DOCUMENTS = "tcsd_rule_cqzysj";
    private static final String TCSD_MONEY_ACCOUNT_BOOK = "tcsd_rule_zjzb";

    /**
     * The tax item number is aliased as tnumber. Rule rows also carry taxitem and taxation, which
     * DeclareService joins into its lookup key.
     */
    private static String selectFields= "id,number,org,ruletype,name,taxitem,taxation,taxitem.number as tnumber";

    public static DynamicObjectCollection getPublicRules(String orgId,String ruleType){
        List<QFilter> planQfilters = new ArrayList<>();
        // Matches sharing plans whose org entry lists this org. Each result row is one rule entry
        // of a matching plan, with its rule id and tab type.
        QFilter sharingOrg = new QFilter("orgentity.orgid", QCP.equals, Long.parseLong(orgId));
        planQfilters.add(sharingOrg);
        DynamicObjectCollection query = QueryServiceHelper.query("tcsd_sharingplan", "ruleentity.ruleid as ruleid, ruleentity.type as type", planQfilters.toArray(new QFilter[0]));
        Map<String, List<DynamicObject>> groups = query.stream().collect(Collectors.groupingBy(s -> s.getString("type")));
        // Ids are collected into sets, so a rule shared by several plans is queried once, and a
        // type with no shared rules gives an empty set.
        Set<Long> yshtpzIds = groups.getOrDefault(YSHTPZ, new ArrayList<>()).stream().map(s -> s.getLong("ruleid")).collect(Collectors.toSet());
        Set<Long> cqzysjIds = groups.getOrDefault(CQZYSJ, new ArrayList<>()).stream().map(s -> s.getLong("ruleid")).collect(Collectors.toSet());
        Set<Long> zjzbIds = groups.getOrDefault(ZJZB, new ArrayList<>()).stream().map(s -> s.getLong("ruleid")).collect(Collectors.toSet());
        // Only the branch whose tab equals ruleType can return. An unknown ruleType, or a tab with
        // no shared ids, yields an empty collection instead of a query with an empty in-list.
        if(!CollectionUtils.isEmpty(yshtpzIds)&&ruleType.equals(YSHTPZ)){
            return QueryServiceHelper.query(TCSD_CONTRACT_VOUCHER, selectFields, new QFilter[]{new QFilter("id", QCP.in, yshtpzIds)});
        }
        if(!CollectionUtils.isEmpty(cqzysjIds)&&ruleType.equals(CQZYSJ)){
            return QueryServiceHelper.query(TCSD_TRANSFER_DOCUMENTS, selectFields, new QFilter[]{new QFilter("id", QCP.in, cqzysjIds)});
        }
        if(!CollectionUtils.isEmpty(zjzbIds)&&ruleType.equals(ZJZB)){
            return QueryServiceHelper.query(TCSD_MONEY_ACCOUNT_BOOK, selectFields, new QFilter[]{new QFilter("id", QCP.in, zjzbIds)});
        }
        return new DynamicObjectCollection();
    }

    public static DynamicObjectCollection getRuleList(String orgId,String ruleType,String entityName){
        QFilter orgQfilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        // Keeps only rules whose enable flag is "1", so the org's disabled rules are never
        // returned. DeclareService passes "private" as ruleType.
        QFilter enable = new QFilter("enable", QCP.equals, "1");
        QFilter ruleTypeq = new QFilter("ruletype", QCP.equals, ruleType);
        return QueryServiceHelper.query(entityName, selectFields, new QFilter[]{orgQfilter, enable, ruleTypeq});
    }
}
