/*
 * Renders one row of a tabs menu: a left icon, a title and a right indicator image. A title item
 * gets a colored gradient background and an expand arrow that can rotate. A sub item gets a border
 * when focused, a separator unless it is last, and a pay icon when it is not free. The item and
 * the isLast flag must be set before initializeViews runs, since it reads both.
 */
package com.calvezo.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calvezo.app.R;
import com.calvezo.app.model.TabsMenuItem;
import com.calvezo.app.model.TabsMenuSubItem;
import com.calvezo.app.model.TabsMenuTitleItem;
import com.calvezo.util.ImageLoaderUtils;
import com.calvezo.view.roboto.TextView;

import org.apache.commons.io.FilenameUtils;

public class TabsMenuCompoundButton extends LinearLayout {

    /**
     * When true, the sub-item background omits the separator for the unfocused state.
     */
    private boolean mIsLast;

    /**
     * Stays null with the single-argument constructor, in which case no text, icons or background
     * are applied.
     */
    private TabsMenuItem mTabsMenuItem;

    private Animation mRotationUp;
    private Animation mRotationDown;
    /**
     * Records whether the arrow was last rotated up, so that each call alternates the two
     * animations.
     */
    private boolean mIsUp;

    private ImageView mRightImageView;

    /**
     * Stroke color of the focused sub-item border. It is 0 (fully transparent) until
     * setSelectedColor is called.
     */
    private int mSelectedColor;

    public TabsMenuCompoundButton(Context context) {
        super(context);
        initializeViews(context);
    }

    public TabsMenuCompoundButton(Context context, TabsMenuItem menuItem, boolean isLast) {
        super(context);

        mTabsMenuItem = menuItem;
        mIsLast = isLast;

        initializeViews(context);

        setFocusable(true);
        setClickable(true);
    }

    private void initializeViews(Context context) {
        // inflate
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tabs_menu_compound_button, this);

        Resources res = getResources();

        mRotationUp = AnimationUtils.loadAnimation(context, R.anim.rotate_up);
        mRotationUp.setDuration(400);
        mRotationDown = AnimationUtils.loadAnimation(context, R.anim.rotate_down);
        mRotationDown.setDuration(400);

        // imageView to the left of button
        ImageView leftImageView = (ImageView) this.findViewById(R.id.amazing_button_left_image);

        // add text
        FrameLayout textViewContainer = (FrameLayout) this.findViewById(R.id.amazing_button_text_container);

        // A null item is not a title item, so it gets the action-text layout.
        int textViewId = mTabsMenuItem instanceof TabsMenuTitleItem
                ? R.layout.tabs_menu_title_text : R.layout.tabs_menu_action_text;

        TextView textView = (TextView) inflater.inflate(textViewId, textViewContainer, false);
        textViewContainer.addView(textView);

        // imageView to the right of button
        mRightImageView = (ImageView) this.findViewById(R.id.amazing_button_right_image);

        if (mTabsMenuItem != null) {
            setBackground(makeBackground());

            int imageId = 0;

            if (mTabsMenuItem instanceof TabsMenuTitleItem) {
                imageId = R.drawable.ic_tabs_expand_arrow;
            }
            else if (!((TabsMenuSubItem) mTabsMenuItem).isFree()) {
                imageId = R.drawable.ic_tabs_pay;
            }

            textView.setText(mTabsMenuItem.getTitle());

            // use a bundled drawable when one matches the icon name, otherwise load it from the URL
            String iconName = FilenameUtils.getBaseName(mTabsMenuItem.getIcon());
            // Only the base name is used: an icon path such as "icons/movies.png" looks up a
            // drawable named "movies" in the package that owns ic_tabs_pay.
            int resourceIdentifier = res.getIdentifier(iconName, "drawable",
                    res.getResourcePackageName(R.drawable.ic_tabs_pay));
            if (resourceIdentifier == 0) {
                ImageLoaderUtils.getInstance(getContext()).displayImage(mTabsMenuItem.getIconUrl(), leftImageView);
            }
            else {
                leftImageView.setImageResource(resourceIdentifier);
            }

            mRightImageView.setImageResource(imageId);
        }
    }

    private Drawable makeBackground()
    {
        return mTabsMenuItem instanceof TabsMenuTitleItem
                ? makeItemBackground()
                : makeSubItemBackground();
    }

    /**
     * Recolors the gradient layer with the title item's color string. Color.parseColor throws
     * IllegalArgumentException on a malformed value.
     */
    private Drawable makeItemBackground() {
        LayerDrawable background =
                (LayerDrawable) getResources().getDrawable(R.drawable.tab_gradient_colored);
        assert background != null;

        GradientDrawable bgDrawable =
                (GradientDrawable) background.findDrawableByLayerId(R.id.tab_gradient_color_layer)
                        .mutate();

        TabsMenuTitleItem titleItem = (TabsMenuTitleItem) mTabsMenuItem;
        int color = Color.parseColor(titleItem.getColor());
        bgDrawable.setColor(color);

        return background;
    }

    private Drawable makeSubItemBackground()
    {
        Drawable borderDrawable = getResources().getDrawable(R.drawable.tabs_menu_action_border);
        assert borderDrawable != null;

        GradientDrawable border = (GradientDrawable) borderDrawable.mutate();
        Drawable separator = getResources().getDrawable(R.drawable.tabs_menu_action_separator);

        StateListDrawable bg = new StateListDrawable();
        int borderWidth = getResources().getDimensionPixelSize(R.dimen.tabs_menu_action_border_size);

        border.setStroke(borderWidth, mSelectedColor);

        // StateListDrawable uses the first state that matches. The empty state set matches
        // everything, so it must come after the focused entry. A last item has no unfocused
        // drawable at all.
        bg.addState(new int[] { android.R.attr.state_focused }, border);

        if (!mIsLast) {
            bg.addState(new int[] { }, separator);
        }

        return bg;
    }

    public void setSelectedColor(int selectedColor)
    {
        // The background is rebuilt because the stroke color is fixed when the drawable is
        // created. For title items the color has no visible effect.
        mSelectedColor = selectedColor;

        setBackground(makeBackground());
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void setBackground(Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackground(background);
        }
        // The older setter runs on every API level, so older devices also get the background.
        setBackgroundDrawable(background);
    }

    public void rotateCollapseExpandArrow() {
        // mIsUp starts false, so the first call plays the rotate-up animation.
        mRightImageView.startAnimation(mIsUp ? mRotationDown : mRotationUp);
        mIsUp = !mIsUp;
    }

    public String getUrl() {
        // Title items, and a row built without an item, have no URL and return null.
        return mTabsMenuItem instanceof TabsMenuSubItem ? ((TabsMenuSubItem) mTabsMenuItem).getUrl() : null;
    }

    public String getFallbackUrl() {
        return mTabsMenuItem instanceof TabsMenuSubItem ? ((TabsMenuSubItem) mTabsMenuItem).getFallbackUrl() : null;
    }
}
