/*
 * Builds a country spinner from every ISO country code, sorted by display name, and keeps a
 * parallel list of codes so a spinner position maps back to its code. It preselects the user's
 * stored country, or else the default locale's country, and fills in the stored city. Saving
 * checks the city, then runs SetLocationCommand through the async task manager. onTaskComplete
 * reads the result: Boolean true closes with success, a String is shown as the backend's message,
 * and anything else shows a generic error.
 */
package com.calvezo.app.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.app.receiver.LocationReceiver;
import com.calvezo.app.util.AsyncTaskManager.Command.SetLocationCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Started for a result after a login when the user is not located. The user picks a country and a
 * city, which are set with the backend; the screen then returns LoginActivity.ACTIVITY_RESULT_OK.
 * It also starts the location poller, so the device's position goes with the requests.
 */
public class LocationActivity extends BaseActivity {

    private Spinner mCountry;
    private EditText mCity;
    /**
     * Codes in the same order as the spinner's names, so spinner position i has the code
     * mCountryCodes.get(i).
     */
    private final ArrayList<String> mCountryCodes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupBackActionBar(R.string.activity_location);

        LocationReceiver.startLocationPoller(getApplicationContext());

        // countries by their name in the device's language
        Map<String, String> countries = new TreeMap<>();
        // Keying a TreeMap by display name sorts the spinner alphabetically, and its keySet and
        // values come out in matching order. If two codes share a display name, only the later
        // code is kept.
        for (String code : Locale.getISOCountries()) {
            // A Locale with an empty language and only a country shows its country name in the
            // default locale's language; for example, code DE shows as Germany on an English
            // device.
            countries.put(new Locale("", code).getDisplayCountry(), code);
        }
        mCountryCodes.addAll(countries.values());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new ArrayList<>(countries.keySet()));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountry = (Spinner) findViewById(R.id.location_country_spinner);
        mCountry.setAdapter(adapter);
        mCity = (EditText) findViewById(R.id.location_city_text);

        User user = API.getInstance().getUser();
        String country = user != null && user.getLocationCountryCode() != null
                ? user.getLocationCountryCode() : Locale.getDefault().getCountry();
        // indexOf returns -1 when the code is not among the ISO codes, and Math.max turns that
        // into the first country in the list.
        mCountry.setSelection(Math.max(0, mCountryCodes.indexOf(country)));
        if (user != null && user.getLocationCity() != null) {
            mCity.setText(user.getLocationCity());
        }

        findViewById(R.id.location_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that a city made only of spaces counts as empty and gets the error
                // instead of a request.
                String city = mCity.getText().toString().trim();
                if (city.length() == 0) {
                    mCity.setError(getString(R.string.location_city_empty));
                } else {
                    // The selected position is mapped through the parallel code list; the
                    // displayed name is never sent.
                    String code = mCountryCodes.get(mCountry.getSelectedItemPosition());
                    Task task = new Task(new SetLocationCommand(code, city));
                    task.setMessage(getString(R.string.activity_location) + "...");
                    getAsyncTaskManager().setupTask(task);
                }
            }
        });
    }

    @Override
    public void onTaskComplete(Task task) {
        // Cancelled tasks, and tasks from other commands that finish on this activity's manager,
        // are ignored.
        if (task == null || task.isCancelled() || !"SetLocation".equals(task.getCommandName())) {
            return;
        }
        Object result = null;
        try {
            // If get throws, result stays null and the generic error toast is shown.
            result = task.get();
        } catch (Exception e) {
            Log.d("onSetLocation: " + e.getMessage());
        }
        if (Boolean.TRUE.equals(result)) {
            setResult(LoginActivity.ACTIVITY_RESULT_OK);
            finish();
        } else if (result instanceof String) {
            showToast((String) result);
        } else {
            showToast(R.string.api_error_location_message);
        }
    }
}
