/*
 * Checks that rates written per mille, as a percent or as a plain decimal become a fraction, and
 * that null becomes zero.
 */
package kd.taxc.tcsd.common.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class CalUtilsTest {

    @Test
    public void getRateBigDecimalReadsPerMillePercentAndPlainRates() {
        assertEquals(0, new BigDecimal("0.005").compareTo(CalUtils.getRateBigDecimal("5‰")));
        assertEquals(0, new BigDecimal("0.13").compareTo(CalUtils.getRateBigDecimal("13%")));
        // equals, unlike compareTo above, shows that a plain rate keeps the scale it was written
        // with.
        assertEquals(new BigDecimal("0.13"), CalUtils.getRateBigDecimal("0.13"));
        assertEquals(BigDecimal.ZERO, CalUtils.getRateBigDecimal(null));
    }
}
