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
		return logs.get(0);
	}
	public List<MyLanremexCallLog> getLogs() {
		return logs;
	}
	public boolean isSameUnite(MyLanremexCallLog targetLog) {
		boolean ret = true;
		if(!isEmpty()) {
			MyLanremexCallLog callLog = logs.get(0);
			boolean flag1 = callLog.getUsername().equals(targetLog.getUsername());
			boolean flag2 = callLog.getNumber().equals(targetLog.getNumber());
			boolean flag3 = false;
			if(LanremexCallLogStatus.MISSED == callLog.getStatus() 
					&& LanremexCallLogStatus.MISSED == targetLog.getStatus()) {
				flag3 = true;
			}
			boolean flag4 = true;
			if(LanremexCallLogStatus.MISSED == callLog.getStatus() 
					|| LanremexCallLogStatus.MISSED == targetLog.getStatus()) {
				flag4 = false;
			}
			// same only if both logs are missed calls or neither is
			ret = (flag1 && flag2 && (flag3 || flag4));
		}
		return ret;
	}
	public Map<String,List<MyLanremexCallLog>> getLogsGroupByDate() {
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
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
}
