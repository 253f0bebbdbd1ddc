/*
 * One call-log entry: number, direction, start time, duration in seconds and status. When built
 * through the full constructor, the matching contact and display name are looked up from the
 * contact database. Helpers classify the call and format its date, time and duration.
 * isT9SearchMatched filters entries by number substring or by the contact's own T9 match.
 */
package org.lanremex;

import java.io.Serializable;

public class MyLanremexCallLog implements Serializable { 
	private int id;
	private String number;
	private String username; 
	private Contact contact;
	private LanremexCallDirection direction;
	private long startTime;
	private LanremexCallLogStatus status;
	private int duration;

	/**
	 * Leaves contact and username null and skips the contact lookup.
	 */
	public MyLanremexCallLog() {
	}

	public int getId() {
		return this.id;
	}

	public long getStartTime() {
		return startTime;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public LanremexCallDirection getDirection() {
		return direction;
	}

	public void setDirection(LanremexCallDirection direction) {
		this.direction = direction;
	}

	public LanremexCallLogStatus getStatus() {
		return status;
	}

	public void setStatus(LanremexCallLogStatus status) {
		this.status = status;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDate() {
		return TimeUtils.timestampToDate(startTime);//Timestamp
	}

	public String getTime() {
		return TimeUtils.timestampToTime(startTime);//Timestamp
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getDurationString() {
		return TimeUtils.secondsToDisplayableString(duration);
	}

	public boolean isMissedCall() {
		return status == LanremexCallLogStatus.MISSED;
	}

	public boolean isOutGoingCall() {
		return direction == LanremexCallDirection.OUTGOING;
	}

	/**
	 * Connected incoming means incoming with any status other than MISSED.
	 */
	public boolean isConnectedInComingCall() {
		return !isMissedCall()
				&& direction == LanremexCallDirection.INCOMING;
	}

	public MyLanremexCallLog(int id, String number,
			LanremexCallDirection direction, long startTime, int duration,
			LanremexCallLogStatus status) {
		this.id = id;
		
		this.number = number;
		this.direction = direction;
		this.startTime = startTime;
		this.duration = duration;
		this.status = status;

		// Runs after number is set, since the lookup is by number.
		initOtherDatas();
	}

	
	private void initOtherDatas() {
		Contact contact = ContactDataBase.getInstance().getContactByNumber(number);
		
		if (contact == null) {
			// An unknown number gets a fixed placeholder username and contact stays null.
			username = "未知";
		} else {
			this.contact = contact;
			username = contact.getDisplayName();
		}
	}

	public boolean isT9SearchMatched(String str) {
		// The number is tested first as a plain substring, e.g. 13800 matches 380, and an empty
		// query matches any non-empty number; otherwise the contact decides.
		if (number != null && (!number.isEmpty()) && number.contains(str)) { 
			return true;
		} else if (contact != null) {
			return contact.isT9SearchMatched(str);
		}
		
		return false;
	}
}
