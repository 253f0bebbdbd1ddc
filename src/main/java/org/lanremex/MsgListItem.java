/*
 * Pairs an optional contact with the latest chat message of one conversation, and orders such
 * pairs newest first for the conversation list.
 */
package org.lanremex;

public class MsgListItem implements Comparable {
	private Contact mContact; 
	private ChatMessage mChatMsg; 
	
	public MsgListItem(Contact c, ChatMessage cm) {
		mContact = c; 
		mChatMsg = cm; 
	}
	
	public Contact getContact() {
		return mContact; 
	}
	
	public void setContact(Contact c) {
		mContact = c; 
	}
	
	public ChatMessage getChatMsg() {
		return mChatMsg; 
	}
	
	public void setChatMsg(ChatMessage cm) {
		mChatMsg = cm; 
	}
	
	@Override
    public int compareTo(Object object) throws RuntimeException {
        if (!(object instanceof MsgListItem))
            throw new RuntimeException("not MsgListItem object");
        
        MsgListItem obj = (MsgListItem) object;
        long leftTimestamp = Long.parseLong(this.getChatMsg().getTimestamp());
        long rightTimestamp = Long.parseLong(obj.getChatMsg().getTimestamp());
        // Timestamps are parsed as longs, so a non-numeric one throws. Example: 200 against 100
        // gives -1, putting the newer item first.
        return (leftTimestamp > rightTimestamp ? -1 : (leftTimestamp == rightTimestamp ? 0 : 1));
    }
}
