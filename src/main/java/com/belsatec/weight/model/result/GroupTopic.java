/*
 * Tree node of post types. childrenType holds nodes of the same class, so a group and its topics
 * share one shape and the list can nest. Only the id and the name can be changed after creation.
 */
package com.belsatec.weight.model.result;

import java.util.List;

/**
 * A group of topics (post types): its own typeId/typeName and the topics under it.
 */
public class GroupTopic extends BaseModel {

	private static final long serialVersionUID = -4177040240304261550L;
	private int typeId;
	private String typeName;
	private List<GroupTopic> childrenType;

	public int getTypeId() {
		return typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public List<GroupTopic> getChildrenType() {
		return childrenType;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
}
