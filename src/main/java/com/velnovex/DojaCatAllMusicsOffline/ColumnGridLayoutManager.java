package com.velnovex.DojaCatAllMusicsOffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extends GridLayoutManager to dynamically adjust the span count based on
 * the width of the RecyclerView.  This class tries to find the number of
 * columns that keeps the tile width as close to its target size as possible.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The field has no initializer, so a value written by setSpanCount() during the superclass
     * constructor is kept.
     */
    protected int spanCount; // set from the constructor and setSpanCount()
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * columnsInLandscape must be positive, because it divides the portrait width. It is returned
     * unchanged when no view is attached, when the width is not known yet, or in portrait.
     */
    protected final int calculateSpanCount(int columnsInLandscape) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return columnsInLandscape;

        int width;
        if (recyclerView.getWidth() == 0) {
            // The width is not known yet, so recalculate once the view has been laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return columnsInLandscape;
        }

        Context context = recyclerView.getContext();
        if (!ScreenUtils.isLandscape(context)) {
            // Only landscape layouts adjust the number of columns
            return (columnsInLandscape);
        }

        // Find the number of columns that lets tiles be as close to the
        // target size as possible
        width = recyclerView.getWidth();

        // For example, a portrait width of 1080 and 3 columns give a target of 360.
        final int targetTileWidth = ScreenUtils.getPortraitWidth(context) / columnsInLandscape;

        int bestColumns = columnsInLandscape;
        int smallestDiff = Integer.MAX_VALUE;
        int lastDiff = smallestDiff;
        // At most nine counts are tried, starting from columnsInLandscape. With a width of 1920
        // and a target of 360, the differences are 280, 120, 24 and then 40. The rise at 6 stops
        // the search, so the result is 5.
        for (int i = columnsInLandscape, end = i + 9; i < end; ++i) {
            final int tileWidth = width / i;
            final int diff = Math.abs(tileWidth - targetTileWidth);
            if (diff < smallestDiff) {
                smallestDiff = diff;
                bestColumns = i;
            } else if (diff > lastDiff) {
                // Since the difference is just getting bigger, we might as well stop
                // looking... bigger numbers of columns produce tiles that diverge
                // further away from the target width
                break;
            }
            lastDiff = diff;
        }

        return bestColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference must be set before calculating, because calculateSpanCount() reads the
        // view from it.
        recyclerViewRef = new WeakReference<>(view);
        // The superclass's setter leaves spanCount as given, so the next attach counts from it.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes later calculations, including a pending layout callback,
        // return the count unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once. The older method name is
            // needed below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // This assumes the view still uses a GridLayoutManager.
            final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // setSpanCount() takes the count as spanCount, so the count given is put back after it.
            final int columnsInLandscape = spanCount;
            layoutManager.setSpanCount(calculateSpanCount(columnsInLandscape));
            spanCount = columnsInLandscape;
        }
    }
}
