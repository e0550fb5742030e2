/*
 * Keeps an ordered list of categories, each a header with its items, and maps flat grid positions
 * onto them for the sticky grid. addCategory starts a new section and appendToLastCategory grows
 * the last one, as with further pages; both notify the grid. Header positions from the grid are
 * category indexes, resolved by getHeaderById. Count and lookup walk all categories, so their cost
 * grows with the number of categories.
 */
package com.calvezo.app.fragment.vod.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Header;
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.util.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Movies and series in categories, in the order added, each under its header (or a blank one).
 * Positions count the items of all categories in turn; a header's id is its category's index.
 */
public class VideoListAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

    /**
     * A header, possibly null, and the items under it, in order.
     */
    private static final class Category {
        private final Header mHeader;
        private final List<ContentItem> mItems = new ArrayList<>();

        private Category(Header header) {
            mHeader = header;
        }
    }

    private final LayoutInflater mInflater;
    private final DisplayImageOptions mImageOptions = ImageLoaderUtils.getDisplayImageOptions(R.drawable.vod_poster_placeholder);
    /**
     * The order here is the display order; no method removes a category.
     */
    private final List<Category> mCategories = new ArrayList<>();

    public VideoListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void addCategory(ContentItem.List items, Header header) {
        Category category = new Category(header);
        // The items are copied into the category's own list, so later changes to the list passed
        // in do not show here.
        category.mItems.addAll(items);
        mCategories.add(category);
        notifyDataSetChanged();
    }

    public void appendToLastCategory(ContentItem.List items) {
        // Appending before any category exists creates one with a null header, drawn blank.
        if (mCategories.isEmpty()) {
            mCategories.add(new Category(null));
        }
        mCategories.get(mCategories.size() - 1).mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The header of the category with this index, or null.
     */
    public Header getHeaderById(int headerId) {
        // Out-of-range indexes, negative ones included, give null instead of throwing.
        return headerId >= 0 && headerId < mCategories.size() ? mCategories.get(headerId).mHeader : null;
    }

    @Override
    public int getCount() {
        // Sum over all categories: with 3 and 5 items the count is 8.
        int count = 0;
        for (Category category : mCategories) {
            count += category.mItems.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0) {
            // Subtracts each category's size until the position fits: with sizes 3 and 5, position
            // 4 skips the first (4 − 3 = 1) and returns the second item of the second category.
            for (Category category : mCategories) {
                if (position < category.mItems.size()) {
                    return category.mItems.get(position);
                }
                position -= category.mItems.size();
            }
        }
        // Negative positions and positions past the last item give null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        ContentItem item = (ContentItem) getItem(position);
        // Falls back to the position when there is no item, so no id is read from null.
        return item != null ? item.getId() : position;
    }

    @Override
    public int getNumHeaders() {
        return mCategories.size();
    }

    @Override
    public int getCountForHeader(int header) {
        // Unlike getHeaderById, an index out of range throws IndexOutOfBoundsException.
        return mCategories.get(header).mItems.size();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.vod_list_header, parent, false);
        // The grid passes the category index as the header position.
        Header header = getHeaderById(position);
        ((TextView) view.findViewById(R.id.vod_header_title)).setText(header != null ? header.getTitle() : null);
        // The more button shows only for headers that enable it; blank headers hide it.
        view.findViewById(R.id.vod_header_more).setVisibility(header != null && header.isMoreButtonEnabled() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.vod_list_item, parent, false);
        ContentItem item = (ContentItem) getItem(position);
        // Items that are not a Movie get no title and a null image address, leaving the image to
        // mImageOptions; both are set on every bind so recycled views drop old values.
        Movie movie = item instanceof Movie ? (Movie) item : null;
        ((TextView) view.findViewById(R.id.vod_item_title)).setText(movie != null ? movie.getTitle() : null);
        ImageLoaderUtils.getInstance(view.getContext()).displayImage(movie != null ? movie.getPreviewLogoAsString() : null,
                (ImageView) view.findViewById(R.id.vod_item_image), mImageOptions);
        return view;
    }
}
