/*
 * Drawer adapter built from the drawer_auth menu resource, adding no behavior of its own.
 */
package com.calvezo.app.fragment.drawer;

import android.content.Context;

import com.calvezo.app.R;

/**
 * The drawer's account menu (drawer_auth), opened from the header.
 */
public class AuthAdapter extends BaseDrawerAdapter {

    public AuthAdapter(Context context) {
        super(context, R.menu.drawer_auth);
    }
}
