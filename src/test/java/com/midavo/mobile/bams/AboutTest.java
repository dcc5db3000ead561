package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About: the support number that the gateway serves at start (its row dials it), the release notes. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Rows are maps with "title" and "caption". A missing title fails the test instead of
     * returning null.
     */
    private static String caption(ListAdapter rows, String title) {
        for (int i = 0; i < rows.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            if (title.equals(row.get("title"))) {
                return (String) row.get("caption");
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void showsTheServedSupportNumberWhichDialsAndTheReleaseNotes() throws Exception {
        Screens.device();
        AppStart.launch();
        AboutActivity about = Screens.open(AboutActivity.class);
        ListAdapter rows = about.getListAdapter();

        assertEquals("800-555-0142", caption(rows, about.getString(R.string.about_call_customer_service)));
        try (InputStream notes = about.getResources().openRawResource(R.raw.releasenotes)) {
            assertEquals(new String(notes.readAllBytes(), StandardCharsets.UTF_8),
                    caption(rows, about.getString(R.string.about_release_notes)));
        }

        ListView list = about.getListView();
        // Clicks every row showing the number; the dial intent is the next activity started.
        for (int i = 0; i < rows.getCount(); i++) {
            if ("800-555-0142".equals(((Map<?, ?>) rows.getItem(i)).get("caption"))) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
            }
        }
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:800-555-0142", dial.getDataString());
    }
}
