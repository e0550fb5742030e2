/*
 * Grid fragment that owns a RoboSpice manager and a grid with progress, empty and content blocks.
 * Settings such as adapter, empty text, grid visibility and fading edge are kept in fields and
 * pushed into the views when they exist. onViewCreated applies all of them at once, so the setters
 * can be called before or after the view is made. onDestroyView drops every view reference, after
 * which the setters only store values until the next view is created. Clicks, scrolls and header
 * clicks are forwarded to overridable hooks.
 */
package com.calvezo.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calvezo.app.R;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

/**
 * Grid twin of RoboFragment. Subclasses inflate a layout with the grid (R.id.grid_view, a sticky
 * header grid or a plain one), the progress (R.id.progress_layout) and the empty block
 * (R.id.empty_layout with android.R.id.empty); R.id.content_layout, when present, is shown and
 * hidden with the grid. The grid shows while visible and not empty, the empty block while visible
 * and empty, the progress while not visible. State set before the view exists applies once it
 * does.
 */
public abstract class RoboGridFragment extends Fragment {

    private SpiceManager mSpiceManager;
    private ListAdapter mAdapter;
    private GridView mGridView;
    private View mContentView;
    private View mProgressView;
    private View mEmptyView;
    private TextView mEmptyTextView;
    private CharSequence mEmptyText;
    /**
     * False until setGridVisible(true), so a new view starts with only the progress block shown.
     */
    private boolean mGridVisible;
    private boolean mFadingEdgeEnabled;

    protected void setSpiceService(Class<? extends SpiceService> spiceServiceClass) {
        mSpiceManager = new SpiceManager(spiceServiceClass);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mSpiceManager != null && !mSpiceManager.isStarted()) {
            mSpiceManager.start(getActivity());
        }
    }

    @Override
    public void onStop() {
        if (mSpiceManager != null && mSpiceManager.isStarted()) {
            mSpiceManager.shouldStop();
        }
        super.onStop();
    }

    protected <T> void executeSpiceRequest(SpiceRequest<T> request, RequestListener<T> listener) {
        // Requires setSpiceService to have been called; mSpiceManager is otherwise null.
        mSpiceManager.execute(request, listener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must have R.id.grid_view; its adapter and listeners are set right below
        // without a null check.
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mContentView = view.findViewById(R.id.content_layout);
        if (mContentView == null) {
            // Without a content layout, the grid itself is what gets shown and hidden.
            mContentView = mGridView;
        }
        mProgressView = view.findViewById(R.id.progress_layout);
        mEmptyView = view.findViewById(R.id.empty_layout);
        mEmptyTextView = (TextView) view.findViewById(android.R.id.empty);

        mGridView.setAdapter(mAdapter);
        mGridView.setVerticalFadingEdgeEnabled(mFadingEdgeEnabled);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Hands the grid, not the generic parent, to the hook.
                onListItemClick(mGridView, itemView, position, id);
            }
        });
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onGridScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        // Only the sticky header grid supports header clicks; a plain grid never calls
        // onHeaderClick.
        if (mGridView instanceof StickyGridHeadersGridView) {
            ((StickyGridHeadersGridView) mGridView).setOnHeaderClickListener(new StickyGridHeadersGridView.OnHeaderClickListener() {
                @Override
                public void onHeaderClick(AdapterView<?> parent, View headerView, long headerId) {
                    RoboGridFragment.this.onHeaderClick((StickyGridHeadersGridView) mGridView, headerView, headerId);
                }
            });
        }
        // Applies the text and visibility that were set before the view existed.
        updateEmptyText();
        updateVisibility();
    }

    @Override
    public void onDestroyView() {
        // The views go with the view hierarchy; the stored settings survive for the next
        // onViewCreated.
        mGridView = null;
        mContentView = null;
        mProgressView = null;
        mEmptyView = null;
        mEmptyTextView = null;
        super.onDestroyView();
    }

    public GridView getGridView() {
        return mGridView;
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        // Before the view exists, the adapter is only stored and then set in onViewCreated.
        if (mGridView != null) {
            mGridView.setAdapter(adapter);
        }
    }

    public void setEmptyText(int resId) {
        // Resolves the resource through the fragment, which must be attached to an activity.
        setEmptyText(getText(resId));
    }

    public void setEmptyText(CharSequence text) {
        mEmptyText = text;
        updateEmptyText();
    }

    public void setGridVisible(boolean visible) {
        mGridVisible = visible;
        updateVisibility();
    }

    public void setFadingEdgeEnabled(boolean enabled) {
        mFadingEdgeEnabled = enabled;
        if (mGridView != null) {
            mGridView.setVerticalFadingEdgeEnabled(enabled);
        }
    }

    protected void onGridScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onListItemClick(GridView grid, View view, int position, long id) {
    }

    public void onHeaderClick(StickyGridHeadersGridView grid, View headerView, long headerId) {
    }

    private void updateEmptyText() {
        if (mEmptyTextView != null) {
            mEmptyTextView.setText(mEmptyText);
        }
    }

    private void updateVisibility() {
        if (mGridView == null) {
            return;
        }
        // A null adapter counts as empty, so a visible grid with no adapter shows the empty block.
        boolean empty = mAdapter == null || mAdapter.isEmpty();
        // With mGridVisible true and 0 items, progress is gone, the empty block is visible and the
        // content is gone; with 5 items the content is visible instead.
        setVisible(mProgressView, !mGridVisible);
        setVisible(mEmptyView, mGridVisible && empty);
        setVisible(mContentView, mGridVisible && !empty);
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            // GONE rather than INVISIBLE, so hidden blocks take no layout space.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
