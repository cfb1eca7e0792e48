/*
 * Base for result models. toJson serializes the runtime object's fields with a Gson whose
 * TableInfo adapter returns null, so a TableInfo-typed field adds no contents to the JSON.
 */
package com.belsatec.weight.model.result;

import com.activeandroid.TableInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;

public class BaseModel implements Serializable {
	
	private static final long serialVersionUID = 2443907737214752227L;

	/**
	 * Builds a new Gson on every call. gson.toJson(this) uses getClass(), so a subclass's own
	 * fields are included.
	 */
	public String toJson(){
		GsonBuilder gsonBuilder = new GsonBuilder();  
        gsonBuilder.registerTypeAdapter(TableInfo.class, new JsonSerializer<TableInfo>() {

			@Override
			public JsonElement serialize(TableInfo src, Type typeOfSrc,
					JsonSerializationContext context) {
				return null;
			}
        	
        });//添加一个字段的json转换实现类  
        Gson gson = gsonBuilder.create();  
        return gson.toJson(this);
	}

}
