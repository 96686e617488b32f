/*
 * Holds one activity page's background file, its clickable and tip points, and its data folder.
 */
package com.lorvotia.android.disney.education.learning;

import com.lorvotia.android.common.ItemsPageView;

import java.io.File;
import java.util.List;

class ActivityPageItem {
	String bgFileName;
	List<ItemsPageView.PageItem> pageItems;
	File dataFolderPath;
}
