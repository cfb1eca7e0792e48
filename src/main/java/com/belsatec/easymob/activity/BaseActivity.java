/*
 * Base activity that reports every resume to the EMChatManager singleton, after the platform's own
 * onResume.
 */
package com.belsatec.easymob.activity;

import android.app.Activity;

import com.easemob.chat.EMChatManager;

public class BaseActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        EMChatManager.getInstance().activityResumed();
    }

}
