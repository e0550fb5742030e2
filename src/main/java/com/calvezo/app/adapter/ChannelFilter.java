/*
 * Filters the channel list by a search term matched against each channel's tags, and hands the
 * result to the adapter. performFiltering builds new group and channel lists from the unfiltered
 * lists given at construction, keeping the two lists aligned by index. publishResults installs
 * them in the adapter, refreshes it and reapplies group expansion. An empty or null term yields
 * the full lists unchanged.
 */
package com.calvezo.app.adapter;

import android.support.annotation.NonNull;
import android.widget.Filter;

import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChannelFilter extends android.widget.Filter {

    private final ChannelsAdapter mAdapter;
    /**
     * Full, unfiltered groups and their channels, where index i of mChannels holds the channels of
     * group i; filtering only reads these and never replaces them.
     */
    private final List<ChannelGroup> mGroups;
    private final List<List<Channel>> mChannels;
    private final Object mLock = new Object();

    /**
     * Carries the filtered groups and channels together, because FilterResults itself has only a
     * single values field besides count.
     */
    public static final class ChannelsFilterResults extends FilterResults {
        private List<List<Channel>> mChannels;
        private List<ChannelGroup> mGroups;

        public List<ChannelGroup> getGroups() {
            return mGroups;
        }

        public List<List<Channel>> getChannels() {
            return mChannels;
        }

        public void setChannels(List<List<Channel>> channels) {
            mChannels = channels;
        }

        public void setGroups(List<ChannelGroup> groups) {
            mGroups = groups;
        }
    }

    public ChannelFilter(@NonNull ChannelsAdapter adapter, @NonNull List<ChannelGroup> groups, @NonNull List<List<Channel>> channels) {
        mAdapter = adapter;
        mGroups = groups;
        mChannels = channels;
    }

    @Override
    protected FilterResults performFiltering(CharSequence searchTerm) {

        ChannelsFilterResults results = new ChannelsFilterResults();

        synchronized (mLock) {
            results.count = 0;
            results.setChannels(mChannels);
            results.setGroups(mGroups);
        }

        // if no search term, display all
        if (searchTerm != null && searchTerm.length() != 0) {
            List<List<Channel>> filteredChannels = new ArrayList<List<Channel>>();
            List<ChannelGroup> filteredGroup = new ArrayList<ChannelGroup>();

            // Example: groups [A, B] with channels [[x tagged 'News HD'], [y tagged 'Sport']] and
            // the term 'news' give channels [[x]], groups [A] and count 1; B is dropped because
            // none of its channels match.
            final int groupSize = mChannels.size();
            for (int groupIndex = 0; groupIndex < groupSize; groupIndex++) {

                List<Channel> children = new ArrayList<Channel>();

                for (Channel channel : mChannels.get(groupIndex)) {
                    // only accept entries that filtering term matches against
                    if (isFiltered(searchTerm, channel)) {
                        children.add(channel);
                        ++results.count;
                    }
                }

                // only accept groups that have at least one matching entry
                if (!children.isEmpty()) {
                    filteredChannels.add(children);
                    filteredGroup.add(mGroups.get(groupIndex));
                }
            }
            synchronized (mLock) {
                results.setChannels(filteredChannels);
                results.setGroups(filteredGroup);
            }
        }
        return results;
    }

    private boolean isFiltered(CharSequence searchTerm, Channel channel) {
        // Case-insensitive substring test: both sides are lowercased with the default locale, so
        // 'HD' matches tags containing 'hd'.
        final String searchTermString = searchTerm.toString().toLowerCase(Locale.getDefault());
        final String valueText = channel.getTags().toLowerCase(Locale.getDefault());
        return valueText.contains(searchTermString);
    }

    /**
     * Runs on the UI thread after filtering. The adapter's displayed lists are swapped before
     * notifyDataSetChanged so the list redraws from the new data, and expansion is reapplied
     * afterwards for the new group positions.
     */
    @Override
    protected void publishResults(CharSequence searchTerm, FilterResults results) {
        final ChannelsFilterResults channelsFilterResults = (ChannelsFilterResults) results;
        mAdapter.setChannelsData(channelsFilterResults.getGroups(), channelsFilterResults.getChannels());
        mAdapter.notifyDataSetChanged();

        // if no search term, restore saved expand states, else also expand all matching groups
        if (searchTerm != null && searchTerm.length() != 0) {
            mAdapter.expandSaved(true);
        } else {
            mAdapter.expandSaved();
        }
    }

}
