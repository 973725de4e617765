package com.g5e;

/**
 * Whether the Market supports in-app billing: UNKNOWN until it answers.
 */
enum BillingSupport {
	/**
	 * NO also covers a failed bind and a response that is missing or not 0.
	 */
	UNKNOWN, YES, NO
}
