// Stand-in for the support library's GridLayoutManager: a vertical grid of spanCount columns where each item takes
// the columns its SpanSizeLookup gives.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }

    private final int mSpanCount;
    private SpanSizeLookup mSpanSizeLookup = new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };

    public GridLayoutManager(Context context, int spanCount) {
        // A span count below 1 becomes 1 here, whereas the library's GridLayoutManager throws
        // IllegalArgumentException.
        mSpanCount = Math.max(1, spanCount);
    }

    public void setSpanSizeLookup(SpanSizeLookup lookup) {
        mSpanSizeLookup = lookup;
    }

    public void scrollToPosition(int position) {
        mPendingScrollPosition = position;
        if (mRecyclerView != null) mRecyclerView.requestLayout();
    }

    public int findFirstVisibleItemPosition() {
        for (int i = 0; mRecyclerView != null && i < mRecyclerView.getChildCount(); i++) {
            if (isVisible(mRecyclerView.getChildAt(i))) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    public int findLastVisibleItemPosition() {
        for (int i = mRecyclerView == null ? -1 : mRecyclerView.getChildCount() - 1; i >= 0; i--) {
            if (isVisible(mRecyclerView.getChildAt(i))) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    private boolean isVisible(View child) {
        int top = mRecyclerView.getScrollY();
        return child.getBottom() > top && child.getTop() < top + mRecyclerView.getHeight();
    }

    @Override
    int layoutChildren(RecyclerView rv) {
        int count = rv.getChildCount();
        int spanWidth = (rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight()) / mSpanCount;
        int[] spanStart = new int[count];
        Rect[] insets = new Rect[count];
        int y = rv.getPaddingTop(), rowStart = 0, rowHeight = 0, span = 0;
        for (int i = 0; i < count; i++) {
            View child = rv.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            // A span size above spanCount is cut to spanCount and one below 1 is raised to 1,
            // whereas the library throws IllegalArgumentException when an item needs more spans
            // than the grid has.
            int size = Math.max(1, Math.min(mSpanCount, mSpanSizeLookup.getSpanSize(i)));
            if (span + size > mSpanCount) {
                placeRow(rv, rowStart, i, y, rowHeight, spanWidth, spanStart, insets);
                y += rowHeight;
                rowStart = i;
                rowHeight = 0;
                span = 0;
            }
            Rect in = insets[i] = rv.decorInsets(child);
            int width = size * spanWidth - in.left - in.right - lp.leftMargin - lp.rightMargin;
            child.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, width), View.MeasureSpec.EXACTLY),
                    lp.height >= 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                            : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + in.top + in.bottom + lp.topMargin + lp.bottomMargin);
            spanStart[i] = span;
            span += size;
        }
        placeRow(rv, rowStart, count, y, rowHeight, spanWidth, spanStart, insets);
        return y + rowHeight + rv.getPaddingBottom();
    }

    /** Children that match the parent's height get the row's height; then each is placed in its column. */
    private void placeRow(RecyclerView rv, int from, int to, int y, int rowHeight, int spanWidth, int[] spanStart, Rect[] insets) {
        for (int i = from; i < to; i++) {
            View child = rv.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            Rect in = insets[i];
            if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                int h = rowHeight - in.top - in.bottom - lp.topMargin - lp.bottomMargin;
                child.measure(View.MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(Math.max(0, h), View.MeasureSpec.EXACTLY));
            }
            int left = rv.getPaddingLeft() + spanStart[i] * spanWidth + in.left + lp.leftMargin;
            int top = y + in.top + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
