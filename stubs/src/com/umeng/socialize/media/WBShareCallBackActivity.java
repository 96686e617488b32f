// Stand-in for the share SDK's Weibo callback activity (com.umeng.socialize.media.WBShareCallBackActivity),
// which no registry serves. Does nothing.
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
