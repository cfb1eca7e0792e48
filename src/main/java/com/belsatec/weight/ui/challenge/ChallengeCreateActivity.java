/*
 * Collects a challenge name, start date, challenge type and chosen friends, then submits them as a
 * new challenge invitation. The start date and the type are kept as tags on their buttons.
 * initData seeds them with tomorrow and 7, the date picker and the type dialog overwrite them, and
 * submit reads them back. Friends come back from SelectFriendActivity through onActivityResult as
 * a comma-separated string kept in a field. After a successful submit, an UpdateUiEvent for the
 * challenge page is posted on the default EventBus and the screen closes.
 */
package com.belsatec.weight.ui.challenge;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChallengeCreateActivity extends BaseActivity implements View.OnClickListener ,DatePickerDialog.OnDateSetListener {
	private final String TAG = getClass().getSimpleName();
	private ProgressDialog progress;
	private ImageView iv_back;
	private Button btn_create;

	private EditText challengeName;
	private Button startTime;
	private Button challengeType;
	private Button challenger;

	/**
	 * Comma-separated friend list returned by the selection screen; it stays null until a
	 * selection comes back, and submit rejects it while it is empty.
	 */
	private String friends;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge_create);
		initView();
		initData();
	}

	private void initView() {
		challengeName = (EditText) findViewById(R.id.challengeName);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		startTime=(Button) findViewById(R.id.startTime);
		startTime.setOnClickListener(this);
		
		challengeType=(Button) findViewById(R.id.challengeType);
		challengeType.setOnClickListener(this);
		challenger = (Button) findViewById(R.id.challenger);
		challenger.setOnClickListener(this);
		btn_create = (Button) findViewById(R.id.btn_create);
		btn_create.setOnClickListener(this);
		progress = new ProgressDialog(this);
		progress.setMessage("正在提交挑战数据...");
		progress.setCancelable(false);

	}

	/**
	 * Seeds the defaults so that submit has tags to read even if the user never opens the picker
	 * or the type dialog; the button texts are left as the layout sets them.
	 */
	private void initData() {
		Date tomorrow= new Date();
		tomorrow.addDay(1);
		// The tag holds the date string from getYyyyMMddDate, which submit and the friend screen
		// cast back to String.
		startTime.setTag(tomorrow.getYyyyMMddDate());
		// This tag must be an Integer, because submit and the friend-selection intent cast it with
		// (Integer).
		challengeType.setTag(7);
	}
	
	/**
	 * 提交数据
	 */
	private void submit() {
		// validate
		String challengeNameStr = this.challengeName.getText().toString();
		// Both checks return before the progress dialog is shown, so a failed validation never
		// leaves a dialog open.
		if (StringUtils.isEmpty(challengeNameStr)) {
			UI.MsgBox.show(this, "名称不能为空");
			return;
		}
		if (StringUtils.isEmpty(friends)) {
			UI.MsgBox.show(this, "必须选择好友");
			return;
		}

		progress.show();
		// Sends the name, a fixed 0, the type tag, the start-date string parsed back into a
		// timestamp, the friends string and a fixed message.
		AppData.put_challenge(challengeNameStr, 0,(Integer)challengeType.getTag(),
				Date.valueOf((String)startTime.getTag()).getTimestamp(), friends, "邀请",
				new Callback<Result<String>>() {

					@Override
					public void failure(RetrofitError error) {
						// The dialog is not cancelable, so each callback must dismiss it or the
						// screen stays blocked.
						if (progress != null) {
							progress.dismiss();
						}
						UI.error(ChallengeCreateActivity.this, error);
					}

					@Override
					public void success(Result<String> result,
							Response response) {
						if (progress != null) {
							progress.dismiss();
						}
						// Only a successful result notifies other screens and closes this one; a
						// failed result shows the server message and keeps the form for another
						// try.
						if (result.isSuccess()) {
							UI.makeToast(ChallengeCreateActivity.this, "邀请成功");
							EventBus.getDefault().post(new UpdateUiEvent(UpdateUiEvent.Page.Challenge));
						
							finish();

						} else {
							UI.makeToast(ChallengeCreateActivity.this,
									result.getErrorMsg());
						}
					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 605 matches the request code used when onClick starts SelectFriendActivity; a cancelled
		// result keeps the previous selection.
		case 605:
			if (RESULT_OK == resultCode) {
				friends = (String) data.getSerializableExtra("data");
				// The count is the number of comma-separated entries, e.g. "12,34,56" shows 3
				// friends.
				challenger.setText(String.format("已选择%d位朋友", friends.split(",").length));
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_create:
			submit();
			break;
		case R.id.challengeType:
		
			new TypeDiaglog(this).show();
		    break;
		case R.id.startTime:
			// DatePickerDialog takes a zero-based month while Date's month is one higher, hence
			// the -1. minDate is tomorrow's timestamp, parsed back from its string form, so today
			// and earlier days cannot be picked.
			Date tomorrow= new Date().addDay(1);
			DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, tomorrow.getYear(), tomorrow.getMonth()-1, tomorrow.getDay());
			DatePicker datePicker = datePickerDialog.getDatePicker();
			datePicker.setMinDate(Date.valueOf(tomorrow.getYyyyMMddDate()).getTimestamp());
			datePickerDialog.show();
		    break;
		case R.id.challenger:
			Intent intent = new Intent(this, SelectFriendActivity.class);
			// Passes the current date, type and previous selection to the friend screen; friends
			// may be null on the first visit.
			intent.putExtra("extra_obj1", (String) startTime.getTag());
			intent.putExtra("extra_obj2", (Integer)challengeType.getTag());
			intent.putExtra("extra_obj3", friends);
			
			startActivityForResult(intent, 605);
			break;

		}
	}
	/**
	 * List dialog for the challenge type. A tapped position indexes both the label array and the
	 * value array, so the two arrays must keep the same order and length.
	 */
	public class TypeDiaglog implements DialogInterface.OnClickListener{

		private Context mContext;
		private AlertDialog mDialog;
		
		public TypeDiaglog(Context context){
			mContext = context;
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle("选择挑战模式");
			// The positive button only closes the dialog; the choice is applied as soon as an item
			// is tapped.
			b.setPositiveButton(R.string.sure, null);
			b.setItems( R.array.challengetype, this);
			mDialog = b.create();
			
			
		}
		public void show(){
			mDialog.show();
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Resources res= mContext.getResources();
			String[] items= res.getStringArray(R.array.challengetype);
			String[] values=res.getStringArray(R.array.challengetype_values);
			// Integer.valueOf keeps the tag an Integer for the later casts.
			ChallengeCreateActivity.this.challengeType.setTag(Integer.valueOf(values[which]));
			ChallengeCreateActivity.this.challengeType.setText(items[which]);
			
		
			
		}
		
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The picker's month is zero-based; adding 1 gives the one-based month that Date takes,
		// e.g. March arrives as 2 and is stored as 3.
		Date picked = new Date(year, monthOfYear+1, dayOfMonth);
		String ymd=picked.getYyyyMMddDate();
		startTime.setText(ymd);
		// The tag, not the text, is what submit and the friend screen read.
		startTime.setTag(ymd);
	}


}
