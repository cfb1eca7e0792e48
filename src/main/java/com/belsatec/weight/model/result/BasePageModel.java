/*
 * items starts as an empty list, so getItems is not null when the reply has no items key; Gson
 * replaces it otherwise.
 */
package com.belsatec.weight.model.result;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged list, {"items":[...]}; an empty page ends the paging.
 */
public class BasePageModel<T> extends BaseModel {

	private static final long serialVersionUID = -6094387215386405911L;
	private List<T> items = new ArrayList<T>();

	public List<T> getItems() {
		return items;
	}
}
