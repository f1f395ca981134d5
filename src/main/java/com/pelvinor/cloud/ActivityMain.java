/*
 * Hosts the main screen as a bottom TabHost with five tabs, each keeping its own back stack of
 * fragments that all display in the single realtabcontent container. onCreate builds the empty
 * stacks, registers itself as tab-change listener and adds the tabs. Selecting a tab creates its
 * root fragment when the tab's stack is empty, or trims the stack back to its root otherwise, then
 * raises the pending flags and records the tab as current. Back presses and activity results go to
 * the fragment on top of the current stack, key events to the fragment in the container, and tab
 * icons are redrawn with Glide after every tab change.
 */
package com.pelvinor.cloud;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.pelvinor.cloud.base.BaseMainDialogFragment;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.utilities.DeviceUtils;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.ServiceConfigChecker;
import com.pelvinor.cloud.view.ChildFragment;
import com.pelvinor.cloud.view.DeviceListFragment;
import com.pelvinor.cloud.view.DeviceListFragment2;
import com.pelvinor.cloud.view.EventListFragment;
import com.pelvinor.cloud.view.PlaylistAddFragment;
import com.pelvinor.cloud.view.PlaylistFragment;
import com.pelvinor.cloud.view.QrScannerFragment;
import com.pelvinor.cloud.view.SettingsFragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Stack;

public class ActivityMain extends FragmentActivity
        implements TabHost.OnTabChangeListener {

    /**
     * Static and weak so the static getTabWidget can reach the current host without the class
     * holding the view tree; every use checks for null first.
     */
    private static WeakReference<TabHost> tabHostRef;

    /**
     * Key into tabStacks for the tab last chosen by selectTab; it holds tab_a_identifier until a
     * tab is picked.
     */
    private String currentTabId = "tab_a_identifier";
    /**
     * Maps each of the five tab ids to its stack; the top element is the fragment shown for that
     * tab and the bottom one is its root.
     */
    private HashMap<String, Stack<Fragment>> tabStacks;

    public String userId = null;
    public String projectId = null;

    /**
     * Public flags raised together each time a tab is selected; nothing in this class clears them.
     */
    public boolean pendingRefresh = false;
    public boolean pendingResume = false;
    public boolean pendingUpdate = false;
    public boolean pendingReset = false;

    /**
     * Builds a tab from the shared tab layout with its icon loaded through Glide; the content
     * factory returns the shared realtabcontent view, so every tab shows in one container. Nothing
     * is added if the host reference is gone.
     */
    private void addTab(String id, Integer resource) {

        View view = LayoutInflater.from(this).inflate(R.layout.tab, null, false);

        if(resource != null) {
            ImageView tabIcon = (ImageView)view.findViewById(R.id.tab_icon);
            Glide.with(this).load(resource).into(tabIcon);
        }

        if (tabHostRef != null && tabHostRef.get() != null) {
            TabHost.TabSpec spec = tabHostRef.get().newTabSpec(id);

            spec.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    return findViewById(R.id.realtabcontent);
                }
            });
            spec.setIndicator(view);
            tabHostRef.get().addTab(spec);
        }
    }

    private void resetTabStack(String tab) {

        // Pops down to the root and shows it without pushing it again, so the root stays the only
        // entry. The stack must hold at least one fragment, or lastElement throws.
        while (tabStacks.get(tab).size() > 1) {
            tabStacks.get(tab).pop();
        }

        showFragment(tab, tabStacks.get(tab).lastElement(), false);

    }


    public static TabWidget getTabWidget() {
        if (tabHostRef != null && tabHostRef.get() != null) {
            return tabHostRef.get().getTabWidget();
        }
        return null;
    }



    /**
     * Draws the selected icon for the child whose index equals the current tab and the unselected
     * icon for every other child.
     */
    private void refreshTabIcons() {
        if (tabHostRef != null && tabHostRef.get() != null) {
            for (int i = 0; i < tabHostRef.get().getTabWidget().getChildCount(); i++) {
                if ( i == tabHostRef.get().getCurrentTab()) {
                    updateTabIcon(i, true);
                } else {
                    updateTabIcon(i, false);
                }
            }
        }
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // An empty stack means no fragment can receive the result, so it is dropped.
        if (tabStacks.get(currentTabId).size() == 0)
            return;

        Fragment activeFragment = tabStacks.get(currentTabId).lastElement();

        activeFragment.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        // The back key is handled only when the active base fragment lets it through

        Fragment activeFragment = tabStacks.get(currentTabId).lastElement();

        // Back is ignored when the top fragment is neither base type or has navigation locked. At
        // the root (size 1) it asks to confirm exit; deeper in the stack it pops one fragment.
        if (((activeFragment instanceof BaseMainFragment) && !((BaseMainFragment)activeFragment).isNavigationLocked())
                || ((activeFragment instanceof BaseMainDialogFragment) && !((BaseMainDialogFragment)activeFragment).isNavigationLocked())) {
            if (tabStacks.get(currentTabId).size() == 1) {
                DialogHelper.confirmExit(this);
            } else {
                popFragment();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        Intent intent = getIntent();
        if(intent!=null) {
            userId = intent.getStringExtra("user_id");
            projectId = intent.getStringExtra("project_id");
        }

        // The stacks are created before the tab host is set up because tab-change callbacks index
        // into them by tab id.
        tabStacks = new HashMap<String, Stack<Fragment>>();
        tabStacks.put("tab_b_identifier", new Stack<Fragment>());
        tabStacks.put("tab_d_identifier", new Stack<Fragment>());
        tabStacks.put("tab_c_identifier", new Stack<Fragment>());
        tabStacks.put("tab_a_identifier", new Stack<Fragment>());
        tabStacks.put("tab_e_identifier", new Stack<Fragment>());


        tabHostRef = new WeakReference<TabHost>((TabHost)findViewById(android.R.id.tabhost));

        tabHostRef.get().setOnTabChangedListener(this);
        tabHostRef.get().setup();
        tabHostRef.get().setCurrentTab(-3);


        addTab("tab_b_identifier", R.drawable.bottom_device2);
        addTab("tab_d_identifier", R.drawable.bottom_event2);
        addTab("tab_c_identifier", R.drawable.bottom_playlist2);
        addTab("tab_a_identifier", R.drawable.bottom_upload2);
        addTab("tab_e_identifier", R.drawable.bottom_setting2);

        // Only the first tab indicator's height is set, to 55 dp converted to pixels.
        tabHostRef.get().getTabWidget().getChildAt(0).getLayoutParams().height= DialogHelper.dpToPx(55);
        tabHostRef.get().setCurrentTab(0);

    }



    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to the fragment currently in the container, not the stack top; only a
        // QrScannerFragment gets to consume them.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.realtabcontent);

        if (currentFragment instanceof QrScannerFragment) {
            return ((QrScannerFragment)currentFragment).handleKey(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    public void onResume() {
        // Applies the saved locale and starts ServiceConfigChecker on every resume, before
        // super.onResume.
        DeviceUtils.setAppLocale(getApplicationContext(), DeviceUtils.getSavedLocale(getApplicationContext()));
        Intent stickyIntent = new Intent(ActivityMain.this, ServiceConfigChecker.class);
        startService(stickyIntent);
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // when a new tab is clicked
    @Override
    public void onTabChanged(String tabId) {

        // A switch is accepted when the current stack is empty or its top fragment is one of the
        // two base types; otherwise the new tab's content is left unchanged, though icons are
        // still refreshed.
        if (tabStacks.get(currentTabId).size() == 0) {
            selectTab(tabId);
        } else {

        Fragment activeFragment = tabStacks.get(currentTabId).lastElement();

        if ((activeFragment instanceof BaseMainFragment) || (activeFragment instanceof BaseMainDialogFragment)) {
            selectTab(tabId);
        }

        }

        refreshTabIcons();
    }

    public void selectTab(String tabId) {
        // An empty stack gets a fresh root fragment pushed; a non-empty one is reset to its
        // existing root. Example: tab_b_identifier with an empty stack maps to 1 and gets a
        // DeviceListFragment with is_bind false.
        if (tabStacks.get(tabId).size() == 0) {

            int tab = 0;

            // This id-to-number mapping is separate from the order tabs were added in onCreate; it
            // only chooses which fragment class a tab gets.
            switch(tabId) {
            case "tab_a_identifier":
                tab = 0;
                break;
            case "tab_b_identifier":
                tab = 1;
                break;
            case "tab_c_identifier":
                tab = 2;
                break;
            case "tab_d_identifier":
                tab = 3;
                break;
            case "tab_e_identifier":
                tab = 4;
                break;
            default:
                tab = -1;
            }

            switch (tab) {
            case 0:
                Fragment uploadFragment = new DeviceListFragment2();
                showFragment(tabId, uploadFragment, true);
                break;
            case 1:
                Fragment deviceFragment = new DeviceListFragment();
                Bundle args = new Bundle();
                args.putBoolean("is_bind", false);
                deviceFragment.setArguments(args);


                showFragment(tabId, deviceFragment, true);
                break;
            case 2:
                Fragment playlistFragment = new PlaylistFragment();
                showFragment(tabId, playlistFragment, true);
                break;
            case 3:
                Fragment eventFragment = new EventListFragment();
                showFragment(tabId, eventFragment, true);
                break;
            case 4:
                Fragment settingsFragment = new SettingsFragment();
                Bundle settingsArgs = new Bundle();
                settingsArgs.putBoolean("isLogin", true);
                settingsFragment.setArguments(settingsArgs);
                showFragment(tabId, settingsFragment, true);
                break;
            default:
                // unknown tab ids add no fragment
                break;
            }

        } else {
            resetTabStack(tabId);
        }


        // The flags are raised whether the tab was freshly built or only reset.
        pendingRefresh = true;
        pendingResume = true;
        pendingUpdate = true;
        pendingReset = true;

        currentTabId = tabId;

    }

    /**
     * Only the two fragment types with openPhotoFragment react; any other top fragment is left as
     * is.
     */
    public void refreshCurrentTab() {
        Fragment activeFragment = tabStacks.get(currentTabId).lastElement();

        if (activeFragment instanceof DeviceListFragment2)
            ((DeviceListFragment2) activeFragment).openPhotoFragment();
        if (activeFragment instanceof  ChildFragment){
            ((ChildFragment) activeFragment).openPhotoFragment();
        }

    }


    /**
     * Takes the fragment just below the top, pops the top and shows the lower one, so the stack
     * needs at least two entries; onBackPressed calls it only when the stack is not at its root.
     */
    public void popFragment() {

        Stack<Fragment> stack = tabStacks.get(currentTabId);
        if (stack == null)
            return;

        Fragment fragment = stack.elementAt(stack.size() - 2);
        stack.pop();


        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.realtabcontent, fragment);
        fragmentTransaction.commit();
    }

    /**
     * With push false the stack is unchanged, as when resetTabStack re-shows the root; every call
     * replaces the container's content in one commit.
     */
    public void showFragment(String tabId, Fragment fragment, boolean push) {
        if (push)
            tabStacks.get(tabId).push(fragment);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.realtabcontent, fragment);
        fragmentTransaction.commit();
    }





    public void selectHomeTab() {
        if (tabHostRef != null && tabHostRef.get() != null) {
            tabHostRef.get().setCurrentTab(0);
        }
    }

    /**
     * Position is the tab widget child index; each position has a selected (1) and unselected (2)
     * drawable pair loaded into that child's tab_icon. Positions outside 0 to 4 are ignored.
     */
    private void updateTabIcon(int position, boolean selected) {
        if (tabHostRef != null && tabHostRef.get() != null) {

            switch (position) {
            case 0:
                Glide.with(this).load(selected ? R.drawable.bottom_device1 : R.drawable.bottom_device2)
                        .into((ImageView) tabHostRef.get().getTabWidget().getChildAt(position).findViewById(R.id.tab_icon));
                break;
            case 1:
                Glide.with(this).load(selected ? R.drawable.bottom_event1 : R.drawable.bottom_event2)
                        .into((ImageView) tabHostRef.get().getTabWidget().getChildAt(position).findViewById(R.id.tab_icon));
                break;
            case 2:
                Glide.with(this).load(selected ? R.drawable.bottom_playlist1 : R.drawable.bottom_playlist2)
                        .into((ImageView)tabHostRef.get().getTabWidget().getChildAt(position).findViewById(R.id.tab_icon));
                break;
            case 3:
                Glide.with(this).load(selected ? R.drawable.bottom_upload1 : R.drawable.bottom_upload2)
                        .into((ImageView) tabHostRef.get().getTabWidget().getChildAt(position).findViewById(R.id.tab_icon));
                break;
            case 4:
                Glide.with(this).load(selected ? R.drawable.bottom_setting1 : R.drawable.bottom_setting2)
                        .into((ImageView) tabHostRef.get().getTabWidget().getChildAt(position).findViewById(R.id.tab_icon));

                break;
            default:
                // empty for other tabs
                return;
            }

        }
    }

    /**
     * Reads the second entry of the current stack, the first one above the root, and hands over
     * the bundle only if it is a PlaylistAddFragment; the stack must hold at least two entries or
     * elementAt throws.
     */
    public void forwardBundleToFragment(Bundle bundle) {
        Fragment activeFragment = tabStacks.get(currentTabId).elementAt(1);
        if(activeFragment instanceof PlaylistAddFragment) {
            activeFragment.setArguments(bundle);
        }
    }
}
