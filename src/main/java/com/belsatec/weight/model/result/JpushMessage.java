/*
 * ActiveAndroid row for one push notification. Setters fill the push kind, content type, text,
 * JSON extra and time before saving. Getters expose only the text, extra and time, so push_type
 * and type can be reached afterwards only through the table columns.
 */
package com.belsatec.weight.model.result;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A received push message kept in the JpushMessage table: type is the content type ("0" system,
 * "1" comment, "4" user message, ...), extra_msg its JSON extra, timestamp in epoch ms, _readed 0
 * until the matching list was opened.
 */
@Table(name = "JpushMessage")
public class JpushMessage extends Model {

	@Column(name = "push_type")
	private int push_type;

	@Column(name = "type")
	private String type;

	@Column(name = "msg")
	private String msg;

	@Column(name = "extra_msg")
	private String extra_msg;

	@Column(name = "timestamp")
	private long timestamp;

	/**
	 * Starts at 0 for every new row and has no setter here, so it changes only through the table.
	 */
	@Column(name = "_readed")
	private int _readed = 0;

	public void setPush_type(int push_type) {
		this.push_type = push_type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getExtra_msg() {
		return extra_msg;
	}

	public void setExtra_msg(String extra_msg) {
		this.extra_msg = extra_msg;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
