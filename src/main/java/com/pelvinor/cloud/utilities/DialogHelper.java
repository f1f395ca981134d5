/*
 * Static helpers that build and show the app's dialogs, toasts and chooser screens: logout and
 * exit confirmation, session expiry, list pickers, map-library selection, image crop selection,
 * URL opening and text highlighting. initScreenSize must run first, because it fills the static
 * sResources and screen size that confirmExit, showToast, dpToPx, showListDialog and the crop
 * chooser's fallback read. Map choice flows from openMapChooser through showMapChooserDialog and
 * setupMapDialog, with the chosen library remembered in the "showing_map" preference. Logging off
 * goes through the private LogoutTask, which clears cookies and login state in the background
 * before calling the server.
 */
package com.pelvinor.cloud.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.cloud.ActivityLogin;
import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.base.Application;
import com.pelvinor.cloud.beacon.MenuAction;
import com.pelvinor.cloud.beacon.MenuEntry;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.customview.adapter.CropSelectorAdapter;
import com.pelvinor.cloud.customview.adapter.MapAdapter;
import com.pelvinor.cloud.customview.adapter.SelectDialogAdapter;
import com.pelvinor.cloud.utilities.response.BaseResponse2;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DialogHelper {
	/**
	 * Shared by every method that reads strings or display metrics here; null until initScreenSize
	 * runs.
	 */
	private static Resources sResources = null;				// 程式用到的資源物件
	public static int screenWidth;							// 螢幕寬度
	private static int screenHeight;						// 螢幕高度


	/** 初始化螢幕尺寸變數 */
	public static void initScreenSize(Context ctx) {

		// 取得應用程式資源物件
		sResources = ctx.getResources();

		//  取得螢幕寬度及高度
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		// When the window service is unavailable a fixed 720 by 1024 size is assumed, so
		// showListDialog still has a height to scale.
		if (null != wm){
			final Display display = wm.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}else{
			screenWidth = 720;
			screenHeight = 1024;
		}

		// 執行appPaths的建構物件，目的是設定App的各種路徑
		try{
			// Constructed only for its effect on AppPaths; any exception is swallowed so screen
			// setup still completes.
			new AppPaths(ctx);
		}catch (Exception ignore){}
	}


	/** 開啟地圖庫選擇方塊 */
	public static void openMapChooser(Activity activity,
									  Fragment googleMap,
									  Fragment baiduMap,
									  ActivityMain mainActivity, String tag){
		String mapType = StorageUtils.getPreference(activity, "showing_map", "GenInfo");
		// A missing or empty value means no default is saved, which is also the state after a
		// choose-once selection; "b" picks the Baidu fragment and any other stored value picks
		// Google.
		if (null == mapType || mapType.isEmpty()) {
			// 如果還沒有選定要使用哪一個地圖庫
			showMapChooserDialog(activity, googleMap, baiduMap, mainActivity, tag);
		} else {
			// 已選定要使地圖庫
			mainActivity.showFragment(tag, mapType.equals("b")? baiduMap: googleMap, true);
		}
	}


	/** 開啟登出確認方塊 */
	public static void confirmLogoff(final Activity activity) {
		final MessageDialog msgDlg = new MessageDialog(activity, 2);
		msgDlg.setMessage(R.string.msg_logoff_confirm);
		msgDlg.setOkButton(R.string.msg_yes, msgDlg.new DismissClickListener() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				// 啟動登入畫面
				Intent intent = new Intent(activity, ActivityLogin.class);
				activity.startActivity(intent);
				activity.finish();

				// 背景執行登出
				// the application context outlives the finished activity, so the logoff always runs
				new LogoutTask().withContext(activity.getApplicationContext()).execute();
			}
		});
		msgDlg.setCancelButtonDismiss(R.string.msg_no);
		msgDlg.show();
	}


	public static ArrayList<MenuAction> getMapChoices(Activity activity){
		// Returns the two map entries, Google first and Baidu second, with no intents or fragments
		// attached, so only label, icon and enabled flag are meaningful.
		return buildMapChoices(activity, null, null, null, null);
	}


	/** 顯示SetMessage */
	public static void showMessageRes(MessageDialog dlg, int resID){
		dlg.setMessage(resID);
		dlg.setOkButtonDismiss(R.string.msg_ok);
		dlg.show();
	}

	public static void showMessageText(MessageDialog dlg, String msgTxt){
		dlg.setMessage(msgTxt);
		dlg.setOkButtonDismiss(R.string.msg_ok);
		dlg.show();
	}

	/** 顯示登入逾時訊息 */
	public static void showSessionExpired(MessageDialog dlg, Activity activity){
		// Not cancelable, so back cannot dismiss it; the only way out is the confirm button, which
		// finishes this activity and opens the login screen with a fade transition.
		dlg.setCancelable(false);
		dlg.setMessage(R.string.msg_session_expired);
		dlg.setConfirmButton(R.string.msg_ok, dlg.new DismissClickListener(){
			@Override
			public void onClick(View view) {
				activity.finish();
				Intent intent = new Intent(activity, ActivityLogin.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				super.onClick(view);
			}
		});
		dlg.show();
	}


	public static void showInfoTypeDialog(Context context,
										  OnItemClickListener itemClickListener,
										  OnCancelListener cancelListener){
		String[] types = StorageUtils.getMetaInfoTypes();

		// A null type list becomes an empty array so the adapter still builds and the dialog shows
		// with no rows.
		if (null == types) types = new String[]{};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.select_dialog_item, types);

		final Dialog dlg = new Dialog(context);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.infotype_dialog);

		((TextView)dlg.findViewById(R.id.title)).setText(R.string.upload_info_type);

		ListView list = dlg.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClickListener);

		dlg.setOnCancelListener(cancelListener);

		dlg.show();
	}

	/**
	 Display a list dialog
	 @param context Context to get context.
	 @param items The string contained in the list item.
	 @param title Dialog box title.
	 @param current Current selected item.
	 @param itemClickListener Listener click item.
	 @param cancelListener Listener click BACK button.
	 @return If the setting is successful, return the Dialog object, otherwise return "null".
	 */
	public static Dialog showListDialog(Context context,
									 String[] items, int title,
									 int current,
									 OnItemClickListener itemClickListener,
									 OnCancelListener cancelListener){
		SelectDialogAdapter adapter = new SelectDialogAdapter(context,
				items, current);

		final Dialog dlg = new Dialog(context);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.list_dialog);

		((TextView)dlg.findViewById(R.id.title)).setText(title);

		ListView list = dlg.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClickListener);
		// Scrolls the list so the current item is visible when the dialog opens.
		list.setSelection(current);

		dlg.setOnCancelListener(cancelListener);

		LayoutParams wlp = null;
		// Without a window the dialog is never shown and the caller receives null.
		if (dlg.getWindow() != null){
			wlp = dlg.getWindow().getAttributes();

			// Only lists of more than ten items are capped, at three quarters of the screen height
			// minus 30 pixels; with screenHeight 1024 that is 768 - 30 = 738.
			int height = (screenHeight * 3/4) - 30;
			if (items.length > 10) wlp.height = height;

			dlg.show();
		}else{
			return null;
		}

		return dlg;
	}


	public static void confirmExit(final Activity activity) {
		final MessageDialog msgDlg = new MessageDialog(activity, 2);
		String lang = DeviceUtils.getSavedLocale(activity);

		// Japanese uses the message string alone; every other locale appends a space, the app name
		// and a question mark.
		if (lang.equals("ja")) {
			msgDlg.setMessage(sResources.getString(R.string.msg_exit_confirm));
		} else {
			msgDlg.setMessage(sResources.getString(R.string.msg_exit_confirm) + " " +
					sResources.getString(R.string.app_name) + "?");
		}
		msgDlg.setOkButton(R.string.msg_yes, msgDlg.new DismissClickListener() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				activity.finish();
			}
		});
		msgDlg.setCancelButtonDismiss(R.string.msg_no);
		msgDlg.show();
	}


	// 顯示是否要剪切圖片的選項
	public static void showCropChooser(final Activity activity, final Uri uri){
		String lang = DeviceUtils.getSavedLocale(activity);
		// Strings come from Resources localized to the saved language, with the shared sResources
		// used only when getLocalizedResources returns null.
		Resources res = DeviceUtils.getLocalizedResources(activity, lang);

		if (null == res) res = sResources;

		final ArrayList<MenuEntry> entries = new ArrayList<>();

		// Looks for activities that handle the crop action for images; their count decides between
		// a toast, a direct launch and a chooser.
		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);

		int size = list.size();
		// activity must be an ActivityMain here and in the chooser, because it is cast to refresh
		// the current tab.
		if (size == 0) {
			// 沒有這個功能Action，印出訊息
			Toast.makeText(activity, res.getString(R.string.upload_crop_notfound),
					Toast.LENGTH_SHORT).show();

			((ActivityMain)activity).refreshCurrentTab();
		} else {
			intent.setData(uri);
			intent.putExtra("aspectX", 0);
			intent.putExtra("aspectY", 0);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);

			// Handlers that honour the output extra write the cropped image to tmp_upload_crop.jpg
			// under AppPaths.cacheDir.
			intent.putExtra("output", Uri.fromFile(new File(AppPaths.cacheDir, "tmp_upload_crop.jpg")));

			// The do-not-crop entry sits at index 0, so in the chooser each dialog position maps
			// straight onto entries.
			MenuEntry de = new MenuEntry();
			de.title = res.getString(R.string.upload_dont_crop);
			de.icon = activity.getResources().getDrawable(R.drawable.do_not_crop);
			entries.add(de);			// do not crop

			// With exactly one handler it is launched directly with request code 102 and no
			// chooser appears, so the do-not-crop entry is not offered.
			if (size == 1) {
				Intent i      = new Intent(intent);
				ResolveInfo resolveInfo	= list.get(0);

				i.setComponent( new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));

				activity.startActivityForResult(i, 102);
			} else {
				for (ResolveInfo resolveInfo : list) {
					final MenuEntry pjItem = new MenuEntry();

					pjItem.title         = activity.getPackageManager().getApplicationLabel(resolveInfo.activityInfo.applicationInfo);
					pjItem.icon          = activity.getPackageManager().getApplicationIcon(resolveInfo.activityInfo.applicationInfo);
					// Each entry gets its own copy of the base intent pinned to one handler's
					// component, so the shared intent is not altered per handler.
					pjItem.intent 		 = new Intent(intent);
					pjItem.intent.setComponent(new ComponentName(
							resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));

					entries.add(pjItem);
				}

				CropSelectorAdapter adapter = new CropSelectorAdapter(activity, entries);

				AlertDialog.Builder builder = new AlertDialog.Builder( activity );

				builder.setTitle(res.getString(R.string.upload_crop_choose));
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item ) {
						// Position 0 is the do-not-crop entry added first; every other position
						// launches that handler's pinned intent.
						if (item == 0){
							// do no crop
							((ActivityMain)activity).refreshCurrentTab();
						}else{
							// crop
							activity.startActivityForResult(entries.get(item).intent, 102);
						}
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the chooser deletes the source uri through the content
						// resolver, and any error from that delete is ignored.
						if (null != uri){
							try{
								activity.getContentResolver().delete(uri, null, null);
							}catch (Exception ignore){}
						}
					}
				});

				builder.create().show();
			}
		}
	}


	public static void showToast(Context ctx, int resID){
		// Reads the shared sResources, so initScreenSize must have run; ctx only hosts the toast.
		Toast.makeText(ctx, sResources.getString(resID), Toast.LENGTH_SHORT).show();
	}


	public static int dpToPx(int dp) {
		// Scales by display density and truncates: at density 2.0, 16 dp gives 32 px, and at 1.5,
		// 15 dp gives 22 because 22.5 is cut down.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				sResources.getDisplayMetrics());
	}


	public static void openUrl(Activity activity, String url){
		// An empty url does nothing; url must be non-null.
		if (!url.isEmpty()) {
			try {
				activity.startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception ex) {
				if (!url.startsWith("http://") && !url.startsWith("https://")){
					openUrl(activity,"http://" + url);
				}
			}
		}
	}


	public static void highlightText(Context ctx, TextView view, String word){
		String txt = view.getText().toString();
		Spannable WordtoSpan = new SpannableString(view.getText());
		// Only the first occurrence of word is styled; widx is used only after the word has been
		// found.
		int idx = txt.indexOf(word);
		int widx = idx + word.length();

		if (idx == -1) return;

		// All three spans cover the same range, and the exclusive flags keep them from growing
		// when text is inserted at their edges.
		WordtoSpan.setSpan(new RelativeSizeSpan(1.2f), idx, widx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		WordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), idx, widx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		WordtoSpan.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.cyphy_red)),
				idx, widx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

		view.setText(WordtoSpan);
	}


	private static ArrayList<MenuAction> buildMapChoices(Activity activity, Intent googleIntent, Intent bdMapIntent,
														 Fragment googleMap,
														 Fragment baiduMap){
		// Order is relied on: index 0 is Google and index 1 Baidu, which showMapChooserDialog uses
		// for the 1-position toggle and the "g"/"b" preference values.
		ArrayList<MenuAction> choices = new ArrayList<>();
		// google map
		MenuAction choice = new MenuAction();
		choice.label = activity.getResources().getString(R.string.choose_map_google_map);
		choice.intent = googleIntent;
		// Only Google's enabled flag is set here.
		choice.enabled = true;
		choice.iconRes = R.drawable.google_maps;
		choice.fragment = googleMap;
		choices.add(choice);

		// 百度地图
		choice = new MenuAction();
		choice.label = activity.getResources().getString(R.string.choose_map_baidu_map);
		choice.iconRes = R.drawable.baidu_maps;
		choice.intent = bdMapIntent;
		choice.fragment = baiduMap;
		choices.add(choice);

		return choices;
	}


	/** 開啟地圖庫選擇方塊 */
	private static void showMapChooserDialog(final Activity activity,
											 Fragment googleMap,
											 Fragment baiduMap,
											 final ActivityMain mainActivity,
											 final String tag){
		// Intents are null, so a confirmed choice never starts an activity and instead shows its
		// fragment through mainActivity when one was passed.
		final ArrayList<MenuAction> choices = buildMapChoices(activity, null, null,
															  	googleMap, baiduMap);

		final MapAdapter adapter = new MapAdapter(activity.getApplicationContext(), choices);

		final Dialog dialog = new Dialog(activity);

		setupMapDialog(dialog, adapter, new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {

				// Tapping a row enables it and disables the other; 1-position works only because
				// there are exactly two choices, so position 0 toggles index 1 and the reverse.
				choices.get(position).enabled = true;

				choices.get(1-position).enabled = false;

				adapter.notifyDataSetChanged();
			}
		}, new OnClickListener() {

			@Override
			public void onClick(View v) {
				for(int i=0;i<choices.size(); i++){
					MenuAction choice = choices.get(i);

					// Acts on each enabled choice, and after any row tap exactly one is enabled;
					// saving "g" or "b" makes later openMapChooser calls skip this dialog.
					if(choice.enabled){
						if(choice.intent != null){
							activity.startActivity( choice.intent );
						} else if(choice.fragment != null){
							mainActivity.showFragment(tag, choice.fragment, true);
						}

						// 儲存預設地圖庫
						if (i==0) {
							StorageUtils.putPreference(activity, "showing_map", "g", "GenInfo");
						} else {
							StorageUtils.putPreference(activity, "showing_map", "b", "GenInfo");
						}
					}
				}
				dialog.dismiss();
			}
		}, new OnClickListener() {

			@Override
			public void onClick(View v) {
				for(int i=0;i<choices.size(); i++){
					MenuAction choice = choices.get(i);

					// Same as the always button except that the saved default is cleared to empty,
					// so openMapChooser asks again next time.
					if(choice.enabled){
						if(choice.intent != null){
							activity.startActivity( choice.intent );
						} else if(choice.fragment != null){
							mainActivity.showFragment(tag, choice.fragment, true);
						}
						// 清除預設地圖庫
						StorageUtils.putPreference(activity, "showing_map", "", "GenInfo");
					}
				}
				dialog.dismiss();
			}
		});
	}


	/** 開設地圖庫選擇方塊 */
	private static void setupMapDialog(Dialog dialog,
									   MapAdapter adapter, OnItemClickListener itemClickListener,
									   OnClickListener chooseAlways, OnClickListener chooseOnce){

		// requestWindowFeature must come before setContentView, because Android rejects window
		// features once content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.choose_maps_dialog);

		((TextView)dialog.findViewById(R.id.title)).setText(R.string.choose_map);

		ListView list = dialog.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClickListener);

		// The layout must contain choose_always and choose_once buttons, which receive the
		// remember-choice and one-time handlers respectively.
		Button chooseAlwaysBtn = dialog.findViewById(R.id.choose_always);
		chooseAlwaysBtn.setOnClickListener(chooseAlways);

		Button chooseOnceBtn = dialog.findViewById(R.id.choose_once);
		chooseOnceBtn.setOnClickListener(chooseOnce);

		dialog.show();
	}


	public static void setupSimpleMapDialog(Dialog dialog, MapAdapter adapter,
											OnItemClickListener itemClickListener){

		// Same setup as setupMapDialog, but with the button-less choose_maps_dialog2 layout, so
		// the caller's item listener alone decides what a tap does.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.choose_maps_dialog2);

		((TextView)dialog.findViewById(R.id.title)).setText(R.string.choose_map);

		ListView list = dialog.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClickListener);
		dialog.show();
	}


	private static class LogoutTask extends AsyncTask<Integer, String, BaseResponse2> {
		/**
		 * Held weakly so the task does not keep the context alive; withContext must be called
		 * before execute, or doInBackground dereferences a null reference.
		 */
		private WeakReference<Context> contextRef = null;


		@Override
		protected BaseResponse2 doInBackground(Integer... integers) {
			// Runs on a background thread; if the context has already been collected, nothing is
			// done and the result is null.
			Context ctx = contextRef.get();
			if (null == ctx) return null;

			// Cookies, the logged_in flag and the Application fields are all cleared before the
			// server call is made.
			clearSessionCookies(ctx);

			// 設定已登出
			StorageUtils.putPreference(ctx, "logged_in", "0", "GenInfo");

			// 清除已設好的appScheme & appLabel
			Application.appScheme = null;
			Application.appLabel = null;

			// The server response becomes the task result.
			return CloudApi.logOff(ctx);
		}


		LogoutTask withContext(Context context){
			this.contextRef = new WeakReference<>(context);
			return this;
		}


		void clearSessionCookies(Context context) {
			// 清除來自android webkit的sessional cookie
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				// API 22 and above clear and flush through CookieManager directly; older versions
				// route the removal through a CookieSyncManager created first.
				CookieManager.getInstance().removeAllCookies(null);
				CookieManager.getInstance().flush();
				CookieManager.getInstance().removeSessionCookie();
			} else {
				CookieSyncManager cookieSyncMngr =
						CookieSyncManager.createInstance(context);
				cookieSyncMngr.startSync();
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
				cookieSyncMngr.stopSync();
				cookieSyncMngr.sync();
			}
		}
	}

}
