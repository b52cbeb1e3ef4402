/*
 * Holds one chat message as plain public fields: the sender's and receiver's names, the text, a
 * time in milliseconds and the local conversation's id.
 */
package com.sytara.jrodrigo.whatschat;

import java.util.Date;

public class Message{
	public String senderId;
	public String receiverId;
	public String message;
	public long date;
	public long conversation_id;
	
	/**
	 * A date of 0 stands for the time of creation, so a message being sent gets the current time.
	 */
	public Message(String senderId, String receiverId, String message, long date, long conversationId) {
		super();
		this.senderId = senderId;
		this.receiverId = receiverId;
		this.message = message;
		this.date = date != 0 ? date : new Date().getTime();
		this.conversation_id = conversationId;
	}
}
