/*
 * Plain holder for one conversation row: its id, the two usernames, creation and last-message
 * timestamps, and integer flags for deletion and unread count; isDeleted treats any non-zero
 * deleted value as true.
 */
package com.sytara.jrodrigo.whatschat;

public class Conversation{
	public long id;
	public String sender;
	public String receiver;
	public long createdAt;
	public int deleted;
	public int unreaded;
	public long lastmessageAt;
	
	public Conversation(long id, String sender, String receiver, long date, int deleted, int unreaded, long lastmessageAt) {
		super();
		this.id = id;
		this.sender = sender;
		this.receiver = receiver;
		this.createdAt = date;
		this.deleted = deleted;
		this.unreaded = unreaded;
		this.lastmessageAt = lastmessageAt;
	}
	
	public boolean isDeleted(){
		return deleted != 0;
	}
	

	
}
