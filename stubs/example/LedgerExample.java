// The host's part of a run, for the README's example: loads a data file into the stand-in store, opens the
// declaration wizard for an org and a month, goes to the next step and prints the stamp-duty ledger that comes out.
package example;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormHost;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LedgerExample {

    public static void main(String[] args) throws Exception {
        String dataFile = args.length > 0 ? args[0] : "example/ledger-data.json";
        String orgId = args.length > 1 ? args[1] : "1";
        String start = args.length > 2 ? args[2] : "2026-11-01";
        String end = args.length > 3 ? args[3] : "2026-11-30";
        DataStore.loadJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));

        Map<String, Object> params = new HashMap<>();
        params.put("orgid", orgId);
        params.put("skssqq", start);
        params.put("skssqz", end);
        FormHost wizard = FormHost.open("tcsd_declaration", params);
        wizard.click("btnnext");
        wizard.getNotifications().forEach(text -> System.out.println("notice: " + text));
        wizard.getMessages().forEach(text -> System.out.println("message: " + text));

        QFilter[] period = {new QFilter("orgid", "=", Long.parseLong(orgId)), new QFilter("skssqq", "=", start), new QFilter("skssqz", "=", end)};
        String fields = "serialno,businessname,taxitem.name as taxitem,taxation,taxamount,verifybasis,verifyrate,paytaxcount,deductiontype,deduamount";
        for (String[] ledger : new String[][]{{"Contract ledger", "tcsd_contract_summary", "tcsd_contract_detail"}, {"Money book ledger", "tcsd_money_book_summary", "tcsd_money_book_detail"}}) {
            System.out.println("== " + ledger[0] + " " + start + " ~ " + end);
            for (DynamicObject summary : QueryServiceHelper.query(ledger[1], fields, period)) {
                System.out.printf("%s | %s | %s | tax amount %s | verified basis %s x %s | payable %s | deduction %s (type %s)%n",
                        summary.getString("businessname"), summary.getString("taxitem"), summary.getString("taxation"),
                        money(summary, "taxamount"), money(summary, "verifybasis"), summary.getString("verifyrate"),
                        money(summary, "paytaxcount"), money(summary, "deduamount"), summary.getString("deductiontype"));
                QFilter rows = new QFilter("taxaccountserialno", "=", summary.getString("serialno"));
                for (DynamicObject detail : QueryServiceHelper.query(ledger[2], "table.bizname as source,taxperiod,datatype,fetchamount,amount", new QFilter[]{rows})) {
                    System.out.printf("    %s, %s, %s: fetched %s, counted %s%n", detail.getString("source"), detail.getString("taxperiod"),
                            detail.getString("datatype"), money(detail, "fetchamount"), money(detail, "amount"));
                }
            }
        }
        System.out.println("declaration status: " + QueryServiceHelper.queryOne("tcsd_tax_policy", "status", new QFilter[]{period[0]}).getString("status")
                + ", draft: " + QueryServiceHelper.queryOne("tcsd_draft_zlb_bill", "billstatus,entryentity.id", new QFilter[]{new QFilter("org", "=", Long.parseLong(orgId))}).getString("billstatus")
                + ", wizard page " + wizard.getPageCache().get("focuspage"));
    }

    private static String money(DynamicObject row, String field) {
        return row.getBigDecimal(field).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
