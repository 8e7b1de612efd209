/*
 * Small numeric helpers.
 */
package com.fenrivo.inc;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值计算
 */
public class Decimal {

	/**
	 * 除法，保留 scale 位小数（四舍五入），例如 450/900 = 0.5
	 */
	public static BigDecimal divide(double v1, double v2, int scale) {
		return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP);
	}

	public static boolean isOdd(int n) {
		// Testing != 0 keeps negative odd numbers odd, since −3 % 2 is −1.
		return n % 2 != 0;
	}
}
