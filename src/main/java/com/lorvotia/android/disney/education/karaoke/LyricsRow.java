package com.lorvotia.android.disney.education.karaoke;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LyricsRow {
	String text; //保存每句中的歌词
	int beginAtMS;//该句歌词的开始毫秒
	int durationMS;//该句歌词的持续毫秒
	public int endAt() {
		return beginAtMS + durationMS;
	}
	
	/**
	 * Reads lines shaped like "[mm:ss.xx]text<mm:ss.xx>"; lines not ending in '>' or lacking '<'
	 * are skipped. A malformed time throws an unchecked exception that escapes; an IOException
	 * ends reading and keeps the rows parsed so far. The file is closed either way.
	 */
	public static List<LyricsRow> loadLyricsFromFile(Activity activity, File file) {
		List<LyricsRow> rows = new ArrayList<LyricsRow>();
		try (InputStream in = new FileInputStream(file)) {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.endsWith(">") == false)
					continue;
				if (line.indexOf("<") < 0)
					continue;
				//获取开始时间
				int index0 = line.indexOf("]");
				String[] cs = line.substring(1, index0).split(":");
				int m = Integer.parseInt(cs[0]);
				float s = Float.parseFloat(cs[1]);
				// Minutes and fractional seconds to milliseconds, e.g. "01:02.5" gives (60 + 2.5)
				// * 1000 = 62500.
				int ms = (int) ((m * 60 + s) * 1000);
				LyricsRow row = new LyricsRow();
				row.beginAtMS = ms;
				
				//获取中间歌词
				int index1 = line.indexOf("<"); 
				row.text = line.substring(index0 + 1, index1);
				
				//获取结束时间，计算持续时间
				cs = line.substring(index1 + 1, line.length() - 1).split(":");
				m = Integer.parseInt(cs[0]);
				s = Float.parseFloat(cs[1]);
				ms = (int) ((m * 60 + s) * 1000);
				// Duration is end minus begin, so an end time earlier than the start gives a
				// negative value.
				row.durationMS = ms - row.beginAtMS;
				
				rows.add(row);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rows;
	}
}
