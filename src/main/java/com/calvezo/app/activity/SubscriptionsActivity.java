/*
 * Lists the subscriptions the backend offers and lets a logged-in user open the link of one that
 * is not yet held. On each resume, refresh decides what the list shows. A guest gets a login
 * prompt. Otherwise it uses the list cached in CalveZoTV, or, with no cache, runs a
 * SubscriptionsCommand through the drawer's task manager. That answer arrives in onTaskComplete,
 * is cached and is then shown. The adapter is the state these steps share: a null adapter means
 * the list must be built again, so every path that changes the user clears it.
 */
package com.calvezo.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Subscription;
import com.calvezo.app.util.AsyncTaskManager.Command.SubscriptionsCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.Log;

import java.util.List;
import java.util.Vector;

/**
 * Drawer screen of the subscriptions the backend offers, the ones the user holds marked. One is
 * bought at the backend, through its link in the browser. A guest is asked to log in first.
 */
public class SubscriptionsActivity extends DrawerActivity {
    private static final String TAG = Log.makeLogTag(SubscriptionsActivity.class);
    /**
     * Request code of the login started from onCreate. When the login screen closes, onResume
     * calls refresh, which picks up the new login state.
     */
    private static final int REQUEST_LOGIN = 2;

    private ListView mList;
    private TextView mPlaceholder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);
        setSupportActionBar((Toolbar) findViewById(R.id.actionBar));
        mList = (ListView) findViewById(R.id.subscriptions_list);
        mPlaceholder = (TextView) findViewById(R.id.placeholder_message);
        // The placeholder stands in for the list whenever it has no rows or no adapter. Its text
        // is therefore the only feedback for the guest, loading, failure and empty cases.
        mList.setEmptyView(mPlaceholder);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Subscription subscription = (Subscription) parent.getItemAtPosition(position);
                // A held subscription has nothing left to buy, so a click on it does nothing.
                if (!subscription.isHeld()) {
                    AndroidUtils.openLink(SubscriptionsActivity.this, subscription.getLink());
                }
            }
        });
        // Runs only on first creation: after a rotation savedInstanceState is non-null, so the
        // login screen is not pushed a second time.
        if (savedInstanceState == null && !API.getInstance().isLoggedIn()) {
            startActivityForResult(new Intent(this, LoginActivity.class).putExtra("beforeSubscription", true), REQUEST_LOGIN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        if (!API.getInstance().isLoggedIn()) {
            // Dropping the adapter keeps a guest from seeing a previous user's list, and makes the
            // next login rebuild it.
            mList.setAdapter(null);
            mPlaceholder.setText(R.string.subscriptions_login);
        } else if (mList.getAdapter() == null) {
            Vector<Subscription> cached = CalveZoTV.getInstance().getSubscriptions();
            if (cached != null) {
                show(cached);
            } else {
                mPlaceholder.setText(R.string.subscriptions_loading);
                // The task's result comes back in onTaskComplete under the command name
                // "Subscriptions".
                Task task = new Task(new SubscriptionsCommand());
                task.setMessage(getString(R.string.subscriptions_loading));
                getAsyncTaskManager().setupTask(task);
            }
        }
    }

    @Override
    public void onTaskComplete(Task task) {
        if ("Subscriptions".equals(task.getCommandName())) {
            Vector<Subscription> subscriptions = null;
            // A failed or cancelled task leaves subscriptions null. The exception is only logged,
            // and the placeholder then shows the error text.
            try {
                //noinspection unchecked
                subscriptions = (Vector<Subscription>) task.get();
            } catch (Exception e) {
                Log.d(TAG, "Subscriptions: " + e.getMessage());
            }
            if (subscriptions == null) {
                mPlaceholder.setText(R.string.api_error_init_message);
            } else {
                // Cached so later visits show the list without a request, until
                // API.subscriptionReset clears the cache.
                CalveZoTV.getInstance().setSubscriptions(subscriptions);
                show(subscriptions);
            }
        } else {
            // Signed out or in from the drawer: the list is the previous user's.
            mList.setAdapter(null);
            refresh();
        }
    }

    private void show(List<Subscription> subscriptions) {
        // Set before the adapter so that, if the backend offers nothing, the empty view reads as
        // "no subscriptions" rather than "loading".
        mPlaceholder.setText(R.string.subscriptions_empty);
        mList.setAdapter(new ArrayAdapter<Subscription>(this, android.R.layout.simple_list_item_2, android.R.id.text1, subscriptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass fills text1 with the item's toString. That text is then replaced
                // by the title, and text2 says whether the user holds the subscription or can buy
                // it.
                View view = super.getView(position, convertView, parent);
                Subscription subscription = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(subscription.getTitle());
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        subscription.isHeld() ? R.string.subscriptions_held : R.string.subscriptions_buy);
                return view;
            }
        });
    }

    @Override
    public int getDefaultSelectedItem() {
        return R.id.drawer_item_subscriptions;
    }
}
