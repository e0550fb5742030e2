/*
 * Builds and runs the navigation drawer: a list whose first row is a header showing the signed-in
 * user's email, backed by either the main or the auth adapter, plus an action-bar toggle that
 * opens and closes the drawer. Tapping the header swaps adapters. Tapping any other row closes the
 * drawer and stores the item, which DrawerToggle hands to the host's OnDrawerItemSelected callback
 * once the drawer has closed. While attached, the fragment listens on the default EventBus to
 * refresh the list on session init and to reset the header and menu when authorization changes.
 */
package com.calvezo.app.fragment.drawer;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.espian.showcaseview.view.ShowcaseOptions;
import com.calvezo.app.R;
import com.calvezo.app.activity.DrawerActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.app.event.ApiEvent;
import com.calvezo.app.event.ApiEventListener;
import com.calvezo.app.util.PrefUtils;
import com.calvezo.showcaseview.ShowcaseManager;
import com.calvezo.util.AndroidUtils;
import com.calvezo.view.roboto.TextView;

import de.greenrobot.event.EventBus;

public class DrawerFragment extends Fragment implements ApiEventListener.AuthorizationChanged, ApiEventListener.SessionInit {

    final private EventBus mEventBus = EventBus.getDefault();

    /**
     * Set by selectItem and consumed and cleared in DrawerToggle.onDrawerClosed. It stays null
     * when the tapped item is already the activity's default item, so such taps only close the
     * drawer.
     */
    private DrawerItem mPendingSelectedItem;

    private DrawerLayout mDrawerLayout;

    private ListView mDrawerListView;

    /**
     * Replaced outright by switchMenu. Its runtime type, DrawerAdapter or AuthAdapter, is how the
     * header click tells which menu is showing.
     */
    private BaseDrawerAdapter mDrawerAdapter;

    private ActionBarDrawerToggle mDrawerToggle;

    private View mHeaderView;

    private TextView mLogin;

    /**
     * Set only when the host activity implements the interface; otherwise selections are dropped.
     * It is cleared on detach.
     */
    private OnDrawerItemSelected mItemSelectedCallback;

    public DrawerFragment() {
    }

    public interface OnDrawerItemSelected {

        void onDrawerItemSelected(int id);
    }

    /**
     * Assumes an AppCompatActivity with a support action bar and a view with id drawer_layout; a
     * missing layout throws. The final syncState matches the toggle indicator to the drawer's
     * current open or closed state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        final DrawerLayout drawerLayout = getDrawerLayout();
        if (drawerLayout == null) {
            throw new NullPointerException("Cant find drawer layout for this activity.");
        }

        mDrawerToggle = new DrawerToggle(drawerLayout);

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        drawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();
    }

    /**
     * Looks the layout up lazily and caches the first non-null result. It returns null while there
     * is no activity or the id is not found.
     */
    @Nullable
    private DrawerLayout getDrawerLayout() {
        if (mDrawerLayout == null) {
            final Activity activity = getActivity();
            if (activity != null) {
                mDrawerLayout = ((DrawerLayout) activity.findViewById(R.id.drawer_layout));
            }
        }
        return mDrawerLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // Pass any configuration change to the drawer toggles
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering here and unregistering in onDetach limits event delivery to the time the
        // fragment is attached.
        mEventBus.register(this);

        if (activity instanceof OnDrawerItemSelected) {
            mItemSelectedCallback = (OnDrawerItemSelected) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mEventBus.unregister(this);
        mItemSelectedCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.drawer_content, container, false);
        mDrawerListView = ((ListView) rootView.findViewById(R.id.drawer_item_list));

        mHeaderView = inflater.inflate(R.layout.drawer_header, container, false);
        mLogin = ((TextView) mHeaderView.findViewById(R.id.user));

        // The header is added before setAdapter, which older ListView versions require. It
        // occupies list position 0, which is why adapter and list positions differ by
        // getHeaderViewsCount().
        mDrawerListView.addHeaderView(mHeaderView);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the header. When the DrawerAdapter is showing, a tap switches to
                // R.menu.drawer_auth; otherwise it goes back to R.menu.drawer_main.
                if (position == 0) {
                    final boolean isAuthMenuOpen = mDrawerAdapter instanceof AuthAdapter;
                    switchMenu(isAuthMenuOpen ? R.menu.drawer_main : R.menu.drawer_auth);
                } else {
                    selectItem(position);
                }
            }
        });

        // Fills the header from the current API user before any AuthorizationChanged event
        // arrives; a null user hides the header content.
        updateHeader(API.getInstance().getUser());

        mDrawerAdapter = new DrawerAdapter(getActivity());
        mDrawerListView.setAdapter(mDrawerAdapter);

        selectDefaultItem();
        setupKeyboardNavigation();

        return rootView;
    }

    /**
     * Closes the drawer when the list loses focus in non-touch mode (keyboard or D-pad navigation).
     */
    private void setupKeyboardNavigation() {
        mDrawerListView.setFocusable(true);
        mDrawerListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus changes in touch mode are ignored, so only keyboard or D-pad focus leaving
                // the list closes the drawer.
                if (!v.isInTouchMode() && !hasFocus) {
                    mDrawerLayout.closeDrawers();
                }
            }
        });
    }

    /**
     * Builds a fresh adapter for the menu id and flips the arrow beside the email: down for main,
     * up for auth. Any other id throws IllegalArgumentException.
     */
    private void switchMenu(int menuId) {
        final Drawable loginIndicator;
        switch (menuId) {
            case R.menu.drawer_main:
                mDrawerAdapter = new DrawerAdapter(getActivity());
                loginIndicator = getResources().getDrawable(R.drawable.ic_arrow_drop_down_white_24dp);
                break;
            case R.menu.drawer_auth:
                mDrawerAdapter = new AuthAdapter(getActivity());
                loginIndicator = getResources().getDrawable(R.drawable.ic_arrow_drop_up_white_24dp);
                break;
            default:
                throw new IllegalArgumentException("This drawer menu is not supported!");
        }

        // setCompoundDrawables draws with the drawable's existing bounds, so they must be set to
        // the intrinsic size first or the arrow would not appear at its natural size.
        loginIndicator.setBounds(0, 0, loginIndicator.getIntrinsicWidth(), loginIndicator.getIntrinsicHeight());
        mLogin.setCompoundDrawables(null, null, loginIndicator, null);

        mDrawerListView.setAdapter(mDrawerAdapter);
        // Re-checks the default item so the highlighted row matches the new adapter.
        selectDefaultItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When a toggle exists, its result is returned directly, so home taps open or close the
        // drawer and super is not consulted.
        return mDrawerToggle != null ? mDrawerToggle.onOptionsItemSelected(item) : super.onOptionsItemSelected(item);
    }

    /**
     * Maps the activity's default item id to an adapter position, then shifts it by the header
     * count. For example, adapter position 2 with one header checks list row 3. A negative
     * position, meaning the id is not in this adapter, checks nothing.
     */
    private void selectDefaultItem() {
        if (mDrawerAdapter != null && getActivity() instanceof DrawerActivity) {
            final DrawerActivity activity = (DrawerActivity) getActivity();
            final int adapterPosition = mDrawerAdapter.getPositionById(activity.getDefaultSelectedItem());
            final int listPosition = adapterPosition + mDrawerListView.getHeaderViewsCount();
            if (adapterPosition >= 0) {
                mDrawerAdapter.setItemChecked(adapterPosition);
                mDrawerListView.setItemChecked(listPosition, true);
            }
        }
    }

    private void selectItem(int listPosition) {
        // Inverse of the mapping in selectDefaultItem: with one header, list row 3 becomes adapter
        // position 2.
        final int adapterPosition = listPosition - mDrawerListView.getHeaderViewsCount();

        final DrawerLayout drawer = getDrawerLayout();
        if (drawer != null) {
            drawer.closeDrawer(getView());
        }

        // The host is cast to DrawerActivity, so this path requires one.
        final DrawerActivity activity = (DrawerActivity) getActivity();

        // remember the item; it is delivered once the drawer has closed
        if (adapterPosition >= 0 && adapterPosition < mDrawerAdapter.getCount()) {
            final DrawerItem item = mDrawerAdapter.getItem(adapterPosition);
            if (activity.getDefaultSelectedItem() != item.getId()) {
                mPendingSelectedItem = item;
            }
        }
    }

    /**
     * Does nothing until onActivityCreated has created the toggle.
     */
    public void setDrawerIndicatorEnabled(boolean enable) {
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(enable);
        }
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Drawer menu item toggle.
     */
    private class DrawerToggle extends ActionBarDrawerToggle {

        public DrawerToggle(DrawerLayout drawerLayout) {
            // The two string resources are the accessibility descriptions for the open and closed
            // states.
            super(DrawerFragment.this.getActivity(), drawerLayout, R.string.drawer_open, R.string.drawer_close);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Guards against callbacks arriving after the fragment is removed, when getActivity()
            // would be null.
            if (isAdded()) {
                updateDrawerState(AndroidUtils.getApplicationName(getActivity()));

                // first time fallback
                if(!PrefUtils.isDrawerLearned(getActivity())) {
                    // The flag is saved before showCase runs, so the showcase is tried only on the
                    // first open, even if the demand row's view cannot be found.
                    PrefUtils.markDrawerLearned(getActivity());

                    showCase();
                }

                // Moves focus into the opened drawer for keyboard and D-pad users.
                drawerView.requestFocus();
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            if (isAdded()) {
                // Restores the activity's own title, replacing the application name shown while
                // the drawer was open.
                updateDrawerState(getActivity().getTitle());

                // update state clicked item when drawer closed after touch event, e.g. item click
                if (mPendingSelectedItem != null) {
                    if (mItemSelectedCallback != null) {
                        mItemSelectedCallback.onDrawerItemSelected(mPendingSelectedItem.getId());
                    }
                    mPendingSelectedItem = null;
                }
            }
        }

        private void updateDrawerState(CharSequence title) {
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            // call onPrepareOptionsMenu()
            activity.supportInvalidateOptionsMenu();
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    public void onEventMainThread(ApiEvent.SessionInit event) {
        if (mDrawerAdapter != null) {
            mDrawerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEventMainThread(ApiEvent.AuthorizationChanged event) {
        updateHeader(event.getUser());
        switchMenu(R.menu.drawer_main);
    }

    /**
     * A null user leaves the old email text but hides the header content. Before onCreateView both
     * views are null and nothing happens.
     */
    private void updateHeader(User user) {
        if (mLogin != null && user != null) {
            mLogin.setText(user.getEmail());
        }
        if (mHeaderView != null) {
            final View headerContent = mHeaderView.findViewById(R.id.drawer_header_content_holder);
            headerContent.setVisibility(user == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * getChildAt indexes visible children, so the computed position finds the demand row only
     * while the list is not scrolled. If that row is not laid out or has no icon, nothing is
     * shown. For example, demand at adapter position 1 with one header gives child 2.
     */
    private void showCase() {
        if (mDrawerListView != null && mDrawerAdapter != null) {
            final int position = mDrawerAdapter.getPositionById(R.id.drawer_item_demand) + mDrawerListView.getHeaderViewsCount();
            final View layout = mDrawerListView.getChildAt(position);
            final View item = layout != null ? layout.findViewById(R.id.icon) : null;
            if (item != null) {
                final ShowcaseOptions options = new ShowcaseOptions.Builder()
                        .setShowcaseId(R.id.drawer_item_demand)
                        .setShotType(0)
                        .setFadeInDuration(2000)
                        .setFadeOutDuration(2000)
                        .setScale(0.5f)
                        .create();

                ShowcaseManager.getInstance().show(R.id.drawer_item_demand, item, getActivity(), R.string.drawer_demand, R.string.drawer_demand_description, options);
            }
        }
    }
}
