// Stand-in for the support library's ViewPager: lays the current page and its neighbours side by side, shows the
// current one, pages with setCurrentItem or a horizontal swipe, and keeps its pages in step with the adapter.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /**
     * Nothing in this stub calls transformPage; the support pager calls it for each page on every
     * scroll once one is set.
     */
    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private static class ItemInfo {
        Object object;
        int position;
    }

    private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
    private final int mTouchSlop;
    private PagerAdapter mAdapter;
    private int mCurItem;
    /**
     * onPageScrollStateChanged is never called here; the support pager reports the dragging,
     * settling and idle states through it.
     */
    private OnPageChangeListener mListener;
    private float mDownX, mDownY;
    private boolean mDragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.setPager(null);
            for (ItemInfo ii : new ArrayList<ItemInfo>(mItems)) mAdapter.destroyItem(this, ii.position, ii.object);
            mItems.clear();
        }
        mAdapter = adapter;
        mCurItem = 0;
        scrollTo(0, 0);
        if (adapter != null) {
            adapter.setPager(this);
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    /** Pages at once; the scroll is not animated. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item);
    }

    private void setCurrentItemInternal(int item) {
        if (mAdapter == null || mAdapter.getCount() <= 0) return;
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        scrollTo(item * getWidth(), 0);
        if (changed && mListener != null) mListener.onPageSelected(item);
        // This is reported even when the item does not change, for example setCurrentItem(2) while
        // already at 2; the support pager returns early in that case.
        if (mListener != null) mListener.onPageScrolled(item, 0f, 0);
    }

    void dataSetChanged() {
        int newCur = mCurItem;
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext();) {
            ItemInfo ii = it.next();
            int pos = mAdapter.getItemPosition(ii.object);
            if (pos == PagerAdapter.POSITION_UNCHANGED) continue;
            if (pos == PagerAdapter.POSITION_NONE) {
                it.remove();
                mAdapter.destroyItem(this, ii.position, ii.object);
            } else {
                if (ii.position == mCurItem) newCur = pos;
                ii.position = pos;
            }
        }
        newCur = Math.max(0, Math.min(newCur, mAdapter.getCount() - 1));
        if (newCur != mCurItem) setCurrentItemInternal(newCur);
        else populate();
    }

    /** Keeps pages for the current item and one on each side, and drops the others. */
    private void populate() {
        if (mAdapter == null) return;
        int lo = Math.max(0, mCurItem - 1), hi = Math.min(mAdapter.getCount() - 1, mCurItem + 1);
        for (ItemInfo ii : new ArrayList<ItemInfo>(mItems)) {
            if (ii.position < lo || ii.position > hi) {
                mItems.remove(ii);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int p = lo; p <= hi; p++) {
            if (infoForPosition(p) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = p;
                ii.object = mAdapter.instantiateItem(this, p);
                mItems.add(ii);
            }
        }
        requestLayout();
        invalidate();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) if (ii.position == position) return ii;
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) if (mAdapter.isViewFromObject(child, ii.object)) return ii;
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int ws = MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(ws, hs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = mAdapter == null ? null : infoForChild(child);
            int left = (ii != null ? ii.position : mCurItem) * width + getPaddingLeft();
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        if (!mDragging) scrollTo(mCurItem * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) mDragging = true;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) return false;
        int width = getWidth();
        float dx = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mDragging = true;
                int x = (int) Math.max(0, Math.min(mCurItem * width - dx, (mAdapter.getCount() - 1) * width));
                scrollTo(x, 0);
                if (mListener != null && width > 0) mListener.onPageScrolled(x / width, (x % width) / (float) width, x % width);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // A page turns only when the finger moved more than a third of the width, so a 400
                // px wide pager needs over 133 px; the support pager also turns on a fast fling
                // and animates the settle.
                int step = ev.getActionMasked() == MotionEvent.ACTION_CANCEL ? 0 : dx < -width / 3f ? 1 : dx > width / 3f ? -1 : 0;
                setCurrentItemInternal(mCurItem + step);
                break;
        }
        return true;
    }
}
