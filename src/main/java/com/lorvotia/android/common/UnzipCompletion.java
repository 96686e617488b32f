package com.lorvotia.android.common;

import java.io.File;

/**
 * Called (on a worker thread) by Util.copyAndUnzipToTmpFolder when the zip is unzipped.
 */
public interface UnzipCompletion {
	/**
	 * unzippedFolder is the folder holding the zip's contents, or null when unzipping failed.
	 */
	void onZipFileCopiedAndUnziped(File srcZip, File unzippedFolder);
}
