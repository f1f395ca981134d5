/*
 * Service with no behaviour of its own; onBind returns null, so binding yields no interface.
 */
package com.pelvinor.sdk.cpbeacon.config.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ConfigService extends Service {

    public ConfigService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
