/*
 * An immutable drawer row holding an id, a title and an icon, whose enabled state is worked out
 * from live app state on each call. Featured adds a description, and Optional adds no fields of
 * its own.
 */
package com.calvezo.app.fragment.drawer;

import android.graphics.drawable.Drawable;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.fragment.TabsMenuFragment;

public class DrawerItem {

    private final int mId;
    private final Drawable mIcon;
    private final CharSequence mTitle;

    /*package*/ DrawerItem(final int id, final CharSequence title, final Drawable icon) {
        mId = id;
        mIcon = icon;
        mTitle = title;
    }

    public int getId() {
        return mId;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * Rechecked on every call, so a redraw of the list picks up changes. New-menu needs
     * TabsMenuFragment availability, login needs a logged-out user and demand needs VOD not
     * disabled; all other ids are enabled.
     */
    public boolean isEnabled() {
        final boolean result;
        switch(mId)  {
            case R.id.drawer_item_new_menu: {
                result = TabsMenuFragment.isAvailable();
                break;
            }
            case R.id.drawer_item_login: {
                result = !API.getInstance().isLoggedIn();
                break;
            }
            case R.id.drawer_item_demand: {
                result = !API.getInstance().isVodDisabled();
                break;
            }
            default: {
                result = true;
                break;
            }
        }
        return result;
    }

    public static class Featured extends DrawerItem {

        private final CharSequence mDescription;

        /*package*/ Featured(final int id, final CharSequence title, final CharSequence description, final Drawable icon) {
            super(id, title, icon);
            mDescription = description;
        }

        public CharSequence getDescription() {
            return mDescription;
        }
    }

    /**
     * Differs from DrawerItem only by its type.
     */
    public static class Optional extends DrawerItem {

        /*package*/ Optional(int id, CharSequence title, Drawable icon) {
            super(id, title, icon);
        }
    }
}
