/*
 * Builds the tabs menu from the list the API singleton holds: each entry becomes a clickable title
 * row followed by a hidden container of its sub rows. A title click toggles its container. A
 * sub-row click tries the row's address, then its fallback, through an ACTION_VIEW intent and
 * closes the host activity when one of them opens.
 */
package com.calvezo.app.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.model.TabsMenuSubItem;
import com.calvezo.app.model.TabsMenuTitleItem;
import com.calvezo.app.view.TabsMenuCompoundButton;
import com.calvezo.util.Log;

import java.util.List;

/**
 * The tabs menu the backend configures: title rows that expand to their sub rows, and sub rows
 * that open their address (a web page or one of the app's own deep links).
 */
public class TabsMenuFragment extends Fragment {
    private static final String TAG = Log.makeLogTag(TabsMenuFragment.class);

    /**
     * Static, so it stays true for the life of the process across fragment instances; nothing here
     * resets it.
     */
    private static boolean sShown;

    /**
     * True when the backend configures a tabs menu.
     */
    public static boolean isAvailable() {
        List<TabsMenuTitleItem> menu = API.getInstance().getTabsMenu();
        return menu != null && !menu.isEmpty();
    }

    /**
     * True once the menu was shown in this run of the app.
     */
    public static boolean isShown() {
        return sShown;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set on view creation, before the menu is read, so it is true even when the menu is null
        // or empty.
        sShown = true;
        View view = inflater.inflate(R.layout.fragment_tabs_menu, container, false);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.tabs_menu_list);
        List<TabsMenuTitleItem> menu = API.getInstance().getTabsMenu();
        if (menu != null) {
            for (TabsMenuTitleItem item : menu) {
                addTitleRow(list, item);
            }
        }
        return view;
    }

    /**
     * The title row, then its sub rows, collapsed. A click on the title row expands or collapses
     * them and turns its arrow.
     */
    private void addTitleRow(LinearLayout list, TabsMenuTitleItem item) {
        final TabsMenuCompoundButton titleRow = new TabsMenuCompoundButton(getActivity(), item, false);
        final LinearLayout subRows = new LinearLayout(getActivity());
        subRows.setOrientation(LinearLayout.VERTICAL);
        subRows.setVisibility(View.GONE);

        List<TabsMenuSubItem> subItems = item.getItems();
        // Color.parseColor throws IllegalArgumentException on an unreadable color, which
        // propagates out of onCreateView.
        int color = Color.parseColor(item.getColor());
        for (int i = 0; i < subItems.size(); i++) {
            // The last flag is true only for the final sub row; every sub row gets the title
            // entry's color through setSelectedColor.
            TabsMenuCompoundButton subRow = new TabsMenuCompoundButton(getActivity(), subItems.get(i), i == subItems.size() - 1);
            subRow.setSelectedColor(color);
            subRow.setOnClickListener(mSubRowClickListener);
            subRows.addView(subRow);
        }

        titleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is the only state kept. The arrow turns on every click, so both stay
                // in step because they start collapsed.
                subRows.setVisibility(subRows.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                titleRow.rotateCollapseExpandArrow();
            }
        });
        list.addView(titleRow);
        list.addView(subRows);
    }

    /**
     * One listener is shared by all sub rows; it reads the address from the clicked row.
     */
    private final View.OnClickListener mSubRowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TabsMenuCompoundButton row = (TabsMenuCompoundButton) v;
            // The fallback address is used only when nothing can open the first one.
            if (open(row.getUrl()) || open(row.getFallbackUrl())) {
                getActivity().finish();
            } else {
                Log.w(TAG, "Nothing opens " + row.getUrl() + " or " + row.getFallbackUrl());
            }
        }
    };

    private boolean open(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Checking for a handler first means startActivity is only called when something can open
        // the address, so an unknown scheme returns false instead of throwing.
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            return false;
        }
        startActivity(intent);
        return true;
    }
}
