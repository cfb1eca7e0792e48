// Stand-in for the Umeng social share SDK's WeChat callback screen (com.umeng.socialize.weixin.view.WXCallbackActivity).
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

/** WeChat returns to this screen after a share; there is nothing to handle, so it just closes. */
public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Umeng's, passes no WeChat reply on.
        finish();
    }
}
