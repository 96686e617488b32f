// Stand-in for the share SDK's WeChat callback activity (com.umeng.socialize.weixin.view.WXCallbackActivity),
// which no registry serves. Does nothing.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
