package com.pririria.util;

public class StatsUtils {
	/**
	 * 算術平均數
	 */
	public static double mean(Double[] values) {
		// A null array throws; an empty one yields 0 rather than NaN.
		int count = values.length;
		if (count == 0) {
			return 0;
		}
		double total = 0;
		for (double value : values) {
			total += value;
		}
		return total / count;
	}

	/**
	 * 母體標準差
	 */
	public static double stdDev(Double[] values) {
		int count = values.length;
		if (count == 0) {
			return 0;
		}
		// first pass: compute mean
		double m = mean(values);
		double v = 0;
		// second pass: compute variance
		for (double value : values) {
			double diff = value - m;
			v += diff * diff;
		}
		// Divides by n, not n - 1, so this is the population form.
		return Math.sqrt(v / (count));
	}

	/**
	 * 標準誤差
	 * @param values 抽樣值
	 * @return 標準誤差
	 */
	public static double stdError(Double[] values) {
		int count = values.length;
		if (count == 0) {
			return 0;
		}
		// For example, a stdDev of 4 over 16 samples gives 1.
		return stdDev(values) / Math.sqrt(count);
	}
}
