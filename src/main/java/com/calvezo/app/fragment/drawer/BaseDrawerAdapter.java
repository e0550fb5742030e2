/*
 * Turns a menu resource into a list of drawer rows and binds them to one shared row layout. The
 * constructor inflates the menu once and sorts each item into a kind. getView then styles the row
 * by that kind and marks the checked position as activated. Subclasses only pick the menu
 * resource.
 */
package com.calvezo.app.fragment.drawer;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calvezo.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer rows built from a menu resource: an item whose menu entry has a condensed title is
 * Featured (that text is its description), an item of the group drawer_group_optional is Optional
 * (a smaller row without icon), any other a plain DrawerItem. An item is enabled as
 * DrawerItem.isEnabled says.
 */
public abstract class BaseDrawerAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<DrawerItem> mItems = new ArrayList<>();
    /**
     * -1 means no row is activated; passing setItemChecked a position from getPositionById keeps
     * it in step with menu ids.
     */
    private int mCheckedPosition = -1;

    protected BaseDrawerAdapter(Context context, int menuResId) {
        mInflater = LayoutInflater.from(context);
        // The PopupMenu only supplies an empty Menu to inflate into; its anchor view is never
        // shown.
        Menu menu = new PopupMenu(context, new View(context)).getMenu();
        new android.view.MenuInflater(context).inflate(menuResId, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // getTitleCondensed falls back to the title when none is set, so an unset or identical
            // condensed title makes a plain item.
            CharSequence description = item.getTitleCondensed();
            // The group test comes first, so an optional item is never Featured even with a
            // condensed title.
            if (item.getGroupId() == R.id.drawer_group_optional) {
                mItems.add(new DrawerItem.Optional(item.getItemId(), item.getTitle(), item.getIcon()));
            } else if (!TextUtils.equals(description, item.getTitle())) {
                mItems.add(new DrawerItem.Featured(item.getItemId(), item.getTitle(), description, item.getIcon()));
            } else {
                mItems.add(new DrawerItem(item.getItemId(), item.getTitle(), item.getIcon()));
            }
        }
    }

    /**
     * The adapter position of the item with this menu id; -1 when the menu has none.
     */
    public int getPositionById(int menuItemId) {
        // Linear scan; with duplicate ids the earlier item wins.
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getId() == menuItemId) {
                return i;
            }
        }
        return -1;
    }

    public void setItemChecked(int adapterPosition) {
        mCheckedPosition = adapterPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public DrawerItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the menu id, so click callbacks receive the menu item id rather than the
        // position.
        return mItems.get(position).getId();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row, so disabled items are not clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.drawer_list_item, parent, false);
        DrawerItem item = getItem(position);
        boolean optional = item instanceof DrawerItem.Optional;
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setImageDrawable(item.getIcon());
        // Every view property is set on both branches, because recycled rows may come from another
        // kind of item.
        icon.setVisibility(optional ? View.GONE : View.VISIBLE);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(item.getTitle());
        title.setTextSize(optional ? 14 : 16);
        TextView description = (TextView) view.findViewById(R.id.description);
        description.setVisibility(item instanceof DrawerItem.Featured ? View.VISIBLE : View.GONE);
        if (item instanceof DrawerItem.Featured) {
            description.setText(((DrawerItem.Featured) item).getDescription());
        }
        view.setEnabled(item.isEnabled());
        title.setEnabled(item.isEnabled());
        // Only the checked position is activated; other rows are reset when they are recycled.
        view.setActivated(position == mCheckedPosition);
        return view;
    }
}
