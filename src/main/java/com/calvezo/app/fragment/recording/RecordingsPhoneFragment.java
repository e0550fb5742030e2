/*
 * Phone screen for recordings: a two-page pager that users cannot swipe, holding the recordings
 * list and a video player. Tapping a playable recording switches to the player page, opens it and
 * goes fullscreen. Leaving fullscreen stops playback and switches back to the list. Page changes
 * lock the activity to sensor landscape on the player page and release it on the list. Child pages
 * are rebuilt on each view creation, and the pager adapter saves no state.
 */
package com.calvezo.app.fragment.recording;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.ScreenHelper;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.source.factory.RecordingDataSourceFactory;
import com.calvezo.app.statistics.event.MediaEvent;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.Log;
import com.calvezo.view.CustomViewPager;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * mRecordingsListFragment and mVideoPlayerFragment are inherited fields; createNestedFragments
 * assigns them anew each time the view is created.
 */
public final class RecordingsPhoneFragment extends AbstractRecordingsFragment {

    private static final String TAG = Log.makeLogTag(RecordingsPhoneFragment.class);

    private CustomViewPager mFragmentPager;
    private FragmentPagerAdapter mFragmentPagerAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recordings, container, false);

        mFragmentPager = (CustomViewPager) view.findViewById(R.id.recordings_fragment_pager);

        // With user paging off, pages change only through the setCurrentItem calls in this class.
        mFragmentPager.setRetainInstanceEnabled(false);
        mFragmentPager.setUserPagingEnabled(false);

        // The pages are built anew below, so the ones restored with this fragment are dropped.
        final List<Fragment> restored = getChildFragmentManager().getFragments();
        if (restored != null) {
            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            for (final Fragment fragment : restored) {
                if (fragment != null) {
                    transaction.remove(fragment);
                }
            }
            transaction.commit();
        }

        // The adapter is attached while still empty; add then notifies the pager that the two
        // pages exist.
        mFragmentPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager());
        mFragmentPager.setAdapter(mFragmentPagerAdapter);

        // The list goes in at index 0 and the player at index 1. getPosition looks them up by
        // identity, so the same instances must be used throughout.
        mFragmentPagerAdapter.add(createNestedFragments());
        // Registered after the pages are added, so adding them fires no orientation change.
        mFragmentPager.setOnPageChangeListener(new FragmentSwitchListener());

        return view;
    }

    /**
     * Creates fresh child fragments and connects the list's click and deletion callbacks to this
     * fragment.
     */
    private Fragment[] createNestedFragments() {
        mRecordingsListFragment = new RecordingsListFragment();
        mVideoPlayerFragment = new VideoPlayerFragment();

        mRecordingsListFragment.setItemClickListener(new RecordingClickListener());
        mRecordingsListFragment.setRecordingDeletedListener(new ActiveRecordingDeletedListener());

        return new Fragment[] { mRecordingsListFragment, mVideoPlayerFragment };
    }

    @Override
    public void onEventMainThread(final OverlayControllerEvent.FullscreenChanged event) {
        super.onEventMainThread(event);
        // In fullscreen, the overlay back button is enabled only on screens that are not large. On
        // leaving fullscreen, playback stops and the list page is shown without animation.
        if (event.isFullscreen()) {
            OverlayController controller = mVideoPlayerFragment.getController(OverlayController.class);
            if (controller != null) {
                controller.setBackButtonEnabled(!ScreenHelper.isLargeScreen());
            }
        } else {
            mVideoPlayerFragment.stopPlayback();
            if(mFragmentPager != null)
                mFragmentPager.setCurrentItem(mFragmentPagerAdapter.getPosition(mRecordingsListFragment), false);
        }
    }

    /**
     * Returns true only when the press was used to leave fullscreen; otherwise the caller handles
     * back as usual.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (mVideoPlayerFragment != null && mVideoPlayerFragment.isFullscreen()) {
            mVideoPlayerFragment.setFullscreen(false);
            handled = true;
        }
        return handled;
    }

    private class RecordingClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

            // Position 0 is the storage header row of the list, which has no recording.
            if (position == 0) {
                return;
            }

            Recording recording = mRecordingsListFragment.getRecordingByListItemPosition(position);

            // The status check comes first, so a recording that is both not recorded and deleted
            // shows the not-recorded message.
            if (recording != null && !recording.getStatus().equals(Recording.Status.RECORDED)) {
                Toast.makeText(getActivity(), R.string.recordings_notrecorded, Toast.LENGTH_SHORT).show();
            } else if (recording != null && recording.isDeleted()){
                Toast.makeText(getActivity(), R.string.recordings_deleted, Toast.LENGTH_SHORT).show();
            } else {
                //create data source for the selected recording
                DataSource dataSource = new RecordingDataSourceFactory().create(recording);
                //reset overlay controller
                resetOverlay();

                // The player page is shown before open is called. If open throws, the exception is
                // logged and the pager goes back to the list.
                mFragmentPager.setCurrentItem(mFragmentPagerAdapter.getPosition(mVideoPlayerFragment), false);
                try {
                    // Ads are turned off before open so the recording starts without them.
                    mVideoPlayerFragment.setAdsEnabled(false);
                    mVideoPlayerFragment.open(dataSource);
                    mVideoPlayerFragment.setFullscreen(true);
                    if (recording != null) {
                        googleSendShowRecording(recording.getId());
                    }
                    EventBus.getDefault().post(new MediaEvent.MediaOpen.RecordingOpen(recording));
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Cannot find any valid video streams.", e);
                    mFragmentPager.setCurrentItem(mFragmentPagerAdapter.getPosition(mRecordingsListFragment), false);
                }
            }
        }
    }

    private void resetOverlay() {
        OverlayController overlayController = mVideoPlayerFragment.getController(OverlayController.class);
        if (overlayController != null) {
            overlayController.reset();
        }
    }

    /**
     * Holds the pages in insertion order. getPosition returns an index by identity, or -1 for a
     * fragment not held.
     */
    private static class FragmentPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> mData = Lists.newArrayList();

        public FragmentPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * Appends in argument order and notifies the pager right away.
         */
        public void add(final Fragment ... fragments) {
            mData.addAll(Lists.newArrayList(fragments));
            refreshViews();
        }

        public void remove(final Fragment fragment) {
            mData.remove(fragment);
            refreshViews();
        }

        private void refreshViews() {
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(final int position) {
            return mData.get(position);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        public int getPosition(final Fragment fragment) {
            return mData.indexOf(fragment);
        }

        /**
         * Returning null leaves the pager nothing to restore, in line with onCreateView removing
         * restored children and rebuilding the pages.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    private class FragmentSwitchListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        /**
         * Example: with the list at index 0, selecting 0 gives UNSPECIFIED and selecting 1 (the
         * player) gives SENSOR_LANDSCAPE.
         */
        @Override
        public void onPageSelected(final int position) {
            int recordingsListPageNumber = mFragmentPagerAdapter.getPosition(mRecordingsListFragment);
            int orientation = (position == recordingsListPageNumber) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            getActivityUiController().setOrientation(orientation);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }
    }
}
