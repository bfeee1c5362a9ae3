/*
 * Builds the grid that the column tests measure: a new Activity on the screen named by the
 * Robolectric qualifiers, holding a RecyclerView of twelve text tiles laid out by
 * ColumnGridLayoutManager with the column count passed in. show returns only after the main looper
 * has run the layout, so the width and span count are settled; example takes both inputs from
 * system properties and prints the result.
 */
package com.velnovex.DojaCatAllMusicsOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How a screen of the app uses ColumnGridLayoutManager: an Activity shows a RecyclerView of tiles
 * on the screen that -Dqualifiers describes. Once laid out, it prints the RecyclerView's width
 * and the column count chosen for -Dcolumns.
 */
@RunWith(RobolectricTestRunner.class)
public class GridExample {
    static RecyclerView show(String qualifiers, int columns) {
        // The qualifiers are set before the Activity is built, so its resources and display use
        // that screen size and density.
        RuntimeEnvironment.setQualifiers(qualifiers);
        // setup drives the Activity through its start-up lifecycle so it can take a content view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, columns));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("Track " + position);
            }

            @Override
            public int getItemCount() {
                return 12;
            }
        });
        activity.setContentView(recyclerView);
        // The layout pass waits on the main looper; running it here lets callers read the measured
        // width and the chosen span count.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    @Test
    public void example() {
        // Without -Dqualifiers an empty string is passed on, and without -Dcolumns the count is 3.
        RecyclerView recyclerView = show(System.getProperty("qualifiers", ""), Integer.getInteger("columns", 3));
        System.out.println("width " + recyclerView.getWidth() + " columns "
                + ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }
}
