/*
 * Builds the settings screen: onCreateView reads the "isLogin" argument into loggedIn before
 * anything else, then sets up the action list, version label, server label and map controls, all
 * styled grey when logged in and purple otherwise. The four list rows are drawn by the inner
 * SettingsAdapter and their taps are routed by onListItemClick, either through mainActivity or
 * through ActivitySettings depending on loggedIn. The map choice lives in the "showing_map"
 * preference of "GenInfo" as "g", "b" or empty. A checkbox, a map button and a two-choice dialog
 * keep that preference and its label in sync, with dialogOpen stopping a second dialog from being
 * built.
 */
package com.pelvinor.cloud.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.pelvinor.cloud.ActivityConfigCPBeacon;
import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelvinor.cloud.beacon.MenuAction;
import com.pelvinor.cloud.beacon.Session;
import com.pelvinor.cloud.customview.adapter.MapAdapter;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DeviceUtils;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.base.BaseMainDialogFragment;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * mainActivity and setListAdapter are inherited from BaseMainDialogFragment.
 */
public class SettingsFragment extends BaseMainDialogFragment {
	private CheckBox lockMapCheckBox;
	private TextView mapLabel;
	/**
	 * Cached copy of the "showing_map" preference; each listener rereads it first because another
	 * control may have changed it since.
	 */
	private String mapSetting;

	/**
	 * Set once the dialog is built and cleared on item click or cancel, so repeated calls to
	 * showMapDialog while a dialog is up do nothing.
	 */
	private boolean dialogOpen = false;
	/**
	 * Taken from the "isLogin" argument; it picks colours, icons, logout visibility and which host
	 * shows the next fragments.
	 */
	private boolean loggedIn = false;

	private void showMapDialog() {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (!this.dialogOpen) {
			final ArrayList<MenuAction> choices = DialogHelper.getMapChoices(getActivity());
			// "b" highlights the second entry; any other value, including null or empty,
			// highlights the first, so with nothing saved choice 0 starts enabled.
			if ("b".equals(this.mapSetting)) {
				choices.get(0).enabled = false;
				choices.get(1).enabled = true;
			} else {
				choices.get(0).enabled = true;
				choices.get(1).enabled = false;
			}

			final MapAdapter adapter = new MapAdapter(activity.getApplicationContext(), choices);
			final Dialog dialog = new Dialog(getActivity());
			final OnItemClickListener listener = new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// only two choices: select the clicked one, deselect the other
					choices.get(position).enabled = true;
					choices.get(1 - position).enabled = false;

					// Index 0 stores "g" and index 1 stores "b", the same values the check above
					// and bindListeners read back.
					if (position == 0) {
						StorageUtils.putPreference(getActivity(), "showing_map", "g", "GenInfo");
						SettingsFragment.this.mapLabel.setText(R.string.choose_map_google_map);
					} else {
						StorageUtils.putPreference(getActivity(), "showing_map", "b", "GenInfo");
						SettingsFragment.this.mapLabel.setText(R.string.choose_map_baidu_map);
					}

					adapter.notifyDataSetChanged();
					dialog.dismiss();
					SettingsFragment.this.dialogOpen = false;
				}
			};
			// Cancelling keeps a saved choice, but if none exists it stores "g" and shows the
			// Google label, so a checkbox already ticked by the map button still has a value
			// behind it.
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					SettingsFragment.this.dialogOpen = false;
					SettingsFragment.this.mapSetting = StorageUtils.getPreference(SettingsFragment.this.getActivity(), "showing_map", "GenInfo");
					if (SettingsFragment.this.mapSetting == null || SettingsFragment.this.mapSetting.isEmpty()) {
						StorageUtils.putPreference(getActivity(), "showing_map", "g", "GenInfo");
						SettingsFragment.this.mapLabel.setText(R.string.choose_map_google_map);
					}
				}
			});
			DialogHelper.setupSimpleMapDialog(dialog, adapter, listener);

			this.dialogOpen = true;
		}
	}

	/**
	 * Reads the JSON config file's "languages" array and returns the "name" of the first entry
	 * whose "code" equals the saved locale, e.g. locale "en" with {"code":"en","name":"English"}
	 * gives "English". It returns "" when nothing matches, the locale is null, or reading or
	 * parsing throws.
	 */
	private String getLanguageName() {
		final String content = StorageUtils.readFileToString(AppPaths.filesDir + "config");
		try {
			final JSONObject jsonObj = new JSONObject(content);
			final JSONArray jsonArray = jsonObj.getJSONArray("languages");
			final int len = jsonArray.length();

			final String locale = DeviceUtils.getSavedLocale(getActivity());

			for (int i = 0; i < len; i++) {
				final JSONObject obj = jsonArray.getJSONObject(i);
				// Session is only a holder here: the code goes in the access-token slot and the
				// name in the refresh-token slot.
				final Session language = new Session();

				if (obj.has("code")) {
					language.setAccessToken(obj.getString("code"));
				}
				if (obj.has("name")) {
					language.setRefreshToken(obj.getString("name"));
				}

				if (locale != null && locale.equals(language.getAccessToken())) {
					return language.getRefreshToken();
				}
			}
		} catch (final Exception e) {
			// missing or malformed config: no language name shown
		}

		return "";
	}

	/**
	 * EasyPermissions calls this method again when request 55555 is granted, and that second pass
	 * then opens the scanner.
	 */
	@AfterPermissionGranted(55555)
	private void requestCamera() {
		final FragmentActivity activity = (FragmentActivity) getActivity();
		if (activity == null) {
			return;
		}

		// Both permissions must be held; if either is missing, both are requested.
		final String[] perms = { Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION };
		if (EasyPermissions.hasPermissions(activity, perms)) {
			final Fragment fragment = new QrScannerFragment();
			final Bundle b = new Bundle();
			b.putBoolean("isLogin", this.loggedIn);
			fragment.setArguments(b);
			this.mainActivity.showFragment("tab_e_identifier", fragment, true);
		} else {
			EasyPermissions.requestPermissions(this, "Camera Permission required for QR Scanning", 55555, perms);
		}
	}

	private void bindListeners(View view) {
		final RelativeLayout mapButton = (RelativeLayout) view.findViewById(R.id.maps_button);
		this.mapLabel = (TextView) view.findViewById(R.id.maps);
		this.lockMapCheckBox = (CheckBox) view.findViewById(R.id.lock_map);

		// Null or empty means no choice: the label shows "-" and the checkbox stays unchecked.
		// These setChecked calls run before the listener is attached below, so restoring the state
		// opens no dialog.
		this.mapSetting = StorageUtils.getPreference(getActivity(), "showing_map", "GenInfo");
		if (this.mapSetting == null || this.mapSetting.isEmpty()) {
			this.mapLabel.setText("-");
		} else if (this.mapSetting.equals("b")) {
			// use Baidu map
			this.mapLabel.setText(R.string.choose_map_baidu_map);
			this.lockMapCheckBox.setChecked(true);
		} else {
			// use Google map
			this.mapLabel.setText(R.string.choose_map_google_map);
			this.lockMapCheckBox.setChecked(true);
		}

		this.lockMapCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingsFragment.this.mapSetting = StorageUtils.getPreference(getActivity(), "showing_map", "GenInfo");
				// Checking the box opens the dialog only when no map is saved. Unchecking stores
				// "" so the next check asks again.
				if (isChecked) {
					if (SettingsFragment.this.mapSetting == null || SettingsFragment.this.mapSetting.isEmpty()) {
						SettingsFragment.this.showMapDialog();
					}
				} else {
					StorageUtils.putPreference(SettingsFragment.this.getActivity(), "showing_map", "", "GenInfo");
					SettingsFragment.this.mapLabel.setText("-");
				}
			}
		});

		// The button opens the dialog first, which sets dialogOpen. When the following setChecked
		// fires the checkbox listener with nothing saved, its showMapDialog call therefore returns
		// without building a second dialog.
		mapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsFragment.this.mapSetting = StorageUtils.getPreference(getActivity(), "showing_map", "GenInfo");
				SettingsFragment.this.showMapDialog();
				SettingsFragment.this.lockMapCheckBox.setChecked(true);
			}
		});
	}

	private void setupActions(View view) {
		final Button logoutButton = (Button) view.findViewById(R.id.logout);
		final LinearLayout lineV = (LinearLayout) view.findViewById(R.id.separater_v);
		final LinearLayout headerLine = (LinearLayout) view.findViewById(R.id.header_line);
		final LinearLayout headerLine2 = (LinearLayout) view.findViewById(R.id.header_line2);
		final FragmentActivity activity = (FragmentActivity) getActivity();

		// With no host activity there is no adapter and the list is left empty.
		final SettingsAdapter adapter = (activity == null) ? null : new SettingsAdapter(activity);
		// This order fixes the row positions handled in onListItemClick (0 to 3) and the language
		// row at position 2 in getView.
		final int[] menuItems = { R.string.button_activate, R.string.button_change_wifi, R.string.language, R.string.tab_beacon_battery };
		final int[] iconIds;

		if (this.loggedIn) {
			logoutButton.setVisibility(View.VISIBLE);
			lineV.setVisibility(View.VISIBLE);
			headerLine.setVisibility(View.VISIBLE);
			headerLine2.setVisibility(View.VISIBLE);
			// Each icon array must match menuItems in length, since getView indexes both by the
			// same position.
			iconIds = new int[] { R.drawable.activate_icon_grey, R.drawable.change_wifi_icon, R.drawable.language_icon_grey, R.drawable.bottom_battery2 };
		} else {
			logoutButton.setVisibility(View.GONE);
			lineV.setVisibility(View.GONE);
			headerLine.setVisibility(View.GONE);
			headerLine2.setVisibility(View.GONE);
			iconIds = new int[] { R.drawable.activate_icon_purple, R.drawable.change_wifi_icon_purple, R.drawable.language_icon_purple, R.drawable.bottom_battery1 };
		}

		logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogHelper.confirmLogoff(getActivity());
			}
		});

		if (adapter != null) {
			adapter.setTitles(menuItems);
			adapter.setIcons(iconIds);
			// The language name is computed once per view creation, so the row shows the value
			// from that moment.
			adapter.setLanguageName(getLanguageName());
			setListAdapter(adapter);
		}

		view.findViewById(R.id.qr_code_v).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsFragment.this.requestCamera();
			}
		});
		view.findViewById(R.id.beacon_scanner_v).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Activity act = getActivity();
				if (act != null) {
					final Intent intent = new Intent(act, ActivityConfigCPBeacon.class);
					// The host must be an ActivityMain for this cast; its userId and projectId are
					// passed to the beacon configuration screen.
					final ActivityMain main = (ActivityMain) act;
					intent.putExtra("user_id", main.userId);
					intent.putExtra("project_id", main.projectId);
					act.startActivity(intent);
				}
			}
		});
	}

	private void setupDomainView(View view) {
		final TextView tv = (TextView) view.findViewById(R.id.domain_tv);
		final String domainUrl = CloudApi.getBaseUrl();
		// Only an exact match with the CN URL gives the CN label; any other base URL is labelled
		// HK.
		if (domainUrl.equals(AppPaths.cmsCnUrl)) {
			tv.setText(getString(R.string.choose_domain_settings, " CP. CN Server"));
		} else {
			tv.setText(getString(R.string.choose_domain_settings, " CP. HK Server"));
		}
	}

	private void setupVersionView(View view) {
		final TextView tw = (TextView) view.findViewById(R.id.ver_details);
		tw.setText("v" + DeviceUtils.getAppVersion(getActivity()));

		// Same grey-versus-purple scheme the adapter applies to its rows.
		final int color = this.loggedIn ? Color.rgb(180, 180, 180) : ContextCompat.getColor(getActivity(), R.color.cyphy_purple);
		tw.setTextColor(color);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		final View view = inflater.inflate(R.layout.settings, container, false);

		final Bundle b = getArguments();
		// This must run before the setup calls below, because each of them reads loggedIn.
		this.loggedIn = (b == null) ? false : b.getBoolean("isLogin");

		setupActions(view);
		setupVersionView(view);
		setupDomainView(view);
		bindListeners(view);

		return view;
	}

	/**
	 * Adapter for the four settings rows; titles, icons and the language name are supplied by
	 * setupActions before it is attached.
	 */
	private class SettingsAdapter extends BaseAdapter {
		private final Context context;
		private String languageName;

		private int[] titleIds;
		private int[] icons;

		private SettingsAdapter(Activity activity) {
			this.context = activity.getApplicationContext();
		}

		void setTitles(int[] titleIds) {
			this.titleIds = titleIds;
		}

		void setLanguageName(String name) {
			this.languageName = name;
		}

		private void setIcons(int[] icons) {
			this.icons = icons;
		}

		@Override
		public int getCount() {
			// Reports no rows until setTitles has been called.
			return (this.titleIds == null) ? 0 : this.titleIds.length;
		}

		@Override
		public Object getItem(int i) {
			// Items are just their positions; onListItemClick switches on position alone.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = null;
			// Inflates and caches child views on first use; recycled rows reuse the holder stored
			// in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(this.context).inflate(R.layout.settings_listitem, parent, false);
				holder.icon = (ImageView) view.findViewById(R.id.image);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				holder.divider = (LinearLayout) view.findViewById(R.id.separater_v);
				holder.languageLabel = (TextView) view.findViewById(R.id.lang);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}

			// Icons are loaded through Glide using the host activity, indexed by the same position
			// as the titles.
			if (this.icons != null) {
				Glide.with(SettingsFragment.this.getActivity()).load(this.icons[pos]).into(holder.icon);
			}
			if (this.titleIds != null) {
				holder.name.setText(SettingsFragment.this.getResources().getString(this.titleIds[pos]));
			}

			// Colours and the arrow are set on every bind so a recycled row is fully restyled for
			// the current login state.
			if (SettingsFragment.this.loggedIn) {
				holder.name.setTextColor(Color.rgb(104, 104, 104));
				Glide.with(SettingsFragment.this.getActivity()).load(R.drawable.next_button).into(holder.arrow);
				holder.divider.setBackgroundColor(Color.rgb(180, 180, 180));
				holder.languageLabel.setTextColor(Color.rgb(104, 104, 104));
			} else {
				holder.name.setTextColor(ContextCompat.getColor(this.context, R.color.cyphy_purple));
				Glide.with(SettingsFragment.this.getActivity()).load(R.drawable.next_button_purple).into(holder.arrow);
				holder.divider.setBackgroundColor(ContextCompat.getColor(this.context, R.color.cyphy_purple));
				holder.languageLabel.setTextColor(ContextCompat.getColor(this.context, R.color.cyphy_purple));
			}

			// the language row shows the current language name
			if (pos == 2) {
				holder.languageLabel.setVisibility(View.VISIBLE);
				holder.languageLabel.setText(this.languageName);
			} else {
				// A recycled row that was once the language row could still have the label
				// showing, so every other row hides it explicitly.
				holder.languageLabel.setVisibility(View.GONE);
			}

			return view;
		}

		class ViewHolder {
			ImageView icon;
			LinearLayout divider;
			TextView name;
			ImageView arrow;
			TextView languageLabel;
		}
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// Positions follow the menuItems order set in setupActions.
		switch (position) {
		case 0:
			CloudApi.openSetupPage(getActivity());
			break;
		case 1:
			final ChangeSsidFragment fragment = new ChangeSsidFragment();
			if (this.loggedIn) {
				this.mainActivity.showFragment("tab_e_identifier", fragment, true);
			} else {
				// When not logged in, screens are pushed through ActivitySettings instead of
				// mainActivity.
				ActivitySettings.addFragment(fragment);
			}
			break;
		case 2:
			final LanguageFragment lang = new LanguageFragment();
			if (this.loggedIn) {
				this.mainActivity.showFragment("tab_e_identifier", lang, true);
			} else {
				ActivitySettings.addFragment(lang);
			}
			break;
		// The battery row always goes through mainActivity, whatever the login state, with "mode"
		// set to false.
		case 3:
			final Bundle b = new Bundle();
			b.putBoolean("mode", false);
			final Fragment scanFragment = new BeaconScanFragment();
			scanFragment.setArguments(b);
			this.mainActivity.showFragment("tab_e_identifier", scanFragment, true);
			break;
		}
	}
}
