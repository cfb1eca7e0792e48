/*
 * A community post that is also a row of an ActiveAndroid table, so the same object is shown in
 * lists and cached on the device. Only fields marked @Column are stored. The picture list is not a
 * column, so it round-trips through the attachments string by way of fix(). Like state and like
 * count have setters so a screen can update a cached post in place.
 */
package com.belsatec.weight.model.result;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.belsatec.weight.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

/**
 * A post of the community, cached in the Dynamic table. topicId names the post for comments and
 * deletion, postId for likes. isLiked is 0/1, createTime in epoch ms, photo a path on the server.
 * The pictures (attachment) are stored as JSON in the column attachments, see fix().
 */
@Table(name = "Dynamic")
public class Dynamic extends Model implements Serializable {

	private static final long serialVersionUID = 1964587381742635016L;

	@Column(name = "topicId")
	private int topicId;

	@Column(name = "postId")
	private int postId;

	@Column(name = "postTypeId")
	private int postTypeId;

	@Column(name = "typeName")
	private String typeName;

	@Column(name = "contentText")
	private String contentText;

	@Column(name = "createTime")
	private long createTime;

	@Column(name = "createrId")
	private int createrId;

	@Column(name = "nickname")
	private String nickname;

	@Column(name = "photo")
	private String photo;

	@Column(name = "isLiked")
	private int isLiked;

	@Column(name = "likeCount")
	private int likeCount;

	@Column(name = "replyCount")
	private int replyCount;

	@Column(name = "attachments")
	private String attachments;

	/**
	 * Not a column, so it is lost on save unless fix() has first copied it into attachments, and
	 * it is null after a load until fix() is called again.
	 */
	private List<Attachment> attachment;

	/**
	 * Brings the pictures and their stored JSON in step: a post from the server writes its
	 * pictures to the column, a post read from the table gets them back from it.
	 */
	public void fix() {
		// The in-memory list wins: if both are set, the stored JSON is overwritten rather than
		// read. Server data therefore needs fix() before save(), and a loaded row needs fix()
		// before getAttachment().
		if (attachment != null) {
			attachments = new Gson().toJson(attachment);
		} else if (!StringUtils.isEmpty(attachments)) {
			attachment = new Gson().fromJson(attachments, new TypeToken<List<Attachment>>() {
			}.getType());
		}
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public int getPostId() {
		return postId;
	}

	public int getPostTypeId() {
		return postTypeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getContentText() {
		return contentText;
	}

	public long getCreateTime() {
		return createTime;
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

	public int getIsLiked() {
		return isLiked;
	}

	public void setIsLiked(int isLiked) {
		this.isLiked = isLiked;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public List<Attachment> getAttachment() {
		return attachment;
	}
}
