/*
 * Lets the user pick the app language from the "languages" array of the config file under
 * AppPaths.filesDir. Each entry is stored in a Session: the access token holds the locale code,
 * the refresh token the display name, and the logged-in flag marks the highlighted row.
 * selectedIndex is the saved locale's row and currentIndex the tapped row. Done applies and stores
 * the locale only when these differ, then returns through the main activity, or, when there is
 * none, through ActivityLogin or by popping the back stack.
 */
package com.pelvinor.cloud.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvinor.cloud.ActivityLogin;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.base.BaseMainDialogFragment;
import com.pelvinor.cloud.beacon.Session;
import com.pelvinor.cloud.customview.adapter.ChangeLanguageAdapter;
import com.pelvinor.cloud.utilities.DeviceUtils;
import com.pelvinor.cloud.utilities.StorageUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageFragment extends BaseMainDialogFragment {

    private ChangeLanguageAdapter languageAdapter;
    private ArrayList<Session> languages;
    private Button doneButton = null;
    /**
     * Row of the saved locale at load. It stays 0 when the saved locale is not in the list, so row
     * 0 then counts as unchanged.
     */
    private int selectedIndex;
    /**
     * Row currently highlighted; it starts equal to selectedIndex and moves with each tap.
     */
    private int currentIndex;

    private void setupDoneButton() {
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // check to see if the language changed
                if (currentIndex != selectedIndex) {
                    // Example: saved code "b" at row 1 and the user taps row 2 with code "c". The
                    // indexes differ, so "c" is applied and stored under "locale".
                    Session session = languages.get(currentIndex);
                    // selected language differs from the saved one
                    String locale = session.getAccessToken();
                    DeviceUtils.setAppLocale(getActivity(), locale);
                    // save preference
                    StorageUtils.putPreference(getActivity(), "locale", locale,
                            "GenInfo");
                    // forward back
                    if (mainActivity != null) {
                        mainActivity.onBackPressed();
                    } else {
                        // With no main activity, ActivityLogin is started with
                        // FLAG_ACTIVITY_CLEAR_TOP, which clears any activities above an existing
                        // instance of it.
                        Intent intent = new Intent(getActivity(), ActivityLogin.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                } else {
                    if (mainActivity != null) {
                        mainActivity.onBackPressed();
                    } else {
                        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE; with a null name,
                        // this pops the whole back stack.
                        if (((FragmentActivity) getActivity()).getSupportFragmentManager() != null) {
                            ((FragmentActivity) getActivity()).getSupportFragmentManager().popBackStack(null, 1);
                        }
                    }
                }

                // Runs after either branch; the settings screen, flagged isLogin true, is shown
                // under "tab_e_identifier" only when a main activity exists.
                Fragment fragment = new SettingsFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isLogin", true);
                fragment.setArguments(bundle);
                if (mainActivity != null) {
                    mainActivity.showFragment("tab_e_identifier", fragment, false);
                }
            }
        });
    }

    private void initViews(View view) {
        doneButton = (Button) view.findViewById(R.id.done);
        LinearLayout seperate = (LinearLayout) view.findViewById(R.id.separater_v);
        LinearLayout header_line = (LinearLayout) view.findViewById(R.id.header_line);
        LinearLayout header_line2 = (LinearLayout) view.findViewById(R.id.header_line2);

        view.findViewById(R.id.back_btn)
            .setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new SettingsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isLogin", true);
                    fragment.setArguments(bundle);
                    mainActivity.showFragment("tab_e_identifier", fragment, false);
                }
            });

        // The separator and header lines appear only when the fragment is hosted by the main
        // activity.
        if (mainActivity != null) {
            seperate.setVisibility(View.VISIBLE);
            header_line.setVisibility(View.VISIBLE);
            header_line2.setVisibility(View.VISIBLE);
        } else {
            seperate.setVisibility(View.GONE);
            header_line.setVisibility(View.GONE);
            header_line2.setVisibility(View.GONE);
        }

        // The file is expected to hold an object whose "languages" array contains objects with
        // optional "code" and "name". Any read or parse error is swallowed, and the list is then
        // left without an adapter.
        String configContent = StorageUtils.readFileToString(AppPaths.filesDir + "config");
        try {
            JSONObject jsonObject = new JSONObject(configContent);
            JSONArray jsonArray = jsonObject.getJSONArray("languages");
            int total = jsonArray.length();
            languages = new ArrayList<Session>();
            String currentLocale = DeviceUtils.getSavedLocale(getActivity());
            for (int i = 0; i < total; i++) {
                JSONObject tmp = jsonArray.getJSONObject(i);
                Session session = new Session();
                if (tmp.has("code")) {
                    session.setAccessToken(tmp.getString("code"));
                }
                if (tmp.has("name")) {
                    session.setRefreshToken(tmp.getString("name"));
                }
                // mark the saved locale as selected
                if (currentLocale != null && currentLocale.equals(session.getAccessToken())) {
                    selectedIndex = i;
                    session.setLoggedIn(true);
                }
                languages.add(session);
            }
            // Done later compares the user's choice against this starting row.
            currentIndex = selectedIndex;
            // initialize adapter for list language item
            languageAdapter = new ChangeLanguageAdapter(getActivity(), languages);
            setListAdapter(languageAdapter);
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_language, container,
                false);
        initViews(view);
        setupDoneButton();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // set current item
        languages.get(currentIndex).setLoggedIn(false);
        // Only the highlight and currentIndex change here; nothing is applied or saved until Done.
        currentIndex = position;
        languages.get(position).setLoggedIn(true);
        // notify new selected row
        languageAdapter.notifyDataSetChanged();
    }
}
