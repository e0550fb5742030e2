/*
 * Adds a share item to an options menu and drives its ShareActionProvider. The constructor
 * inflates the item hidden and registers this object as the target listener. setData builds a
 * plain-text send intent from a Share, and setEnabled shows or hides the item. When a target is
 * picked, onShareTargetSelected adjusts the intent by package, using the last Share given to
 * setData.
 */
package com.calvezo.app.menu;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.calvezo.app.R;
import com.calvezo.app.api.model.Share;

public class ShareMenu implements ShareActionProvider.OnShareTargetSelectedListener {

    private Share mShare;
    private MenuItem mShareItem;

    public ShareMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.menu_share, menu);
        mShareItem = menu.findItem(R.id.menu_item_share);
        // Fails at construction when the menu resource lacks the share item, rather than later in
        // setData.
        if (null == mShareItem) throw new NullPointerException();
        // Obtain the action provider specified in the menu item so that we can modify
        // the shared intent and details of the application.
        final ShareActionProvider shareActionProvider =
                (ShareActionProvider)MenuItemCompat.getActionProvider(mShareItem);
        // Set before the listener is registered, because a provider such as
        // CustomShareActionProvider looks up its chooser model by this name when the listener is
        // set.
        shareActionProvider.setShareHistoryFileName(null);

        // Starts hidden; only setEnabled(true) makes it visible, and setData alone does not.
        mShareItem.setVisible(false);
        shareActionProvider.setOnShareTargetSelectedListener(this);
    }

    public void setEnabled(boolean enabled) {
        if (mShareItem != null)
            mShareItem.setVisible(enabled);
    }

    public void setData(Share share) {
        mShare = share;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Title becomes the subject and description the body; for some targets the body is swapped
        // for the link once a target is chosen.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, share.getTitle());
        shareIntent.putExtra(Intent.EXTRA_TEXT, share.getDescription());

        final ShareActionProvider shareActionProvider =
                (ShareActionProvider)MenuItemCompat.getActionProvider(mShareItem);
        shareActionProvider.setShareIntent(shareIntent);
    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider provider, Intent intent) {
        // Each check matches a substring of the package name. Clearing the component stops that
        // target from launching, and replacing EXTRA_TEXT sends the link instead of the
        // description. For example, the third check clears the component when the link is empty
        // and sends the link otherwise. All other packages keep the intent unchanged and return
        // false.
        if (mShare != null && intent != null) {
            String packageName = intent.getComponent().getPackageName();
            if (isSugarSyncPackage(packageName)) {
                intent.setComponent(null);
                return true;
            } else if (isFacebookPackage(packageName) && !TextUtils.isEmpty(mShare.getLink())) {
                intent.putExtra(Intent.EXTRA_TEXT, mShare.getLink());
                return true;
            } else if (isPrintHandPackage(packageName)) {
                if (TextUtils.isEmpty(mShare.getLink())) {
                    intent.setComponent(null);
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, mShare.getLink());
                }
                return true;
            }
        }
        return false;
    }

    private boolean isPrintHandPackage(String packageName) {
        return packageName.contains("com.dynamixsoftware.printhand");
    }

    private boolean isFacebookPackage(String packageName) {
        return packageName.contains("com.facebook");
    }

    private boolean isSugarSyncPackage(String packageName) {
        return packageName.contains("com.sharpcast.sugarsync");
    }
}
