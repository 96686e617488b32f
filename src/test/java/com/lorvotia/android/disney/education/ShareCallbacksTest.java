/*
 * Checks that the manifest declares both share callback activities under the app's package and
 * that each starts as a subclass of the social SDK's callback activity.
 */
package com.lorvotia.android.disney.education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.lorvotia.android.disney.education.wxapi.WXEntryActivity;
import com.umeng.socialize.media.WBShareCallBackActivity;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShareCallbacksTest extends AppDriver {

	@Test
	public void shareCallbacksAreDeclaredAndStart() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		String pkg = "com.lorvotia.android.disney.education";
		// getActivityInfo throws NameNotFoundException when the component is not declared, which
		// fails the test.
		assertEquals(pkg + ".WBShareActivity", pm.getActivityInfo(new ComponentName(pkg, WBShareActivity.class.getName()), 0).name);
		assertEquals(pkg + ".wxapi.WXEntryActivity", pm.getActivityInfo(new ComponentName(pkg, WXEntryActivity.class.getName()), 0).name);
		assertTrue(start(WBShareActivity.class) instanceof WBShareCallBackActivity);
		assertTrue(start(WXEntryActivity.class) instanceof WXCallbackActivity);
	}
}
