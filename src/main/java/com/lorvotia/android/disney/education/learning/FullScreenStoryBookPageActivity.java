/*
 * Displays one storybook page full screen in an ItemsPageView, configured only from intent extras:
 * a background image path, the index of the item clicked before opening, and a JSON array of
 * tappable items with positions and audio files. On pause it drops the exit animation and
 * broadcasts a "mute" action to any registered receiver.
 */
package com.lorvotia.android.disney.education.learning;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;

import com.lorvotia.android.common.CommonActivity;
import com.lorvotia.android.common.ItemsPageView;
import com.lorvotia.android.disney.education.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenStoryBookPageActivity extends CommonActivity {

    private ItemsPageView pageView;

    @Override
    public void onPause() {
        super.onPause();

        // Zero resources turn off the transition animation for this pause.
        overridePendingTransition(0, 0);
        Intent intent = new Intent();
        intent.setAction("mute");
        sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_storybook_page);
        pageView = (ItemsPageView) findViewById(R.id.itemspageview);
        final String path = getIntent().getStringExtra("imagePath");
        // -1 when the caller supplied no clicked index.
        int clickedItemIndex = getIntent().getIntExtra("clickedItemIndex", -1);
        pageView.initClickedIndex = clickedItemIndex;
        // The path is split so the view loads the background by name from its folder, e.g.
        // "/data/book/p3.jpg" gives folder "/data/book" and name "p3.jpg".
        File imagePath = new File(path);
        pageView.dataFolder = imagePath.getParentFile();
        pageView.bgFileName = imagePath.getName();

        ArrayList<ItemsPageView.PageItem> pageItems = new ArrayList<ItemsPageView.PageItem>();
        String items = getIntent().getStringExtra("items"); // item list
        if (items != null) {
            JSONArray jos;
            try {
                jos = new JSONArray(items);
                for (int i = 0; i < jos.length(); i++) {
                    JSONObject jo = jos.getJSONObject(i);
                    ItemsPageView.PageItem item = new ItemsPageView.PageItem();
                    try {
                        // location is "x,y" in integers, e.g. "120,45" becomes point (120, 45); a
                        // missing key or bad number leaves the location unset but still keeps the
                        // item.
                        String[] cs = jo.getString("location").split(",");
                        PointF p = new PointF();
                        p.x = Integer.parseInt(cs[0]);
                        p.y = Integer.parseInt(cs[1]);
                        item.location = p;
                    } catch (Exception x) {
                    }

                    try {
                        // audio is a comma-separated list of file names, e.g. "a.mp3,b.mp3" gives
                        // two entries.
                        String[] cs = jo.getString("audio").split(",");
                        item.mp3Files = cs;
                    } catch (Exception x) {
                    }
                    pageItems.add(item);
                }
            } catch (JSONException e) {
                // A malformed array or element ends parsing here; items already added are kept.
                e.printStackTrace();
            }
        }

        // Assigned even when the extra is absent, so the view gets a list that may be empty.
        pageView.items = pageItems;
    }
}
