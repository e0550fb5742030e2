/*
 * Sets a recording row's status colour, popup menu items, cloud icon and disk download icon from a
 * recording and its optional download record. decorate is the single entry point; it passes the
 * holder's views to one helper each, and all of them read the same recording and download record.
 * The boolean checks near the end sort a download into downloaded, in progress or broken, and both
 * the menu and the disk icon depend on that result. The popup menu step only acts once the holder
 * has built a menu, which happens when the user taps the row's more button.
 */
package com.calvezo.app.adapter.recording;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.adapter.AbstractViewHolder;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.download.controller.DownloadManager;
import com.calvezo.app.download.model.DownloadInfo;
import com.calvezo.util.FileUtils;

/**
 * Holds the recording and its download record at construction and applies them to the holder's
 * views each time decorate runs; the holder calls it on bind and again before each popup menu is
 * shown.
 */
public class RecordingsListItemDecorator implements AbstractViewHolder.ViewItemDecorator {

    private final Context mContext;
    private final Recording mRecording;
    /**
     * Can be null when the recording has no download record; every download check then returns
     * false and no disk icon is drawn.
     */
    private final DownloadInfo mDownloadInfo;
    private final RecordingsListItemViewHolder mViewHolder;

    public RecordingsListItemDecorator(Context context, Recording recording, DownloadInfo downloadInfo, RecordingsListItemViewHolder viewHolder) {
        mContext = context;
        mRecording = recording;
        mDownloadInfo = downloadInfo;
        mViewHolder = viewHolder;
    }

    @Override
    public void decorate() {
        // Without a holder or a recording nothing is changed, so the views keep whatever they
        // showed before.
        if (mViewHolder != null && mRecording != null) {
            decorateStatusView(mViewHolder.getStatusView());
            decoratePopupMenu(mViewHolder.getMoreButtonPopupMenu());
            decorateCloudIndicator(mViewHolder.getCloudIndicatorView());
            decorateDownloadIndicator(mViewHolder.getDiskIndicatorView(), mViewHolder.getDiskIndicatorShade());
        }
    }

    /**
     * The holder builds a new menu on each tap of the more button, so these changes apply only to
     * that menu. Before the first tap the holder has no menu and this does nothing.
     */
    private void decoratePopupMenu(PopupMenu moreButtonPopupMenu) {
        if (moreButtonPopupMenu != null) {
            // Restore is only ever switched on here, never off; a menu that is not deleted keeps
            // the restore item as inflated.
            if (isRecordingDeleted()) {
                moreButtonPopupMenu.getMenu().findItem(R.id.action_restore_recording).setVisible(true);
            }

            // Download is offered only if the file is not already complete, the recording is not
            // local and an SD card is available. The title then reflects the current state: a
            // broken download offers restart, a paused, pending or running one offers cancel, and
            // any other offers start.
            if (!isRecordingDownloaded() && !isDownloadLocal() && FileUtils.isSdCardAvailable()) {
                if (isRecordingDownloadBroken()) {
                    moreButtonPopupMenu.getMenu().findItem(R.id.action_download_recording).setTitle(R.string.download_restart);
                } else if (isRecordingDownloadInProgress()) {
                    moreButtonPopupMenu.getMenu().findItem(R.id.action_download_recording).setTitle(R.string.download_cancel);
                } else {
                    moreButtonPopupMenu.getMenu().findItem(R.id.action_download_recording).setTitle(R.string.download_start);
                }
                moreButtonPopupMenu.getMenu().findItem(R.id.action_download_recording).setVisible(true);
            } else {
                moreButtonPopupMenu.getMenu().findItem(R.id.action_download_recording).setVisible(false);
            }
        }
    }

    private void decorateStatusView(TextView statusView) {
        if (statusView != null) {
            int statusColor;
            // Deleted overrides every status and uses the failed colour, so a deleted recording
            // that was RECORDED still shows as failed.
            if (mRecording.isDeleted()) {
                statusColor = mContext.getResources().getColor(R.color.recordings_list_status_item_failed_bg);
            } else {
                switch (mRecording.getStatus()) {
                    case RECORDED:
                        statusColor = mContext.getResources().getColor(R.color.recordings_list_status_item_accepted_bg);
                        break;
                    case FAILED_EXPIRED:
                    case FAILED_FTP_UPLOAD:
                    case FAILED_STREAM_NOT_FOUND:
                        statusColor = mContext.getResources().getColor(R.color.recordings_list_status_item_failed_bg);
                        break;
                    // Any status not listed, including UNKNOWN, gets the queued colour.
                    default:
                        statusColor = mContext.getResources().getColor(R.color.recordings_list_status_item_queued_bg);
                        break;
                }
            }
            statusView.setBackgroundColor(statusColor);
        }
    }

    private void decorateCloudIndicator(ImageView cloudIndicatorView) {
        // Non-local recordings show a tinted cloud icon; local ones show the cloud-off icon with
        // the tint cleared, so a tint from an earlier decoration does not carry over.
        if (mRecording != null && !mRecording.isLocal()) {
            cloudIndicatorView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_cloud_grey600_18dp));
            cloudIndicatorView.setColorFilter(mContext.getResources().getColor(R.color.recordings_storage_info_footer_icons_color), PorterDuff.Mode.SRC_IN);
        } else {
            cloudIndicatorView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_cloud_off_grey600_18dp));
            cloudIndicatorView.clearColorFilter();
        }
    }

    private void decorateDownloadIndicator(ImageView diskIndicatorView, View diskIndicatorProgressBar) {
        if (diskIndicatorView != null && diskIndicatorProgressBar != null) {
            // Resets the icon and the shade before choosing a state. decorate runs on bind and
            // again on each menu tap, so without this an old icon would stay visible and
            // animations would stack.
            diskIndicatorView.setVisibility(View.INVISIBLE);
            diskIndicatorProgressBar.clearAnimation();
            diskIndicatorProgressBar.setVisibility(View.GONE);

            Drawable indicatorDrawable = null;

            // Checks run in order and the first match wins. When the legacy flag is off, a broken
            // download falls through to the in-progress check, which a broken download never
            // passes, so it gets no icon.
            if (mDownloadInfo == null) {
                // no download info: no disk indicator
            } else if (mRecording.getStatus() != Recording.Status.RECORDED) {
                // recording is not complete: no disk indicator
            } else if (isRecordingDownloaded()) {
                indicatorDrawable = mContext.getResources().getDrawable(R.drawable.ic_sd_storage_grey600_18dp);
            } else if (DownloadManager.USE_LEGACY_DOWNLOAD_SERVICE && isRecordingDownloadBroken()) {
                indicatorDrawable = mContext.getResources().getDrawable(R.drawable.ic_report_grey600_18dp);
            } else if (isRecordingDownloadInProgress()) {
                indicatorDrawable = mContext.getResources().getDrawable(R.drawable.ic_file_download_grey600_18dp);
                diskIndicatorProgressBar.setVisibility(View.VISIBLE);
                // An animation needs a measured height, because setUpAnimation derives the travel
                // distance from it.
                if (diskIndicatorView.getHeight() > 0) {
                    setUpAnimation(diskIndicatorView, diskIndicatorProgressBar);
                } else {
                    // view height is not yet known right after layout creation
                    setUpAnimationDeferred(diskIndicatorView, diskIndicatorProgressBar);
                }
            }

            if (indicatorDrawable != null) {
                diskIndicatorView.setImageDrawable(indicatorDrawable);
                diskIndicatorView.setVisibility(View.VISIBLE);
                diskIndicatorView.setColorFilter(mContext.getResources().getColor(R.color.recordings_storage_info_footer_icons_color), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Tries again after 500 ms on the calling thread's looper. If the view still has no height
     * then, setUpAnimation does nothing and the shade stays still.
     */
    private void setUpAnimationDeferred(final ImageView diskIndicatorView, final View diskIndicatorProgressBar) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setUpAnimation(diskIndicatorView, diskIndicatorProgressBar);
            }
        }, 500);
    }

    private void setUpAnimation(ImageView diskIndicatorView, View diskIndicatorProgressBar) {
        if (diskIndicatorView.getHeight() > 0) {

            // The end position is the fraction of the icon not covered by the shade. Example: a 36
            // px icon and a 12 px shade give 1 - 12/36 ≈ 0.667.
            float translateYToPos = 1.0f - (float) diskIndicatorProgressBar.getHeight() / (float) diskIndicatorView.getHeight();

            // RELATIVE_TO_SELF multiplies the Y value by the shade's own height, so with the
            // example above the shade moves about 8 px down.
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, translateYToPos
            );
            translateAnimation.setDuration(1000);
            // Repeats without end and restarts from the top each time, until decorate clears it on
            // the next call.
            translateAnimation.setRepeatCount(Animation.INFINITE);
            diskIndicatorProgressBar.startAnimation(translateAnimation);

        }
    }

    private boolean isRecordingDeleted() {
        return mRecording != null && mRecording.isDeleted();
    }

    boolean isRecordingDownloaded() {
        // STATUS_SUCCESSFUL counts as downloaded only if the file also exists. With no file, none
        // of the three states applies, so no disk icon is shown.
        return mDownloadInfo != null && mDownloadInfo.getStatus() == DownloadManager.STATUS_SUCCESSFUL && mDownloadInfo.exists();
    }

    boolean isRecordingDownloadInProgress() {
        return mDownloadInfo != null
                && (mDownloadInfo.getStatus() == DownloadManager.STATUS_PAUSED
                || mDownloadInfo.getStatus() == DownloadManager.STATUS_PENDING
                || mDownloadInfo.getStatus() == DownloadManager.STATUS_RUNNING);
    }

    /**
     * Broken means the file exists but the status is neither successful nor paused, pending or
     * running, for example a failed download that left a partial file.
     */
    boolean isRecordingDownloadBroken() {
        return mDownloadInfo != null && mDownloadInfo.exists() && !isRecordingDownloaded() && !isRecordingDownloadInProgress();
    }

    boolean isDownloadLocal() {
        return mRecording != null && mRecording.isLocal();
    }
}
