package config.beacon.manager;

import com.pelvinor.cloud.base.AppPaths;
import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dao.BeaconConfigReportDao;
import app.dao.ConfigReportDao;
import app.dao.LuxBeaconConfigReportDao;
import app.dao.DaoMaster;
import app.dao.DaoSession;
import app.dao.UidConfigReportDao;

import beacon.model.BeaconConfig;
import beacon.model.BeaconRecord;
import beacon.model.ConfigData;
import beacon.model.LuxBeaconConfig;
import beacon.model.ConfigRecord;
import beacon.model.LuxBeaconConfigReport;
import beacon.model.ModuleInfo;
import beacon.model.UidConfigReport;
import beacon.model.BeaconConfigReport;
import beacon.model.ConfigReport;
import beacon.model.ScanConfig;
import beacon.model.SensorInfo;

import lib.beacon.sdk.ble.config.tools.ValueLookup;

import com.pelvinor.sdk.cpbeacon.config.service.CyPhyConfigJobService;
import com.pelvinor.sdk.cpbeacon.config.service.ConfigActionReceiver;
import com.pelvinor.sdk.cpbeacon.config.service.ConfigService;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.QueryBuilder;

import com.google.gson.Gson;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class BeaconConfigManager implements ConfigActionReceiver.ConfigCallback, ConfigActionReceiver.ScanCallback {
  private final Gson mSerializer = new Gson();
  private BluetoothAdapter mBluetoothAdapter = null;
  private Context mContext = null;
  private List<BeaconConfig> mConfigList = new ArrayList<>();
  private List<SensorInfo> mConfigList4 = new ArrayList<>();
  private List<ConfigRecord> mConfigList2 = new ArrayList<>();
  private List<ModuleInfo> mConfigList5 = new ArrayList<>();
  private List<BeaconRecord> mConfigList3 = new ArrayList<>();
  private List<ConfigData> mConfigList6 = new ArrayList<>();
  private List<LuxBeaconConfig> mConfigList7 = new ArrayList<>();
  private List<ScanConfig> mConfigList8 = new ArrayList<>();
  private JobScheduler mJobScheduler = null;
  private Integer mJob = null;
  private Intent mService = null;
  private LocalBroadcastManager mLocalBroadcastManager = null;
  private ConfigActionReceiver mBroadcastReceiver = null;
  private DaoMaster.DevOpenHelper mHelper;
  private Database mDb;
  private DaoSession mConfigDaoSession = null;

  private BeaconConfigReportDao mConfigRecordDao = null;
  private ConfigReportDao mConfigResultDao = null;
  private UidConfigReportDao mBroadcastDao = null;
  private LuxBeaconConfigReportDao mConfigReportDao2 = null;

  private StateListener mStateListener = null;
  private WriteCallback mWriteCallback = null;
  private ConfigCallback mConfigCallback = null;
  private ReadListener mReadCallback = null;

  // 0: events go to the WriteCallback, 1: to the ConfigCallback, 2: to the ReadListener
  private int mCommand = 0;

  public BeaconConfigManager(Context context) {
    this.mContext = context;
  }

  public BeaconConfigManager setStateListener(StateListener callback) {
    this.mStateListener = callback;
    return this;
  }

  public void clearStateListener(StateListener callback) {
    if(this.mStateListener == callback) {
      this.mStateListener = null;
    }
  }

  public void reset() {
    this.mConfigList4.clear();
    this.mConfigList5.clear();
    this.mConfigList6.clear();
    this.mConfigList8.clear();

    this.mConfigList.clear();
    this.mConfigList2.clear();
    this.mConfigList3.clear();
    this.mConfigList7.clear();

    this.stopConfiguration();

    if(mConfigDaoSession != null) {
      mConfigDaoSession.clearDaoIdentityScope();
    }

    mConfigDaoSession = null;

    if(mDb != null) {
      mDb.close();
    }
    mDb = null;
    if(mHelper != null) {
      mHelper.close();
    }
    mHelper = null;

    mConfigRecordDao = null;
    mConfigResultDao = null;
    mBroadcastDao = null;
    mConfigReportDao2 = null;

    mContext = null;
    mWriteCallback = null;
    mConfigCallback = null;
    mReadCallback = null;
    mStateListener = null;
  }

  public void init() throws Exception  {
    if (!this.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      throw new Exception("CPBeaconManager:: Device not supporting BLE");
    }

    BluetoothManager bluetoothManager = (BluetoothManager) this.mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

    if(bluetoothManager == null) {
      throw new Exception("CPBeaconManager:: BluetoothManager not supported");
    }
    this.mBluetoothAdapter = bluetoothManager.getAdapter();

    if(this.mBluetoothAdapter == null) {
      throw new Exception("CPBeaconManager:: Bluetooth Adapter not supported");
    }

    this.mBluetoothAdapter.isEnabled();

    mHelper = new DaoMaster.DevOpenHelper(mContext, "cpconfigdb");
    mDb = mHelper.getWritableDb();
    mConfigDaoSession = new DaoMaster(mDb).newSession();
    mConfigRecordDao = mConfigDaoSession.getBeaconConfigReportDao();
    mConfigResultDao = mConfigDaoSession.getConfigReportDao();
    mBroadcastDao = mConfigDaoSession.getUidConfigReportDao();
    mConfigReportDao2 = mConfigDaoSession.getLuxBeaconConfigReportDao();
  }

  public void stopConfiguration() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (mJobScheduler != null) {
        if (mJob != null) {
          mJobScheduler.cancel(mJob);
          mJob = null;
        }
      }

      if (mLocalBroadcastManager != null) {
        if (mBroadcastReceiver != null) {
          mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
          mLocalBroadcastManager = null;
          mBroadcastReceiver = null;
        }
      }
    } else if (mService != null) {
      this.mContext.stopService(mService);
    }
  }

  public BeaconConfigManager setWriteCallback(WriteCallback callback) {
    this.mWriteCallback = callback;
    return this;
  }

  public BeaconConfigManager setConfigCallback(ConfigCallback callback) {
    this.mConfigCallback = callback;
    return this;
  }

  public void clearWriteCallback(WriteCallback callback) {
    if(this.mWriteCallback == callback) {
      this.mWriteCallback = null;
    }
  }

  public BeaconConfigManager setReadCallback(ReadListener callback) {
    this.mReadCallback = callback;
    return this;
  }

  
  public void startConfiguration(int command,
                              List<SensorInfo> config4,
                              List<BeaconConfig> config,
                              List<ModuleInfo> config5,
                              List<ConfigRecord> config2,
                              List<ConfigData> config6,
                              List<BeaconRecord> config3,
                              List<ScanConfig> config8,
                              List<LuxBeaconConfig> config7) throws Exception {
    if(this.mBluetoothAdapter == null) {
      throw new Exception("CPBeaconManager:: Please init before start configuration");
    }

    this.mConfigList.clear();
    this.mConfigList2.clear();
    this.mConfigList3.clear();
    this.mConfigList7.clear();

    this.mConfigList4.clear();
    this.mConfigList5.clear();
    this.mConfigList6.clear();
    this.mConfigList8.clear();

    if (config != null) {
      this.mConfigList.addAll(config);
    }

    if (config4 != null) {
      this.mConfigList4.addAll(config4);
    }

    if (config2 != null) {
      this.mConfigList2.addAll(config2);
    }
    if (config5 != null) {
      this.mConfigList5.addAll(config5);
    }
    if (config3 != null) {
      this.mConfigList3.addAll(config3);
    }
    if (config6 != null) {
      this.mConfigList6.addAll(config6);
    }

    if (config7 != null) {
      this.mConfigList7.addAll(config7);
    }
    if (config8 != null) {
      this.mConfigList8.addAll(config8);
    }

    if(androidx.core.content.ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
        || androidx.core.content.ContextCompat.checkSelfPermission(mContext,  Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
      throw new Exception("CPBeaconManager:: Bluetooth / Bluetooth Admin permission not granted");
    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && (androidx.core.content.ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        || androidx.core.content.ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
      throw new Exception("CPBeaconManager:: Location permission not granted");
    }

    if(!this.mBluetoothAdapter.isEnabled()) {
      throw new Exception("CPBeaconManager:: Please turn on Bluetooth before start configuration");
    }

    this.mCommand = command;
    
    if(this.mLocalBroadcastManager == null)
      mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
    if(this.mBroadcastReceiver == null) {
      mBroadcastReceiver = new ConfigActionReceiver(this, this);
    }

    IntentFilter filter  = new IntentFilter();
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      filter.addAction("com.pelvinor.sdk.cpbeacon.config.service.error");
      filter.addAction("com.pelvinor.sdk.cpbeacon.config.service.start");
      filter.addAction("com.pelvinor.sdk.cpbeacon.config.service.end");
      filter.addAction("com.pelvinor.sdk.cpbeacon.config.service.result");
      filter.addAction("com.pelvinor.sdk.cpbeacon.config.service.read");
      filter.addAction("com.pelvinor.sdk.cpbeacon.config.service.progress");
      filter.addAction("com.pelvinor.sdk.cpbeacon.config.service.scan");
    }

    this.mLocalBroadcastManager.registerReceiver(this.mBroadcastReceiver, filter);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if(this.mJob != null) {
        throw new Exception("CPBeaconManager:: The configuration is still in progress, please stop the current existing configuration first");
      }

      this.mJobScheduler = (JobScheduler) this.mContext.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

      PersistableBundle bundle = new PersistableBundle();

      String[] strings = new String[mConfigList == null ? 0 : mConfigList.size()];
      for(int i = 0; i < (mConfigList == null ? 0 : mConfigList.size()); i++) {
        strings[i] = mSerializer.toJson(mConfigList.get(i));
      }

      String[] strings4 = new String[mConfigList4 == null ? 0 : mConfigList4.size()];
      for(int i = 0; i < (mConfigList4 == null ? 0 : mConfigList4.size()); i++) {
        strings4[i] = mSerializer.toJson(mConfigList4.get(i));
      }

      String[] strings2 = new String[mConfigList2 == null ? 0 : mConfigList2.size()];
      for(int i = 0; i < (mConfigList2 == null ? 0 : mConfigList2.size()); i++) {
        strings2[i] = mSerializer.toJson(mConfigList2.get(i));
      }

      String[] strings5 = new String[mConfigList5 == null ? 0 : mConfigList5.size()];
      for(int i = 0; i < (mConfigList5 == null ? 0 : mConfigList5.size()); i++) {
        strings5[i] = mSerializer.toJson(mConfigList5.get(i));
      }

      String[] strings3 = new String[mConfigList3 == null ? 0 : mConfigList3.size()];
      for(int i = 0; i < (mConfigList3 == null ? 0 : mConfigList3.size()); i++) {
        strings3[i] = mSerializer.toJson(mConfigList3.get(i));
      }

      String[] strings6 = new String[mConfigList6 == null ? 0 : mConfigList6.size()];
      for(int i = 0; i < (mConfigList6 == null ? 0 : mConfigList6.size()); i++) {
        strings6[i] = mSerializer.toJson(mConfigList6.get(i));
      }

      String[] strings7 = new String[mConfigList7 == null ? 0 : mConfigList7.size()];
      for(int i = 0; i < (mConfigList7 == null ? 0 : mConfigList7.size()); i++) {
        strings7[i] = mSerializer.toJson(mConfigList7.get(i));
      }

      String[] strings8 = new String[mConfigList8 == null ? 0 : mConfigList8.size()];
      for(int i = 0; i < (mConfigList8 == null ? 0 : mConfigList8.size()); i++) {
        strings8[i] = mSerializer.toJson(mConfigList8.get(i));
      }

      bundle.putStringArray("configlist", strings);
      bundle.putStringArray("configlist2", strings2);
      bundle.putStringArray("configlist3", strings3);
      bundle.putStringArray("configlist4", strings7);

      bundle.putStringArray("readlist", strings4);
      bundle.putStringArray("readlist2", strings5);
      bundle.putStringArray("readlist3", strings6);
      bundle.putStringArray("readlist4", strings8);
      bundle.putInt("mode", command > 2 || command < 0 ? 0 : command);

      ComponentName cn = new ComponentName(mContext, CyPhyConfigJobService.class);
      JobInfo ji = new JobInfo.Builder(new Random().nextInt(65535), cn)
          .setOverrideDeadline(0) // run without delay
          .setRequiresDeviceIdle(false) // may run while the device is in use
          .setExtras(bundle)
          .build();

      this.mJobScheduler.schedule(ji);

      this.mJob = ji.getId();
    } else {
      this.mService = new Intent(mContext, ConfigService.class);

      mService.putExtra("configlist", mConfigList.toArray(new BeaconConfig[mConfigList.size()]));
      mService.putExtra("configlist2", mConfigList2.toArray(new ConfigRecord[mConfigList2.size()]));
      mService.putExtra("configlist3", mConfigList3.toArray(new BeaconRecord[mConfigList3.size()]));
      mService.putExtra("configlist4", mConfigList7.toArray(new LuxBeaconConfig[mConfigList7.size()]));
      mContext.startService(mService);
    }
  }

  public void clearConfigCallback(ConfigCallback callback) {
    if(this.mConfigCallback == callback) {
      this.mConfigCallback = null;
    }
  }

  public void clearReadCallback(ReadListener callback) {
    if(this.mReadCallback == callback) {
      this.mReadCallback = null;
    }
  }

  @Override
  public void onEnd() {
    if (mStateListener != null) {
      mStateListener.onFinish();
    }
  }

  @Override
  public void onLbRead(ModuleInfo info) {
    if(mCommand == 1) {
      if (mConfigCallback != null) {
        mConfigCallback.onConfigItem(info);
      }
    }
  }

  @Override
  public void onLuxBeaconRead(ScanConfig info) {
    if(mCommand == 1) {
      if (mConfigCallback != null) {
        mConfigCallback.onConfigItem(info);
      }
    }
  }

  @Override
  public void onBeaconFound(SensorInfo info) {
    if (mCommand == 0) {
      if (mWriteCallback != null) {
        mWriteCallback.onWriteFailed(info);
      }
    }
  }

  @Override
  public void onUidFound(ConfigData record) {
    if (mCommand == 0) {
      if (mWriteCallback != null) {
        mWriteCallback.onWriteAck(record);
      }
    }
  }

  private void clearReadRecords(BeaconConfigReport... records) {
    if(mConfigRecordDao != null){
      if(records.length == 1) {
        mConfigRecordDao.insert(records[0]);
      } else if(records.length > 1){
        mConfigRecordDao.insertInTx(records);
      }
    }
  }

  private void clearSensorRecords(ConfigReport... records) {
    if(mConfigResultDao != null){
      if(records.length == 1) {
        mConfigResultDao.insert(records[0]);
      } else if(records.length > 1){
        mConfigResultDao.insertInTx(records);
      }
    }
  }

  public void uploadWriteLogs(String uuid, String label) {
    List<ConfigReport> draftItems = loadPendingReads();

    while(draftItems.size() != 0) {
      if(label != null && uuid != null) {
        for(ConfigReport item : draftItems) {
          item.label = label;
          item.uuid = uuid;
        }
      }

      File path = null;
      try {
        path = File.createTempFile(new Date().getTime() + "_", ".json", mContext.getCacheDir());
        try (FileOutputStream output = new FileOutputStream(path)) {
          output.write(("{\"record\":" + mSerializer.toJson(draftItems) + "}").getBytes());
        } catch (Exception e) {
          // the upload below is still attempted
        }

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        bodyBuilder.addFormDataPart("files", path.getName(), RequestBody.create(MediaType.parse("application/json"), path));
        bodyBuilder.addFormDataPart("dtype", "lb");
        MultipartBody body = bodyBuilder.build();

        Request.Builder b = new Request.Builder();
        b.url(AppPaths.beaconLogUrl + "api/upload/massiveConfigLogFile");
        b.post(body);

        Request request = b.build();
        OkHttpClient client = new OkHttpClient();

        Response callResponse = client.newCall(request).execute();

        if(callResponse.code() == HttpURLConnection.HTTP_OK) {
          ResponseBody response = callResponse.body();
          if(response != null) {
            String responseText = response.string();

            if(responseText.contains("\"error\":\"success\"")) {
              saveSensorRecords(draftItems.toArray(new ConfigReport[draftItems.size()]));
              path.delete();
              draftItems = loadPendingReads();
              continue;
            }
          }
        }
      } catch (Exception e) {
        // the pending records stay stored for the next upload
      }

      if(path != null) {
        path.delete();
      }
      break;
    }
  }

  private void clearWriteRecords(UidConfigReport... records) {
    if(mBroadcastDao != null){
      if(records.length == 1) {
        mBroadcastDao.insert(records[0]);
      } else if(records.length > 1){
        mBroadcastDao.insertInTx(records);
      }
    }
  }

  public void uploadConfigLogs(String uuid, String label) {
    List<BeaconConfigReport> draftItems = loadPendingTags();

    while(draftItems.size() != 0) {
      if(label != null && uuid != null) {
        for(BeaconConfigReport item : draftItems) {
          item.label = label;
          item.uuid = uuid;
        }
      }

      File path = null;
      try {
        path = File.createTempFile(new Date().getTime() + "_", ".json", mContext.getCacheDir());
        try (FileOutputStream output = new FileOutputStream(path)) {
          output.write(("{\"record\":" + mSerializer.toJson(draftItems) + "}").getBytes());
        } catch (Exception e) {
          // the upload below is still attempted
        }

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        bodyBuilder.addFormDataPart("files", path.getName(), RequestBody.create(MediaType.parse("application/json"), path));
        bodyBuilder.addFormDataPart("dtype", "ib");
        MultipartBody body = bodyBuilder.build();

        Request.Builder b = new Request.Builder();
        b.url(AppPaths.beaconLogUrl + "api/upload/massiveConfigLogFile");
        b.post(body);

        Request request = b.build();
        OkHttpClient client = new OkHttpClient();

        Response callResponse = client.newCall(request).execute();

        if(callResponse.code() == HttpURLConnection.HTTP_OK) {
          ResponseBody response = callResponse.body();
          if(response != null) {
            String responseText = response.string();

            if(responseText.contains("\"error\":\"success\"")) {
              saveReadRecords(draftItems.toArray(new BeaconConfigReport[draftItems.size()]));
              path.delete();
              draftItems = loadPendingTags();
              continue;
            }
          }
        }
      } catch (Exception e) {
        // the pending records stay stored for the next upload
      }

      if(path != null) {
        path.delete();
      }
      break;
    }
  }

  public void uploadBroadcastLogs(String uuid, String label) {
    List<UidConfigReport> draftItems = loadPendingWrites();

    while(draftItems.size() != 0) {
      if(label != null && uuid != null) {
        for(UidConfigReport item : draftItems) {
          item.label = label;
          item.uuid = uuid;
        }
      }

      File path = null;
      try {
        path = File.createTempFile(new Date().getTime() + "_", ".json", mContext.getCacheDir());
        try (FileOutputStream output = new FileOutputStream(path)) {
          output.write(("{\"record\":" + mSerializer.toJson(draftItems) + "}").getBytes());
        } catch (Exception e) {
          // the upload below is still attempted
        }

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        bodyBuilder.addFormDataPart("files", path.getName(), RequestBody.create(MediaType.parse("application/json"), path));
        bodyBuilder.addFormDataPart("dtype", "lb");
        MultipartBody body = bodyBuilder.build();

        Request.Builder b = new Request.Builder();
        b.url(AppPaths.beaconLogUrl + "api/upload/massiveConfigLogFile");
        b.post(body);

        Request request = b.build();
        OkHttpClient client = new OkHttpClient();

        Response callResponse = client.newCall(request).execute();

        if(callResponse.code() == HttpURLConnection.HTTP_OK) {
          ResponseBody response = callResponse.body();
          if(response != null) {
            String responseText = response.string();

            if(responseText.contains("\"error\":\"success\"")) {
              saveWriteRecords(draftItems.toArray(new UidConfigReport[draftItems.size()]));
              path.delete();
              draftItems = loadPendingWrites();
              continue;
            }
          }
        }
      } catch (Exception e) {
        // the pending records stay stored for the next upload
      }

      if(path != null) {
        path.delete();
      }
      break;
    }
  }

  public void uploadDeviceLogs(String uuid, String label) {
    List<LuxBeaconConfigReport> draftItems = loadPendingDevices();

    while(draftItems.size() != 0) {
      if(label != null && uuid != null) {
        for(LuxBeaconConfigReport item : draftItems) {
          item.label = label;
          item.uuid = uuid;
        }
      }

      File path = null;
      try {
        path = File.createTempFile(new Date().getTime() + "_", ".json", mContext.getCacheDir());
        try (FileOutputStream output = new FileOutputStream(path)) {
          output.write(("{\"record\":" + mSerializer.toJson(draftItems) + "}").getBytes());
        } catch (Exception e) {
          // the upload below is still attempted
        }

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        bodyBuilder.addFormDataPart("files", path.getName(), RequestBody.create(MediaType.parse("application/json"), path));
        bodyBuilder.addFormDataPart("dtype", "ib");
        MultipartBody body = bodyBuilder.build();

        Request.Builder b = new Request.Builder();
        b.url(AppPaths.beaconLogUrl + "api/upload/massiveConfigLogFile");
        b.post(body);

        Response callResponse = new OkHttpClient().newCall(b.build()).execute();

        if(callResponse.code() == HttpURLConnection.HTTP_OK) {
          ResponseBody response = callResponse.body();
          if(response != null && response.string().contains("\"error\":\"success\"")) {
            mConfigReportDao2.deleteInTx(draftItems);
            path.delete();
            draftItems = loadPendingDevices();
            continue;
          }
        }
      } catch (Exception e) {
        // the pending records stay stored for the next upload
      }

      if(path != null) {
        path.delete();
      }
      break;
    }
  }

  private List<LuxBeaconConfigReport> loadPendingDevices() {
    if(mConfigReportDao2 == null) {
      return new ArrayList<>();
    }
    return mConfigReportDao2.queryBuilder().limit(1000).list();
  }

  @Override
  public void onStart() {
    if (mStateListener != null) {
      mStateListener.onStarted();
    }
  }

  @Override
  public void onError(Exception e) {
    if (mStateListener != null) {
      mStateListener.onError(e);
    }
  }

  @Override
  public void onBeaconRead(SensorInfo info) {
    if(mCommand == 1) {
      if (mConfigCallback != null) {
        mConfigCallback.onConfigItem( info);
      }
    }
  }

  @Override
  public void onUidRead(ConfigData info) {
    if(mCommand == 1) {
      if (mConfigCallback != null) {
        mConfigCallback.onConfigItem(info);
      }
    }
  }

  @Override
  public void onBeaconReport(BeaconConfigReport record) {
    clearReadRecords(record);
    if(mCommand == 2) {
      if (mReadCallback != null) {
        mReadCallback.onReadItem(record);
      }
    }
  }

  @Override
  public void onLbReport(ConfigReport record) {
    clearSensorRecords(record);
    if(mCommand == 2) {
      if (mReadCallback != null) {
        mReadCallback.onReadItem(record);
      }
    }
  }

  @Override
  public void onUidReport(UidConfigReport record) {
    clearWriteRecords(record);
    if(mCommand == 2) {
      if (mReadCallback != null) {
        mReadCallback.onReadItem(record);
      }
    }
  }

  @Override
  public void onLuxBeaconReport(LuxBeaconConfigReport record) {
    saveDeviceRecords(record);
    if(mCommand == 2) {
      if (mReadCallback != null) {
        mReadCallback.onReadItem(record);
      }
    }
  }

  @Override
  public void onProgress(int i, int j) {
    switch(mCommand){
      case 1:
        if (mConfigCallback != null) {
          mConfigCallback.onProgress( i, j);
        }
        break;
      case 2:
        if (mReadCallback != null) {
          mReadCallback.onReadProgress( i, j);
        }
        break;
    }
  }

  @Override
  public void onMessage(String s) {
    if (mStateListener != null && ValueLookup.logEnabled) {
      mStateListener.onMessage(s);
    }
  }

  @Override
  public void onLbFound(ModuleInfo info) {
    if (mCommand == 0) {
      if (mWriteCallback != null) {
        mWriteCallback.onWriteAck(info);
      }
    }
  }

  @Override
  public void onLuxBeaconFound(ScanConfig record) {
    if (mCommand == 0) {
      if (mWriteCallback != null) {
        mWriteCallback.onWriteFailed(record);
      }
    }
  }

  private void saveDeviceRecords(LuxBeaconConfigReport... records) {
    if(mConfigReportDao2 != null){
      if(records.length == 1) {
        mConfigReportDao2.insert(records[0]);
      } else if(records.length > 1){
        mConfigReportDao2.insertInTx(records);
      }
    }
  }

  private void saveReadRecords(BeaconConfigReport... records) {
    if(mConfigRecordDao != null){
      mConfigRecordDao.deleteInTx(records);
    }
  }

  private void saveSensorRecords(ConfigReport... records) {
    if(mConfigResultDao != null){
      mConfigResultDao.deleteInTx(records);
    }
  }

  private void saveWriteRecords(UidConfigReport... records) {
    if(mBroadcastDao != null){
      mBroadcastDao.deleteInTx(records);
    }
  }

  private List<UidConfigReport> loadPendingWrites() {
    if(mBroadcastDao == null) {
      return new ArrayList<>();
    }

    QueryBuilder<UidConfigReport> qb = mBroadcastDao.queryBuilder();
    qb.limit(1000);

    List<UidConfigReport> items = qb.list();
    return items;
  }

  private List<ConfigReport> loadPendingReads() {
    if(mConfigResultDao == null) {
      return new ArrayList<>();
    }

    QueryBuilder<ConfigReport> qb = mConfigResultDao.queryBuilder();
    qb.limit(1000);

    List<ConfigReport> items = qb.list();
    return items;
  }

  private List<BeaconConfigReport> loadPendingTags() {
    if(mConfigRecordDao == null) {
      return new ArrayList<>();
    }

    QueryBuilder<BeaconConfigReport> qb = mConfigRecordDao.queryBuilder();
    qb.limit(1000);

    List<BeaconConfigReport> items = qb.list();
    return items;
  }

  
  public interface ReadListener {
    void onReadItem(UidConfigReport record);
    void onReadItem(BeaconConfigReport record);
    void onReadItem(ConfigReport record);
    void onReadItem(LuxBeaconConfigReport record);
    void onReadProgress(int current, int total);
  }

  public interface ConfigCallback {
    void onProgress(int current, int total);
    void onConfigItem(SensorInfo record);
    void onConfigItem(ScanConfig record);
    void onConfigItem(ConfigData record);
    void onConfigItem(ModuleInfo record);
  }

  public interface WriteCallback {
    void onWriteAck(ConfigData record);
    void onWriteAck(ModuleInfo record);
    void onWriteFailed(SensorInfo record);
    void onWriteFailed(ScanConfig record);
  }

  public interface StateListener {
    void onError(Exception e);
    void onMessage(String message);
    void onStarted();
    void onFinish();
  }
}
