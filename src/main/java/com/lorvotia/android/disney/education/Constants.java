package com.lorvotia.android.disney.education;

/**
 * colors has seven entries, so a course index must be 0 to 6.
 */
public class Constants {
	/**
	 * Badge colours (RRGGBB), one per course F1, F2, F3, S1..S4; white text stays readable on each.
	 */
	public static String[] colors = {"E43B31", "E67E00", "3D9A2B", "0B86C8", "8A4FB0", "D0246F", "128F8B"};
}
