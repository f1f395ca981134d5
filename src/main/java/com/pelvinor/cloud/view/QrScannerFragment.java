/*
 * Combines a QR scanner with an embedded web page that shows a device maintenance page. A scanned
 * code, or a 10-character id typed into the search field, is turned into a URL by buildMaintainUrl
 * and loaded into the WebView. Scanning is paused while the result panel is visible, and the back
 * view hides that panel and resumes scanning. When the panel is hidden, back opens
 * SettingsFragment instead and passes along the login flag received in the arguments. The fragment
 * lifecycle callbacks pause, resume and release the scanner, and handleKey passes key codes on to
 * it.
 */
package com.pelvinor.cloud.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.utilities.qrscanner.QrScanner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class QrScannerFragment extends Fragment
        implements View.OnClickListener, QrScanner.QrScannerListener {
    private View resultView;
    private WebView webView;
    private boolean isLoggedIn = false;
    private QrScanner scannerController = null;

    /**
     * Uses the focused view's window token, or a new unattached view when nothing has focus.
     */
    private static void hideKeyboard(Activity act) {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = act.getCurrentFocus();
        if (view == null) {
            view = new View(act);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The host comes from the region_code preference: cmsCnUrl when it equals kCnRegion, otherwise
     * cmsUrl. Ids that contain "-" or start with "ll" go in the ibeaconid parameter, and all other
     * ids go in the id parameter. For example, typed input "ABCDE12345" becomes "ABCDE-12345" and
     * ends in device_maintain?ibeaconid=ABCDE-12345.
     */
    private String buildMaintainUrl(String id) {
        final String kCnRegion = "048";
        String regionCode = StorageUtils.getPreference(getContext(), "region_code", "GenInfo");
        boolean isCn = regionCode.equals(kCnRegion);
        String url;
        if (id.contains("-") || id.startsWith("ll")) {
            if (isCn) {
            	url = AppPaths.cmsCnUrl + "device_maintain?ibeaconid=";
            } else {
            	url = AppPaths.cmsUrl + "device_maintain?ibeaconid=";
            }
        } else {
            if (isCn) {
            	url = AppPaths.cmsCnUrl + "device_maintain?id=";
            } else {
            	url = AppPaths.cmsUrl + "device_maintain?id=";
            }
        }
        url = url + id;
        return url;
    }

    private void loadDevicePage(String result) {
        // Scanning pauses first, so a new code cannot replace the page while it is being viewed.
        scannerController.pauseScanning();
        resultView.setVisibility(View.VISIBLE);
        String url = buildMaintainUrl(result);
        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        if (scannerController != null) {
            scannerController.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (scannerController != null) {
            scannerController.pauseScanning();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (scannerController != null) {
            scannerController.resumeScanning();
        }
    }

    @Override
    public void onClick(View v) {
        // The back view has two roles: it closes the result panel if that panel is showing, and
        // otherwise leaves for settings.
        if (v.getId() == R.id.back_v) {
            if (resultView.getVisibility() == View.VISIBLE) {
                FragmentActivity hostActivity = (FragmentActivity) getActivity();
                if (hostActivity != null) {
                    hideKeyboard(hostActivity);
                }
                resultView.setVisibility(View.GONE);
                scannerController.resumeScanning();
            } else {
                FragmentActivity hostActivity = (FragmentActivity) getActivity();
                if (hostActivity == null) {
                    return;
                }
                Fragment fragment = new SettingsFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isLogin", isLoggedIn);
                fragment.setArguments(bundle);
                ((ActivityMain) hostActivity).
                    showFragment("tab_e_identifier", fragment, true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_scan_qrcode, container, false);
        resultView = fragmentView.findViewById(R.id.result_v);
        webView = fragmentView.findViewById(R.id.wv);
        webView.setWebViewClient(new WebViewClient() { //WebViewClient帮助WebView处理各种通知、请求事件
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView rather than handing off to another app.
                view.loadUrl(url);
                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);//设置支持JS
        final EditText searchEditText = fragmentView.findViewById(R.id.search_et);
        searchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the search action and to IME_NULL, which is what an Enter key
                // produces.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    String result = null;
                    // Only input of exactly 10 characters is accepted; anything else shows a
                    // toast.
                    if (searchEditText.getText() != null && searchEditText.getText().length() == 10) {
                        result = searchEditText.getText().toString();
                    }
                    if (result == null) {
                        Toast.makeText(getContext(), "Please input valid id!", Toast.LENGTH_SHORT).show();
                    } else {
                        FragmentActivity hostActivity = (FragmentActivity) getActivity();
                        if (hostActivity != null) {
                            hideKeyboard(hostActivity);
                        }
                        // A dash is inserted after the fifth character, so typed ids always take
                        // the ibeaconid form in buildMaintainUrl.
                        result = result.substring(0, 5) + "-" + result.substring(5);
                        loadDevicePage(result);
                    }
                    return true;
                }
                return false;
            }
        });
        Bundle bundle = getArguments();
        // Missing arguments count as not logged in; the flag is handed back when opening settings.
        isLoggedIn = (bundle != null && bundle.getBoolean("isLogin"));
        FragmentActivity hostActivity = (FragmentActivity) getActivity();
        if (hostActivity != null) {
            // The scanner is created only when a host activity exists; the lifecycle methods skip
            // it when it is null.
            scannerController = new QrScanner(fragmentView.findViewById(R.id.scanner_v), hostActivity, this);
        }
        fragmentView.findViewById(R.id.back_v).setOnClickListener(this);
        return fragmentView;
    }

    public boolean handleKey(int keyCode, KeyEvent event) {
        // Returns true when there is no scanner, and otherwise whatever the scanner's
        // handleKeyCode reports.
        return scannerController == null || scannerController.handleKeyCode(keyCode);
    }

    @Override
    public void onCodeScanned(String result) {
        loadDevicePage(result);
    }
}
