/*
 * Adds a share menu item that is visible only when the API's share configuration is enabled.
 * Selecting it sends the configured title and description as plain text. Each app able to receive
 * the text gets its own intent, so some apps can be skipped or given the link instead of the
 * description.
 */
package com.calvezo.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Share;

import java.util.ArrayList;
import java.util.List;

public abstract class ShareUtils {

    public static final int MENU_ID = R.id.menu_item_share;

    public static void inflateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.menu_share, menu);

        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        if (shareItem != null) {
            Share share = API.getInstance().getShare();
            // The item stays hidden when there is no share config or it is disabled.
            shareItem.setVisible(share != null && share.isEnabled());
        }
    }

    public static boolean onOptionsItemSelected(Context context, MenuItem item) {
        // Returns true only for the share item and only when a chooser was actually started; any
        // other item falls through to the caller.
        return (item != null && item.getItemId() == MENU_ID) && startShareActivity(context);
    }

    private static boolean startShareActivity(Context context) {
        boolean result = false;
        Share config = API.getInstance().getShare();

        if (context != null && config != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, config.getTitle());
            shareIntent.putExtra(Intent.EXTRA_TEXT, config.getDescription());

            final String chooserTitle = context.getString(R.string.abc_shareactionprovider_share_with);

            List<Intent> targets = new ArrayList<Intent>();

            final PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // Flag 0 asks for every activity that accepts a plain-text ACTION_SEND.
                List<ResolveInfo> resInfo = packageManager.queryIntentActivities(shareIntent, 0);
                // With no matching apps the generic intent is still passed to the system chooser,
                // and the call counts as handled.
                if (resInfo.isEmpty()) {
                    context.startActivity(Intent.createChooser(shareIntent, chooserTitle));
                    result = true;
                } else {
                    for (ResolveInfo info : resInfo) {
                        String packageName = info.activityInfo.packageName;
                        Intent targetIntent = new Intent(shareIntent);
                        targetIntent.setPackage(packageName);

                        // Packages are matched by substring, so any package name containing the
                        // given prefix is treated the same way.
                        if (isSugarSyncPackage(packageName)) {
                            continue;
                        }

                        // These apps get the link in place of the description, but only when a
                        // link is set.
                        if (isFacebookPackage(packageName) && !TextUtils.isEmpty(config.getLink())) {
                            targetIntent.putExtra(Intent.EXTRA_TEXT, config.getLink());
                        }

                        if (isPrintHandPackage(packageName)) {
                            // This target is dropped entirely when there is no link to send.
                            if (TextUtils.isEmpty(config.getLink())) continue;

                            targetIntent.putExtra(Intent.EXTRA_TEXT, config.getLink());
                        }

                        targets.add(targetIntent);
                    }

                    // If every resolved app was filtered out, nothing is launched and false is
                    // returned.
                    if (!targets.isEmpty()) {
                        // The first tailored intent becomes the chooser's base and the rest are
                        // added as initial intents. For example, three resolved apps with one
                        // skipped give one base intent plus one extra intent.
                        Intent chooserIntent = Intent.createChooser(targets.remove(0), chooserTitle);
                        if (!targets.isEmpty()) {
                            Parcelable[] extraIntents = new Parcelable[targets.size()];
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                    targets.toArray(extraIntents));
                        }
                        context.startActivity(chooserIntent);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    private static boolean isPrintHandPackage(String packageName) {
        return packageName.contains("com.dynamixsoftware.printhand");
    }

    private static boolean isFacebookPackage(String packageName) {
        return packageName.contains("com.facebook");
    }

    private static boolean isSugarSyncPackage(String packageName) {
        return packageName.contains("com.sharpcast.sugarsync");
    }
}
