/*
 * Shows the language fragment in a portrait, title-less screen by loading the shared fragment
 * container layout and putting the fragment held in the field into it, with no back-stack entry.
 */
package com.pelvinor.cloud.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.pelvinor.cloud.R;
import androidx.fragment.app.FragmentActivity;

public class ActivityChangeLanguage extends FragmentActivity {

    private final LanguageFragment languageFragment = new LanguageFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_activity);

        getSupportFragmentManager().beginTransaction().replace(R.id.simple_fragment, languageFragment).commit();
    }

}
