/*
 * Nutritionist profile that is both a cached ActiveAndroid row and a Serializable value that can
 * be handed between screens. Profile fields are columns with getters only, so they are set when
 * the object is built or loaded. The two flags without @Column are its only mutable state, and
 * they come back false on every reload from the table, so they must be set again after loading.
 */
package com.belsatec.weight.model.result;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

/**
 * A nutritionist, cached in the Nutritionist table. online: 1 online, 0 offline; photo is a path on
 * the server; phone the number to dial. followed and myNutritionist are set on the client and are
 * not stored.
 */
@Table(name = "Nutritionist")
public class Nutritionist extends Model implements Serializable {

	private static final long serialVersionUID = -4969417213283645719L;

	@Column(name = "userId")
	private int userId;

	@Column(name = "username")
	private String username;

	@Column(name = "name")
	private String name;

	@Column(name = "title")
	private String title;

	@Column(name = "age")
	private int age;

	@Column(name = "profile")
	private String profile;

	@Column(name = "experience")
	private String experience;

	@Column(name = "star")
	private float star;

	@Column(name = "photo")
	private String photo;

	@Column(name = "online")
	private int online;

	@Column(name = "phone")
	private String phone;

	/**
	 * ActiveAndroid ignores these plain fields, but they are not transient, so Java serialization
	 * still writes them and a copy passed in an intent keeps them.
	 */
	private boolean followed;
	private boolean myNutritionist;

	public int getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public int getAge() {
		return age;
	}

	public String getProfile() {
		return profile;
	}

	public String getExperience() {
		return experience;
	}

	public float getStar() {
		return star;
	}

	public String getPhoto() {
		return photo;
	}

	public int getOnline() {
		return online;
	}

	public String getPhone() {
		return phone;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	public boolean isMyNutritionist() {
		return myNutritionist;
	}

	public void setMyNutritionist(boolean myNutritionist) {
		this.myNutritionist = myNutritionist;
	}
}
