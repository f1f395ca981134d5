/*
 * Runs a one-shot background check that decides whether the configuration is due for refresh and,
 * if so, refreshes the config and reference data files. onStart returns at once unless
 * CloudApi.getNetworkType reports 2. Otherwise a worker thread compares the stored nextConfig time
 * in the LogInfo preferences with the current time. A missing time is only initialised to now plus
 * the config's refreshPeriod seconds. A past time triggers the hash check, possible downloads of
 * config_update and ref_data.txt, and rescheduling. The thread writes the nextRefreshTime and
 * configUpdated fields and ends by calling stopSelf.
 */
package com.pelvinor.cloud.utilities;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvinor.cloud.base.AppPaths;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ServiceConfigChecker extends Service{

	private Calendar nextRefreshTime;
	private boolean configUpdated = false;
	
	
	/**
	 * Returning null means the service cannot be bound and runs only when started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		
		int networkType = 0;
		
		networkType = CloudApi.getNetworkType(getApplicationContext());
		if(networkType != 2)
			return;
		
		Thread configCheckThread = new Thread(){
			public void run(){

				// Set to the current time so that the check below compares the stored time against
				// now.
				nextRefreshTime = Calendar.getInstance();
				
				boolean isUpdateDate = false;
				try
				{
					String strNextConfig = StorageUtils.getPreference(ServiceConfigChecker.this.getApplicationContext(), "nextConfig", "LogInfo");
					if(strNextConfig == null || strNextConfig.isEmpty())
					{
						JsonParser parser = new JsonParser();
						String strJSON = StorageUtils.readFileToString(AppPaths.filesDir + "config");
						JsonObject myroot = parser.parse(strJSON).getAsJsonObject();
						
						nextRefreshTime = Calendar.getInstance();
						// For example, refreshPeriod 3600 stores a time one hour from now; on this
						// first run nothing is downloaded, because isUpdateDate stays false.
						nextRefreshTime.add(Calendar.SECOND, myroot.get("refreshPeriod").getAsInt());
						
						// The same pattern parses the stored value below, so the two must stay in
						// step; a parse failure is swallowed and leaves isUpdateDate false.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
						strNextConfig = sdf.format(nextRefreshTime.getTime());
						StorageUtils.putPreference(ServiceConfigChecker.this.getApplicationContext(), "nextConfig", strNextConfig, "LogInfo");
					}
					else
					{
				    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
				    	Date dateNextConfig = sdf.parse(strNextConfig);				    	
				    	Calendar cNextConfig = Calendar.getInstance();
				    	cNextConfig.setTime(dateNextConfig);
				    	// A stored time earlier than now marks the refresh as due.
				    	if(cNextConfig.before(nextRefreshTime))
				    		isUpdateDate = true;				    	
					}
				}
				catch(Exception exp) {}
				

				if(isUpdateDate)
				{
					
					// When checkConfigHash reports a match, nothing is downloaded and the schedule
					// is simply advanced.
					boolean configHashMatched = CloudApi.checkConfigHash();
					
					if(!configHashMatched)
					{
						try
						{
							JsonParser parser = new JsonParser();
							
							String strJSON = StorageUtils.readFileToString(AppPaths.filesDir + "config");
							JsonObject myroot = parser.parse(strJSON).getAsJsonObject();
							
							// Records whether the download succeeded; this gates the rescheduling
							// below.
							configUpdated = CloudApi.downloadConfig("config_update");
							
							String strJSONNew = StorageUtils.readFileToString(AppPaths.filesDir + "config_update");
							JsonObject myrootnew = parser.parse(strJSONNew).getAsJsonObject();
							
							myroot.get("version").equals(myrootnew.get("version"));
							
							JsonObject refRoot = myrootnew.get("referenceData").getAsJsonObject();
							
							boolean b_download_ref = false;
							String strJSON_refData = StorageUtils.readFileToString(AppPaths.filesDir + "ref_data.txt");
							// readFileToString returns an empty string for a missing file, so an
							// absent local copy always takes the download branch.
							if(strJSON_refData.length() > 0)
							{								
								JSONObject json_refData = new JSONObject(strJSON_refData);
								String version_local = json_refData.getString("version");
								
								String version_online = refRoot.get("version").getAsString();
								
								// Downloads only when DeviceUtils.isVersionLower reports the local
								// version as lower than the one in the new config's referenceData.
								b_download_ref = DeviceUtils.isVersionLower(version_local, version_online);
								
								if(b_download_ref)
								{									
									String link = refRoot.get("link").getAsString();
									CloudApi.downloadFile(link, "ref_data.txt");
								}
								
							}
							else
							{
								String link = refRoot.get("link").getAsString();
								CloudApi.downloadFile(link, "ref_data.txt");
								
							}
								
						}
						catch (Exception e) {
							
						}
					}
					else
						configUpdated = true;
					
					// The next time comes from refreshPeriod in the config file, not
					// config_update; if configUpdated is false, nextConfig stays in the past, so
					// the next start repeats the check.
					if(configUpdated)
					{
						try
						{
							JsonParser parser = new JsonParser();
							
							String strJSON = StorageUtils.readFileToString(AppPaths.filesDir + "config");
							JsonObject myroot = parser.parse(strJSON).getAsJsonObject();
							
							
							nextRefreshTime = Calendar.getInstance();
							nextRefreshTime.add(Calendar.SECOND, myroot.get("refreshPeriod").getAsInt());
							
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
							String strNextConfig = sdf.format(nextRefreshTime.getTime());
							StorageUtils.putPreference(ServiceConfigChecker.this.getApplicationContext(), "nextConfig", strNextConfig, "LogInfo");							
						}
						catch(Exception exp) {}
					}				
				}
				// Reached on every path through the thread, including when no refresh was due.
				ServiceConfigChecker.this.stopSelf();				
			}
		};
				
		configCheckThread.start();
		
		super.onStart(intent, startId);
	}	
}
