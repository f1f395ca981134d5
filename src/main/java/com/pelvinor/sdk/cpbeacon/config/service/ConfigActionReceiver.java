/*
 * Receives broadcasts identified by fixed action strings and turns them into calls on two listener
 * interfaces. onReceive first checks the platform level and the action. It then reads string
 * extras holding JSON, decodes them with Gson into model objects, and forwards each object to the
 * scan or config callback. Either callback may be null, and events meant for a missing callback
 * are dropped. Decoding failures are dropped without any report.
 */
package com.pelvinor.sdk.cpbeacon.config.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import beacon.model.ConfigData;
import beacon.model.LuxBeaconConfigReport;
import beacon.model.ModuleInfo;
import beacon.model.UidConfigReport;
import beacon.model.BeaconConfigReport;
import beacon.model.ConfigReport;
import beacon.model.ScanConfig;
import beacon.model.SensorInfo;
import com.google.gson.Gson;

public class ConfigActionReceiver extends BroadcastReceiver {

    /**
     * Receives decoded scan results, with one method for each scan extra key; a single scan
     * broadcast can trigger several of these in turn.
     */
    public interface ScanCallback {
        void onBeaconFound(final SensorInfo beacon);
        void onLbFound(final ModuleInfo beacon);
        void onUidFound(final ConfigData beacon);
        void onLuxBeaconFound(final ScanConfig beacon);
    }

    /**
     * Receives configuration lifecycle events (start, end, error), progress as counts or text,
     * per-type reports and per-type read results, each decoded from its own extra key.
     */
    public interface ConfigCallback {

        void onStart();
        void onEnd();
        void onError(final Exception e);
        void onMessage(final String message);
        void onProgress(int current, int total);
        void onBeaconReport(final BeaconConfigReport report);
        void onLbReport(final ConfigReport report);
        void onUidReport(final UidConfigReport report);
        void onLuxBeaconReport(final LuxBeaconConfigReport report);

        void onLbRead(final ModuleInfo beacon);
        void onBeaconRead(final SensorInfo beacon);
        void onLuxBeaconRead(final ScanConfig beacon);
        void onUidRead(final ConfigData beacon);
    }

    /**
     * One Gson instance is reused for every decode in onReceive.
     */
    private final Gson jsonConverter = new Gson();
    private final ConfigCallback configCallback;
    private final ScanCallback scanCallback;

    /**
     * Either argument may be null; onReceive checks before each call, so a receiver built for only
     * one kind of event ignores the other kind.
     */
    public ConfigActionReceiver(final ConfigCallback configCallback,
                                final ScanCallback scanCallback)
    {
        super();
        this.configCallback = configCallback;
        this.scanCallback = scanCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Every broadcast is ignored on devices below API 21 (Lollipop), before the action is even
        // read.
        if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
            return;
        }

        final String action = intent.getAction();
        if (null == action) {
            return;
        }
        // Actions not listed here match no case and are ignored.
        switch (action) {
            case "com.pelvinor.sdk.cpbeacon.config.service.start": {
                if (null == configCallback) {
                    break;
                }
                configCallback.onStart();
            } break;
            case "com.pelvinor.sdk.cpbeacon.config.service.error": {
                // The extra's text becomes the message of the Exception passed to onError; if the
                // extra is missing, no error is reported.
                final String errorAction = intent.getStringExtra("com.pelvinor.sdk.cpbeacon.config.service.error.action");
                if (null == errorAction) {
                    return;
                }
                if (null == configCallback) {
                    break;
                }
                configCallback.onError(new Exception(errorAction));
            } break;
            case "com.pelvinor.sdk.cpbeacon.config.service.end": {
                if (null == configCallback) {
                    break;
                }
                configCallback.onEnd();
            } break;
            // Up to four extras are checked in a fixed order, and each one present produces its
            // own callback. If scanCallback is null, the break at the first present extra leaves
            // the whole switch, not just this check.
            case "com.pelvinor.sdk.cpbeacon.config.service.scan": {
                final String scanAction = intent.getStringExtra("com.pelvinor.sdk.cpbeacon.config.service.scan.action");
                if (null != scanAction) {
                    if (null == scanCallback) {
                        break;
                    }
                    // The try covers both the JSON decode and the callback itself, so malformed
                    // JSON and any exception thrown by the listener are both swallowed, and the
                    // remaining extras are still processed.
                    try {
                        scanCallback.onBeaconFound(jsonConverter.fromJson(scanAction, SensorInfo.class));
                    } catch (Exception e) {
                    }
                }
                final String scanAction2 = intent.getStringExtra("com.pelvinor.sdk.cpbeacon.config.service.scan.action2");
                if (null != scanAction2) {
                    if (null == scanCallback) {
                        break;
                    }
                    try {
                        scanCallback.onLbFound(jsonConverter.fromJson(scanAction2, ModuleInfo.class));
                    } catch (Exception e) {
                    }
                }
                final String scanAction3 = intent.getStringExtra("com.pelvinor.sdk.cpbeacon.config.service.scan.action3");
                if (null != scanAction3) {
                    if (null == scanCallback) {
                        break;
                    }
                    try {
                        scanCallback.onUidFound(jsonConverter.fromJson(scanAction3, ConfigData.class));
                    } catch (Exception e) {
                    }
                }
                final String scanAction4 = intent.getStringExtra("com.pelvinor.sdk.cpbeacon.config.service.scan.action4");
                if (null != scanAction4) {
                    if (null == scanCallback) {
                        break;
                    }
                    try {
                        scanCallback.onLuxBeaconFound(jsonConverter.fromJson(scanAction4, ScanConfig.class));
                    } catch (Exception e) {
                    }
                }
            } break;
            case "com.pelvinor.sdk.cpbeacon.config.service.progress": {
                // An int array extra takes priority: when it is present, only onProgress is called
                // and every string extra is ignored. For example, {3, 10} gives onProgress(3, 10).
                // The array must hold at least two elements, or the indexing below throws
                // ArrayIndexOutOfBoundsException.
                int[] progress = intent.getIntArrayExtra("com.pelvinor.sdk.cpbeacon.config.service.progress.action");
                if (null == progress) {
                    // Without the array, a text message is sent first, then reports in key order
                    // action2, action4, action5, action6. onMessage is not inside a try, so an
                    // exception from it propagates out of onReceive and skips the reports.
                    final String progressAction3 = intent.getStringExtra("com.pelvinor.sdk.cpbeacon.config.service.progress.action3");
                    if (null != progressAction3) {
                        if (null == configCallback) {
                            break;
                        }
                        configCallback.onMessage(progressAction3);
                    }
                    final String progressAction2 = intent.getStringExtra("com.pelvinor.sdk.cpbeacon.config.service.progress.action2");
                    if (null != progressAction2) {
                        if (null == configCallback) {
                            break;
                        }
                        try {
                            // As with the scan extras, a bad report payload or an exception from
                            // the listener is swallowed, and the next report key is still checked.
                            configCallback.onBeaconReport(jsonConverter.fromJson(progressAction2, BeaconConfigReport.class));
                        } catch (Exception e) {
                        }
                    }
                    final String progressAction4 = intent.getStringExtra("com.pelvinor.sdk.cpbeacon.config.service.progress.action4");
                    if (null != progressAction4) {
                        if (null == configCallback) {
                            break;
                        }
                        try {
                            configCallback.onLbReport(jsonConverter.fromJson(progressAction4, ConfigReport.class));
                        } catch (Exception e) {
                        }
                    }
                    final String progressAction5 = intent.getStringExtra("com.pelvinor.sdk.cpbeacon.config.service.progress.action5");
                    if (null != progressAction5) {
                        if (null == configCallback) {
                            break;
                        }
                        try {
                            configCallback.onUidReport(jsonConverter.fromJson(progressAction5, UidConfigReport.class));
                        } catch (Exception e) {
                        }
                    }
                    final String progressAction6 = intent.getStringExtra("com.pelvinor.sdk.cpbeacon.config.service.progress.action6");
                    if (null != progressAction6) {
                        if (null == configCallback) {
                            break;
                        }
                        try {
                            configCallback.onLuxBeaconReport(jsonConverter.fromJson(progressAction6, LuxBeaconConfigReport.class));
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // A null configCallback drops the progress counts; the array is not read in
                    // that case.
                    if (null == configCallback) {
                        break;
                    }
                    configCallback.onProgress(progress[0], progress[1]);
                }
            } break;
            // Each inner block scopes one read extra. A break inside a block exits the whole
            // switch, so a missing configCallback stops processing at the first present extra.
            case "com.pelvinor.sdk.cpbeacon.config.service.read": {
                {
                    final String readAction = intent.getStringExtra("com.pelvinor.sdk.cpbeacon.config.service.read.action");
                    if (null != readAction) {
                        if (null == configCallback) {
                            break;
                        }
                        try {
                            // A decode failure or a listener exception here is swallowed, and the
                            // following read extras are still delivered.
                            configCallback.onBeaconRead(jsonConverter.fromJson(readAction, SensorInfo.class));
                        } catch (Exception e) {
                        }
                    }
                }
                {
                    final String readAction2 = intent.getStringExtra("com.pelvinor.sdk.cpbeacon.config.service.read.action2");
                    if (null != readAction2) {
                        if (null == configCallback) {
                            break;
                        }
                        try {
                            configCallback.onLbRead(jsonConverter.fromJson(readAction2, ModuleInfo.class));
                        } catch (Exception e) {
                        }
                    }
                }
                {
                    final String readAction3 = intent.getStringExtra("com.pelvinor.sdk.cpbeacon.config.service.read.action3");
                    if (null != readAction3) {
                        if (null == configCallback) {
                            break;
                        }
                        try {
                            configCallback.onUidRead(jsonConverter.fromJson(readAction3, ConfigData.class));
                        } catch (Exception e) {
                        }
                    }
                }
                {
                    final String readAction4 = intent.getStringExtra("com.pelvinor.sdk.cpbeacon.config.service.read.action4");
                    if (null != readAction4) {
                        if (null == configCallback) {
                            break;
                        }
                        try {
                            configCallback.onLuxBeaconRead(jsonConverter.fromJson(readAction4, ScanConfig.class));
                        } catch (Exception e) {
                        }
                    }
                }
            } break;
            // This action is recognised but has no effect; it ends like an unknown action.
            case "com.pelvinor.sdk.cpbeacon.config.service.result":
                break;
        }
    }
}
