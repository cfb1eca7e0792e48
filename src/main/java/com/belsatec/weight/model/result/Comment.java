/*
 * Read-only value for a single comment under a post. It carries the author's id, nickname and
 * photo, the text and, when it is a reply, the id and nickname of the user answered. There are no
 * setters, so its values come only from how the object is built.
 */
package com.belsatec.weight.model.result;

/**
 * A comment on a post; replyUserId is 0 when it answers no other comment. createTime in epoch ms.
 */
public class Comment extends BaseModel {

	private static final long serialVersionUID = -634972004225848656L;
	private int postId;
	private int createrId;
	private String nickname;
	private String photo;
	private String contentText;
	private long createTime;
	private int replyUserId;
	private String replyNickname;

	public int getPostId() {
		return postId;
	}

	public int getCreaterId() {
		return createrId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPhoto() {
		return photo;
	}

	public String getContentText() {
		return contentText;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getReplyUserId() {
		return replyUserId;
	}

	public String getReplyNickname() {
		return replyNickname;
	}
}
