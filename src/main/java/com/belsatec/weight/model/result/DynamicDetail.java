/*
 * Pairs one Dynamic post with a BasePageModel page of Comment entries. It has only plain
 * accessors, and both values are serialized through BaseModel.toJson.
 */
package com.belsatec.weight.model.result;

public class DynamicDetail extends BaseModel{

	private static final long serialVersionUID = -8768516266628354915L;
	private Dynamic topicPost;
	private BasePageModel<Comment> postList;
	public Dynamic getTopicPost() {
		return topicPost;
	}
	public void setTopicPost(Dynamic topicPost) {
		this.topicPost = topicPost;
	}
	public BasePageModel<Comment> getPostList() {
		return postList;
	}
	public void setPostList(BasePageModel<Comment> postList) {
		this.postList = postList;
	}
	
}
