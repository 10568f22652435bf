/*
 * Fills a report's summary fields from the detail sheet's cell values, which reach
 * clientCallBackMethod as a map keyed sheet#row#field. For rows 1 to 14 it multiplies each row's
 * amounts by a fixed per-row rate and sums the results. It reads row 15's totals directly and
 * writes five two-decimal values into the model. The static rate table is filled once, when the
 * class loads, and is shared by every instance. The other overrides give the base report plugin
 * its tax type, template type, accepted period kinds and period setup.
 */
package kd.taxc.tcsd.formplugin.declare;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

public class TcsdSbbbzFormPlugin extends AbstractDeclareReportPlugin {

    private static final String SEPARATOR = "#";

    /**
     * Maps a row number to the rate applied to that row. The row number is a string key, matching
     * the middle part of a cell key. Rows 13 and 14 carry 5 rather than a fraction. HashMap
     * iteration order is unspecified, but the loop only sums, so order does not change the totals.
     */
    private static HashMap<String, BigDecimal> rowMapRate = new HashMap<>(16);

    static {
        rowMapRate.put("1", BigDecimal.valueOf(0.0003));
        rowMapRate.put("2", BigDecimal.valueOf(0.0005));
        rowMapRate.put("3", BigDecimal.valueOf(0.0005));
        rowMapRate.put("4", BigDecimal.valueOf(0.0003));
        rowMapRate.put("5", BigDecimal.valueOf(0.001));
        rowMapRate.put("6", BigDecimal.valueOf(0.0005));
        rowMapRate.put("7", BigDecimal.valueOf(0.001));
        rowMapRate.put("8", BigDecimal.valueOf(5e-05));
        rowMapRate.put("9", BigDecimal.valueOf(0.001));
        rowMapRate.put("10", BigDecimal.valueOf(0.0003));
        rowMapRate.put("11", BigDecimal.valueOf(0.0005));
        rowMapRate.put("12", BigDecimal.valueOf(0.0005));
        rowMapRate.put("13", BigDecimal.valueOf(5));
        rowMapRate.put("14", BigDecimal.valueOf(5));
    }

    public void init() {
    }


    @Override
    public String getTaxType() {
        return "yhs";
    }

    @Override
    protected String[] getTaxLimits() {
        return new String[]{"month", "year", "halfyear", "season"};
    }

    @Override
    public String getTemplateType() {
        return "yhs";
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        // Three of these five totals are replaced outright by row 15 values, not accumulated.
        BigDecimal bqybtse = BigDecimal.ZERO;
        BigDecimal aqhzynse = BigDecimal.ZERO;
        BigDecimal hdzsynse = BigDecimal.ZERO;
        BigDecimal bqjmse = BigDecimal.ZERO;
        BigDecimal bqxgm = BigDecimal.ZERO;

        /**
         * 本期应补退税额 15.本期实际应补退 currentreturnamount
         */
        String bqybtseStr = dataMap.get("tcsd_zb" + SEPARATOR + "15" + SEPARATOR + "currentreturnamount");
        bqybtse = BigDecimalUtil.toBigDecimal(bqybtseStr);

        // Each row in the rate table adds rate × taxamountornum to aqhzynse, and approvalbasis ×
        // approvedratio × rate to hdzsynse. For example, row 1 with amount 10000, basis 20000 and
        // ratio 0.5 adds 0.0003 × 10000 = 3 and 20000 × 0.5 × 0.0003 = 3. Row 15 has no rate
        // entry, so its own cells never enter these sums.
        for (Map.Entry<String, BigDecimal> entry : rowMapRate.entrySet()) {
            /**
             * 按期汇总应纳税额
             *  tcsd_zb#行号#taxamountornum
             */
            String taxAmountStr = dataMap.get("tcsd_zb" + SEPARATOR + entry.getKey() + SEPARATOR + "taxamountornum");
            BigDecimal taxamountornum = BigDecimalUtil.toBigDecimal(taxAmountStr);

            BigDecimal rate = entry.getValue();
            //按期汇总应纳税额 = 计税金额或件数*税率
            aqhzynse = aqhzynse.add(rate.multiply(taxamountornum));

            /**
             * 核定征收方式的应纳税额 = 核定依据*核定比例*税率
             * tcsd_zb#行号#approvalbasis
             * tcsd_zb#行号#approvedratio
             *
             */
            String approvalBasisStr = dataMap.get("tcsd_zb" + SEPARATOR + entry.getKey() + SEPARATOR + "approvalbasis");
            String approvedRatioStr = dataMap.get("tcsd_zb" + SEPARATOR + entry.getKey() + SEPARATOR + "approvedratio");
            BigDecimal approvalbasis = BigDecimalUtil.toBigDecimal(approvalBasisStr);
            BigDecimal approvedratio = BigDecimalUtil.toBigDecimal(approvedRatioStr);
            hdzsynse = hdzsynse.add(approvalbasis.multiply(approvedratio).multiply(rate));
        }

        /**
         * tcsd_zb#15#remissiontaxamount
         * 减免税额
         * tcsd_zb#15#currentsmallreduction
         * 本期小规模减征额
         */
        String bqjmseStr = dataMap.get("tcsd_zb" + SEPARATOR + "15" + SEPARATOR + "remissiontaxamount");
        String bqxgmStr = dataMap.get("tcsd_zb" + SEPARATOR + "15" + SEPARATOR + "currentsmallreduction");
        bqjmse = BigDecimalUtil.toBigDecimal(bqjmseStr);
        bqxgm = BigDecimalUtil.toBigDecimal(bqxgmStr);


        // Rounding half-up to two places happens only here, so the sums keep full precision while
        // rows are added; a total of 0.125 is stored as 0.13.
        getModel().setValue("bqybtse", bqybtse.setScale(2, BigDecimal.ROUND_HALF_UP));
        getModel().setValue("aqhzynse", aqhzynse.setScale(2, BigDecimal.ROUND_HALF_UP));
        getModel().setValue("hdzsynse", hdzsynse.setScale(2, BigDecimal.ROUND_HALF_UP));
        getModel().setValue("bqjmse", bqjmse.setScale(2, BigDecimal.ROUND_HALF_UP));
        getModel().setValue("bqxgm", bqxgm.setScale(2, BigDecimal.ROUND_HALF_UP));

    }

    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        // Ignores the model, cache, org and parameters it receives and leaves period setup to the
        // base class's initStartAndEndDate.
        initStartAndEndDate(false);
    }

}
