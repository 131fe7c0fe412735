package com.cydevia.laguseventeen;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {

    @Test
    public void launchedScreenListsTheTracksOfTheArrays() {
        new Host();
        final Audio498496 activity = Robolectric.buildActivity(Audio498496.class).setup().get();
        final Resources res = activity.getResources();
        final String[] titles = res.getStringArray(R.array.Audio498496_track_titles);
        final String[] descriptions = res.getStringArray(R.array.Audio498496_track_descriptions);
        final RecyclerView list = activity.findViewById(R.id.recycler);
        Host.idle();

        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            final RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            assertEquals(titles[i], ((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row.itemView.findViewById(R.id.row_description)).getText().toString());
        }
    }
}
