/*
 * Checks a four-digit binding code for the device passed in the extras. Each of the four boxes
 * holds one digit. Typing moves focus forward and emptying a box moves it back. Focusing a box
 * clears the boxes after it, so the code is always entered left to right. Confirming joins the
 * four digits and compares them with the device's code. A match saves the device in AppConfig and
 * posts ShadowEvent(100, -1). Leaving by back posts ShadowEvent(100, 0) instead, so listeners
 * learn the result either way.
 */
package com.belsatec.weight.ui.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.ShadowEvent;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import me.wellevex.shadow.Shadow;

public class BindingActivity extends BaseActivity implements View.OnClickListener,
        TextWatcher, View.OnFocusChangeListener {
    private final String TAG = getClass().getSimpleName();

    private EditText code_1;
    private EditText code_2;
    private EditText code_3;
    private EditText code_4;
    private Button sure;

    /**
     * Set from the extras in initData. onClick reads its code, so it must be present before the
     * user confirms.
     */
    private Shadow.Device device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding);
        initView();
        initData();
    }

    public void initView() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        code_1 = (EditText) findViewById(R.id.code_1);
        code_2 = (EditText) findViewById(R.id.code_2);
        code_3 = (EditText) findViewById(R.id.code_3);
        code_4 = (EditText) findViewById(R.id.code_4);

        sure = (Button) findViewById(R.id.sure);

        code_1.setFocusable(true);
        code_1.requestFocus();

        code_1.addTextChangedListener(this);
        code_2.addTextChangedListener(this);
        code_3.addTextChangedListener(this);
        code_4.addTextChangedListener(this);

        code_1.setOnFocusChangeListener(this);
        code_2.setOnFocusChangeListener(this);
        code_3.setOnFocusChangeListener(this);
        code_4.setOnFocusChangeListener(this);

        sure.setOnClickListener(this);
    }

    public void initData() {
        device = getExtraObj1(Shadow.Device.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through onBackPressed so the cancel event is posted just as with
        // the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Tells listeners that binding was abandoned, with 0 as the second value, unlike the -1
        // sent on success.
        EventBus.getDefault().post(new ShadowEvent(100, 0));
        finish();
    }

    @Override
    public void onClick(View v) {
        String digit1 = code_1.getText().toString();
        String digit2 = code_2.getText().toString();
        String digit3 = code_3.getText().toString();
        String digit4 = code_4.getText().toString();
        // The digits are joined in box order. For example, boxes 1, 2, 3, 4 give "1234", which
        // must equal the device code exactly, length included.
        if (!device.getCode().equals(digit1 + digit2 + digit3 + digit4)) {
            UI.MsgBox.show(this, R.string.msg_bind_code_error);
        } else {
            // The device is saved before the success event is posted, so listeners can read it
            // from AppConfig.
            AppConfig.setShadowDevice(device);
            UI.makeToast(this, R.string.msg_bind_code_success);

            EventBus.getDefault().post(new ShadowEvent(100, -1));

            // Hides the keyboard before closing, since one of the boxes still has focus.
            UI.hideSoftInput(this);
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 自动跳入下一个
        if (code_1.isFocused()) {
            if (!StringUtils.isEmpty(code_1.getText())) {
                code_2.setFocusable(true);
                code_2.requestFocus();
            }
        } else if (code_2.isFocused()) {
            if (StringUtils.isEmpty(code_2.getText())) {
                code_1.setFocusable(true);
                code_1.requestFocus();
            } else {
                code_3.setFocusable(true);
                code_3.requestFocus();
            }
        } else if (code_3.isFocused()) {
            if (StringUtils.isEmpty(code_3.getText())) {
                code_2.setFocusable(true);
                code_2.requestFocus();
            } else {
                code_4.setFocusable(true);
                code_4.requestFocus();
            }
        } else if (code_4.isFocused()) {
            if (StringUtils.isEmpty(code_4.getText())) {
                code_3.setFocusable(true);
                code_3.requestFocus();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When delete is pressed in a box that is already empty, focus moves one box back, and box
        // 1 stays where it is. For every delete key the method returns false rather than calling
        // super.
        if (keyCode == KeyEvent.KEYCODE_DEL) {

            if (code_1.isFocused() && StringUtils.isEmpty(code_1.getText())) {
                code_1.setFocusable(true);
                code_1.requestFocus();
            } else if (code_2.isFocused() && StringUtils.isEmpty(code_2.getText())) {
                code_1.setFocusable(true);
                code_1.requestFocus();
            } else if (code_3.isFocused() && StringUtils.isEmpty(code_3.getText())) {
                code_2.setFocusable(true);
                code_2.requestFocus();
            } else if (code_4.isFocused() && StringUtils.isEmpty(code_4.getText())) {
                code_3.setFocusable(true);
                code_3.requestFocus();
            }

            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.code_1:
                if (hasFocus) {
                    code_2.getEditableText().clear();
                    code_3.getEditableText().clear();
                    code_4.getEditableText().clear();
                }
                break;
            case R.id.code_2:
                if (hasFocus) {
                    code_3.getEditableText().clear();
                    code_4.getEditableText().clear();
                }
                break;
            case R.id.code_3:
                if (hasFocus) {
                    code_4.getEditableText().clear();
                }
                break;
        }
    }
}
