/*
 * Checks the column count that ColumnGridLayoutManager settles on for the grid GridExample shows.
 * On a wide landscape screen the count given is replaced, on portrait it is kept, and the count
 * must stay the same each time the view is detached and attached again.
 */
package com.velnovex.DojaCatAllMusicsOffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private static int columns(RecyclerView recyclerView) {
        return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    public void landscapeCountFollowsTheWidthOnceLaidOut() {
        RecyclerView recyclerView = GridExample.show("w1920dp-h1080dp-land-mdpi", 3);
        assertEquals(1920, recyclerView.getWidth());
        // A tile of 1080 / 3 = 360 pixels: of 1920 / 5 = 384 and 1920 / 6 = 320, 384 is the
        // nearer, hence 5.
        assertEquals(5, columns(recyclerView));
        // Attached again, as a recreated page is, it counts from the count given each time.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // Two rounds, so a count that compounded on the previous one would show up by the second.
        for (int i = 0; i < 2; i++) {
            parent.removeView(recyclerView);
            parent.addView(recyclerView);
            // Idling runs the layout that the reattachment queued; counting from 5 instead of 3
            // would give a tile of 1080 / 5 = 216 and a different count.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(5, columns(recyclerView));
        }
    }

    @Test
    public void portraitKeepsTheCountGiven() {
        // Portrait width here is 1080, and the count given comes back unchanged.
        assertEquals(3, columns(GridExample.show("w1080dp-h1920dp-port-mdpi", 3)));
    }

    @Test
    public void managerAttachedToALaidOutViewCountsAtOnce() {
        RecyclerView recyclerView = GridExample.show("w1920dp-h1080dp-land-mdpi", 3);
        // A tile of 1080 / 2 = 540 pixels: 1920 / 4 = 480 is the nearest.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(recyclerView.getContext(), 2));
        assertEquals(4, columns(recyclerView));
    }
}
