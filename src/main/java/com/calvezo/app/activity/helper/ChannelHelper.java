/*
 * Builds and shows the channel list in the main activity's expandable list view. The constructor
 * wires the list view and posts init(), which either loads data or asks for Wi-Fi.
 * loadChannelsData sends an init task through the activity's AsyncTaskManager when the API is
 * unavailable or no adapter exists; otherwise it reuses the cached adapter. onInit takes the
 * finished task, loadChannelList turns its groups and channels into adapter rows, and
 * setChannelList attaches them and runs afterLoadInit for post-load setup and playback. The
 * adapter and the last user are static, so they outlive helper instances until resetAdapter clears
 * them.
 */
package com.calvezo.app.activity.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.ScreenHelper;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelGroup;
import com.calvezo.app.fragment.TabsMenuFragment;
import com.calvezo.app.receiver.WifiStateReceiver;
import com.calvezo.app.util.AsyncTaskManager.AsyncTaskManager;
import com.calvezo.app.util.AsyncTaskManager.Command.InitCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.source.Stream;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.ImageLoaderUtils;
import com.calvezo.util.Log;
import com.calvezo.view.ProgressDialog;
import com.calvezo.view.roboto.TextView;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ChannelHelper {
	private MainActivity mActivity;
	private Context mContext;
	/**
	 * Shared by all instances; loadChannelsData reuses it instead of sending a new request, and
	 * resetAdapter sets it back to null.
	 */
	private static ChannelsAdapter mListAdapter;
	private ExpandableListView mListView;
	private RelativeLayout mListLayout;

	/**
	 * Set only by setChannelList once an adapter is attached. It stops loadChannelsData from
	 * rebuilding the list and makes sendInitRequest ignore start failures.
	 */
	private boolean mChannelListLoaded = false;
	/**
	 * Channel id to play after loading; 0 means none. It is set by setRedirectToFreeChannel and
	 * consumed by mPlayFreeChannel from afterLoadInit.
	 */
	private int mRedirectToFreeChannel = 0;
	private Runnable mPlayFreeChannel = new Runnable() {
		@Override
		public void run() {
			// The id is read and cleared before playing, so a later afterLoadInit does not
			// redirect again. Quality is forced to low first.
			int channel = mRedirectToFreeChannel;
			mRedirectToFreeChannel = 0;
			com.calvezo.app.api.model.Stream.setCurrentStreamQuality(Stream.StreamQuality.LOW);
			mActivity.playChannel(channel);
		}
	};

	public ChannelHelper() {
		Log.d("Construct: ChannelHelper()");

		mActivity = MainActivity.getInstance();
		mContext = mActivity.getContext();
		mListLayout = (RelativeLayout) mActivity.findViewById(R.id.channels_list_layout);
		mListView = (ExpandableListView) mActivity.findViewById(R.id.channels_list);

		final View placeholderView = mActivity.findViewById(R.id.content_list_placeholder);
		TextView placeholderMessage = (TextView) placeholderView.findViewById(R.id.placeholder_message);
		placeholderMessage.setText(R.string.channel_list_empty);

		if(mListView != null) {
			mListView.setEmptyView(placeholderView);
			ImageLoader imageLoader = ImageLoaderUtils.getInstance(mContext);
			mListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, true));
			// init runs in a later pass of the UI thread, after the constructor returns; if the
			// list view is missing, nothing is loaded at all.
			mListView.post(new Runnable() {
				public void run() { init(); }
			});
		}
	}

	public ChannelsAdapter getAdapter() {
		return mListAdapter;
	}

	private void init() {
		WifiStateReceiver wifiReceiver = CalveZoTV.getInstance().getWifiStateReceiver();
		// With no receiver, loading goes ahead unconditionally; with one, it loads only when
		// getStatus is true, and otherwise shows the Wi-Fi dialog.
		if(wifiReceiver != null) {
			if(wifiReceiver.getStatus()) {
				loadChannelsData();
			} else {
				mActivity.showWifiDialog();
			}
		} else {
			loadChannelsData();
		}
		Log.d("ChannelHelper(): after init");
	}

	public void loadChannelsData() {
		if(!mChannelListLoaded) {
			// Example: after resetAdapter the adapter is null, so a new init request is sent even
			// when the API is available.
			if(!API.isAvailable() || mListAdapter == null) {
				sendInitRequest();
			} else {
				setChannelList();
			}
		}
	}

	private void setChannelList() {
		setChannelList(false);
	}

	/**
	 * isFirst is true only for freshly built data from loadChannelList, which expands every group
	 * when the API is available; reused adapters instead run their filter with an empty string.
	 */
	private void setChannelList(boolean isFirst) {
		if(mListAdapter == null) {
			showErrorDialog();
		} else {
			mListAdapter.setListView(mListView);
			mListView.setAdapter(mListAdapter);

			mActivity.registerForContextMenu(mListView);

			if(isFirst) {
				if(API.isAvailable()) {
					mListAdapter.expandAll();
				}
			} else {
				mListAdapter.getFilter().filter("");
			}

			mChannelListLoaded = true;
			afterLoadInit();
		}
	}

	private void afterLoadInit() {
		Log.d("ChannelHelper: afterLoadInit");

		mActivity.initShareButton();
		mActivity.initGoogleTracker();
		mActivity.initAds();

		try {
			Log.d("Detect screen size...");
			// Small screens switch the stored quality setting to low. A failure here, like one
			// while releasing the wake lock, is only logged and loading still completes.
			if(ScreenHelper.isLowScreenDevice())
			{
				Log.d("Screen size detected as low!");
				API.getInstance().getSetting().setCurrentQuality(false);
			}
		} catch(Exception e) {
			Log.d("SetLowQuality: "+e.getMessage());
		}

		try {
			mActivity.setScreenWaitLock(false);
		} catch (Exception e) {
			Log.d("WakeLock release: " + e.getMessage());
		}

		// The default channel auto-plays only when every condition holds; playback is posted 100
		// ms later on the list view. The session flag is cleared either way, so only the first
		// completed load can try it.
		if (mActivity.onLoadCompleted()) {
			VideoPlayerFragment player = mActivity.getPlayerFragment();
			if(Session.playDefaultChannelOnLoad() && ScreenHelper.isBig()
					&& player != null && !player.isFullscreen()
					&& player.getDataSource() == null
					&& API.getInstance().getSetting().getChannelPlay()>0
					&& mListView != null && mListAdapter != null) {
				mListView.postDelayed(new Runnable() {
					public void run() {
							Log.d("ChannelHelper: show default channel");
							int channelId = API.getInstance().getSetting().getChannelPlay();
							Toast.makeText(mContext, mContext.getString(R.string.activity_main_play_default_channel), Toast.LENGTH_SHORT).show();
							mListAdapter.selectChannelAndPlay(channelId);
					}
				}, 100);
			}
			Session.playDefaultChannelOnLoad(false);

			if(mRedirectToFreeChannel > 0 && mListView != null) {
				mListView.postDelayed(mPlayFreeChannel, 100);
			}
		}
	}

	public void setRedirectToFreeChannel(int channelId) {
		mRedirectToFreeChannel = channelId;
	}

	public boolean isChannelListLoaded() {
		return mChannelListLoaded;
	}

	private static User mUser = null;
	/**
	 * Compares the user cached at the last successful init with the current API user, using
	 * ternaryEquals, to detect a login or logout since then.
	 */
	public boolean isNeedReloadChannelByAuthorizationChanged() {
		return !AndroidUtils.ternaryEquals(mUser, API.getInstance().getUser(), false);
	}

	public void sendInitRequest() {
		sendInitRequest(true);
	}
	/**
	 * Static, so consecutive start failures are counted across helper instances.
	 */
	private static int mInitRunErrorCount = 0;
	public void sendInitRequest(boolean retry) {
		Log.d("ChannelHelper: sendInitRequest " + retry);
		try {
			mActivity.setScreenWaitLock(true);
		} catch (Exception e) {
			Log.d("WakeLock acquire: " + e.getMessage());
		}

		Task task;
		// The Retry button in the error dialog passes false, which builds InitCommand without a
		// context.
		if(retry) {
			task = new Task(new InitCommand(mContext));
		} else {
			task = new Task(new InitCommand());
		}
		task.setMessage(mContext.getString(R.string.loading_channel_list));

		// Cancelling the loading dialog opens the exit confirmation rather than just stopping the
		// load.
		mActivity.setAsyncDialogCancelable(true);
		mActivity.setAsyncDialogOnCancelListener(mLoadingDialogCancelListener);

		boolean success = mActivity.getAsyncTaskManager().setupTask(task);
		if(success)
			mInitRunErrorCount = 0;
		// Example: with the list not loaded, failures at counts 0, 1 and 2 each schedule a retry 5
		// s later; a fourth consecutive failure resets the count and finishes the activity. Any
		// successful start resets the count to 0.
		if(!mChannelListLoaded && !success) {
			if(mInitRunErrorCount < 3 ) {
				++mInitRunErrorCount;
				mActivity.getAsyncHandler().postDelayed(new Runnable() {
					public void run() {
						Log.d("Retry init request: " + mInitRunErrorCount);
						sendInitRequest(true);
					}
				}, 5000);
			} else {
				Log.d("Finish activity after retry init requests!");
				mInitRunErrorCount = 0;
				mActivity.finish();
			}
		}
	}

	public void setChannelListVisibility(int visibility) {
		if(mListLayout != null) {
			mListLayout.setVisibility(visibility);
		}
	}

	/**
	 * Selection is posted so it runs after work already queued for the list; DelaySelect ignores
	 * ids of 0 or below.
	 */
	public void setChannelSelectionDelay(int channeId) {
		if(mListView != null) {
			mListView.post(new DelaySelect(channeId));
		}
	}

	private class DelaySelect implements Runnable {
		private int mSelectChannel = 0;

		public DelaySelect(int channeId) {
			mSelectChannel = channeId;
		}

		public void run() {
			if(mSelectChannel > 0) {
				setSelectedChannel(mSelectChannel);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void changeChannelByKeyboard(int keyCode) {
		if(mListAdapter != null) {
			boolean isKeyUpCode = false;
			// Media-next, page-down and, from Honeycomb, channel-down set isKeyUpCode to true;
			// every other key passes false to the adapter.
			if(keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
				isKeyUpCode = true;
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
				isKeyUpCode = true;
			}
			mListAdapter.changeChannel(isKeyUpCode);
		}
	}

	private static boolean mPlayDefaultChannelOnLoad = true;
	public void showTvGuide() {
		if(mListAdapter != null) {
			// showTvGuide returns false when the guide cannot be shown, which is reported with a
			// short toast.
			if(!mListAdapter.showTvGuide())
				Toast.makeText(mActivity, mActivity.getString(R.string.videoplayer_not_ready), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * After this, loadChannelsData sends a fresh init request and
	 * isNeedReloadChannelByAuthorizationChanged compares the current user with null.
	 */
	public static void resetAdapter() {
		mListAdapter = null;
		mUser = null;
	}
	
	private DialogInterface.OnCancelListener mLoadingDialogCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			showExitDialog();
		}
	};

	private void setSelectedChannel(int channeId) {
		ChannelsAdapter adapter = getAdapter();
		if(adapter != null) {
			adapter.selectChannel(channeId);
		}
	}

	public void initData(Map<String, Object> data) {
		loadChannelList(data);
	}
	public void loadChannelList(Map<String, Object> data) {
		@SuppressWarnings("unchecked")
		Vector<ChannelGroup> groups = (Vector<ChannelGroup>) data.get("groups");
		@SuppressWarnings("unchecked")
		Hashtable<Integer, Channel> channels = (Hashtable<Integer, Channel>) data.get("channels");
		if (groups != null && channels != null) {
			CalveZoTV.getInstance().setChannels(channels);
			List<ChannelGroup> groupData = Lists.newArrayList();
			List<List<Channel>> childData = Lists.newArrayList();

			ChannelGroup featuredChannelsGroup = API.getInstance().getFeaturedGroup();
			if( null != featuredChannelsGroup && !groups.contains(featuredChannelsGroup) )
			{
				// Inserting at index 0 puts the featured group first and changes the vector taken
				// from data, once; before setGroups, so it is found by alias and id too.
				groups.add( 0, featuredChannelsGroup );
			}
			// Groups are stored twice: first the full vector, then a map of only the groups that
			// kept channels, keyed by id.
			CalveZoTV.getInstance().setGroups(groups);

			// filter channels by groups and structure data
			HashMap<Integer, ChannelGroup> groupsMap = Maps.newHashMap();
			for (ChannelGroup group : groups) {
				List<Integer> groupChannels = group.getChannels();
				List<Channel> children = new ArrayList<Channel>();
				// Ids missing from channels are skipped. Example: a group listing [5, 7] where
				// only 7 exists gets one child; a group with no match is left out of the adapter
				// and the map but stays in the vector.
				for (Integer channel_id : groupChannels) {
					if (channels.containsKey(channel_id)) {
						Channel channel = channels.get(channel_id);
						children.add(channel);
					}
				}

				if (!children.isEmpty()) {
					groupData.add(group);
					childData.add(children);
					groupsMap.put(group.getId(), group);
				}
			}
			CalveZoTV.getInstance().setGroups(groupsMap);

			mListAdapter = new ChannelsAdapter(mContext, groupData, childData);
			setChannelList(true);
		} else {
			showErrorDialog();
		}
	}

	public void onInit(Task task) {
		if (task.isCancelled()) {
			Log.d("Init canceled!");
			showErrorDialog(mContext.getString(R.string.api_error_init_message_cancelled));
		} else {
			// Subscriptions are cleared before the result is read, even if reading it then fails.
			CalveZoTV.getInstance().setSubscriptions(null);
			Object result = null;
			try {
				// Any exception from get, including one raised by the task itself, shows the error
				// dialog and stops here.
				result = task.get();
			} catch (Exception e) {
				Log.d("onInit: " + e.getMessage());
				showErrorDialog();
				return;
			}

			if (result != null && result instanceof Map<?, ?>) {
				//noinspection unchecked
				initData((Map<String, Object>) result);
				mActivity.setShowLoadingScreen(false);
				mActivity.setRefreshChannelListInterval();
				// Cached only after a successful init, as the baseline for
				// isNeedReloadChannelByAuthorizationChanged.
				mUser = API.getInstance().getUser();
				if (!TabsMenuFragment.isShown()
						&& TabsMenuFragment.isAvailable()) {
					mActivity.showTabsMenu();
				} else {
					mActivity.updateLoadingState();
				}
			} else {
				showErrorDialog();
			}
		}
	}

	public void showErrorDialog() {
		showErrorDialog(null);
	}
	public void showErrorDialog(String message) {
		Log.d("ChannelHelper: showErrorDialog()");
		String errorMessage = message;
		// A null or empty message falls back to the generic init error text.
		if(errorMessage == null || errorMessage.length()<=0) {
			errorMessage = mContext.getString(R.string.api_error_init_message);
		}
		// Any exception from building or showing the dialog is only logged, so no dialog appears
		// and the activity stays as it is.
		try {
			new AlertDialog.Builder(mContext).setTitle(R.string.error).
			setMessage(errorMessage).
			setPositiveButton(R.string.buttons_retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					sendInitRequest(false);
				}
			}).setNegativeButton(R.string.buttons_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mActivity.finish();
				}
			}).
			setCancelable(false).show();
		} catch(Exception e) {
			Log.d("showErrorDialog(): "+e.getMessage());
		}
	}

	public void showExitDialog() {
		Log.d("ChannelHelper: showExitDialog()");
		try {
			new AlertDialog.Builder(mContext).
			setIcon(R.drawable.ic_highlight_remove_black_36dp).
			setTitle(R.string.dialog_exit_title).
			setMessage(R.string.dialog_exit_message).
			setPositiveButton(R.string.buttons_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Yes cancels the running task, closes the player and the API session, then
					// finishes the activity.
					Task task = mActivity.getAsyncTaskManager().getTask();
					if(task != null) {
						task.cancel(true);
					}
					VideoPlayerFragment playerFragment = mActivity.getPlayerFragment();
					if (playerFragment != null) {
						playerFragment.close();
					}

					API.getInstance().closeSession();
					mActivity.finish();
				}
			}).setNegativeButton(R.string.buttons_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// No shows the progress dialog again, because cancelling it hid it, but only
					// while the task is still working and no loading screen covers it.
					AsyncTaskManager asyncTask = mActivity.getAsyncTaskManager();
					if(asyncTask != null && asyncTask.isWorking()) {
						ProgressDialog prgDialog = asyncTask.getDialog();
						if(prgDialog != null) {
							if(!prgDialog.isShowing() && !mActivity.isLoadingScreen()) {
								prgDialog.show();
							}
						}
					}
				}
			}).setCancelable(false).show();
		} catch(Exception e) {
			Log.d("showExitDialog(): "+e.getMessage());
		}
	}
}
