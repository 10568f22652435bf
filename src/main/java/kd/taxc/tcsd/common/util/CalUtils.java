/*
 * Turns a tax-rate string into a decimal fraction, and returns zero for null.
 */
package kd.taxc.tcsd.common.util;

import java.math.BigDecimal;

public class CalUtils {
	
	/**
	 * 将千分比或百分比形式的税率转换为小数
	 */
	public static BigDecimal getRateBigDecimal(String taxRate){
		if(taxRate == null){
			return BigDecimal.ZERO;
		}
		if(taxRate.contains("‰")){
			taxRate = taxRate.replace("‰", "");
			// Example: "5‰" gives 0.001 × 5 = 0.005 and "3%" gives 0.03; a remainder that is not a
			// number throws NumberFormatException.
			return new BigDecimal("0.001").multiply(new BigDecimal(taxRate));
		}
		else if(taxRate.contains("%")){
			taxRate = taxRate.replace("%", "");
			return new BigDecimal("0.01").multiply(new BigDecimal(taxRate));
		}else {
			return new BigDecimal(taxRate);
		}
	}

}
