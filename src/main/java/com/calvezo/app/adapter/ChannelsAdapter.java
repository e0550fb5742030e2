/*
 * Feeds an expandable list of channel groups and their channels, and drives selection, playback
 * and TV guide actions from it. It keeps two pairs of lists aligned by index: the displayed pair,
 * which ChannelFilter replaces through setChannelsData, and the full pair given at construction,
 * which the filter reads and isFiltered compares against. ChannelSelector reads the displayed
 * lists through getGroupCount, getChildrenCount and getChildData, and bindView consults it to
 * highlight the selected row, so each selection change is followed by notifyDataSetChanged. Group
 * expansion is mirrored into each ChannelGroup's expanded flag, and setListView must be called
 * before expansion, scrolling or click handling take effect.
 */
package com.calvezo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelGroup;
import com.calvezo.app.api.model.channel.ChannelType;
import com.calvezo.util.ImageLoaderUtils;
import com.calvezo.util.Log;
import com.calvezo.view.roboto.TextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Expandable channels list adapter
 */
public class ChannelsAdapter extends BaseExpandableListAdapter implements Filterable {

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Displayed data, either the full list or the filter's output; groups and channel lists match
     * by index.
     */
    private List<ChannelGroup> mGroupData; /** Groups of channels */
    private List<List<Channel>> mChildData; /** Channels */

    // separate filtered data version
    private List<ChannelGroup> mGroupDataFilter; /** Group of channels */
    private List<List<Channel>> mChildDataFilter; /** Channels */

    /**
     * Created lazily by getFilter and bound to the lists from the constructor, not to whatever is
     * displayed at that moment.
     */
    private ChannelFilter mFilter;

    private final DisplayImageOptions mGroupDisplayImageOptions;
    private final DisplayImageOptions mChannelDisplayImageOptions;
    private final ImageLoader mImageLoader;

    /**
     * Selection is held as positions in the displayed lists, so the same positions point at a
     * different channel after filtering changes those lists.
     */
    private final ChannelSelector mSelector;

    private ExpandableListView mListView;

    /**
     * Both the displayed and the full pairs start out as the same list objects passed in.
     */
    public ChannelsAdapter(final Context context, final List<ChannelGroup> groupData, final List<List<Channel>> childData) {

        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.mGroupData = groupData;
        this.mChildData = childData;

        this.mGroupDataFilter = groupData;
        this.mChildDataFilter = childData;

        mImageLoader = ImageLoaderUtils.getInstance(mContext);
        mGroupDisplayImageOptions = ImageLoaderUtils.getDisplayImageOptions(R.drawable.image_stub);
        mChannelDisplayImageOptions = ImageLoaderUtils.getDisplayImageOptions(R.drawable.image_stub);

        mSelector = new ChannelSelector(this);
    }

    /**
     * Package-private so that ChannelSelector can search the displayed channels by id.
     */
    List<List<Channel>> getChildData() {
        return mChildData;
    }

    /**
     * Also installs the child click handler on the view. Without a list view, expandAll,
     * expandSaved, and the expansion and scrolling in selectChannel skip their list work.
     */
    public void setListView(ExpandableListView listView) {
        mListView = listView;
        if (mListView != null) {
            mListView.setOnChildClickListener(mOnItemClick);
        }
    }

    public static class GroupViewHolder {
        public TextView groupTitle;
        public ImageView logoImg;
    }

    public static class ChildViewHolder {
        public RelativeLayout layout;
        public TextView channelName;
        public ImageView logoImg;
        public ImageButton tvGuideButton;
        public TextView type;
        public TextView free;
    }

    /**
     * Returns true only when the selector points at an in-range channel and that channel's TV
     * guide or VOD action has been started; with no selection it logs and returns false.
     */
    public boolean showTvGuide() {
        boolean result = true;
        if (!mSelector.isSelected()) {
            Log.d("Channel is not selected.");
            result = false;
        } else {
            Channel channel = getChild(mSelector.getGroupIndex(), mSelector.getChildIndex());
            if (channel != null) {
                onTVGuideClick(channel);
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override // BaseExpandableListAdapter
    public ChannelGroup getGroup(int groupPosition) {
        return mGroupData.get(groupPosition);
    }

    @Override // BaseExpandableListAdapter
    public long getGroupId(int groupPosition) {
        // The group's own id, so a filtered list keeps each group's state on that group.
        return getGroup(groupPosition).getId();
    }

    @Override // BaseExpandableListAdapter
    public int getGroupCount() {
        return mGroupData.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        final View view;
        final GroupViewHolder holder;
        // View holder pattern: the child views are looked up once when a row is inflated and
        // cached in its tag, then reused for recycled rows.
        if (convertView == null) {
            view = newGroupView(parent);
            holder = new GroupViewHolder();
            holder.groupTitle = (TextView) view.findViewById(R.id.channels_list_group_title);
            holder.logoImg = (ImageView) view.findViewById(R.id.channels_list_group_logo);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (GroupViewHolder) view.getTag();
        }

        bindGroupView(holder, getGroup(groupPosition));

        return view;
    }

    private View newGroupView(ViewGroup parent) {
        return mInflater.inflate(R.layout.channels_list_group, parent, false);
    }

    private void bindGroupView(GroupViewHolder holder, ChannelGroup group) {
        if (holder.groupTitle != null) {
            holder.groupTitle.setText(group.getTitle());
        }

        if (holder.logoImg != null) {
            String logoUrl = group.getLogo148by148();
            // An empty logo URL makes no image request.
            if (logoUrl.length() > 0) {
                mImageLoader.displayImage(logoUrl, holder.logoImg, mGroupDisplayImageOptions);
            }
        }
    }

    @Override
    public Channel getChild(int groupPosition, int childPosition) {
        return mChildData.get(groupPosition).get(childPosition);
    }

    @Override // BaseExpandableListAdapter
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getId();
    }

    @Override // BaseExpandableListAdapter
    public int getChildrenCount(int groupPosition) {
        int size = 0;
        // Out-of-range positions, including -1, count as 0 children; ChannelSelector relies on
        // this when it checks an index pair and steps between groups.
        if (groupPosition >= 0 && groupPosition < mChildData.size()) {
            try {
                size = mChildData.get(groupPosition).size();
            } catch (Exception e) {
                Log.d("ChannelsAdapter: " + e.getMessage());
            }
        }
        return size;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final View view;
        final ChildViewHolder holder;
        if (convertView == null) {
            view = newChildView(parent);
            holder = new ChildViewHolder();
            holder.layout = (RelativeLayout) view;
            holder.channelName = (TextView) view.findViewById(R.id.channels_list_item_title);
            holder.logoImg = (ImageView) view.findViewById(R.id.channels_list_item_logo);
            holder.tvGuideButton = (ImageButton) view.findViewById(R.id.channels_list_item_tvguide);
            holder.type = (TextView) view.findViewById(R.id.type_badge);
            holder.free = (TextView) view.findViewById(R.id.free_badge);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ChildViewHolder) view.getTag();
        }

        bindView(holder, getChild(groupPosition, childPosition), groupPosition, childPosition);

        return view;
    }

    private View newChildView(ViewGroup parent) {
        return mInflater.inflate(R.layout.channels_list_item, parent, false);
    }

    private void bindView(final ChildViewHolder holder, final Channel channel, int groupPosition, int childPosition) {
        holder.channelName.setText(channel.getTitle());

        mImageLoader.displayImage(channel.getLogo106by106(), holder.logoImg, mChannelDisplayImageOptions);

        // Highlight state comes from the selector at bind time, which is why selection changes
        // call notifyDataSetChanged to rebind the visible rows.
        boolean isSelected = mSelector.isPositionSelected(groupPosition, childPosition);

        // set selected state of button
        holder.tvGuideButton.setBackgroundResource(isSelected ? R.drawable.channels_list_item_selector_checked : R.drawable.channels_list_item_selector);

        // Fake channels never show the guide button, whatever hasTvGuide returns.
        boolean hasTVGuide = !channel.isFake() && channel.hasTvGuide();
        holder.tvGuideButton.setVisibility(hasTVGuide ? View.VISIBLE : View.GONE);

        // VOD and VOX channels show the VOD icon; other types get the record or the plain guide
        // icon depending on isRecordable.
        if (channel.getType().equals(ChannelType.VOD) || channel.getType().equals(ChannelType.VOX)) {
            holder.tvGuideButton.setImageResource(R.drawable.channels_list_item_vod);
        } else {
            int tvGuideIconId = channel.isRecordable() ? R.drawable.ic_channel_record_tvguide_button : R.drawable.ic_channel_tvguide_button;
            holder.tvGuideButton.setImageResource(tvGuideIconId);
        }

        // Only the id is captured; the channel is looked up again through CalveZoTV at click time,
        // and a null lookup ignores the click.
        final int channelId = channel.getId();
        holder.tvGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Channel channel  = CalveZoTV.getChannel(channelId);
                if (channel != null) {
                    onTVGuideClick(channel);
                }
            }
        });

        // Visibility is reset on every bind because a recycled row may have had the badge hidden
        // by the default branch.
        holder.type.setVisibility(View.VISIBLE);
        switch (channel.getType()) {
            case LIVE:
            case STANDARD:
                holder.type.setText(R.string.live);
                break;

            case VOD:
                holder.type.setText(R.string.vod);
                break;

            case VOX:
                holder.type.setText(R.string.vox);
                break;

            default:
                holder.type.setVisibility(View.GONE);
        }

        // free type
        boolean isFree = channel.isFree() || channel.isFreeInSdMode();
        // A channel counts as free when it is free outright or free in SD mode; the badge then
        // shows the free string on a green background, otherwise the pay string on a red one.
        holder.free.setText(isFree ? R.string.free : R.string.pay);
        holder.free.setBackgroundResource(isFree ?
                R.drawable.badge_green_rounded :
                R.drawable.badge_red_rounded);

        if (mSelector.isPositionSelected(groupPosition, childPosition)) {
            holder.layout.setBackgroundResource(R.drawable.channels_list_item_selector_checked);
        } else {
            holder.layout.setBackgroundResource(R.drawable.channels_list_item_selector);
        }
    }

    /**
     * Declaring stable ids requires each group id and each channel id to identify one item across
     * data changes.
     */
    @Override // BaseExpandableListAdapter
    public boolean hasStableIds() {
        return true;
    }

    @Override // BaseExpandableListAdapter
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Empty means no channels in the displayed data, even when groups exist, so a filter with no
     * matches makes the adapter empty.
     */
    @Override
    public boolean isEmpty() {
        return getAllChannelsCount(mChildData) == 0;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ChannelFilter(this, mGroupDataFilter, mChildDataFilter);
        }
        return mFilter;
    }

    public void setChannelsData(List<ChannelGroup> groups, List<List<Channel>> channels) {
        mChildData = channels;
        mGroupData = groups;
    }

    /**
     * Compares the total channel counts of the displayed and the full data, so a filter that
     * matches every channel reports false.
     */
    public boolean isFiltered() {
        return getAllChannelsCount(mChildData) != getAllChannelsCount(mChildDataFilter);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    private int getAllChannelsCount(List<List<Channel>> channels) {
        int counter = 0;
        for (List<Channel> group : channels) {
            counter += group.size();
        }
        return counter;
    }

    /**
     * Expands the groups whose saved flag is set but never collapses the others, unlike
     * expandSaved.
     */
    public void expandAll() {
        if (mListView != null) {
            final int count = getGroupCount();
            for (int position = 0; position < count; ++position) {
                if (mGroupData.get(position).isExpanded()) {
                    mListView.expandGroup(position);
                }
            }
        }
    }

    public void expandSaved() {
        expandSaved(false);
    }

    /**
     * Applies saved expansion to every displayed group: flagged groups expand and the others
     * collapse, except that with isFilter set, any group that has channels also expands.
     */
    public void expandSaved(boolean isFilter) {
        if (mListView != null) {
            final int count = getGroupCount();
            for (int position = 0; position < count; ++position) {
                ChannelGroup group = getGroup(position);
                if (group != null && group.isExpanded()) {
                    mListView.expandGroup(position);
                } else if (isFilter && getChildrenCount(position) > 0) {
                    // auto expand during search
                    mListView.expandGroup(position);
                } else {
                    mListView.collapseGroup(position);
                }
            }
        }
    }

    /**
     * Expands and scrolls to each displayed group equal to the argument; it requires setListView
     * to have supplied a non-null view.
     */
    public void expand(ChannelGroup groupToExpand) {
        final int count = getGroupCount();
        for (int position = 0; position < count; ++position) {
            ChannelGroup group = getGroup(position);
            if (group.equals(groupToExpand)) {
                mListView.expandGroup(position);
                mListView.setSelectedGroup(position);
            }
        }
    }

    /**
     * Mirroring expansion into the ChannelGroup objects matters because the filter's output reuses
     * those same objects, so a group's flag follows it between the full and the filtered lists.
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        ChannelGroup group = getGroup(groupPosition);
        if (group != null) {
            group.setExpanded(false);
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        ChannelGroup group = getGroup(groupPosition);
        if (group != null) {
            group.setExpanded(true);
        }
    }

    /**
     * Returning false leaves the click unconsumed, after this listener has recorded the selection,
     * redrawn the highlights and asked MainActivity to play the channel.
     */
    private ExpandableListView.OnChildClickListener mOnItemClick = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView eListView, View view, int groupPosition, int childPosition, long id) {
            mSelector.setSelected(groupPosition, childPosition);
            notifyDataSetChanged();
            Channel channel = getChild(groupPosition, childPosition);
            if (channel != null) {
                onChannelClick(channel.getId());
            }
            return false;
        }
    };

    /**
     * Returns true when the id is found in the displayed data; the group is then expanded and,
     * when the list is not in touch mode or this is the first selection, scrolled into view. If
     * the id is absent, an earlier in-range selection stays and the call still returns true.
     */
    public boolean selectChannel(int channelId) {
        boolean firstTimeSelection = !mSelector.isSelected();
        mSelector.setSelected(channelId);

        if (mSelector.isSelected()) {
            notifyDataSetChanged();
            if (mListView != null) {
                if (!mListView.isGroupExpanded(mSelector.getGroupIndex())) {
                    mListView.expandGroup(mSelector.getGroupIndex());
                }

                if (!mListView.isInTouchMode() || firstTimeSelection) {
                    setScrollPosition();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scrolls after a one-second delay. The selector indices are read when the runnable runs, so a
     * selection made within that second is the one scrolled to; the group and child pair is packed
     * and then converted to a flat list position.
     */
    private void setScrollPosition() {
        if (mListView != null) {
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int pos = mListView.getFlatListPosition(
                            ExpandableListView.getPackedPositionForChild(mSelector.getGroupIndex(), mSelector.getChildIndex()));
                    mListView.setSelection(pos);
                }
            }, 1000);
        }
    }

    /**
     * Plays only when selectChannel reports a selection.
     */
    public void selectChannelAndPlay(int channelId) {
        if (selectChannel(channelId)) {
            onChannelClick(channelId);
        }
    }

    /**
     * Stepping is refused while the list is filtered, so next and previous only move through the
     * full channel list. Example: at the last channel of the last group, next wraps to the first
     * channel and starts playing it.
     */
    public void changeChannel(boolean isNextDirection) {
        if (isFiltered()) {
            Log.d("Channels in filtered state, skip change channel.");
            return;
        }

        if (isNextDirection) {
            mSelector.selectNext();
        } else {
            mSelector.selectPrevious();
        }

        if (mSelector.isSelected()) {
            notifyDataSetChanged();
            Channel channel = getChild(mSelector.getGroupIndex(), mSelector.getChildIndex());
            if (channel != null) {
                onChannelClick(channel.getId());
            }
        }
    }

    /**
     * Delegates playback by channel id to MainActivity.
     */
    private void onChannelClick(final int id) {
        MainActivity.getInstance().playChannel(id);
    }

    /**
     * VOD and VOX channels open the VOD screen with the channel object; other types open the TV
     * guide by id.
     */
    private void onTVGuideClick(final Channel channel) {
        if (channel.getType() == ChannelType.VOD || channel.getType() == ChannelType.VOX) {
            MainActivity.getInstance().showVod(channel);
        } else {
            MainActivity.getInstance().showTvGuide(channel.getId());
        }
    }

}
