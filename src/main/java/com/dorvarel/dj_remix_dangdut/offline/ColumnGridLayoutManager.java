package com.dorvarel.dj_remix_dangdut.offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adjusts its span count to the width of the attached RecyclerView.
 */
@SuppressWarnings({"SameParameterValue", "unused"})
public class ColumnGridLayoutManager extends GridLayoutManager {

    // Weak, so the manager does not keep a detached RecyclerView alive. It is empty until
    // attached.
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;
    /**
     * Instantiates a new {@link ColumnGridLayoutManager}.
     *
     * @param context Context
     * @param spanCount The span count
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        // set the appropriate span count
        setSpanCount(getAdjustedSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Gets the adjusted span count to maximize columns for the target view width.
     *
     * @param measuredSpanCount Span count created by intra-class instantiator
     * @return The adjusted span count
     */
    protected final int getAdjustedSpanCount(int measuredSpanCount) {

        RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView == null)
            return measuredSpanCount;

        // if the width has not been set, register a layout change listener and return the measured count for now
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return measuredSpanCount;
        }

        Context context = recyclerView.getContext();

        // Only tablets are adjusted. Other devices keep the count as given.
        if (!DisplayUtils.isTablet(context))
            return measuredSpanCount;

        int usedSpanCount = measuredSpanCount;
        int closestDiff = Integer.MAX_VALUE;

        // we are shooting for as close as we can get to the target column width
        int targetColumnWidth = DisplayUtils.getScreenWidth(context) / measuredSpanCount;

        // Tries base through base+8, so the result is never below the given count.
        int maxLoops = 9;

        for (int i = 0; i < maxLoops; i++) {

            int currentSpanCount = measuredSpanCount + i;
            int currentColumnWidth = recyclerView.getWidth() / currentSpanCount;
            int currentDiff = Math.abs(currentColumnWidth - targetColumnWidth);

            // On a tie the smaller count is kept. The search stops at the first step where the
            // difference grows.
            if (currentDiff < closestDiff) {
                closestDiff = currentDiff;
                usedSpanCount = currentSpanCount;
            } else if (currentDiff > closestDiff) {
                break;
            }
        }

        return usedSpanCount;
    }

    // Inner class, so it reads the outer spanCount and getAdjustedSpanCount.
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {

            // Removed before setSpanCount, so it fires once even though that call triggers another
            // layout. API levels below 16 only have the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)(recyclerView.getLayoutManager())).setSpanCount(getAdjustedSpanCount(spanCount));
        }
    }
}
