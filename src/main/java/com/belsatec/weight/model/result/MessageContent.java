/*
 * Read-only value for one leave-word message. Both photos travel with every message, so a row can
 * be drawn for either side without looking up the other user. The class has no setters and derives
 * nothing from its fields.
 */
package com.belsatec.weight.model.result;

/**
 * A leave-word message: sender (user id) and from (nickname), content, createTime in epoch ms,
 * the photos of both sides, and author, from which the chat screen picks the row layout and photo.
 */
public class MessageContent extends BaseModel {

	private static final long serialVersionUID = -3818906283888128147L;
	private int sender;
	private String from;
	private String content;
	private long createTime;
	private String senderPhoto;
	private String accepterPhoto;
	private int author;

	public int getSender() {
		return sender;
	}

	public String getFrom() {
		return from;
	}

	public String getContent() {
		return content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getSenderPhoto() {
		return senderPhoto;
	}

	public String getAccepterPhoto() {
		return accepterPhoto;
	}

	public int getAuthor() {
		return author;
	}
}
