/*
 * Purchase results by ordinal; fromOrdinal maps any out-of-range number, e.g. -1 or 3, to
 * CANCELED.
 */
package com.g5e;

enum PurchaseOutcome {
	PURCHASED, CANCELED, REFUNDED;
	public static PurchaseOutcome fromOrdinal(int ordinal) {
		PurchaseOutcome values[] = PurchaseOutcome.values();
		return ordinal < 0 || ordinal >= values.length ? CANCELED
				: values[ordinal];
	}
}
