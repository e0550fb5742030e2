package com.calvezo.app.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Session;
import com.calvezo.util.AndroidUtils;

import java.util.Calendar;

public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        setupBackActionBar(R.string.activity_about);
    }

    /**
     * Runs after the content view is set, so views from activity_about can be found here; each is
     * null-checked so a layout lacking one still works.
     */
    @Override
    public void onSupportContentChanged() {
        final String appName = getString(R.string.app_name);

        final TextView versionText = (TextView)findViewById(R.id.about_version_text);
        if (versionText != null) {
            final String version = CalveZoTV.getVersion();
            versionText.setText(getString(R.string.app_title_about, appName, version));
        }

        final TextView homePageLink = (TextView)findViewById(R.id.about_homepage_link);
        if (homePageLink != null) {
            String apiUrl = getString(R.string.api_url);
            if (apiUrl != null) {
                apiUrl = apiUrl.replace("http://", "");
                homePageLink.setText(apiUrl);
            }

            homePageLink.setOnClickListener(mHomePageClickListener);
        }

        final TextView copyright = (TextView)findViewById(R.id.copyright_text);
        if (copyright != null) {
            final Calendar now = Calendar.getInstance();
            // The year comes from the device clock each time the content changes.
            final int year = now.get(Calendar.YEAR);
            copyright.setText(getString(R.string.main_loading_copyright1, year, appName));
        }
    }

    private View.OnClickListener mHomePageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The return value of getSession() is not used; the link comes from the static
            // Session.getHomeUrl() read next.
            API.getInstance().getSession();
            String pageUrl = Session.getHomeUrl();
            AndroidUtils.openLink(getContext(), pageUrl);
        }
    };
}
