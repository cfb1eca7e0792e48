/*
 * Subclasses the Umeng WXCallbackActivity without changes, inheriting all its behavior.
 */
package com.belsatec.weight.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
