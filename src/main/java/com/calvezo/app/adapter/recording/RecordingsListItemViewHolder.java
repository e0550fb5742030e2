/*
 * Binds one recording to a list row: its poster, title, channel, time range, duration and status
 * text, plus a more button that opens a popup menu of actions. initViews looks up the row's views
 * once, and bindData fills them and connects the menu. Each tap of the button builds a fresh menu
 * and stores it in a field; the optional decorator reads it through getMoreButtonPopupMenu and
 * adjusts it before it is shown. Menu items lead to handlers passed by position: download, delete,
 * restore.
 */
package com.calvezo.app.adapter.recording;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.adapter.AbstractViewHolder;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.util.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * @see com.calvezo.app.adapter.AbstractViewHolder
 */
public final class RecordingsListItemViewHolder extends AbstractViewHolder<Recording> {

    private final Context mContext;
    /**
     * Shared image loader from ImageLoaderUtils; posters shown while loading or on failure use
     * image_stub.
     */
    private final ImageLoader mImageLoader;
    private final DisplayImageOptions mDisplayImageOptions;

    private ImageView mProgrammePosterView;
    private TextView mProgrammeTitleView;
    private TextView mChannelTitleView;
    private TextView mDurationView;
    private TextView mStartTimeView;
    private ImageButton mMoreButton;
    private TextView mStatusView;
    /**
     * Null until the more button is first tapped, then replaced on every tap.
     */
    private PopupMenu mMoreButtonPopupMenu;
    private ImageView mCloudIndicatorView;
    private ImageView mDiskIndicatorView;
    private View mDiskIndicatorShade;

    public RecordingsListItemViewHolder(View view, Context context) {
        super(view);
        mContext = context;
        mImageLoader = ImageLoaderUtils.getInstance(mContext);
        mDisplayImageOptions = ImageLoaderUtils.getDisplayImageOptions(R.drawable.image_stub);
    }

    @Override
    public void initViews(View view) {
        mStatusView = (TextView) view.findViewById(R.id.recordings_list_item_status);
        mProgrammePosterView = (ImageView) view.findViewById(R.id.recordings_list_item_poster_logo);
        mProgrammeTitleView = (TextView) view.findViewById(R.id.recordings_list_item_programme);
        mChannelTitleView = (TextView) view.findViewById(R.id.recordings_list_item_channel);
        mStartTimeView = (TextView) view.findViewById(R.id.recordings_list_item_start_time);
        mDurationView = (TextView) view.findViewById(R.id.recordings_list_item_duration);
        mMoreButton = (ImageButton) view.findViewById(R.id.recordings_list_item_button_more);
        mCloudIndicatorView = (ImageView) view.findViewById(R.id.recordings_list_item_image_cloud);
        mDiskIndicatorView = (ImageView) view.findViewById(R.id.recordings_list_item_image_disk);
        mDiskIndicatorShade = view.findViewById(R.id.recordings_list_item_image_disk_shade);
    }

    /**
     * Binds the recording to the views and optionally applies a decorator.
     *
     * @param recording     entity
     * @param itemDecorator if passed, its decorate() is called right after binding and again when the popup menu is shown
     * @param handlers      user interaction handlers in order: download, delete, restore. Null or missing handlers are ignored.
     */
    @Override
    public void bindData(final Recording recording, final AbstractViewHolder.ViewItemDecorator itemDecorator,
            final AbstractViewHolder.UserInteractionHandler... handlers) {
        // Loads the poster asynchronously into the row.
        mImageLoader.displayImage(recording.getImage().getPosterUrl(), mProgrammePosterView, mDisplayImageOptions);

        mProgrammeTitleView.setText(recording.getTitle());

        long startTime = recording.getStartTime().getTime(); // Start time
        // The duration is added straight to the start in epoch milliseconds, so it is taken as
        // milliseconds. Example: a start of 20:00 and a duration of 5400000 show "20:00 - 21:30"
        // in 24-hour format.
        long endTime = startTime + recording.getDuration(); // End time
        mStartTimeView.setText(DateFormat.getTimeFormat(mContext).format(startTime) + " - " +
                DateFormat.getTimeFormat(mContext).format(endTime));

        // An empty channel clears the text so a recycled row does not show the previous channel.
        if (!TextUtils.isEmpty(recording.getChannelTitle())) {
            String channelTitle = mContext.getString(R.string.recordings_on_channel, recording.getChannelTitle());
            mChannelTitleView.setText(channelTitle);
        } else {
            mChannelTitleView.setText("");
        }

        // Before Honeycomb the date is appended to the channel text, e.g. "on X (3 Mar, Tue)", or
        // only "3 Mar, Tue" when no channel is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            CharSequence channel = mChannelTitleView.getText().toString();
            boolean hasChannel = !TextUtils.isEmpty(channel);
            String date = new SimpleDateFormat("d MMM, E").format(recording.getStartTime());
            mChannelTitleView.setText(channel + (hasChannel ? " (" : "") + date + (hasChannel ? ")" : ""));
        }

        mDurationView.setText(recording.getDurationFormatted());

        String recordStatus = mContext.getString(recording.getStatus().getTitle());
        // The deleted label replaces whatever status title the recording has.
        if (recording.isDeleted()) {
            recordStatus = mContext.getString(R.string.record_status_deleted);
        } else if (recordStatus == null) {
            recordStatus = Recording.Status.UNKNOWN.getTitle(mContext);
        }

        // Locale.US keeps the upper-casing independent of the device locale; some locales, such as
        // Turkish, map 'i' differently.
        mStatusView.setText(recordStatus.toUpperCase(Locale.US));

        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pass the button as anchor so the popup menu is placed next to it
                mMoreButtonPopupMenu = new PopupMenu(mContext, mMoreButton);
                mMoreButtonPopupMenu.getMenuInflater().inflate(R.menu.popup_menu_recording, mMoreButtonPopupMenu.getMenu());
                mMoreButtonPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean handled;

                        // Each action returns false when its handler is missing or null, so the
                        // click is not consumed. Any item outside these three throws.
                        switch (item.getItemId()) {
                            case R.id.action_delete_recording:
                                // delete action, get delete handler and ask it handle
                                if (handlers != null && handlers.length >= 2 && handlers[1] != null) {
                                    handlers[1].handle();
                                    handled = true;
                                } else {
                                    handled = false;
                                }
                                break;
                            case R.id.action_download_recording:
                                // download action, get download handler and ask it handle
                                if (handlers != null && handlers.length >= 1 && handlers[0] != null) {
                                    handlers[0].handle();
                                    handled = true;
                                } else {
                                    handled = false;
                                }
                                break;
                            case R.id.action_restore_recording:
                                // restore deleted recording
                                if (handlers != null && handlers.length >= 3 && handlers[2] != null) {
                                    handlers[2].handle();
                                    handled = true;
                                } else {
                                    handled = false;
                                }
                                break;
                            default:
                                throw new UnsupportedOperationException("Not implemented!");
                        }

                        return handled;
                    }
                });

                // Decorating before show lets the decorator set item visibility and titles for the
                // current download and delete state.
                if (itemDecorator != null) {
                    itemDecorator.decorate();
                }

                mMoreButtonPopupMenu.show();
            }
        });

        // apply a decoration if decorator is passed
        if (itemDecorator != null) {
            // At bind time mMoreButtonPopupMenu is still null or holds the last shown menu, so
            // this pass mostly updates the status view and the indicators.
            itemDecorator.decorate();
        }
    }

    public TextView getStatusView() {
        return mStatusView;
    }

    /**
     * Returns null until the more button has been tapped at least once.
     */
    public PopupMenu getMoreButtonPopupMenu() {
        return mMoreButtonPopupMenu;
    }

    public ImageView getCloudIndicatorView() {
        return mCloudIndicatorView;
    }

    public ImageView getDiskIndicatorView() {
        return mDiskIndicatorView;
    }

    public View getDiskIndicatorShade() {
        return mDiskIndicatorShade;
    }

}
