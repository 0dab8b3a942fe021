/*
 * Runs as a long-lived background service that records device events for energy estimation and
 * keeps a foreground notification showing estimated remaining battery time and the apps whose
 * closing would save the most energy. onCreate loads the power model from a private file copied
 * from a raw resource, then registers one broadcast receiver for system and app-internal actions,
 * a signal-strength listener and a handler with AppDataHolder. onStartCommand logs the initial
 * battery, airplane-mode and paired-device state, then starts a worker thread that runs the
 * EventLogger. The receiver turns each broadcast into EventLogger entries, battery rows in
 * EnergyDatabase, cache clears or notification refreshes. onDestroy stops the worker and undoes
 * these registrations.
 */
package com.brisatix.estar.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.activities.LocalTabsActivity;
import com.brisatix.estar.activities.ScanActivity;
import com.brisatix.estar.activities.SettingActivity;
import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.image.ImageUtils;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.power.EventLogger;
import com.brisatix.estar.power.PowerModelReader;
import com.brisatix.estar.power.SystemReader;
import com.brisatix.estar.utility.AppComparator;
import com.brisatix.estar.utility.AppDataHolder;
import com.brisatix.estar.utility.BatteryUtils;
import com.brisatix.estar.utility.CrashReporter;
import com.brisatix.estar.utility.ExternalLinks;
import com.brisatix.estar.utility.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * Start-up work runs once per instance, because onStartCommand only acts while worker is null;
 * later start commands on the same instance only return START_STICKY.
 */
public class EstarService extends Service {

    private static final String DEBUG_TAG = "EstarService";

    /**
     * Set true at the end of onCreate and cleared when onDestroy begins its cleanup, so a second
     * onDestroy does nothing; being static, it can be read without a service instance.
     */
    public static boolean running = false;

    /**
     * Returned unchanged by onBind for every client.
     */
    private final IBinder binder = new ServiceBinder(this);

    /**
     * Refilled by calculateTopSaving with at most three apps that have distinct package names;
     * showNotification reads it both after recomputing it and when reusing it as is.
     */
    public static ArrayList<AppInfo> warningApps = new ArrayList<AppInfo>();

    WifiManager wifiManager;

    ConnectivityManager connectivityManager;
    /**
     * Last seen connection states, so connectivity broadcasts log only changes; both start false,
     * so the first connected broadcast logs "1".
     */
    boolean wifiConnected = false, cellularConnected = false;

    TelephonyManager telephony;

    /**
     * Obtained in onCreate together with the handler; its recentApps and unusedApps feed
     * calculateTopSaving, and reset reloads it.
     */
    AppDataHolder estimator;
    /**
     * Runs eventLogger; it is interrupted when high-frequency mode is toggled and on shutdown.
     */
    Thread worker;

    private NotificationManager notificationManager;

    /**
     * Both start at -1, so the first battery intent always differs from them and is logged.
     */
    private int lastBatteryLevel = -1, lastPlugged = -1;

    EstarApplication app;
    /**
     * loggerLock and stateLock are only handed to EventLogger; lock guards messageCount.
     */
    private Object loggerLock, stateLock;
    EventLogger eventLogger;
    SharedPreferences preferences;
    Object lock;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Counts handler messages 2 and 4; every second one rebuilds the notification, and reset sets
     * it back to zero.
     */
    int messageCount = 0;

    @Override
    public void onCreate() {
        // The locks must exist before the EventLogger that receives them is built.
        loggerLock = new Object();
        stateLock = new Object();
        lock = new Object();

        eventLogger = new EventLogger(this, loggerLock, stateLock);
        // Depends on the logger created just above, so these two steps cannot be swapped.
        CrashReporter.getInstance().init(this, eventLogger.remoteLogger);

        // getFileStreamPath("") yields the app's private files directory, so the model file sits
        // there under the configured name.
        String model = getFileStreamPath("").getAbsolutePath() + "/" + ExternalLinks.configFileName;

        // The copy is made only when the file is missing, so an existing file is kept across
        // restarts; a failed copy deletes its partial output.
        if (!new File(model).exists()) {
            copyRawResource(model);
        }
        // A fresh stream on the same raw resource is opened for loading and closed right after; a
        // failure to close is only printed.
        InputStream mStream = getResources().openRawResource(R.raw.m);
        PowerModelReader.loadPowerModel(model, mStream);
        try {
            mStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Writes -1 so no stale level from an earlier run is read before the first battery intent
        // stores a real one.
        preferences.edit().putInt("remain-battery", -1).commit();

        telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Registers signalListener for signal-strength changes; onDestroy undoes this with
        // LISTEN_NONE.
        telephony.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // Package actions get their own filter because a filter with a data scheme only matches
        // intents that carry data, and the system actions below carry none.
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addDataScheme("package");
        registerReceiver(eventReceiver, packageFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The same receiver is registered under three filters; the single unregisterReceiver call
        // in onDestroy removes all of them.
        registerReceiver(eventReceiver, filter);

        IntentFilter appFilter = new IntentFilter();
        appFilter.addAction("force-upload");
        appFilter.addAction("refresh-warning");
        appFilter.addAction("stop-foreground");
        // From Android 13 the app-internal actions are registered as not exported, so only
        // broadcasts from this app reach them; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventReceiver, appFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(eventReceiver, appFilter);
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // The application is fetched only if the field is not already set.
        if(app == null) app = (EstarApplication) getApplication();

        // Registering the handler makes estimator messages arrive in handler; onDestroy
        // unregisters it.
        estimator = AppDataHolder.register(this, app, handler);

        // Set last, after every registration has succeeded.
        running = true;
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {

        super.onDestroy();
        if (running) {
            running = false;
            Logger.debug(DEBUG_TAG, "onDestroy");
            // Clears these preferences so a later start does not show values from this run.
            if (preferences != null)
                preferences.edit().putString("warning-info", "")
                        .putInt("remove-local-app-count", 0).commit();

            if (worker != null) {
                // Clears the logger's active flag, interrupts the worker, then joins until the
                // thread is dead; an InterruptedException during join is swallowed and the loop
                // retries, so onDestroy blocks until the worker has ended.
                eventLogger.active = false;
                worker.interrupt();
                while (worker.isAlive()) {
                    try {
                        worker.join();
                    } catch (InterruptedException ignore) {
                    }
                }
            }

            // The field is set where it is declared, so this check always passes for this
            // receiver.
            if (eventReceiver != null)
                unregisterReceiver(eventReceiver);

            if (handler != null)
                AppDataHolder.unregister(handler);

            telephony.listen(signalListener, PhoneStateListener.LISTEN_NONE);

            // Removes the foreground notification; cancel(1) also removes id 1 if it was posted
            // through notify alone.
            stopForeground(true);
            notificationManager.cancel(1);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (worker == null) {

            // Attaches EventMonitor to the same eventLogger before any initial events are logged.
            com.brisatix.estar.utility.EventMonitor.getInstance().attach(getApplicationContext(), eventLogger);

            // Registering a null receiver only returns the last sticky battery intent; isHeart
            // true marks this as the initial reading.
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            onBatteryChanged(battery, true);

            logAirplaneMode(this);

            // Extra 1 makes the receiver call reset(true), which loads estimator data for the
            // first time.
            Intent refresh = new Intent("refresh-warning");
            refresh.putExtra("extra", 1);
            sendBroadcast(refresh);

            logBondedDevices();

            Logger.debug(DEBUG_TAG, "onStartCommand");
            // The worker starts only after the initial state has been logged, at maximum thread
            // priority.
            worker = new Thread(eventLogger);
            worker.setPriority(Thread.MAX_PRIORITY);
            worker.start();

            // true makes the notification recompute the top savings instead of reusing
            // warningApps.
            showNotification(true);
        }

        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    /**
     * Converts the raw level to a percentage, for example level 45 with scale 50 gives 45 / 50.0 *
     * 100 = 90; if either extra is missing, the raw value is kept. Work happens only when the plug
     * state or the percentage changed since the last call.
     */
    final void onBatteryChanged(Intent intent, boolean isHeart) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int max = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && max > 0) {
            level = (int) (level / (double) max * 100);
        }
        int plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        long time = System.currentTimeMillis();
        if (plug != lastPlugged || level != lastBatteryLevel) {
            // The event text is plug-percent-scale-voltage-temperature, with the level already
            // converted to a percentage.
            String info = plug + "-" + level + "-"
                    + intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) + "-"
                    + intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) + "-"
                    + intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            eventLogger.logEvent("battery", time, info);

            preferences.edit().putInt("remain-battery", level).commit();

            boolean batterySavedChange = false;
            // Locking on EnergyDatabase.class serializes this open, insert and close with any
            // other code that locks the same class.
            synchronized (EnergyDatabase.class) {
                EnergyDatabase insert = new EnergyDatabase(this);
                insert.insertBattery(time, level, plug);
                // && binds tighter than ||, so this is true on an unplug (for example lastPlugged
                // 2, plug 0) or on the initial reading; on the initial call lastPlugged is -1, so
                // only isHeart can make it true.
                if (lastPlugged > 0 && plug == 0 || isHeart) {
                    preferences.edit().putInt("last-charge-battery-level", level).putLong("last-charge-time-direct", time).commit();
                    // Only a real unplug also updates the battery statistics and suppresses the
                    // refresh broadcast below.
                    if (!isHeart) {
                        insert.updateBatteryStats();
                        batterySavedChange = true;
                    }
                }
                insert.close();
            }

            // The initial reading skips the refresh because onStartCommand sends its own; after an
            // unplug that updated statistics, no refresh is sent.
            if (!isHeart && !batterySavedChange) {
                Intent refresh = new Intent("refresh-warning");
                refresh.putExtra("extra", 1);
                sendBroadcast(refresh);
            }

            // Updated last, so the next comparison uses the normalized percentage.
            lastPlugged = plug;
            lastBatteryLevel = level;
        }
    }

    /**
     * Logs one blPair event per bonded device as name-type-address; before API 18, where getType
     * is not available, the type is written as 0. Nothing is logged when the device has no
     * Bluetooth adapter.
     */
    private void logBondedDevices() {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba != null) {
            Set<BluetoothDevice> bundled = ba.getBondedDevices();
            for (BluetoothDevice dev : bundled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    eventLogger.logEvent("blPair", System.currentTimeMillis(), dev.getName() + "-" + dev.getType() + "-" + dev.getAddress());
                else
                    eventLogger.logEvent("blPair", System.currentTimeMillis(), dev.getName() + "-" + 0 + "-" + dev.getAddress());
            }
        }
    }

    /**
     * Created while the service is built on the main thread, so messages are handled there. With
     * two counted messages the count goes 1, then 2, and the second one rebuilds the notification;
     * every message is reported as handled.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2: case 4:
                    synchronized (lock) {
                        messageCount++;
                    }
                    if (messageCount % 2 == 0) {
                        showNotification(true);
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * After a reset, two more counted messages are needed before the next notification rebuild.
     */
    final void reset(boolean isHeart) {
        synchronized (lock) {
            messageCount = 0;
        }
        estimator.load(isHeart);
    }

    /**
     * Maps each action string to an int code, then dispatches on that code; actions without a
     * mapping stay at -1 and reach default. Any RuntimeException is logged and does not propagate
     * out of onReceive.
     */
    BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // screen on/off, wifi, connectivity
                String action = intent.getAction();
                final int INT_ACTION_EXTRA_INIT = -1, INT_ACTION_EXTRA_REFRESH_WARNING = 0,
                        INT_ACTION_EXTRA_PACKAGE_REMOVED = 1, INT_ACTION_EXTRA_PACKAGE_REPLACED = 2,
                        INT_ACTION_EXTRA_SCREEN_ON = 3, INT_ACTION_EXTRA_SCREEN_OFF = 4,
                        INT_ACTION_EXTRA_CONNECTIVITY_CHANGE = 5, INT_ACTION_EXTRA_RSSI_CHANGED = 6,
                        INT_ACTION_EXTRA_WIFI_STATE_CHANGED = 7, INT_ACTION_EXTRA_BATTERY_CHANGED = 8,
                        INT_ACTION_EXTRA_FORCE_UPLOAD = 9, INT_ACTION_EXTRA_STOP_FOREGROUND = 10, INT_ACTION_EXTRA_SCAN_RESULTS = 11,
                        INT_ACTION_EXTRA_AIRPLANE_MODE_CHANGED = 12, INT_ACTION_EXTRA_BL_ACL_CONNECTED = 13, INT_ACTION_EXTRA_BL_ACL_DISCONNECTED = 14;
                int state = INT_ACTION_EXTRA_INIT;
                switch (action) {
                    case "refresh-warning":
                        state = INT_ACTION_EXTRA_REFRESH_WARNING;
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:
                        state = INT_ACTION_EXTRA_PACKAGE_REMOVED;
                        break;
                    case Intent.ACTION_PACKAGE_REPLACED:
                        state = INT_ACTION_EXTRA_PACKAGE_REPLACED;
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        state = INT_ACTION_EXTRA_SCREEN_ON;
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        state = INT_ACTION_EXTRA_SCREEN_OFF;
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        state = INT_ACTION_EXTRA_CONNECTIVITY_CHANGE;
                        break;
                    case WifiManager.RSSI_CHANGED_ACTION:
                        state = INT_ACTION_EXTRA_RSSI_CHANGED;
                        break;
                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                        state = INT_ACTION_EXTRA_WIFI_STATE_CHANGED;
                        break;
                    case Intent.ACTION_BATTERY_CHANGED:
                        state = INT_ACTION_EXTRA_BATTERY_CHANGED;
                        break;
                    case "force-upload":
                        state = INT_ACTION_EXTRA_FORCE_UPLOAD;
                        break;
                    case "stop-foreground":
                        state = INT_ACTION_EXTRA_STOP_FOREGROUND;
                        break;
                    case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                        state = INT_ACTION_EXTRA_SCAN_RESULTS;
                        break;
                    case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                        state = INT_ACTION_EXTRA_AIRPLANE_MODE_CHANGED;
                        break;
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        state = INT_ACTION_EXTRA_BL_ACL_CONNECTED;
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        state = INT_ACTION_EXTRA_BL_ACL_DISCONNECTED;
                        break;
                }
                switch (state) {
                    case INT_ACTION_EXTRA_BL_ACL_CONNECTED:
                    case INT_ACTION_EXTRA_BL_ACL_DISCONNECTED:
                        // Logs blConn or blDisc with name-type-address, using 0 for the type below
                        // API 18.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            eventLogger.logEvent("bl" + (state == INT_ACTION_EXTRA_BL_ACL_CONNECTED ? "Conn" : "Disc"), System.currentTimeMillis(), device.getName() + "-" + device.getType() + "-" + device.getAddress());
                        } else
                            eventLogger.logEvent("bl" + (state == INT_ACTION_EXTRA_BL_ACL_CONNECTED ? "Conn" : "Disc"), System.currentTimeMillis(), device.getName() + "-" + 0 + "-" + device.getAddress());
                        break;
                    case INT_ACTION_EXTRA_AIRPLANE_MODE_CHANGED:
                        // The state is read again from settings rather than from the intent.
                        logAirplaneMode(context);
                        break;
                    case INT_ACTION_EXTRA_SCAN_RESULTS:
                        eventLogger.logEvent("wifiScan", System.currentTimeMillis(), "1");
                        break;
                    case INT_ACTION_EXTRA_BATTERY_CHANGED:
                        onBatteryChanged(intent, false);
                        break;
                    case INT_ACTION_EXTRA_FORCE_UPLOAD:
                        eventLogger.upload(true);
                        break;
                    case INT_ACTION_EXTRA_WIFI_STATE_CHANGED:
                        // The manager is fetched lazily if it is missing; the event records the
                        // current enabled state rather than the intent's extras.
                        if (wifiManager == null)
                            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            if (wifiManager.isWifiEnabled()) {
                                eventLogger.logEvent("wifiEnable", System.currentTimeMillis(), "1");
                            } else {
                                eventLogger.logEvent("wifiEnable", System.currentTimeMillis(), "0");
                            }
                        }
                        break;
                    case INT_ACTION_EXTRA_RSSI_CHANGED:
                        if (wifiManager == null)
                            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        // Logs the level of the first scan result whose BSSID equals the connected
                        // one; if no result matches, nothing is logged.
                        if (wifiManager != null && wifiManager.getScanResults() != null) {
                            for (int i = 0; i < wifiManager.getScanResults().size(); i++) {
                                if (wifiManager.getScanResults().get(i).BSSID.equals(wifiManager.getConnectionInfo().getBSSID())) {
                                    eventLogger.logEvent("wifiSignal", System.currentTimeMillis(), wifiManager.getScanResults().get(i).level + "");
                                    break;
                                }
                            }
                        }
                        break;
                    case INT_ACTION_EXTRA_CONNECTIVITY_CHANGE:
                        // Compares the current connected state of each network with the remembered
                        // flag and logs only changes, keeping the logger's on-Wi-Fi flag in step.
                        NetworkInfo wifiNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        NetworkInfo mobileNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        if (wifiNet != null && wifiNet.isConnected()) {
                            if (wifiConnected == false) {
                                wifiConnected = true;
                                eventLogger.logEvent("wifi", System.currentTimeMillis(), "1");
                                if (!eventLogger.isOnWifi())
                                    eventLogger.setOnWifi(true);
                                Logger.debug(DEBUG_TAG, "Wifi is connected");
                            }
                        } else if (wifiConnected == true) {
                            wifiConnected = false;
                            eventLogger.logEvent("wifi", System.currentTimeMillis(), "0");
                            if (eventLogger.isOnWifi()) {
                                eventLogger.setOnWifi(false);
                            }
                            Logger.debug(DEBUG_TAG, "Wifi is not connected");
                        }

                        // On a new mobile connection the network type is also logged by name for
                        // the listed types, or as its numeric code otherwise.
                        if (mobileNet != null && mobileNet.isConnected()) {
                            if (cellularConnected == false) {
                                cellularConnected = true;
                                Logger.debug(DEBUG_TAG, "Mobile is connected");
                                eventLogger.logEvent("cellular", System.currentTimeMillis(), "1");
                                if (telephony != null) {
                                    switch (telephony.getNetworkType()) {
                                        case TelephonyManager.NETWORK_TYPE_GPRS:
                                            eventLogger.logEvent("cellularType", System.currentTimeMillis(), "GPRS");
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_EDGE:
                                            eventLogger.logEvent("cellularType", System.currentTimeMillis(), "EDGE");
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_UMTS:
                                            eventLogger.logEvent("cellularType", System.currentTimeMillis(), "UMTS");
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_CDMA:
                                            eventLogger.logEvent("cellularType", System.currentTimeMillis(), "CDMA");
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                                            eventLogger.logEvent("cellularType", System.currentTimeMillis(), "HSDPA");
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_HSPA:
                                            eventLogger.logEvent("cellularType", System.currentTimeMillis(), "HSPA");
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                                            eventLogger.logEvent("cellularType", System.currentTimeMillis(), "HSPAP");
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_LTE:
                                            eventLogger.logEvent("cellularType", System.currentTimeMillis(), "LTE");
                                            break;
                                        default:
                                            eventLogger.logEvent("cellularType", System.currentTimeMillis(), telephony.getNetworkType() + "");
                                            break;
                                    }
                                    // Leaves the outer switch once the cellular type has been
                                    // logged.
                                    break;
                                }
                            }
                        } else if (cellularConnected) {
                            cellularConnected = false;
                            eventLogger.logEvent("cellular", System.currentTimeMillis(), "0");
                        }
                        break;
                    case INT_ACTION_EXTRA_SCREEN_ON:
                        // Brightness is -1 when the setting cannot be read; both events share one
                        // timestamp.
                        int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
                        long time = System.currentTimeMillis();
                        eventLogger.logEvent("screen", time, "1");
                        eventLogger.logEvent("brightness", time, brightness + "");
                        // High-frequency mode is switched only when it changes, and the worker is
                        // interrupted after each switch.
                        if (!eventLogger.isHighFrequency()) {
                            Logger.debug(DEBUG_TAG, "Turn on hf");
                            eventLogger.startHighFrequency();
                            worker.interrupt();
                        }
                        break;
                    case INT_ACTION_EXTRA_SCREEN_OFF:
                        eventLogger.logEvent("screen", System.currentTimeMillis(), "0");
                        if (eventLogger.isHighFrequency()) {
                            Logger.debug(DEBUG_TAG, "Turn off hf");
                            eventLogger.stopHighFrequency();
                            worker.interrupt();
                        }
                        break;
                    case INT_ACTION_EXTRA_PACKAGE_REMOVED:
                    case INT_ACTION_EXTRA_PACKAGE_REPLACED:
                        // The uid is -1 when the extra is absent; that package's cache and the
                        // whole uid cache are cleared.
                        int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                        SystemReader.clearPackageCache(uid);
                        SystemReader.clearUidCache();
                        break;
                    case INT_ACTION_EXTRA_REFRESH_WARNING:
                        // 1 reloads estimator data, 2 rebuilds the notification with recomputed
                        // savings, 3 rebuilds it from the current warningApps; other values are
                        // ignored.
                        switch (intent.getIntExtra("extra", -1)) {
                            case 1:
                                reset(true);
                                break;
                            case 2:
                                showNotification(true);
                                break;
                            case 3:
                                showNotification(false);
                                break;
                        }
                        break;
                    case INT_ACTION_EXTRA_STOP_FOREGROUND:
                        // With default-always the notification is turned off for good, since
                        // showNotification returns early; with default-just-once,
                        // warning-tmp-cancel hides the next notification unless its saving is
                        // non-zero.
                        stopForeground(true);
                        if (preferences.getBoolean("default-always", false))
                            preferences.edit().putBoolean("show-notification", false).commit();
                        else if (preferences.getBoolean("default-just-once", false))
                            preferences.edit().putBoolean("warning-tmp-cancel", true).commit();
                        break;

                    default:
                        break;
                }
            } catch (RuntimeException ex) {
                Logger.error(DEBUG_TAG, "broadcastIntentReceiver RuntimeException " + ex.getMessage());
            }

        }
    };

    /**
     * Merges recent and unused apps, sorts them with AppComparator, and sums the savings of the
     * first three at most. Later entries with a package name already in the list are then removed
     * and subtracted: A(30), B(20), A(10) gives 60, then 50 with [A, B]. The list is not refilled
     * after removals.
     */
    int calculateTopSaving() {
        int ret = 0;
        ArrayList<AppInfo> temp = new ArrayList<AppInfo>();
        temp.addAll(estimator.recentApps);
        temp.addAll(estimator.unusedApps);
        Collections.sort(temp, new AppComparator());
        // warningApps is cleared first, so it holds only this call's result.
        warningApps.clear();
        final int NOTIFICATION_APP_LIMIT = 3;
        int count = Math.min(NOTIFICATION_APP_LIMIT, temp.size());
        for (int i = 0; i < count; i++) {
            ret += temp.get(i).getSaving();
            warningApps.add(temp.get(i));

        }
        // drop duplicate packages from the top list
        for (int i = 0; i < warningApps.size() - 1; i++)
            for (int j = i + 1; j < warningApps.size(); j++) {
                if (warningApps.get(i).getPackageName().equals(warningApps.get(j).getPackageName())) {
                    ret -= warningApps.get(j).getSaving();
                    warningApps.remove(j);
                    // Stepping j back keeps it on the element that shifted into the removed slot.
                    j--;
                }
            }
        return ret;
    }

    /**
     * Below API 17 the setting is read from Settings.System, otherwise from Settings.Global; a
     * missing value counts as off.
     */
    @SuppressLint("NewApi")
    void logAirplaneMode(Context context) {
        boolean airplaneMode;
        if (Build.VERSION.SDK_INT < 17) {
            airplaneMode = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            airplaneMode = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
        eventLogger.logEvent("airplane", System.currentTimeMillis(), airplaneMode ? "1" : "0");
    }

    /**
     * Off LTE, dBm is 2 * asu - 113, for example asu 20 gives -73. asu starts at 99, the GSM value
     * for an unknown strength, so on LTE or an unknown reading the text fallback below is used.
     */
    PhoneStateListener signalListener = new PhoneStateListener() {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            int dbm = -100;
            int asu = 99;
            if (telephony.getNetworkType() != TelephonyManager.NETWORK_TYPE_LTE) {
                asu = signalStrength.getGsmSignalStrength();
                dbm = (asu * 2) - 113;
            }

            if (asu == 99) {
                dbm = -100;
                // fall back to the dBm field of the signal strength text
                String[] cellInfo = signalStrength.toString().split(" ");
                // Only a text with at least 14 space-separated tokens is parsed; a token that
                // isn't a number keeps -100, and a positive result is replaced by -100.
                if (cellInfo.length >= 14) {
                    try {
                        dbm = Integer.parseInt(cellInfo[9]);
                    } catch (NumberFormatException e) {
                        // a text of key=value tokens keeps the default
                    }
                    if (dbm > 0)
                        dbm = -100;

                }
            }
            eventLogger.logEvent("cellularSignal", System.currentTimeMillis(), dbm + "");
        }
    };

    /**
     * Called from onCreate only when the model file is missing; creates the target, then copies
     * the raw resource in 1024-byte chunks.
     */
    public void copyRawResource(String dest) {
        // both streams are closed on every path
        try (InputStream mStream = getResources().openRawResource(R.raw.m)) {
            File target = new File(dest);
            target.createNewFile();
            try (OutputStream fout = new FileOutputStream(dest)) {
            byte[] buffer = new byte[1024];
            for (int length; (length = mStream.read(buffer)) != -1; ) {
                fout.write(buffer, 0, length);
            }
            mStream.close();
            fout.flush();
            fout.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // a partial copy is dropped, so the model is read from the resource
            new File(dest).delete();
        }
    }

    /**
     * Does nothing when show-notification is false; it defaults to true. With byEstimation the top
     * apps are recomputed, otherwise the savings of the current warningApps are summed.
     */
    public void showNotification (boolean byEstimation) {

        if (!preferences.getBoolean("show-notification", true))
            return;
        int saving = 0;
        if (byEstimation)
            saving = calculateTopSaving();
        else
            for (AppInfo warningApp : warningApps) {
                saving += warningApp.getSaving();
            }
        preferences.getInt("remove-local-app-count", 0);

        // Remaining level, energy and used energy come from BatteryUtils and are formatted as
        // clock text for the title.
        int remaining = BatteryUtils.getBatteryLevel(this, preferences);
        int energy = BatteryUtils.computeEnergy(preferences, remaining, -1, -1.0);
        int energyUsed = BatteryUtils.getSavedEnergy(preferences, energy, this, -1.0);
        String remainTitle = BatteryUtils.formatClock(energyUsed);

        // The notification is skipped only when the one-time cancel flag is set and there is no
        // saving to show.
        if (!preferences.getBoolean("warning-tmp-cancel", false) || saving != 0) {

            RemoteViews contentView;
            // From Lollipop on, the white layout is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                contentView = new RemoteViews("com.brisatix.estar", R.layout.notification_white);
            } else {
                contentView = new RemoteViews("com.brisatix.estar", R.layout.notification);
            }

            // Fills three icon slots from warningApps; a missing package or a failed bitmap
            // conversion falls back to the unknown drawable, and slots past the list's end are
            // hidden.
            for (int i = 0; i < 3; i++) {
                if (i < warningApps.size()) {

                    Drawable icon = null;
                    String packageName = warningApps.get(i).getPackageName();
                    PackageManager manager = getPackageManager();
                    try {
                        icon = manager.getApplicationIcon(packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.error(DEBUG_TAG, "icon not found:" + packageName);
                    }
                    Bitmap image;
                    if (icon == null) {
                        image = BitmapFactory.decodeResource(getResources(), R.drawable.unknown);
                    } else {
                        image = ImageUtils.toBitmap(icon);
                    }

                    if (image == null) {
                        image = BitmapFactory.decodeResource(getResources(), R.drawable.unknown);
                    }

                    if (i == 0) {
                        contentView.setImageViewBitmap(R.id.warningApp1, image);
                        contentView.setViewVisibility(R.id.warningApp1, View.VISIBLE);
                    } else if (i == 1) {
                        contentView.setImageViewBitmap(R.id.warningApp2, image);
                        contentView.setViewVisibility(R.id.warningApp2, View.VISIBLE);
                    } else if (i == 2) {
                        contentView.setImageViewBitmap(R.id.warningApp3, image);
                        contentView.setViewVisibility(R.id.warningApp3, View.VISIBLE);
                    }
                } else {
                    if (i == 0) {
                        contentView.setViewVisibility(R.id.warningApp1, View.GONE);
                    } else if (i == 1) {
                        contentView.setViewVisibility(R.id.warningApp2, View.GONE);
                    } else if (i == 2) {
                        contentView.setViewVisibility(R.id.warningApp3, View.GONE);
                    }
                }
            }

            String extendTitle = "";
            // The saving row is shown only when the saving is positive, since extendTitle stays
            // empty otherwise.
            if (saving > 0) {
                extendTitle = BatteryUtils.formatClock(saving);
            }

            contentView.setTextViewText(R.id.remainBatteryContent, remainTitle);

            if (extendTitle.isEmpty())
                contentView.setViewVisibility(R.id.savingLinearLayout, View.GONE);
            else {
                contentView.setViewVisibility(R.id.savingLinearLayout, View.VISIBLE);
                contentView.setViewVisibility(R.id.extendTitle, View.VISIBLE);
                contentView.setViewVisibility(R.id.extendContent, View.VISIBLE);
                contentView.setTextViewText(R.id.extendContent, extendTitle);
            }

            // If neither default is chosen, the close button opens SettingActivity with a
            // stop-foreground extra; otherwise it broadcasts stop-foreground, which this receiver
            // handles directly.
            if (!preferences.getBoolean("default-always", false) && !preferences.getBoolean("default-just-once", false)) {
                Intent intent = new Intent(this, SettingActivity.class);
                intent.putExtra("stop-foreground", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                contentView.setOnClickPendingIntent(R.id.closeButton, PendingIntent.getActivity(this,
                        0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
            } else
                contentView.setOnClickPendingIntent(R.id.closeButton, PendingIntent.getBroadcast(this, 0, new Intent("stop-foreground"), PendingIntent.FLAG_CANCEL_CURRENT));

            // The PendingIntent to launch our activity if the user selects
            // this notification
            Intent intentLocalTabsActivity = new Intent(this, LocalTabsActivity.class);
            intentLocalTabsActivity.putExtra("from-service-notifi", true);

            Intent intentScanActivity = new Intent(this, ScanActivity.class);
            intentScanActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Opens ScanActivity with LocalTabsActivity on top of it; FLAG_UPDATE_CURRENT replaces
            // the extras of an existing PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivities(this, 0, new Intent[]{intentScanActivity, intentLocalTabsActivity}, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The icon resource is chosen from energyUsed, and iconLevel is set to the remaining
            // battery level.
            Notification notification = new Notification(BatteryUtils.getBatteryIconRes(preferences, energyUsed), "", 0L);
            notification.iconLevel = remaining;
            notification.contentView = contentView;
            notification.contentIntent = contentIntent;

            // Both calls use id 1, the same id that onDestroy stops and cancels.
            startForeground(1, notification);
            notificationManager.notify(1, notification);


            // Clears the one-time cancel flag, so a notification suppressed by it is skipped only
            // until one with a non-zero saving has been shown.
            preferences.edit().putBoolean("warning-tmp-cancel", false).commit();
        }
    }
}
