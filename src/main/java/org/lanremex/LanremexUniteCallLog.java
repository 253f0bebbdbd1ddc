/*
 * Groups call-log entries that belong together for display. A log joins a group when it matches
 * the first entry's username and number and agrees with it on whether the call was missed. The
 * group can also be split by date or reduced to a comma-separated string of ids.
 */
package org.lanremex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LanremexUniteCallLog implements Serializable {
	private List<MyLanremexCallLog> logs;
	public LanremexUniteCallLog() {
		logs = new ArrayList<MyLanremexCallLog>();
	}
	public boolean isEmpty() {
		return logs.isEmpty();
	}
	public int getLogCount() {
		return logs.size();
	}
	public void addLog(MyLanremexCallLog log) {
		logs.add(log);
	}
	public MyLanremexCallLog getFirstLanremexCallLog() {
		// Throws IndexOutOfBoundsException when the group is empty, so check isEmpty first.
		return logs.get(0);
	}
	public List<MyLanremexCallLog> getLogs() {
		// Returns the live list, so changes made by callers alter this group.
		return logs;
	}
	public boolean isSameUnite(MyLanremexCallLog targetLog) {
		// An empty group accepts any log, because the check below is skipped and true is returned.
		boolean ret = true;
		if(!isEmpty()) {
			MyLanremexCallLog callLog = logs.get(0);
			boolean sameUsername = callLog.getUsername().equals(targetLog.getUsername());
			boolean sameNumber = callLog.getNumber().equals(targetLog.getNumber());
			boolean bothMissed = false;
			if(LanremexCallLogStatus.MISSED == callLog.getStatus() 
					&& LanremexCallLogStatus.MISSED == targetLog.getStatus()) {
				bothMissed = true;
			}
			boolean neitherMissed = true;
			if(LanremexCallLogStatus.MISSED == callLog.getStatus() 
					|| LanremexCallLogStatus.MISSED == targetLog.getStatus()) {
				neitherMissed = false;
			}
			// same only if both logs are missed calls or neither is
			ret = (sameUsername && sameNumber && (bothMissed || neitherMissed));
		}
		return ret;
	}
	public Map<String,List<MyLanremexCallLog>> getLogsGroupByDate() {
		// HashMap gives no order over dates. Within each date, the logs keep their order in this
		// group.
		Map<String,List<MyLanremexCallLog>> map = new HashMap<String, List<MyLanremexCallLog>>();
		for(MyLanremexCallLog log : logs) {
			String date = log.getDate();
			if(map.containsKey(date)) {
				map.get(date).add(log);
			} else {
				List<MyLanremexCallLog> maplist = new ArrayList<MyLanremexCallLog>();
				maplist.add(log);
				map.put(date, maplist);
			}
		}
		return map;
	}
	
	
	public String getCallLogIds() {
		if(logs==null || logs.isEmpty()) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for(MyLanremexCallLog callLog : logs) {
			sb.append(callLog.getId()).append(",");
		}
		// Drops the trailing comma, so ids 3 and 7 give "3,7". The loop ran at least once, because
		// the empty case already returned null.
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
}
