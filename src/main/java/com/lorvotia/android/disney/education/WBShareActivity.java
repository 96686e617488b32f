/*
 * Subclasses the imported share-callback activity without adding any members.
 */
package com.lorvotia.android.disney.education;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
