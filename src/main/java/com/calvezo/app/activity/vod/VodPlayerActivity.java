/*
 * Hosts a VideoTheaterFragment built from the launching intent's extras and answers its subscribe
 * events. The activity listens on the default EventBus only between onStart and onStop, so a
 * subscribe click is acted on only while the screen is visible. Back presses go to the theater
 * first. They close the activity only when the theater does not use them.
 */
package com.calvezo.app.activity.vod;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.calvezo.app.R;
import com.calvezo.app.activity.LoginActivity;
import com.calvezo.app.activity.SubscriptionsActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.fragment.vod.VideoTheaterFragment;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEventListener;

import de.greenrobot.event.EventBus;

/**
 * Plays a movie, an episode or a series (extras movieId, seriesId, isEpisode) in the theater. A
 * subscribe click opens the subscriptions, or the login for a guest.
 */
public class VodPlayerActivity extends VodActivity implements VideoInfoFragmentEventListener.SubscribeClick {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod);
        setSupportActionBar((Toolbar) findViewById(R.id.actionBar));
        // Added only on first creation; after recreation the restored fragment is reused instead.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_layout, VideoTheaterFragment.create(this, getIntent().getExtras()))
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Unregistered before the superclass stops, pairing with the registration in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected boolean isDrawerIndicatorEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        VideoTheaterFragment theater = (VideoTheaterFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        // The theater returns true when it consumed the press. With no theater, or an unused
        // press, the normal back behaviour follows.
        if (theater == null || !theater.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onEventMainThread(VideoInfoFragmentEvent.SubscribeClick event) {
        // The onEventMainThread name makes EventBus deliver this on the main thread, which
        // startActivity needs. Login state is checked at click time, not when the screen opened.
        startActivity(new Intent(this, API.getInstance().isLoggedIn() ? SubscriptionsActivity.class : LoginActivity.class));
    }
}
