/*
 * Runs a beacon configuration and turns its events into calls on four listener interfaces. init
 * checks for Bluetooth LE and opens a local database with four report tables. startConfiguration
 * copies the caller's lists, checks permissions, registers a local broadcast receiver calling back
 * into this class, and hands the lists to a JobScheduler job or, below Lollipop, to a started
 * service. Events are routed by the run's command, and every report event is stored so the upload
 * methods can post stored reports in batches of up to 1000 and delete them on success. reset stops
 * the run and releases the database, listeners and context.
 */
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

/**
 * Implements both receiver callback interfaces itself, so the one ConfigActionReceiver built with
 * this instance delivers every broadcast event here. reset drops the context that init and
 * startConfiguration read, so a new manager has to be constructed for a new session.
 */
public class BeaconConfigManager implements ConfigActionReceiver.ConfigCallback, ConfigActionReceiver.ScanCallback {
  /**
   * One Gson instance serializes the run's input items into JSON strings for the job bundle and
   * the pending reports into the upload file.
   */
  private final Gson mSerializer = new Gson();
  /**
   * Set by init once its checks pass; startConfiguration treats null as not initialised and
   * refuses to start.
   */
  private BluetoothAdapter mBluetoothAdapter = null;
  private Context mContext = null;
  /**
   * The eight lists below are this manager's own copies of the current run's inputs, one config
   * list and one read list per device family (beacon, lb, uid, lux beacon); startConfiguration
   * refills them and reset empties them, but they are never set to null.
   */
  private List<BeaconConfig> mBeaconConfigs = new ArrayList<>();
  private List<SensorInfo> mBeaconReads = new ArrayList<>();
  private List<ConfigRecord> mLbConfigs = new ArrayList<>();
  private List<ModuleInfo> mLbReads = new ArrayList<>();
  private List<BeaconRecord> mUidConfigs = new ArrayList<>();
  private List<ConfigData> mUidReads = new ArrayList<>();
  private List<LuxBeaconConfig> mLuxBeaconConfigs = new ArrayList<>();
  private List<ScanConfig> mLuxBeaconReads = new ArrayList<>();
  /**
   * On Lollipop and later a non-null job id means a job was scheduled and not yet cancelled
   * through stopConfiguration, and startConfiguration throws while it is set; onEnd does not clear
   * it, so stopConfiguration must come before the next start.
   */
  private JobScheduler mJobScheduler = null;
  private Integer mJobId = null;
  /**
   * Only set below Lollipop, holding the Intent of the started service so stopConfiguration can
   * stop it.
   */
  private Intent mService = null;
  /**
   * Created lazily by startConfiguration and nulled by stopConfiguration after unregistering, so
   * each start registers a receiver afresh.
   */
  private LocalBroadcastManager mLocalBroadcastManager = null;
  private ConfigActionReceiver mBroadcastReceiver = null;
  /**
   * Database objects opened by init; reset clears the session's identity scope and then closes the
   * database and the helper.
   */
  private DaoMaster.DevOpenHelper mHelper;
  private Database mDb;
  private DaoSession mConfigDaoSession = null;

  /**
   * The four report DAOs stay null before init and after reset, and the save, delete and load
   * helpers then do nothing or return an empty list.
   */
  private BeaconConfigReportDao mBeaconReportDao = null;
  private ConfigReportDao mLbReportDao = null;
  private UidConfigReportDao mUidReportDao = null;
  private LuxBeaconConfigReportDao mLuxBeaconReportDao = null;

  /**
   * Each listener is replaced by its setter and removed by its clear method or by reset; while a
   * listener is null the events meant for it are dropped.
   */
  private StateListener mStateListener = null;
  private ScanListener mScanListener = null;
  private ConfigCallback mConfigCallback = null;
  private ReportListener mReportListener = null;

  // 0: events go to the ScanListener, 1: to the ConfigCallback, 2: to the ReportListener
  private int mCommand = 0;

  /**
   * Stores the context only; nothing else works until init has succeeded.
   */
  public BeaconConfigManager(Context context) {
    this.mContext = context;
  }

  /**
   * Setters return this so calls can be chained, e.g.
   * manager.setStateListener(s).setScanListener(l).
   */
  public BeaconConfigManager setStateListener(StateListener callback) {
    this.mStateListener = callback;
    return this;
  }

  /**
   * Removes the listener only if it is the very instance currently set, so a stale clear cannot
   * drop a newer listener registered in its place.
   */
  public void clearStateListener(StateListener callback) {
    if(this.mStateListener == callback) {
      this.mStateListener = null;
    }
  }

  /**
   * Brings the manager to an empty state: run inputs cleared, the run stopped, the database
   * closed, and all DAOs, listeners and the context dropped.
   */
  public void reset() {
    this.mBeaconReads.clear();
    this.mLbReads.clear();
    this.mUidReads.clear();
    this.mLuxBeaconReads.clear();

    this.mBeaconConfigs.clear();
    this.mLbConfigs.clear();
    this.mUidConfigs.clear();
    this.mLuxBeaconConfigs.clear();

    // Must run before mContext is nulled below, because below Lollipop stopping the service goes
    // through the context.
    this.stopConfiguration();

    // Cached entities of the session are dropped before the session reference is released and the
    // database closed.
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

    mBeaconReportDao = null;
    mLbReportDao = null;
    mUidReportDao = null;
    mLuxBeaconReportDao = null;

    mContext = null;
    mScanListener = null;
    mConfigCallback = null;
    mReportListener = null;
    mStateListener = null;
  }

  /**
   * Throws when the device lacks Bluetooth LE, the Bluetooth system service or an adapter; the
   * database is opened only after all three checks pass.
   */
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

    // greenDAO's DevOpenHelper drops and recreates all tables when the schema version changes, so
    // stored reports that were not uploaded do not survive such an upgrade.
    mHelper = new DaoMaster.DevOpenHelper(mContext, "cpconfigdb");
    // A writable database is needed because report events insert rows and successful uploads
    // delete them.
    mDb = mHelper.getWritableDb();
    mConfigDaoSession = new DaoMaster(mDb).newSession();
    mBeaconReportDao = mConfigDaoSession.getBeaconConfigReportDao();
    mLbReportDao = mConfigDaoSession.getConfigReportDao();
    mUidReportDao = mConfigDaoSession.getUidConfigReportDao();
    mLuxBeaconReportDao = mConfigDaoSession.getLuxBeaconConfigReportDao();
  }

  /**
   * On Lollipop and later cancels the scheduled job and unregisters the receiver; below it only
   * stops the service. With nothing running it does nothing, since each step checks its own field
   * first.
   */
  public void stopConfiguration() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (mJobScheduler != null) {
        if (mJobId != null) {
          mJobScheduler.cancel(mJobId);
          mJobId = null;
        }
      }

      if (mLocalBroadcastManager != null) {
        if (mBroadcastReceiver != null) {
          // Both fields are reset after unregistering so the next startConfiguration creates and
          // registers a new receiver.
          mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
          mLocalBroadcastManager = null;
          mBroadcastReceiver = null;
        }
      }
    } else if (mService != null) {
      this.mContext.stopService(mService);
    }
  }

  public BeaconConfigManager setScanListener(ScanListener callback) {
    this.mScanListener = callback;
    return this;
  }

  public BeaconConfigManager setConfigCallback(ConfigCallback callback) {
    this.mConfigCallback = callback;
    return this;
  }

  /**
   * Same identity rule as clearStateListener.
   */
  public void clearScanListener(ScanListener callback) {
    if(this.mScanListener == callback) {
      this.mScanListener = null;
    }
  }

  public BeaconConfigManager setReportListener(ReportListener callback) {
    this.mReportListener = callback;
    return this;
  }

  
  /**
   * Starts one configuration run; the command picks which listener gets the run's item and
   * progress events, and null lists count as empty. init must have succeeded, and on Lollipop and
   * later an earlier run must have been stopped, or an exception is thrown.
   */
  public void startConfiguration(int command,
                              List<SensorInfo> beaconReads,
                              List<BeaconConfig> beaconConfigs,
                              List<ModuleInfo> lbReads,
                              List<ConfigRecord> lbConfigs,
                              List<ConfigData> uidReads,
                              List<BeaconRecord> uidConfigs,
                              List<ScanConfig> luxBeaconReads,
                              List<LuxBeaconConfig> luxBeaconConfigs) throws Exception {
    if(this.mBluetoothAdapter == null) {
      throw new Exception("CPBeaconManager:: Please init before start configuration");
    }

    // The inputs are copied into the manager's lists before any permission or Bluetooth check, so
    // a start that throws still leaves the new inputs stored.
    this.mBeaconConfigs.clear();
    this.mLbConfigs.clear();
    this.mUidConfigs.clear();
    this.mLuxBeaconConfigs.clear();

    this.mBeaconReads.clear();
    this.mLbReads.clear();
    this.mUidReads.clear();
    this.mLuxBeaconReads.clear();

    if (beaconConfigs != null) {
      this.mBeaconConfigs.addAll(beaconConfigs);
    }

    if (beaconReads != null) {
      this.mBeaconReads.addAll(beaconReads);
    }

    if (lbConfigs != null) {
      this.mLbConfigs.addAll(lbConfigs);
    }
    if (lbReads != null) {
      this.mLbReads.addAll(lbReads);
    }
    if (uidConfigs != null) {
      this.mUidConfigs.addAll(uidConfigs);
    }
    if (uidReads != null) {
      this.mUidReads.addAll(uidReads);
    }

    if (luxBeaconConfigs != null) {
      this.mLuxBeaconConfigs.addAll(luxBeaconConfigs);
    }
    if (luxBeaconReads != null) {
      this.mLuxBeaconReads.addAll(luxBeaconReads);
    }

    // Both Bluetooth permissions are required; from Marshmallow on, fine and coarse location must
    // both be granted too, as BLE scan results need location permission there.
    if(androidx.core.content.ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
        || androidx.core.content.ContextCompat.checkSelfPermission(mContext,  Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
      throw new Exception("CPBeaconManager:: Bluetooth / Bluetooth Admin permission not granted");
    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && (androidx.core.content.ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        || androidx.core.content.ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
      throw new Exception("CPBeaconManager:: Location permission not granted");
    }

    // Checked after the permissions, so a missing permission is reported before a disabled
    // adapter.
    if(!this.mBluetoothAdapter.isEnabled()) {
      throw new Exception("CPBeaconManager:: Please turn on Bluetooth before start configuration");
    }

    // Set before the receiver is registered so events arriving from this run are routed by the new
    // command.
    this.mCommand = command;
    
    if(this.mLocalBroadcastManager == null)
      mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
    if(this.mBroadcastReceiver == null) {
      // The manager passes itself as both the config and the scan callback of the receiver.
      mBroadcastReceiver = new ConfigActionReceiver(this, this);
    }

    IntentFilter filter  = new IntentFilter();
    
    // Only local broadcasts carrying one of these seven actions reach the receiver.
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
      if(this.mJobId != null) {
        throw new Exception("CPBeaconManager:: The configuration is still in progress, please stop the current existing configuration first");
      }

      this.mJobScheduler = (JobScheduler) this.mContext.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

      // A PersistableBundle cannot hold arbitrary objects, so every item is serialized to a JSON
      // string and each list travels as a string array.
      PersistableBundle bundle = new PersistableBundle();

      String[] beaconConfigJson = new String[mBeaconConfigs == null ? 0 : mBeaconConfigs.size()];
      for(int i = 0; i < (mBeaconConfigs == null ? 0 : mBeaconConfigs.size()); i++) {
        beaconConfigJson[i] = mSerializer.toJson(mBeaconConfigs.get(i));
      }

      String[] beaconReadJson = new String[mBeaconReads == null ? 0 : mBeaconReads.size()];
      for(int i = 0; i < (mBeaconReads == null ? 0 : mBeaconReads.size()); i++) {
        beaconReadJson[i] = mSerializer.toJson(mBeaconReads.get(i));
      }

      String[] lbConfigJson = new String[mLbConfigs == null ? 0 : mLbConfigs.size()];
      for(int i = 0; i < (mLbConfigs == null ? 0 : mLbConfigs.size()); i++) {
        lbConfigJson[i] = mSerializer.toJson(mLbConfigs.get(i));
      }

      String[] lbReadJson = new String[mLbReads == null ? 0 : mLbReads.size()];
      for(int i = 0; i < (mLbReads == null ? 0 : mLbReads.size()); i++) {
        lbReadJson[i] = mSerializer.toJson(mLbReads.get(i));
      }

      String[] uidConfigJson = new String[mUidConfigs == null ? 0 : mUidConfigs.size()];
      for(int i = 0; i < (mUidConfigs == null ? 0 : mUidConfigs.size()); i++) {
        uidConfigJson[i] = mSerializer.toJson(mUidConfigs.get(i));
      }

      String[] uidReadJson = new String[mUidReads == null ? 0 : mUidReads.size()];
      for(int i = 0; i < (mUidReads == null ? 0 : mUidReads.size()); i++) {
        uidReadJson[i] = mSerializer.toJson(mUidReads.get(i));
      }

      String[] luxBeaconConfigJson = new String[mLuxBeaconConfigs == null ? 0 : mLuxBeaconConfigs.size()];
      for(int i = 0; i < (mLuxBeaconConfigs == null ? 0 : mLuxBeaconConfigs.size()); i++) {
        luxBeaconConfigJson[i] = mSerializer.toJson(mLuxBeaconConfigs.get(i));
      }

      String[] luxBeaconReadJson = new String[mLuxBeaconReads == null ? 0 : mLuxBeaconReads.size()];
      for(int i = 0; i < (mLuxBeaconReads == null ? 0 : mLuxBeaconReads.size()); i++) {
        luxBeaconReadJson[i] = mSerializer.toJson(mLuxBeaconReads.get(i));
      }

      // Key suffixes pair the families for both configlist and readlist keys: no suffix for
      // beacon, 2 for lb, 3 for uid, 4 for lux beacon.
      bundle.putStringArray("configlist", beaconConfigJson);
      bundle.putStringArray("configlist2", lbConfigJson);
      bundle.putStringArray("configlist3", uidConfigJson);
      bundle.putStringArray("configlist4", luxBeaconConfigJson);

      bundle.putStringArray("readlist", beaconReadJson);
      bundle.putStringArray("readlist2", lbReadJson);
      bundle.putStringArray("readlist3", uidReadJson);
      bundle.putStringArray("readlist4", luxBeaconReadJson);
      // The job gets the command limited to 0..2, e.g. 5 or -1 become 0, while mCommand keeps the
      // raw value used for routing here.
      bundle.putInt("mode", command > 2 || command < 0 ? 0 : command);

      ComponentName cn = new ComponentName(mContext, CyPhyConfigJobService.class);
      // The job id is a random value from 0 to 65534.
      JobInfo ji = new JobInfo.Builder(new Random().nextInt(65535), cn)
          .setOverrideDeadline(0) // run without delay
          .setRequiresDeviceIdle(false) // may run while the device is in use
          .setExtras(bundle)
          .build();

      this.mJobScheduler.schedule(ji);

      // Storing the id marks the run as in progress until stopConfiguration cancels it.
      this.mJobId = ji.getId();
    } else {
      // Below Lollipop the service is started directly with the four config lists as array extras;
      // the read lists are not passed.
      this.mService = new Intent(mContext, ConfigService.class);

      mService.putExtra("configlist", mBeaconConfigs.toArray(new BeaconConfig[mBeaconConfigs.size()]));
      mService.putExtra("configlist2", mLbConfigs.toArray(new ConfigRecord[mLbConfigs.size()]));
      mService.putExtra("configlist3", mUidConfigs.toArray(new BeaconRecord[mUidConfigs.size()]));
      mService.putExtra("configlist4", mLuxBeaconConfigs.toArray(new LuxBeaconConfig[mLuxBeaconConfigs.size()]));
      mContext.startService(mService);
    }
  }

  /**
   * Same identity rule as clearStateListener.
   */
  public void clearConfigCallback(ConfigCallback callback) {
    if(this.mConfigCallback == callback) {
      this.mConfigCallback = null;
    }
  }

  public void clearReportListener(ReportListener callback) {
    if(this.mReportListener == callback) {
      this.mReportListener = null;
    }
  }

  /**
   * Finish, like start and error, reaches the StateListener in every command mode, unlike the item
   * events below.
   */
  @Override
  public void onEnd() {
    if (mStateListener != null) {
      mStateListener.onFinish();
    }
  }

  /**
   * Read events of all four families reach the ConfigCallback only when the run was started with
   * command 1.
   */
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

  /**
   * Found events of all four families reach the ScanListener only when the run was started with
   * command 0.
   */
  @Override
  public void onBeaconFound(SensorInfo info) {
    if (mCommand == 0) {
      if (mScanListener != null) {
        mScanListener.onScanned(info);
      }
    }
  }

  @Override
  public void onUidFound(ConfigData record) {
    if (mCommand == 0) {
      if (mScanListener != null) {
        mScanListener.onScanned(record);
      }
    }
  }

  /**
   * Inserts one record with insert and several in one transaction with insertInTx; an empty call
   * or a missing DAO (before init or after reset) stores nothing.
   */
  private void saveBeaconReports(BeaconConfigReport... records) {
    if(mBeaconReportDao != null){
      if(records.length == 1) {
        mBeaconReportDao.insert(records[0]);
      } else if(records.length > 1){
        mBeaconReportDao.insertInTx(records);
      }
    }
  }

  /**
   * Same rules as saveBeaconReports, for the lb table.
   */
  private void saveLbReports(ConfigReport... records) {
    if(mLbReportDao != null){
      if(records.length == 1) {
        mLbReportDao.insert(records[0]);
      } else if(records.length > 1){
        mLbReportDao.insertInTx(records);
      }
    }
  }

  /**
   * Uploads stored lb reports in batches of at most 1000: each batch is written as
   * {"record":[...]} to a cache file, posted as multipart form data, and deleted from the database
   * only when the reply is HTTP 200 and contains "error":"success", then the next batch is loaded.
   * For 2500 stored rows that is posts of 1000, 1000 and 500, after which an empty reload ends the
   * loop. Any other outcome deletes the file and stops, keeping the rows. The call blocks on the
   * network, so run it off the main thread.
   */
  public void uploadLbLogs(String uuid, String label) {
    List<ConfigReport> draftItems = loadPendingLbReports();

    while(draftItems.size() != 0) {
      // uuid and label overwrite each item's fields only when both are given; otherwise the items
      // are sent as loaded.
      if(label != null && uuid != null) {
        for(ConfigReport item : draftItems) {
          item.label = label;
          item.uuid = uuid;
        }
      }

      File path = null;
      try {
        // The timestamp prefix plus createTempFile's own random part keeps batch file names
        // distinct.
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

        // execute() is synchronous; an IOException here lands in the catch below and leaves the
        // batch stored.
        Response callResponse = client.newCall(request).execute();

        if(callResponse.code() == HttpURLConnection.HTTP_OK) {
          ResponseBody response = callResponse.body();
          if(response != null) {
            String responseText = response.string();

            // Success is detected by a plain substring test on the reply, not by parsing the JSON.
            if(responseText.contains("\"error\":\"success\"")) {
              deleteLbReports(draftItems.toArray(new ConfigReport[draftItems.size()]));
              path.delete();
              // Reloading after the delete returns the next batch, or an empty list that ends the
              // loop.
              draftItems = loadPendingLbReports();
              continue;
            }
          }
        }
      } catch (Exception e) {
        // the pending records stay stored for the next upload
      }

      // Reached on every failure path, so the temporary file is removed before giving up.
      if(path != null) {
        path.delete();
      }
      break;
    }
  }

  /**
   * Same rules as saveBeaconReports, for the uid table.
   */
  private void saveUidReports(UidConfigReport... records) {
    if(mUidReportDao != null){
      if(records.length == 1) {
        mUidReportDao.insert(records[0]);
      } else if(records.length > 1){
        mUidReportDao.insertInTx(records);
      }
    }
  }

  /**
   * Same batching, reply check and failure handling as uploadLbLogs, for the beacon report table.
   */
  public void uploadBeaconLogs(String uuid, String label) {
    List<BeaconConfigReport> draftItems = loadPendingBeaconReports();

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
              deleteBeaconReports(draftItems.toArray(new BeaconConfigReport[draftItems.size()]));
              path.delete();
              draftItems = loadPendingBeaconReports();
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

  /**
   * Same flow as uploadLbLogs, for the uid report table.
   */
  public void uploadUidLogs(String uuid, String label) {
    List<UidConfigReport> draftItems = loadPendingUidReports();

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
              deleteUidReports(draftItems.toArray(new UidConfigReport[draftItems.size()]));
              path.delete();
              draftItems = loadPendingUidReports();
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

  /**
   * Same flow as uploadBeaconLogs, for the lux beacon report table, with the reply read and tested
   * in one expression.
   */
  public void uploadLuxBeaconLogs(String uuid, String label) {
    List<LuxBeaconConfigReport> draftItems = loadPendingLuxBeaconReports();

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
            // The DAO is used directly; the loop only runs after loadPendingLuxBeaconReports
            // returned rows, which it does only when the DAO exists.
            mLuxBeaconReportDao.deleteInTx(draftItems);
            path.delete();
            draftItems = loadPendingLuxBeaconReports();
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

  /**
   * Returns at most the first 1000 rows the query yields; with no DAO an empty list, which makes
   * the upload loop do nothing.
   */
  private List<LuxBeaconConfigReport> loadPendingLuxBeaconReports() {
    if(mLuxBeaconReportDao == null) {
      return new ArrayList<>();
    }
    return mLuxBeaconReportDao.queryBuilder().limit(1000).list();
  }

  @Override
  public void onStart() {
    if (mStateListener != null) {
      mStateListener.onStarted();
    }
  }

  /**
   * Errors are passed on unchanged; the run is not stopped here, so the caller decides whether to
   * call stopConfiguration.
   */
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

  /**
   * Every report is stored whatever the command, so it stays available for upload; only in command
   * 2 is it also forwarded to the ReportListener.
   */
  @Override
  public void onBeaconReport(BeaconConfigReport record) {
    saveBeaconReports(record);
    if(mCommand == 2) {
      if (mReportListener != null) {
        mReportListener.onReport(record);
      }
    }
  }

  @Override
  public void onLbReport(ConfigReport record) {
    saveLbReports(record);
    if(mCommand == 2) {
      if (mReportListener != null) {
        mReportListener.onReport(record);
      }
    }
  }

  @Override
  public void onUidReport(UidConfigReport record) {
    saveUidReports(record);
    if(mCommand == 2) {
      if (mReportListener != null) {
        mReportListener.onReport(record);
      }
    }
  }

  @Override
  public void onLuxBeaconReport(LuxBeaconConfigReport record) {
    saveLuxBeaconReports(record);
    if(mCommand == 2) {
      if (mReportListener != null) {
        mReportListener.onReport(record);
      }
    }
  }

  /**
   * Progress goes to the ConfigCallback in command 1 and to the ReportListener in command 2; in
   * command 0 or any other value it is dropped.
   */
  @Override
  public void onProgress(int current, int total) {
    switch(mCommand){
      case 1:
        if (mConfigCallback != null) {
          mConfigCallback.onProgress( current, total);
        }
        break;
      case 2:
        if (mReportListener != null) {
          mReportListener.onReportProgress( current, total);
        }
        break;
    }
  }

  /**
   * Messages reach the StateListener only while the static ValueLookup.logEnabled flag is on.
   */
  @Override
  public void onMessage(String message) {
    if (mStateListener != null && ValueLookup.logEnabled) {
      mStateListener.onMessage(message);
    }
  }

  @Override
  public void onLbFound(ModuleInfo info) {
    if (mCommand == 0) {
      if (mScanListener != null) {
        mScanListener.onScanned(info);
      }
    }
  }

  @Override
  public void onLuxBeaconFound(ScanConfig record) {
    if (mCommand == 0) {
      if (mScanListener != null) {
        mScanListener.onScanned(record);
      }
    }
  }

  /**
   * Same rules as saveBeaconReports, for the lux beacon table.
   */
  private void saveLuxBeaconReports(LuxBeaconConfigReport... records) {
    if(mLuxBeaconReportDao != null){
      if(records.length == 1) {
        mLuxBeaconReportDao.insert(records[0]);
      } else if(records.length > 1){
        mLuxBeaconReportDao.insertInTx(records);
      }
    }
  }

  /**
   * Deletes the given rows in one transaction; called only after a batch upload was confirmed.
   */
  private void deleteBeaconReports(BeaconConfigReport... records) {
    if(mBeaconReportDao != null){
      mBeaconReportDao.deleteInTx(records);
    }
  }

  private void deleteLbReports(ConfigReport... records) {
    if(mLbReportDao != null){
      mLbReportDao.deleteInTx(records);
    }
  }

  private void deleteUidReports(UidConfigReport... records) {
    if(mUidReportDao != null){
      mUidReportDao.deleteInTx(records);
    }
  }

  /**
   * Same as loadPendingLuxBeaconReports, for the uid table.
   */
  private List<UidConfigReport> loadPendingUidReports() {
    if(mUidReportDao == null) {
      return new ArrayList<>();
    }

    QueryBuilder<UidConfigReport> qb = mUidReportDao.queryBuilder();
    qb.limit(1000);

    return qb.list();
  }

  private List<ConfigReport> loadPendingLbReports() {
    if(mLbReportDao == null) {
      return new ArrayList<>();
    }

    QueryBuilder<ConfigReport> qb = mLbReportDao.queryBuilder();
    qb.limit(1000);

    return qb.list();
  }

  private List<BeaconConfigReport> loadPendingBeaconReports() {
    if(mBeaconReportDao == null) {
      return new ArrayList<>();
    }

    QueryBuilder<BeaconConfigReport> qb = mBeaconReportDao.queryBuilder();
    qb.limit(1000);

    return qb.list();
  }

  
  /**
   * Receives stored reports and report progress, only for runs started with command 2.
   */
  public interface ReportListener {
    void onReport(UidConfigReport record);
    void onReport(BeaconConfigReport record);
    void onReport(ConfigReport record);
    void onReport(LuxBeaconConfigReport record);
    void onReportProgress(int current, int total);
  }

  /**
   * Receives read items and progress of runs started with command 1, with one overload per device
   * family.
   */
  public interface ConfigCallback {
    void onProgress(int current, int total);
    void onConfigItem(SensorInfo record);
    void onConfigItem(ScanConfig record);
    void onConfigItem(ConfigData record);
    void onConfigItem(ModuleInfo record);
  }

  /**
   * Receives found devices of runs started with command 0, with one overload per device family.
   */
  public interface ScanListener {
    void onScanned(ConfigData beacon);
    void onScanned(ModuleInfo beacon);
    void onScanned(SensorInfo beacon);
    void onScanned(ScanConfig beacon);
  }

  /**
   * Receives start, finish and error in every command mode, and onMessage only while logging is
   * enabled.
   */
  public interface StateListener {
    void onError(Exception e);
    void onMessage(String message);
    void onStarted();
    void onFinish();
  }
}
