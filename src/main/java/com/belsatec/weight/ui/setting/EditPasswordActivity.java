/*
 * Lets the user change their password. The submit button runs changePassword, which checks the
 * three fields in a fixed order and stops at the first problem with a message and focus on that
 * field. Once every check passes, the old and new passwords go to AppData.password. The screen
 * closes only when the server reports success, and otherwise it shows the server's message or the
 * error.
 */
package com.belsatec.weight.ui.setting;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditPasswordActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();
    private EditText old_password;
    private EditText new_password;
    private EditText confirm_password;

    private ProgressDialog progress;

    private Button btn_submit;
    private ImageView iv_back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);

        old_password = (EditText) findViewById(R.id.old_password);
        new_password = (EditText) findViewById(R.id.new_password);
        confirm_password = (EditText) findViewById(R.id.confirm_password);
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.msg_edit_password_ing));
        progress.setCancelable(false);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    /**
     * The checks run in order: old not empty, new not empty, new at least 6 characters, confirm
     * not empty, confirm equal to new. For example, a new password of "abc12" (5 characters) is
     * rejected, while "abc123" passes that check. Returning true only means the request was sent,
     * not that the password changed.
     */
    public boolean changePassword() {
        if (StringUtils.isEmpty(old_password.getText())) {
            UI.MsgBox.show(this, R.string.msg_edit_password_old_empty);
            UI.focus(old_password);
            return false;
        }
        if (StringUtils.isEmpty(new_password.getText())) {
            UI.MsgBox.show(this, R.string.msg_edit_password_new_empty);
            UI.focus(new_password);
            return false;
        }
        // The length check counts characters after the empty check, so a blank new password gets
        // the "empty" message rather than the "too short" one.
        if (new_password.getText().length() < 6) {
            UI.MsgBox.show(this, R.string.msg_signup_pwd_no_length);
            new_password.setFocusable(true);
            new_password.requestFocus();
            return false;
        }
        if (StringUtils.isEmpty(confirm_password.getText())) {
            UI.MsgBox.show(this, R.string.msg_edit_password_confirm_empty);
            UI.focus(confirm_password);
            return false;
        }
        // The two texts are compared as strings, so case and spaces must match exactly.
        if (!new_password.getText().toString().equals(confirm_password.getText().toString())) {
            UI.MsgBox.show(this, R.string.msg_edit_password_confirm_not);
            UI.focus(confirm_password);
            return false;
        }

        String old_pwd = old_password.getText().toString();
        String new_pwd = new_password.getText().toString();
        AppData.password(old_pwd, new_pwd, new Callback<Result>() {
            @Override
            public void success(Result result, Response response) {
                // A response can arrive without error yet still be refused. In that case the
                // server's error message is shown and the screen stays open so the user can try
                // again.
                if (result.isSuccess()) {
                    UI.makeToast(EditPasswordActivity.this, R.string.msg_edit_password_success);
                    finish();
                } else {
                    UI.makeToast(EditPasswordActivity.this, result.getErrorMsg());
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                UI.error(EditPasswordActivity.this, retrofitError);
            }
        });

        return true;
    }
}
