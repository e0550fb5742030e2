/*
 * Base fragment that shows one of three layouts, loading, text or content, by toggling their
 * visibility. The requested state is stored in mCurrentLayout and reapplied in onViewCreated, so
 * calls made before the views exist take effect once they do. setEmptyText stores a string
 * resource that is written into the text view whenever a state is applied.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.fragment.RoboFragment;
import com.calvezo.util.Log;

public abstract class VodRoboFragment extends RoboFragment {
    private static final String TAG = Log.makeLogTag(VodRoboFragment.class);

    public static enum ContentView {
        LOADING, TEXT, CONTENT
    }

    private View mContentLayout;
    private View mLoadingLayout;
    private View mTextLayout;
    private View mTextContainerLayout;

    /**
     * CONTENT is shown until a subclass asks for another state.
     */
    private ContentView mCurrentLayout = ContentView.CONTENT;

    /**
     * 0 means no text is set; it is never cleared, so the same text is written again on every
     * later state change.
     */
    private int mPendingEmptyTextResId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingLayout = view.findViewById(R.id.progress_layout);
        mTextLayout    = view.findViewById(android.R.id.empty);
        mContentLayout = view.findViewById(R.id.content_layout);
        mTextContainerLayout = view.findViewById(R.id.empty_layout);
        setVisibleContent(mCurrentLayout);
    }

    protected void setEmptyText(int emptyTextResId) {
        mPendingEmptyTextResId = emptyTextResId;
        setVisibleContent(ContentView.TEXT);
    }

    protected boolean isVisibleEmptyView() {
        return mCurrentLayout == ContentView.TEXT;
    }

    protected void setVisibleContent(ContentView view) {
        if (view == null) {
            Log.w(TAG, "You need specify view to show.");
            return;
        }

        mCurrentLayout = view;

        // The state is already recorded, so a call made before the views exist is applied in
        // onViewCreated.
        if (mContentLayout == null || mLoadingLayout == null) {
            return;
        }

        if (mTextLayout != null && mPendingEmptyTextResId > 0) {
            TextView emptyTextView = (TextView) mTextLayout;
            emptyTextView.setText(mPendingEmptyTextResId);
        }


        View textLayout;
        // The container is toggled in preference to the bare text view, so the text's surrounding
        // layout hides and shows with it.
        if (mTextContainerLayout != null) {
            textLayout = mTextContainerLayout;
        } else {
            textLayout = mTextLayout;
        }

        switch (view) {
            case LOADING:
                if (textLayout != null) {
                    textLayout.setVisibility(View.GONE);
                }
                mContentLayout.setVisibility(View.GONE);
                mLoadingLayout.setVisibility(View.VISIBLE);
                break;
            case TEXT:
                mLoadingLayout.setVisibility(View.GONE);
                mContentLayout.setVisibility(View.GONE);
                if (textLayout != null) {
                    textLayout.setVisibility(View.VISIBLE);
                }
                break;
            case CONTENT:
                mLoadingLayout.setVisibility(View.GONE);
                if (textLayout != null) {
                    textLayout.setVisibility(View.GONE);
                }
                mContentLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    protected void setTitle(int resId) {
        getActivity().setTitle(resId);
    }

    protected void setTitle(CharSequence title) {
        getActivity().setTitle(title);
    }

    /**
     * Returns the id of the view's parent, or View.NO_ID when the view or its parent is null.
     */
    public static int getRootViewId(View view) {
        int rootId = View.NO_ID;
        if (view != null) {
            View rootView = (View) view.getParent();
            if (rootView != null) {
                rootId = rootView.getId();
            }
        }
        return rootId;
    }
}
