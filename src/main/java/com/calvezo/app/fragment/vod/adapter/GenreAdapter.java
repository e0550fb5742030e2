/*
 * Holds the genre rows, headed by a select-all entry, and a selected genre stored apart from the
 * rows. Rows and selection are compared by id only, so the selection survives setData and
 * different objects with equal ids match.
 */
package com.calvezo.app.fragment.vod.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.model.vod.Genre;

import java.util.List;

/**
 * The genres, after an entry for all of them (none without genres). Genres are matched by id, so a genre restored from
 * a parcel finds its row; the selected one is highlighted.
 */
public class GenreAdapter extends ArrayAdapter<Genre> {

    private Genre mSelectedGenre;

    public GenreAdapter(Context context) {
        super(context, R.layout.vod_genre_item);
    }

    public void setData(List<Genre> genres) {
        // Held off so clear and the adds raise a single change; notifyDataSetChanged below also
        // turns automatic notification back on.
        setNotifyOnChange(false);
        clear();
        // An empty list leaves the adapter empty, without the select-all entry.
        if (!genres.isEmpty()) {
            add(Genre.createSelectAll(getContext().getString(R.string.vod_genre_all)));
            addAll(genres);
        }
        notifyDataSetChanged();
    }

    public void setSelectedGenre(Genre genre) {
        mSelectedGenre = genre;
        notifyDataSetChanged();
    }

    public Genre getSelectedGenre() {
        return mSelectedGenre;
    }

    @Override
    public int getPosition(Genre genre) {
        // A null genre or an unknown id gives -1; with duplicate ids the first row wins.
        for (int position = 0; genre != null && position < getCount(); position++) {
            if (getItem(position).getId() == genre.getId()) {
                return position;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.vod_genre_item, parent, false));
        Genre genre = getItem(position);
        // Recycled views are recoloured on every bind, so a row no longer selected loses its
        // highlight.
        boolean selected = mSelectedGenre != null && mSelectedGenre.getId() == genre.getId();
        view.setText(genre.getTitle());
        view.setBackgroundColor(ContextCompat.getColor(getContext(), selected ? R.color.vod_genre_selected : R.color.vod_genre_normal));
        return view;
    }
}
