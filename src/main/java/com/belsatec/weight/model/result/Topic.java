/*
 * Mutable post type with two fields. Unlike GroupTopic it has no children, so it stands for a
 * single type, and its setters allow one to be built by hand.
 */
package com.belsatec.weight.model.result;

/**
 * A topic (post type) a post can be filed under.
 */
public class Topic extends BaseModel {

	private static final long serialVersionUID = 1707882740434932669L;
	private int typeId;
	private String typeName;

	public int getTypeId() {
		return typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
}
