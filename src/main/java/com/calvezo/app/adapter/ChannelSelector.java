/*
 * Tracks the selected channel as a group index and a child index into the adapter's currently
 * displayed lists, with -1 meaning nothing is selected. It can select by position or by channel
 * id, and step forward or back through all channels, wrapping from the last to the first and back.
 * Validity is rechecked against the adapter on every isSelected call, so stored indices may fall
 * out of range after the data changes.
 */
package com.calvezo.app.adapter;

import com.calvezo.app.api.model.channel.Channel;

import java.util.List;

class ChannelSelector {

    private final ChannelsAdapter mAdapter;

    private int mGroupIndex;
    private int mChildIndex;

    public ChannelSelector(ChannelsAdapter adapter) {
        mAdapter = adapter;
        mGroupIndex = -1;
        mChildIndex = -1;
    }

    public int getGroupIndex() {
        return mGroupIndex;
    }

    public int getChildIndex() {
        return mChildIndex;
    }

    public boolean isSelected() {
        return (mGroupIndex >= 0 && mChildIndex >= 0) && inRange();
    }

    private boolean inRange() {
        return mGroupIndex < mAdapter.getGroupCount() && mChildIndex < mAdapter.getChildrenCount(mGroupIndex);
    }

    public boolean isPositionSelected(int groupPosition, int childPosition) {
        return isSelected() && (mGroupIndex == groupPosition && mChildIndex == childPosition);
    }

    public void setSelected(int groupPosition, int childPosition) {
        mGroupIndex = groupPosition;
        mChildIndex = childPosition;
    }

    /**
     * Leaves the indices untouched when the current selection already holds this id; otherwise it
     * scans the groups in order and takes the first match. If no channel has the id, the previous
     * indices stay as they were.
     */
    public void setSelected(int channelId) {
        if (mGroupIndex != -1 && mChildIndex != -1) {
            List<List<Channel>> groupData = mAdapter.getChildData();
            if (mGroupIndex < groupData.size()) {
                List<Channel> childData = groupData.get(mGroupIndex);
                if (mChildIndex < childData.size() && childData.get(mChildIndex).getId() == channelId) {
                    // channel already selected
                    return;
                }
            }
        }

        int groupPosition = -1;
        for (List<Channel> groupChannels : mAdapter.getChildData()) {
            int childPosition = -1;
            ++groupPosition; // enumerate groups
            for (Channel channel : groupChannels) {
                ++childPosition; // enumerate children
                if (channel.getId() == channelId) {
                    mGroupIndex = groupPosition;
                    mChildIndex = childPosition;
                    return;
                }
            }
        }
    }

    /**
     * Example with group sizes [2, 3]: (0, 1) moves to (1, 0), (1, 0) moves to (1, 1), and (1, 2),
     * the last channel, wraps to (0, 0). With nothing selected it starts at (0, 0).
     */
    public void selectNext() {
        if (!isSelected()) {
            selectFirst();
        } else if (isLast()) {
            selectFirst();
        } else if (mChildIndex == getLastChildIndex(mGroupIndex)) {
            ++mGroupIndex;
            mChildIndex = 0;
        } else {
            ++mChildIndex;
        }
    }

    /**
     * Mirror of selectNext: with group sizes [2, 3], (1, 0) moves to (0, 1), and (0, 0) wraps to
     * (1, 2).
     */
    public void selectPrevious() {
        if (!isSelected()) {
            selectLast();
        } else if (isFirst()) {
            selectLast();
        } else if (mChildIndex == 0) {
            --mGroupIndex;
            mChildIndex = getLastChildIndex(mGroupIndex);
        } else {
            --mChildIndex;
        }
    }

    private boolean isFirst() {
        return mGroupIndex == 0 && mChildIndex == 0;
    }

    private boolean isLast() {
        return mGroupIndex == mAdapter.getGroupCount() - 1 && mChildIndex == getLastChildIndex(mAdapter.getGroupCount() - 1);
    }

    private void selectFirst() {
        mGroupIndex = 0;
        mChildIndex = 0;
    }

    private void selectLast() {
        mGroupIndex = mAdapter.getGroupCount() - 1;
        mChildIndex = getLastChildIndex(mAdapter.getGroupCount() - 1);
    }

    private int getLastChildIndex(int groupPosition) {
        return mAdapter.getChildrenCount(groupPosition) - 1;
    }

}
