// Stand-in for the support library's RecyclerView: binds one holder per adapter item through the adapter, has its
// LayoutManager place them, scrolls vertically (drag or scrollToPosition) and draws item decorations.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyItemChanged(int position) {
            if (mRecyclerView != null) mRecyclerView.itemChanged(position);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mItemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {}
    }

    public static class State {}

    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder mViewHolder;

        public LayoutParams(Context c, AttributeSet attrs) { super(c, attrs); }
        public LayoutParams(int width, int height) { super(width, height); }
        public LayoutParams(MarginLayoutParams source) { super(source); }
        public LayoutParams(ViewGroup.LayoutParams source) { super(source); }
    }

    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;
        int mPendingScrollPosition = NO_POSITION;

        /** Measures and places the children (in adapter order); returns the height of the content. */
        abstract int layoutChildren(RecyclerView rv);
    }

    private final ArrayList<ItemDecoration> mDecorations = new ArrayList<ItemDecoration>();
    private final ArrayList<ViewHolder> mHolders = new ArrayList<ViewHolder>();
    private final Set<Integer> mChanged = new HashSet<Integer>();
    private final State mState = new State();
    private final int mTouchSlop;
    private Adapter mAdapter;
    private LayoutManager mLayout;
    private boolean mDataChanged;
    private int mContentHeight;
    private float mDownY;
    private int mDownScrollY;
    private boolean mDragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        if (layout != null) layout.mRecyclerView = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    /**
     * The flag is ignored in this stub, while the library uses it to skip relayout of the
     * RecyclerView itself when the adapter contents change.
     */
    public void setHasFixedSize(boolean hasFixedSize) {}

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) mAdapter.mRecyclerView = null;
        mAdapter = adapter;
        if (adapter != null) adapter.mRecyclerView = this;
        mDataChanged = true;
        scrollTo(0, 0);
        requestLayout();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void addItemDecoration(ItemDecoration decor) {
        mDecorations.add(decor);
        requestLayout();
        invalidate();
    }

    public void removeItemDecoration(ItemDecoration decor) {
        mDecorations.remove(decor);
        requestLayout();
        invalidate();
    }

    public ViewHolder getChildViewHolder(View child) {
        return ((LayoutParams) child.getLayoutParams()).mViewHolder;
    }

    void itemChanged(int position) {
        mChanged.add(position);
        requestLayout();
    }

    /** The space the decorations ask for around a child. */
    Rect decorInsets(View child) {
        Rect total = new Rect(), r = new Rect();
        for (ItemDecoration d : mDecorations) {
            r.set(0, 0, 0, 0);
            d.getItemOffsets(r, child, this, mState);
            total.left += r.left;
            total.top += r.top;
            total.right += r.right;
            total.bottom += r.bottom;
        }
        return total;
    }

    @SuppressWarnings("unchecked")
    private void bindAll() {
        // Every adapter item gets a bound child here, not only the visible ones as in the library,
        // so a large adapter creates and binds all its views on each full rebind.
        ArrayList<ViewHolder> old = new ArrayList<ViewHolder>(mHolders);
        mHolders.clear();
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getItemCount();
        for (int p = 0; p < count; p++) {
            int type = mAdapter.getItemViewType(p);
            ViewHolder holder = null;
            for (ViewHolder h : old) {
                if (h.mItemViewType == type) {
                    holder = h;
                    break;
                }
            }
            if (holder != null) {
                old.remove(holder);
            } else {
                holder = mAdapter.onCreateViewHolder(this, type);
                holder.mItemViewType = type;
            }
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            LayoutParams rlp = lp == null ? (LayoutParams) generateDefaultLayoutParams()
                    : lp instanceof LayoutParams ? (LayoutParams) lp : (LayoutParams) generateLayoutParams(lp);
            rlp.mViewHolder = holder;
            mAdapter.onBindViewHolder(holder, p);
            mHolders.add(holder);
            addViewInLayout(holder.itemView, -1, rlp, true);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The size comes from the spec alone and the children are ignored, so wrap_content acts
        // like match_parent within the parent's limit, unlike the library, which can size to its
        // content.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mDataChanged) {
            mDataChanged = false;
            mChanged.clear();
            bindAll();
        } else if (!mChanged.isEmpty()) {
            for (Integer p : new ArrayList<Integer>(mChanged)) {
                if (p >= 0 && p < mHolders.size()) mAdapter.onBindViewHolder(mHolders.get(p), p);
            }
            mChanged.clear();
        }
        if (mLayout == null) return;
        mContentHeight = mLayout.layoutChildren(this);
        int y = getScrollY(), pending = mLayout.mPendingScrollPosition;
        if (pending >= 0 && pending < getChildCount()) {
            View child = getChildAt(pending);
            if (child.getTop() < y) y = child.getTop();
            else if (child.getBottom() > y + getHeight()) y = child.getBottom() - getHeight();
        }
        mLayout.mPendingScrollPosition = NO_POSITION;
        // Scrolling goes through View.scrollTo, so getScrollY() reports the offset, whereas the
        // library's RecyclerView ignores scrollTo and moves its children instead.
        scrollTo(0, clampScroll(y));
    }

    private int clampScroll(int y) {
        return Math.max(0, Math.min(y, mContentHeight - getHeight()));
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        for (ItemDecoration d : mDecorations) d.onDrawOver(c, this, mState);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mDownScrollY = getScrollY();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
            mDragging = true;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDownScrollY = getScrollY();
                break;
            case MotionEvent.ACTION_MOVE:
                // This is a plain drag, with no fling after the finger lifts as the library has.
                scrollTo(0, clampScroll(mDownScrollY - (int) (ev.getY() - mDownY)));
                break;
            default:
                mDragging = false;
        }
        return true;
    }
}
