/*
 * Gson fills filePath from the reply, and getFilePath is its only accessor.
 */
package com.belsatec.weight.model.result;

/**
 * A picture of a post: filePath is a path on the server.
 */
public class Attachment extends BaseModel {

	private static final long serialVersionUID = 3376919224308496218L;
	private String filePath;

	public String getFilePath() {
		return filePath;
	}
}
