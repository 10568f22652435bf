package kd.taxc.tcsd.common.util;

/**
 * 流水号生成
 */
public class UUID {

    /**
     * A random serial number of 32 lower-case hex digits, without dashes. Links a summary to its
     * detail rows.
     */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

}
