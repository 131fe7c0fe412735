/*
 * Robolectric test that the launched Audio498496 screen shows one row per entry of the title and
 * description string arrays, in array order.
 */
package com.cydevia.laguseventeen;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * The 1000dp-high screen lets every row be laid out, so getChildAt(i) finds a view for each title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TrackListTest {

    @Test
    public void launchedScreenListsTheTracksOfTheArrays() {
        final Host host = new Host();
        final Audio498496 activity = Robolectric.buildActivity(Audio498496.class).setup().get();
        host.run();
        final Resources res = activity.getResources();
        final String[] titles = res.getStringArray(R.array.Audio498496_track_titles);
        final String[] descriptions = res.getStringArray(R.array.Audio498496_track_descriptions);
        final RecyclerView list = activity.findViewById(R.id.recycler);

        // The adapter count must equal the number of titles; descriptions are read at the same
        // indexes, so both arrays need that length.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            final View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        }
    }
}
