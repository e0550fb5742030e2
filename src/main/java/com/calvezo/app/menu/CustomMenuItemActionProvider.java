/*
 * Builds the menu button shown as an action-bar item's custom view: an ImageButton with the menu
 * icon, even padding and the theme's selectable background. Clicks go to a listener set
 * separately. The provider also takes over the item's visibility, so the item shows only while
 * API.isCalvezoBrandedStb() returns true.
 */
package com.calvezo.app.menu;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.calvezo.app.R;
import com.calvezo.app.api.API;

public class CustomMenuItemActionProvider extends ActionProvider {

    private OnClickListener mOnClickListener;

    public CustomMenuItemActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        ImageButton menuButton = new ImageButton(getContext());

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        menuButton.setLayoutParams(layoutParams);
        menuButton.setImageResource(R.drawable.ic_action_menu);

        // getDimension returns pixels as a float and the cast drops the fraction, so 12.75px
        // becomes 12.
        int itemPadding = (int) getContext().getResources().getDimension(R.dimen.action_bar_item_padding);
        menuButton.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        TypedValue outValue = new TypedValue();
        // Passing true resolves references, so resourceId holds the final drawable used for
        // pressed and focused feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        menuButton.setBackgroundResource(outValue.resourceId);

        // The field is read at click time, so a listener set after the view exists still gets
        // clicks, and clicks before any is set do nothing.
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
            }
        });

        return menuButton;
    }

    @Override
    public boolean isVisible() {
        return API.isCalvezoBrandedStb();
    }

    /**
     * Returning true makes the menu framework use isVisible() for this item instead of the item's
     * own visibility flag.
     */
    @Override
    public boolean overridesItemVisibility() {
        return true;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }
}
