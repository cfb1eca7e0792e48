/*
 * Holds one body-composition reading: a row of the "Weight" table through ActiveAndroid column
 * annotations, and a Parcelable passed between Android components. parse builds a record from a
 * hex packet and a height, stamping the current time and date and computing BMI. fix later fills a
 * missing date from the timestamp or the stored date text. Four lookup methods place bmi and
 * body_fat, split by a gender code, into one of eight bands to pick an enum, string ids or a
 * drawable. The private Parcel constructor and writeToParcel must keep one field order.
 */
package com.belsatec.weight.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.belsatec.weight.R;
import com.belsatec.weight.utils.ConvertUtils;
import com.belsatec.weight.utils.StringUtils;

import java.util.Locale;

@Table(name = "Weight")
public class Weight extends Result {

	/**
	 * Letters A to H match the eight bands tested in getBodyType, in the same order;
	 * BODY_TYPE_UNKNOWN covers any gender code other than 0 or 1 and any reading that no band
	 * accepts.
	 */
	public enum BodyType {
		BODY_TYPE_MALE_A,
		BODY_TYPE_MALE_B,
		BODY_TYPE_MALE_C,
		BODY_TYPE_MALE_D,
		BODY_TYPE_MALE_E,
		BODY_TYPE_MALE_F,
		BODY_TYPE_MALE_G,
		BODY_TYPE_MALE_H,
		BODY_TYPE_FEMALE_A,
		BODY_TYPE_FEMALE_B,
		BODY_TYPE_FEMALE_C,
		BODY_TYPE_FEMALE_D,
		BODY_TYPE_FEMALE_E,
		BODY_TYPE_FEMALE_F,
		BODY_TYPE_FEMALE_G,
		BODY_TYPE_FEMALE_H,
		BODY_TYPE_UNKNOWN
	}

	@Column(name = "id")
	private int id;
	@Column(name = "user_id")
	private int user_id;
	@Column(name = "weight")
	private float weight;
	@Column(name = "muscle")
	private float muscle;
	@Column(name = "bone")
	private float bone;
	@Column(name = "body_water")
	private float body_water;
	@Column(name = "body_fat")
	private float body_fat;
	@Column(name = "vfat")
	private int vfat;
	@Column(name = "hot")
	private int hot;
	@Column(name = "bmi")
	private float bmi;
	@Column(name = "created_at")
	private String created_at;

	/**
	 * May hold year, month and day marks, which getDateFormat rewrites in place before returning.
	 */
	@Column(name = "date_format")
	private String date_format;

	/**
	 * Filled from Date.getYyyyMMddDate, either by parse or, when still empty, by fix.
	 */
	@Column(name = "weight_date")
	private String weight_date;

	@Column(name = "timestamp")
	private long timestamp;

	/**
	 * A new record starts at 0 until setUploaded changes it.
	 */
	@Column(name = "_uploaded")
	private int _uploaded = 0;

	public Weight() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding a field means inserting
	 * it at the same position in both, or every later value is read into the wrong field.
	 */
	private Weight(Parcel in) {
		id = in.readInt();
		user_id = in.readInt();
		weight = in.readFloat();
		muscle = in.readFloat();
		bone = in.readFloat();
		body_water = in.readFloat();
		body_fat = in.readFloat();
		vfat = in.readInt();
		hot = in.readInt();
		bmi = in.readFloat();
		created_at = in.readString();
		date_format = in.readString();
		weight_date = in.readString();
		timestamp = in.readLong();
		_uploaded = in.readInt();
	}

	// Decodes a scale measurement packet given as hex; most values are sent in tenths.
	public static Weight parse(String dataBuffer, int height) {
		Weight weight = null;

		// Any exception is caught here and the method returns null: a null or non-hex buffer, or
		// fewer than 16 bytes (32 hex characters), since offsets up to 15 are read. Callers must
		// check for null.
		try {
			weight = new Weight();

			byte[] raw = ConvertUtils.hexStringToBytes(dataBuffer.toUpperCase());

			// Time and date come from the device clock when parsing, not from the packet.
			weight.setTimestamp(new Date().getUnixTimestamp());
			weight.setWeightDate(new Date().getYyyyMMddDate());

			// Bytes 0 to 3 are not read; measured fields start at offset 4.
			float kg = ConvertUtils.toInt(new byte[]{raw[4], raw[5]}); // weightByte
			kg *= 0.1F;
			weight.setWeight(kg);

			float fat = ConvertUtils.toInt(new byte[]{raw[6], raw[7]}); // fatByte
			fat *= 0.1F;
			weight.setBodyFat(fat);

			// Bone here and vfat below each take one byte; the other measurements take byte pairs.
			float bone = ConvertUtils.toInt(raw[8]);
			bone *= 0.1F;
			weight.setBone(bone);

			float muscle = ConvertUtils.toInt(new byte[]{raw[9], raw[10]});
			muscle *= 0.1F;
			weight.setMuscle(muscle);

			weight.setVfat(ConvertUtils.toInt(raw[11]));

			float water = ConvertUtils.toInt(new byte[]{raw[12], raw[13]});
			water *= 0.1F;
			weight.setBodyWater(water);

			// Stored as the raw two-byte integer with no scaling.
			weight.setHot(ConvertUtils.toInt(new byte[]{raw[14], raw[15]}));

			// height * height is done in int arithmetic, then divided by 10000 as a float, which
			// turns a square of centimeters into square meters. Example: height 170 gives 28900 /
			// 10000 = 2.89, and weight 65.0 gives a bmi of about 22.49. A height of 0 divides by
			// float zero, giving Infinity (NaN if weight is also 0) without an exception.
			float bmi = weight.getWeight() / (height * height / (float) 10000.0);
			weight.setBmi(bmi);
		} catch (Exception e) {
			e.printStackTrace();
			weight = null;
		}

		return weight;
	}

	/**
	 * Only acts when weight_date is empty. A positive timestamp supplies the date. Otherwise the
	 * text from getDateFormat is parsed to set both weight_date and timestamp, so date_format must
	 * then hold text Date.valueOf accepts.
	 */
	public void fix() {
		if (StringUtils.isEmpty(weight_date)) {
			if (timestamp > 0) {
				weight_date = (new Date(timestamp, true).getYyyyMMddDate());
			} else {
				Date date = Date.valueOf(getDateFormat());
				weight_date = (date.getYyyyMMddDate());
				timestamp = (date.getUnixTimestamp());
			}
		}
	}

	/**
	 * Checks run top to bottom through bmi bands (< 18.5, < 24, < 28, >= 28), and each band splits
	 * on a fat threshold: 28.0 for gender 0 and 20.0 for gender 1. Example: gender 0, bmi 22.5,
	 * body_fat 30 fails both 18.5 checks and returns FEMALE_C. A body_fat exactly equal to the
	 * threshold, or a NaN bmi, passes no check and ends at UNKNOWN.
	 */
	public BodyType getBodyType(int gender) {
		switch (gender) {
		case 0: // 성별이 여성이면.
			if (bmi < 18.5f && body_fat > 28.0f)
				return BodyType.BODY_TYPE_FEMALE_A;
			if (bmi < 18.5f && body_fat < 28.0f)
				return BodyType.BODY_TYPE_FEMALE_B;
			if (bmi < 24.0f && body_fat > 28.0f)
				return BodyType.BODY_TYPE_FEMALE_C;
			if (bmi < 24.0f && body_fat < 28.0f)
				return BodyType.BODY_TYPE_FEMALE_D;
			if (bmi < 28.0f && body_fat > 28.0f)
				return BodyType.BODY_TYPE_FEMALE_E;
			if (bmi < 28.0f && body_fat < 28.0f)
				return BodyType.BODY_TYPE_FEMALE_F;
			if (bmi >= 28.0f && body_fat > 28.0f)
				return BodyType.BODY_TYPE_FEMALE_G;
			if (bmi >= 28.0f && body_fat < 28.0f)
				return BodyType.BODY_TYPE_FEMALE_H;
			break;
		case 1:
			if (bmi < 18.5f && body_fat > 20.0f)
				return BodyType.BODY_TYPE_MALE_A;
			if (bmi < 18.5f && body_fat < 20.0f)
				return BodyType.BODY_TYPE_MALE_B;
			if (bmi < 24.0f && body_fat > 20.0f)
				return BodyType.BODY_TYPE_MALE_C;
			if (bmi < 24.0f && body_fat < 20.0f)
				return BodyType.BODY_TYPE_MALE_D;
			if (bmi < 28.0f && body_fat > 20.0f)
				return BodyType.BODY_TYPE_MALE_E;
			if (bmi < 28.0f && body_fat < 20.0f)
				return BodyType.BODY_TYPE_MALE_F;
			if (bmi >= 28.0f && body_fat > 20.0f)
				return BodyType.BODY_TYPE_MALE_G;
			if (bmi >= 28.0f && body_fat < 20.0f)
				return BodyType.BODY_TYPE_MALE_H;
			break;
		default:
			break;
		}
		return BodyType.BODY_TYPE_UNKNOWN;
	}

	/**
	 * Uses the same bands and thresholds as getBodyType, but both genders map to the same text
	 * ids. The four lookups must change together to stay consistent.
	 */
	public int getModelBmiTypeTextId(int gender) {
		switch (gender) {
		case 0: // 성별이 여성이면.
			if (bmi < 18.5f && body_fat > 28.0f)
				return R.string.hwi_model_text_a;
			if (bmi < 18.5f && body_fat < 28.0f)
				return R.string.hwi_model_text_b;
			if (bmi < 24.0f && body_fat > 28.0f)
				return R.string.hwi_model_text_c;
			if (bmi < 24.0f && body_fat < 28.0f)
				return R.string.hwi_model_text_d;
			if (bmi < 28.0f && body_fat > 28.0f)
				return R.string.hwi_model_text_e;
			if (bmi < 28.0f && body_fat < 28.0f)
				return R.string.hwi_model_text_f;
			if (bmi >= 28.0f && body_fat > 28.0f)
				return R.string.hwi_model_text_g;
			if (bmi >= 28.0f && body_fat < 28.0f)
				return R.string.hwi_model_text_h;
			break;
		case 1:
			if (bmi < 18.5f && body_fat > 20.0f)
				return R.string.hwi_model_text_a;
			if (bmi < 18.5f && body_fat < 20.0f)
				return R.string.hwi_model_text_b;
			if (bmi < 24.0f && body_fat > 20.0f)
				return R.string.hwi_model_text_c;
			if (bmi < 24.0f && body_fat < 20.0f)
				return R.string.hwi_model_text_d;
			if (bmi < 28.0f && body_fat > 20.0f)
				return R.string.hwi_model_text_e;
			if (bmi < 28.0f && body_fat < 20.0f)
				return R.string.hwi_model_text_f;
			if (bmi >= 28.0f && body_fat > 20.0f)
				return R.string.hwi_model_text_g;
			if (bmi >= 28.0f && body_fat < 20.0f)
				return R.string.hwi_model_text_h;
			break;
		default:
			break;
		}
		return R.string.hwi_model_text_unknown;
	}

	/**
	 * bmi < 18.5 here compares as double; 18.5 is exact in binary, so the result matches the float
	 * checks elsewhere.
	 */
	public int getModelTextId(int gender) {
		switch (gender) {
		case 0: // 성별이 여성이면.
			if (bmi < 18.5 && body_fat > 28.0f)
				return R.string.hwi_model_a;
			if (bmi < 18.5 && body_fat < 28.0f)
				return R.string.hwi_model_b;
			if (bmi < 24.0f && body_fat > 28.0f)
				return R.string.hwi_model_c;
			if (bmi < 24.0f && body_fat < 28.0f)
				return R.string.hwi_model_d;
			if (bmi < 28.0f && body_fat > 28.0f)
				return R.string.hwi_model_e;
			if (bmi < 28.0f && body_fat < 28.0f)
				return R.string.hwi_model_f;
			if (bmi >= 28.0f && body_fat > 28.0f)
				return R.string.hwi_model_g;
			if (bmi >= 28.0f && body_fat < 28.0f)
				return R.string.hwi_model_h;
			break;
		case 1:
			if (bmi < 18.5f && body_fat > 20.0f)
				return R.string.hwi_model_a;
			if (bmi < 18.5f && body_fat < 20.0f)
				return R.string.hwi_model_b;
			if (bmi < 24.0f && body_fat > 20.0f)
				return R.string.hwi_model_c;
			if (bmi < 24.0f && body_fat < 20.0f)
				return R.string.hwi_model_d;
			if (bmi < 28.0f && body_fat > 20.0f)
				return R.string.hwi_model_e;
			if (bmi < 28.0f && body_fat < 20.0f)
				return R.string.hwi_model_f;
			if (bmi >= 28.0f && body_fat > 20.0f)
				return R.string.hwi_model_g;
			if (bmi >= 28.0f && body_fat < 20.0f)
				return R.string.hwi_model_h;
			break;
		default:
			break;
		}
		return R.string.hwi_model_unknown;
	}

	/**
	 * Unlike the other lookups, the ids differ per gender, and anything unmatched returns the
	 * no-weight text.
	 */
	public int getModelDescId(int gender) {
		switch (gender) {
		case 0: // 성별이 여성이면.
			if (bmi < 18.5 && body_fat > 28.0f)
				return R.string.hwi_model_woman_a;
			if (bmi < 18.5 && body_fat < 28.0f)
				return R.string.hwi_model_woman_b;
			if (bmi < 24.0f && body_fat > 28.0f)
				return R.string.hwi_model_woman_c;
			if (bmi < 24.0f && body_fat < 28.0f)
				return R.string.hwi_model_woman_d;
			if (bmi < 28.0f && body_fat > 28.0f)
				return R.string.hwi_model_woman_e;
			if (bmi < 28.0f && body_fat < 28.0f)
				return R.string.hwi_model_woman_f;
			if (bmi >= 28.0f && body_fat > 28.0f)
				return R.string.hwi_model_woman_g;
			if (bmi >= 28.0f && body_fat < 28.0f)
				return R.string.hwi_model_woman_h;
			break;
		case 1:
			if (bmi < 18.5f && body_fat > 20.0f)
				return R.string.hwi_model_man_a;
			if (bmi < 18.5f && body_fat < 20.0f)
				return R.string.hwi_model_man_b;
			if (bmi < 24.0f && body_fat > 20.0f)
				return R.string.hwi_model_man_c;
			if (bmi < 24.0f && body_fat < 20.0f)
				return R.string.hwi_model_man_d;
			if (bmi < 28.0f && body_fat > 20.0f)
				return R.string.hwi_model_man_e;
			if (bmi < 28.0f && body_fat < 20.0f)
				return R.string.hwi_model_man_f;
			if (bmi >= 28.0f && body_fat > 20.0f)
				return R.string.hwi_model_man_g;
			if (bmi >= 28.0f && body_fat < 20.0f)
				return R.string.hwi_model_man_h;
			break;
		default:
			break;
		}
		return R.string.hwi_model_no_weight;
	}

	/**
	 * Unmatched input falls back to body_type_d, so it shows the same picture as band D.
	 */
	public int getModelImage(int sex) {
		switch (sex) {
		case 0: // 성별이 여성이면.
			if (bmi < 18.5 && body_fat > 28.0f)
				return R.drawable.body_type_a;
			if (bmi < 18.5 && body_fat < 28.0f)
				return R.drawable.body_type_b;
			if (bmi < 24.0f && body_fat > 28.0f)
				return R.drawable.body_type_c;
			if (bmi < 24.0f && body_fat < 28.0f)
				return R.drawable.body_type_d;
			if (bmi < 28.0f && body_fat > 28.0f)
				return R.drawable.body_type_e;
			if (bmi < 28.0f && body_fat < 28.0f)
				return R.drawable.body_type_f;
			if (bmi >= 28.0f && body_fat > 28.0f)
				return R.drawable.body_type_g;
			if (bmi >= 28.0f && body_fat < 28.0f)
				return R.drawable.body_type_h;
			break;
		case 1:
			if (bmi < 18.5f && body_fat > 20.0f)
				return R.drawable.body_type_a;
			if (bmi < 18.5f && body_fat < 20.0f)
				return R.drawable.body_type_b;
			if (bmi < 24.0f && body_fat > 20.0f)
				return R.drawable.body_type_c;
			if (bmi < 24.0f && body_fat < 20.0f)
				return R.drawable.body_type_d;
			if (bmi < 28.0f && body_fat > 20.0f)
				return R.drawable.body_type_e;
			if (bmi < 28.0f && body_fat < 20.0f)
				return R.drawable.body_type_f;
			if (bmi >= 28.0f && body_fat > 20.0f)
				return R.drawable.body_type_g;
			if (bmi >= 28.0f && body_fat < 20.0f)
				return R.drawable.body_type_h;
			break;
		default:
			break;
		}
		return R.drawable.body_type_d;
	}

	/**
	 * Formatting with Locale.US always uses '.' as the separator, so splitting on it yields the
	 * whole part. Example: 22.46 formats as "22.5", giving "22" here and ".5" from getBmiDecimal.
	 * Rounding happens before the split, so 9.96 gives "10" and ".0".
	 */
	public String getBmiSigned() {
		return String.format(Locale.US, "%1$.1f", bmi).split("\\.")[0];
	}

	/**
	 * Index 1 exists only when the formatted text has a point; NaN or Infinity print without one,
	 * and this line would then throw.
	 */
	public String getBmiDecimal() {
		return "." + String.format(Locale.US, "%1$.1f", bmi).split("\\.")[1];
	}

	public String getWeightSigned() {
		return String.format(Locale.US, "%1$.1f", weight).split("\\.")[0];
	}

	public String getWeightDecimal() {
		return "." + String.format(Locale.US, "%1$.1f", weight).split("\\.")[1];
	}

	public String getFatSigned() {
		return String.format(Locale.US, "%1$.1f", body_fat).split("\\.")[0];
	}

	public String getFatDecimal() {
		return "." + String.format(Locale.US, "%1$.1f", body_fat).split("\\.")[1];
	}

	public int getId() {
		return id;
	}

	public int getUserId() {
		return user_id;
	}

	public float getWeight() {
		return weight;
	}

	public float getMuscle() {
		return muscle;
	}

	public float getBone() {
		return bone;
	}

	public float getBodyWater() {
		return body_water;
	}

	public float getBodyFat() {
		return body_fat;
	}

	public int getVfat() {
		return vfat;
	}

	public int getHot() {
		return hot;
	}

	public float getBmi() {
		return bmi;
	}

	public String getCreated_at() {
		return created_at;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getUploaded() {
		return _uploaded;
	}

	public void setId(int _id) {
		id = _id;
	}

	public void setUserId(int _user_id) {
		user_id = _user_id;
	}

	public void setWeight(float _weight) {
		weight = _weight;
	}

	public void setMuscle(float _muscle) {
		muscle = _muscle;
	}

	public void setBone(float _bone) {
		bone = _bone;
	}

	public void setBodyWater(float _body_water) {
		body_water = _body_water;
	}

	public void setBodyFat(float _body_fat) {
		body_fat = _body_fat;
	}

	public void setVfat(int _vfat) {
		vfat = _vfat;
	}

	public void setHot(int _hot) {
		hot = _hot;
	}

	public void setBmi(float _bmi) {
		bmi = _bmi;
	}

	public void setCreatedAt(String _created_at) {
		created_at = _created_at;
	}

	public void setTimestamp(long _timestamp) {
		timestamp = _timestamp;
	}

	public void setUploaded(int uploaded) {
		_uploaded = uploaded;
	}

	/**
	 * When empty, the field is filled with a Unix timestamp string built from timestamp. The year
	 * and month marks are then replaced by hyphens and the day mark removed. The cleaned text is
	 * written back to the field, so later parcelling and fix see the rewritten value.
	 */
	public String getDateFormat() {
		if (StringUtils.isEmpty(date_format))
			date_format = String.valueOf((new Date(timestamp, true)).getUnixTimestamp());
		date_format = date_format.replace('年', '-');
		date_format = date_format.replace('月', '-');
		date_format = date_format.replace("日", "");
		return date_format;
	}

	public void setDateFormat(String date_format) {
		this.date_format = date_format;
	}

	public String getWeightDate() {
		return weight_date;
	}

	public void setWeightDate(String weightDate) {
		weight_date = weightDate;
	}

	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order here is the read order of the private Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(user_id);
		dest.writeFloat(weight);
		dest.writeFloat(muscle);
		dest.writeFloat(bone);
		dest.writeFloat(body_water);
		dest.writeFloat(body_fat);
		dest.writeInt(vfat);
		dest.writeInt(hot);
		dest.writeFloat(bmi);
		dest.writeString(created_at);
		dest.writeString(date_format);
		dest.writeString(weight_date);
		dest.writeLong(timestamp);
		dest.writeInt(_uploaded);
	}

	/**
	 * Android requires this static field to recreate Weight from a Parcel; it delegates to the
	 * private constructor.
	 */
	public static final Parcelable.Creator<Weight> CREATOR = new Parcelable.Creator<Weight>() {
		@Override
		public Weight createFromParcel(Parcel in) {
			return new Weight(in);
		}

		@Override
		public Weight[] newArray(int size) {
			return new Weight[size];
		}
	};
}
