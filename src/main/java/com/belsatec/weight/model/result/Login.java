/*
 * Read-only reply of a sign-in, with the nested Auth wrapping only the session id string. Callers
 * reach that id as getAuth().getId(), which throws a NullPointerException if the reply carried no
 * auth object.
 */
package com.belsatec.weight.model.result;

/**
 * Body of a sign-in or family switch: the user, the session (auth.id is sent back as
 * authenticationId) and md5, the MD5 of the password.
 */
public class Login extends BaseModel {

	private static final long serialVersionUID = 3876101937552465063L;
	private User user;
	private Auth auth;
	private String md5;

	public User getUser() {
		return user;
	}

	public Auth getAuth() {
		return auth;
	}

	public String getMd5() {
		return md5;
	}

	public static class Auth extends BaseModel {

		private static final long serialVersionUID = -1578266380624530142L;
		private String id;

		public String getId() {
			return id;
		}
	}
}
