/*
 * Outcome stored for a call log entry, one of four end states.
 */
package org.lanremex;

public enum LanremexCallLogStatus {
	SUCCESS,
	MISSED,
	ABORTED,
	DECLINED,
}
