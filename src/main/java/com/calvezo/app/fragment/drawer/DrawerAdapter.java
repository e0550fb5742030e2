/*
 * Drawer adapter built from the drawer_main menu resource, adding no behavior of its own.
 */
package com.calvezo.app.fragment.drawer;

import android.content.Context;

import com.calvezo.app.R;

/**
 * The drawer's main menu (drawer_main): the screens.
 */
public class DrawerAdapter extends BaseDrawerAdapter {

    public DrawerAdapter(Context context) {
        super(context, R.menu.drawer_main);
    }
}
