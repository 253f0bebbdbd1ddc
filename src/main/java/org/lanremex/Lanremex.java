/*
 * Static entry points that pass call requests and call-log access through to LanremexManager.
 */
package org.lanremex;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.lanremex.core.LanremexCallLog;

public class Lanremex {

	/**
	 * The display name and number come only from the two-argument constructor; the setters leave
	 * them unchanged, and the empty constructor leaves both null.
	 */
	public static class LanremexAddressType implements LanremexManager.AddressType {

		private String displayname;
		private String number;

		public LanremexAddressType() {

		}

		public LanremexAddressType(String displayname, String number) {
			this.displayname = displayname;
			this.number = number;
		}

		@Override
		public void setNumber(CharSequence number) {
		}

		@Override
		public String getNumber() {
			return number;
		}

		@Override
		public void setDisplayedName(String displayname) {
		}

		@Override
		public String getDisplayedName() {
			return displayname;
		}
	}

	public static void makeCall(LanremexAddressType ghAddress) {
		LanremexManager.getInstance().newOutgoingCall(ghAddress);
	}
	
	public static void makeCall(LanremexAddressType ghAddress,Map<String, Object> map) {
		LanremexManager.getInstance().newOutgoingCall(ghAddress, map);
	}

	public static List<LanremexCallLog> getLanremexCallLog() {
		// Arrays.asList returns a fixed-size view of the array, so adding or removing through it
		// throws UnsupportedOperationException.
		return Arrays
				.asList(LanremexManager.getLc().getCallLogs());
	}

	public static void removeLanremexCallLog(LanremexCallLog log) {
		// A null log is ignored.
		if (log != null) {
			LanremexManager.getLc().removeCallLog(log);
		}
	}
}
