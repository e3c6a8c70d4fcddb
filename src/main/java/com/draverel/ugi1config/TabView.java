/*
 * Hosts three tabbed screens in a ViewPager and ties them to a bound BTService. The service is
 * started in onCreate if it is not running, bound in onResume and unbound in onPause; once bound,
 * its status object is shared through ugiStatus and handed to each attached fragment. Two
 * broadcast receivers, registered and unregistered alongside the binding, pass Bluetooth and Mbp
 * updates to the active fragment and handle disconnects, reboots, scan completion, errors and the
 * first status read. A Google API client connected in onStart checks location settings on each
 * resume and drives the permission prompts through onResult.
 */
package com.draverel.ugi1config;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The activity implements the pager, dialog, device-picker and Google API callbacks itself, so it
 * is passed as the listener in each of those registrations.
 */
public class TabView extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener,
        SettingsView.ShowDevicesFragmentDialog.OnDeviceSelectedListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult> {

    /**
     * Created in onCreate and attached to the ViewPager; it fills and clears mFragmentList as
     * pages are created and destroyed.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    // Fragment area-------------------------------------------------------------------------------
    public Fragment mActiveFragment = null;
    /**
     * Indexed by page position 0 to 2. instantiateItem fills a slot and destroyItem clears it to
     * null, so a slot is null for any page the pager does not hold. Code elsewhere casts slot 0 to
     * SettingsView and slot 1 to ProfileView.
     */
    public Fragment[] mFragmentList = new Fragment[3];
    /**
     * Kept in step by onPageSelected and read by onBackPressed to choose which fragment handles
     * back.
     */
    public int mActivePage = 0;

    // Permission stuff
    static boolean askOnce;
    protected Boolean mRequestingLocationUpdates;
    /**
     * Built once in onCreate from mLocationRequest and reused by every checkLocationSettings call.
     */
    protected LocationSettingsRequest mLocationSettingsRequest;

    // Instance of the service, gets assigned from BTService.--------------------------------------
    public BTService mBTService;

    /**
     * Set in onCreate, or by CheckLocation if still null; it feeds both settings requests.
     */
    protected LocationRequest mLocationRequest;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; checkLocationSettings
     * passes it to the settings API.
     */
    protected GoogleApiClient mGoogleApiClient;

    // ---------------------------------------------------------------------------------------------
    public BusyScreen busyScreen;
    /**
     * Recreated on every resume with the current fragment manager, as is okayScreen below.
     */
    public YesNoScreen yesNoScreen;
    public OkayScreen okayScreen;

    /**
     * Points to mBTService.mMbp.mUgiStatus once setBtService runs, and is reset to null when the
     * service disconnects. It stays null until the first bind completes.
     */
    protected UgiStatus ugiStatus = null;

    /**
     * Device-picker callback. It does nothing unless slot 0 holds the Settings fragment and a
     * dialog tagged ShowDevices is present. Otherwise it shows a busy message, starts a connection
     * to the device's address, and then removes the dialog.
     */
    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        SettingsView settingsView = (SettingsView) mFragmentList[0];

        SettingsView.ShowDevicesFragmentDialog dialog = (SettingsView.ShowDevicesFragmentDialog)
                getSupportFragmentManager().findFragmentByTag("ShowDevices");

        if(settingsView == null){
            return;
        }

        if(dialog == null){
            return;
        }

        // The busy message is set before connect so that it is visible while the connection
        // attempt runs.
        BusyScreen.update("Connecting to " + device.getName() + "...", 10);
        mBTService.connect(device.getAddress());

        getSupportFragmentManager().beginTransaction().remove(dialog).commit();
    }

    /**
     * Dismiss callback from the picker, guarded the same way as onDeviceSelected. It disconnects
     * through manualDisconnect(true), removes the dialog, and then refreshes the Settings tab so
     * the UI shows the disconnected state.
     */
    @Override
    public void onDismiss() {
        SettingsView settingsView = (SettingsView) mFragmentList[0];

        SettingsView.ShowDevicesFragmentDialog dialog = (SettingsView.ShowDevicesFragmentDialog)
                getSupportFragmentManager().findFragmentByTag("ShowDevices");

        if(settingsView == null){
            return;
        }

        if(dialog == null){
            return;
        }

        mBTService.manualDisconnect(true);

        getSupportFragmentManager().beginTransaction().remove(dialog).commit();

        settingsView.updateUI();
    }

    /**
     * Result of a yes/no dialog, told apart by its title. Only a yes answer to the firmware-update
     * dialog opened in mMbpUpdateReceiver acts: it starts a busy screen and begins the update
     * through Mbp.
     */
    @Override
    public void onSelected(boolean selection, String title) {
        if(title.equals(getString(R.string.UpdateUGI1FirmwareTitle))){
            if(selection){
                BusyScreen.start("Reading uGI1 Firmware...", 30000, false);
                mBTService.mMbp.Ugi1UpdateFirmware();
            }
        }
    }

    /**
     * Must run after mBTService is assigned, because it dereferences mMbp to keep ugiStatus
     * pointing at the service's status object.
     */
    private void setBtService(BTService service){
        this.mBTService = service;
        this.ugiStatus = mBTService.mMbp.mUgiStatus;
    }

    /**
     * bindService and unbindService receive this same instance, which unbinding requires.
     */
    public final ServiceConnection getConnection(){
        return mServiceConnection;
    }

    /**
     * Gives each fragment in mFragmentList the bound service and a UI refresh, in index order. The
     * loop stops at the first null slot, so later slots are skipped on that pass. A fragment that
     * is not yet added re-posts this runnable after 10 ms while the loop moves on, so the retry
     * revisits every slot. Every page must implement BluetoothFragmentInterface because of the
     * casts.
     */
    Runnable updateFragment = new Runnable() {
        @Override
        public void run() {
            for (Fragment fragment : mFragmentList) {
                if (fragment == null) {
                    return;
                }

                if (!fragment.isAdded()) {
                    Log.w(TAG, "Fragment detached, try again in 10ms");
                    new Handler(Looper.getMainLooper()).postDelayed(updateFragment, 10L);
                } else {
                    Log.i(TAG, "Fragment attached and updated");
                    // Without a bound service only updateUI runs. The fragment gets the service on
                    // a later pass, when onServiceConnected posts this runnable.
                    if (mBTService != null) {
                        ((BluetoothFragmentInterface) fragment).onBtServiceConnected(mBTService);
                    }
                    ((BluetoothFragmentInterface) fragment).updateUI();
                }
            }
        }
    };

    // Bound to mServiceConnection when and if BTService is started.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Each onResume binds again, so this callback can repeat. Setup is skipped only when both
        // the service and its status are already held.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // If we were already connected to the BLE Service, and the uGI status is still not null,
            // then we should just leave, nothing needs to be set up again.
            if(mBTService != null && ugiStatus != null){
                return;
            }

            // The binder is the service's LocalBinder, and getService returns the service object
            // itself for direct calls.
            mBTService = ((BTService.LocalBinder) service).getService();

            setBtService(mBTService);

            // Loads the firmware header through the service's Mbp object from this app's assets,
            // before any status arrives.
            mBTService.mMbp.loadFwHeader(getAssets());

            // These structures are created only when missing, so data held by the service across
            // rebinds is kept.
            if (mBTService.mMbp.mUgiStatus.paramData == null) {
                Log.w(TAG, "NEW PARAMS!");
                mBTService.mMbp.mUgiStatus.paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
            }

            if (mBTService.mMbp.mUgiStatus.originalParamData == null) {
                Log.w(TAG, "NEW ORIGINAL PARAMS!");
                mBTService.mMbp.mUgiStatus.originalParamData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
            }

            // When no page is primary yet, nothing is posted. setPrimaryItem posts updateFragment
            // once a page becomes active, and by then mBTService is set.
            if (mActiveFragment != null) {
                new Handler(getMainLooper()).post(updateFragment);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing both fields lets the next onServiceConnected run its full setup, because
            // its early return needs both to be non-null.
            mBTService = null;
            ugiStatus = null;
        }
    };

    /**
     * Each resume binds, creates the dialog helpers and registers three receivers, and onPause
     * releases them. The two must stay paired, because unregistering a receiver that was never
     * registered throws.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // bind to the ble service
        bindService(new Intent(this, BTService.class), getConnection(), BIND_AUTO_CREATE);

        // The shared BusyScreen instance is reconfigured with this activity's fragment manager and
        // application context on every resume.
        busyScreen = BusyScreen.getInstance();
        busyScreen.configure(getSupportFragmentManager(), getApplicationContext());

        okayScreen = new OkayScreen(getSupportFragmentManager());
        yesNoScreen = new YesNoScreen(getSupportFragmentManager());

        registerReceiver(mGattUpdateReceiver, BTService.makeGattUpdateIntentFilter());
        registerReceiver(mMbpUpdateReceiver, Mbp.MakeMbpUpdateIntentFilter());
        // busyScreen must be assigned above this line, because its UpdateReceiver is registered
        // here and unregistered in onPause.
        registerReceiver(busyScreen.UpdateReceiver, BusyScreen.makeBusyScreenUpdateIntentFilter());

        // The flag limits the copy attempt to the first resume of this activity instance, and
        // createManualFile also returns early when the file already exists.
        if (createManualOnce == false) {
            createManualFile();
            createManualOnce = true;
        }

        // For location services
        checkLocationSettings();
    }

    /**
     * Connection is requested here, before onResume issues the location settings check that uses
     * the client.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    /**
     * Reverses onResume, releasing the same connection object and the same three receivers.
     */
    @Override
    protected void onPause() {
        super.onPause();

        unbindService(getConnection());
        unregisterReceiver(mGattUpdateReceiver);
        unregisterReceiver(mMbpUpdateReceiver);
        unregisterReceiver(busyScreen.UpdateReceiver);
        busyScreen.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    /**
     * Instance field, so a recreated activity tries the manual copy again on its first resume.
     */
    boolean createManualOnce = false;

    /**
     * Copies the manual_103.pdf asset into the app-specific external files folder. It stops early
     * if the file exists, if storage permission is missing on older Android, if the folder can't
     * be made, or if file creation fails. On a copy error it deletes the partial file.
     */
    void createManualFile() {
        File folder = getExternalFilesDir(null);
        File manualFile = new File(folder, "manual_103.pdf");

        if (manualFile.exists()) {
            return;
        }

        try {
            // The Manual
            InputStream is = null;

            // Before Android 13, without write permission, the copy stops here and the asset is
            // not opened. Request code 0 is used. From 13 on that permission is never granted, and
            // the app's own folder needs none.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                // If the system wants a rationale, only the explanation dialog is shown. Otherwise
                // the permission is requested directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String rationale = "To view the manual, please allow this app to write to the STORAGE your device";
                    okayScreen.start("Need write STORAGE permission", rationale);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }

                // Nothing is copied in this call in either case, and because onResume has already
                // set createManualOnce, this activity instance does not try the copy again.
                return;
            }

            is = getAssets().open("manual_103.pdf");

            // mkdir returns false when the folder already exists, so the isDirectory test keeps an
            // existing folder from counting as a failure.
            if (!folder.mkdir() && !folder.isDirectory()) {
                // Directory not created
                Log.e(TAG, "Directory not made, failing!");
                // This check only logs, and the method returns either way.
                File alarms = new File(folder, "Alarms");
                if (alarms.isDirectory()) {
                    Log.e(TAG, "Alarms exists!");
                }
                return;
            }

            boolean result = true;
            // Repeats the existence test from the top of the method. If the file appeared in
            // between, createNewFile returns false and the copy is skipped.
            if (!manualFile.exists()) {
                try {
                    result = manualFile.createNewFile();

                    if (!result) {
                        Log.e(TAG, "Unable to create the file");
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                // If opening this stream fails, the outer FileNotFoundException handler catches
                // it.
                OutputStream os = new FileOutputStream(manualFile);
                // Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte asset
                // is written as 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];

                try {
                    int length;
                    while ((length = is.read(buffer)) > 0) {
                        // Only write the bytes actually read
                        os.write(buffer, 0, length);
                    }
                    // Both streams are closed after the last chunk is written.
                    os.close();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partial copy would pass the existence check above for good.
                    manualFile.delete();
                    return;
                }

            }
        } catch (FileNotFoundException e) {
            // If the asset or output file can't be opened, only a stack trace is printed, and the
            // method ends with no file.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back goes to the fragment on the selected page, which must implement TabContainer and be
     * non-null. The default back handling is not called.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "BACK");
        ((TabContainer) mFragmentList[mActivePage]).onBackPressed();
    }

    /**
     * Matches running services against BTService's fully qualified class name. A null
     * ActivityManager counts as not running, which leads onCreate to start the service.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (BTService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * startService keeps BTService running across the bind and unbind cycles of onResume and
     * onPause. Binding with BIND_AUTO_CREATE alone would let it end when the last client unbinds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "OnCreate()");

        // Try to start the service if it has not yet been started.
        if (!isMyServiceRunning()) {
            Log.d(TAG, "Started BTService");
            startService(new Intent(this, BTService.class));
        }

        setContentView(R.layout.activity_tab_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get a reference to the ViewPager in the layout and attach this adapter to it.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(mSectionsPagerAdapter);

        // This activity is the page listener, so mActivePage follows the selected tab.
        viewPager.addOnPageChangeListener(this);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Tab labels come from getPageTitle, and tab taps move the pager.
        tabLayout.setupWithViewPager(viewPager);

        // Location stuff
        mRequestingLocationUpdates = false;
        // askOnce is static, so this reset affects every instance of the activity.
        askOnce = true;
        // The order matters. The client must exist before onStart connects it, and
        // createLocationRequest must run before buildLocationSettingsRequest reads
        // mLocationRequest.
        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mActivePage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /* Our manager of fragments */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override

        public Fragment getItem(int position) {
            // Positions map to Settings (0), Profiles (1) and Live Profile (2), matching
            // getPageTitle and the casts on mFragmentList. Any other position returns null.
            switch (position) {
                case 0:
                    return SettingsView.newInstance();
                case 1:
                    return ProfileView.newInstance();
                case 2:
                    return LiveProfileView.newInstance();
            }

            Log.d(TAG, "Unexpected fragment position "+position);

            return null;
        }

        /**
         * The pager calls this often. The identity check posts updateFragment only when the
         * primary page changes; for example, swiping from Settings to Profiles posts it once.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            if (object != mActiveFragment) {
                mActiveFragment = (Fragment) object;
                new Handler(Looper.getMainLooper()).post(updateFragment);
            }
        }

        /**
         * Stores whatever the base class returns, which can be a restored fragment rather than a
         * new getItem result, so the array tracks what the pager holds.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            mFragmentList[position] = (Fragment) super.instantiateItem(container, position);
            return mFragmentList[position];
        }

        /**
         * Clearing the slot lets updateFragment and the receivers see which pages currently exist.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mFragmentList[position] = null;
        }

        /**
         * Must match the three slots of mFragmentList and the cases in getItem. A larger count
         * would index past the array in instantiateItem.
         */
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Settings";
                case 1:
                    return "Profiles";
                case 2:
                    return "Live Profile";
            }
            return null;
        }
    }

    /* BLE --------------------------------------------------------------------------------------------------------
    Now for all of our BLE intents, we can begin to process them.
     */
    BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Every Bluetooth broadcast goes first to the active fragment, then to the activity's own
        // handling of connection events. With no active fragment, the broadcast is dropped
        // entirely, including that handling.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mActiveFragment == null) {
                Log.e(TAG, "NULLL!");
                return;
            }

            ((BluetoothFragmentInterface) mActiveFragment).onGattUpdate(context, intent);

            ((BluetoothFragmentInterface) mActiveFragment).updateUI();

            final String action = intent.getAction();

            // Fragments are notified even without a bound service; only the actions below need it.
            if(action == null || mBTService == null){
                return;
            }

            switch(action){
                case BTService.ACTION_GATT_DISCONNECTED:
                    // Mbp.updatingFw is static state shared with Mbp. During a firmware update or
                    // a scan, the disconnect is ignored, so status data is kept and no error is
                    // shown.
                    if(Mbp.updatingFw == true){
                        Log.i(TAG, "Updating firmware, ignoring disconnect message");
                        return;
                    }

                    if(mBTService.isScanning()){
                        Log.i(TAG, "Scanning, ignoring disconnect message");
                        return;
                    }

                    // Clears the status data and the busy screen. The suppressBroadcast extra
                    // defaults to 0, so the error dialog appears unless the sender set it to a
                    // non-zero value.
                    mBTService.mMbp.mUgiStatus.clearData();
                    BusyScreen.stop();
                    int suppressed= intent.getIntExtra("suppressBroadcast", 0);
                    if(suppressed == 0){
                        okayScreen.start("ERROR", "uGI1 Disconnected");
                    }
                    break;
                // After 400 ms it reads updatingFw. After a normal reboot, scanning starts 5000 ms
                // later with argument 20. During a firmware update, the flag is cleared and the
                // loading step runs instead. Both delays run on the main looper.
                case BTService.ACTION_GATT_REBOOTING:
                    BusyScreen.start("Rebooting... ");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        Log.d(TAG, "Rebooting, updatingFw = " + Mbp.updatingFw);
                        if (!Mbp.updatingFw) {
                            // normal reboot
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                mBTService.startScanning(20);
                            }, 5000L);
                        } else {
                            // firmware updating
                            Mbp.updatingFw = false;
                            mBTService.mMbp.Ugi1ShowFirmwareLoading();
                        }
                    }, 400L);
                    break;
                // Both this case and the next stop the busy screen and show the same pairing-mode
                // error.
                case BTService.ACTION_GATT_DEVICE_NOT_IN_PAIR_MODE:
                    BusyScreen.stop();
                    okayScreen.start(getString(R.string.pairingModeErrorTitle),
                            getString(R.string.pairingModeErrorMsg));
                    break;
                case BTService.ACTION_GATT_DEVICE_UNABLE_TO_CONNECT:
                    BusyScreen.stop();
                    okayScreen.start(getString(R.string.pairingModeErrorTitle),
                            getString(R.string.pairingModeErrorMsg));
                    break;
                case BTService.ACTION_SCAN_COMPLETE:
                    BusyScreen.stop();
                    mBTService.stopScanning();

                    // If the status is 3 and no connection is in progress when a scan ends, the
                    // status is set to 0 and the service disconnects manually.
                    if(mBTService.getStatus() == 3
                            && !mBTService.isConnecting()) {
                        mBTService.setStatus(0);
                        mBTService.manualDisconnect();
                    }
                    break;
            }
        }
    };

    /**
     * Returns true only when the permissions are already granted. Otherwise it starts an
     * asynchronous request and returns false, so callers must try again after the user answers.
     * Android 12 and later needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT (request code 2); earlier
     * versions need ACCESS_FINE_LOCATION (request code 1).
     */
    public boolean hasPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "BLUETOOTH_SCAN Permission granted!");
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "BLUETOOTH_SCAN Permission granted!");
                    return true;
                }
            }
            // Situation handling
            boolean showScanRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN);
            // If either permission needs a rationale, a dialog explains first and its positive
            // button requests both.
            boolean showConnectRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT);


            // They don't need an explanation.
            if(showScanRationale == false && showConnectRationale == false){
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 2);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.btPermissionTitle))
                        .setMessage(getResources().getString(R.string.btPermissionMsg))
                        .setPositiveButton("Allow Bluetooth Permission",
                                (dialog, which) -> ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 2))
                        .setNegativeButton("Cancel", (dialog, which) -> {})
                        .show();
            }
        } else {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Location Permission granted!");
                return true;
            }

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.locationPermissionTitle))
                        .setMessage(getResources().getString(R.string.locationPermissionMsg))
                        .setPositiveButton("Allow Location Permission",
                                (dialog, which) -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1))
                        .setNegativeButton("Cancel", (dialog, which) -> {})
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
        return false;
    }

    /**
     * Handles Mbp broadcasts in order: it checks the service, stops the busy screen, filters by
     * the error extra, runs the two known actions, and then notifies the active fragment.
     */
    BroadcastReceiver mMbpUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Until the service is bound there is no state to update.
            if (action == null || mBTService == null) {
                return;
            }

            // This will stop spinning the at the bottom during uGI1 status update
            if(mBTService.getStatus() != 3){
                BusyScreen.stop();
            }

            // The error extra defaults to 0 when absent. Any value other than Success ends
            // handling here, before the action switch and before fragments are notified.
            if (intent.getIntExtra(MBP_STRUCTS.EXTRA_ERROR, 0) != Mbp.MbpError.Success.rawValue) {
                Log.d(TAG, "Received MbpError " + intent.getIntExtra(MBP_STRUCTS.EXTRA_ERROR, 0));
                return;
            }

            switch (action) {
                case MBP_STRUCTS.ACTION_MBP_ERROR:
                    // This is a bit of a disconnect handler in here as well
                    if(mBTService.isManualDisconnect()){
                        Log.d(TAG, "Manually disconnected, not displaying okay screen.");
                    } else{
                        BusyScreen.stop();
                        okayScreen.start("ERROR", intent.getStringExtra(MBP_STRUCTS.EXTRA_MESSAGE));

                        // Disconnect and return app to state before device scan
                        mBTService.manualDisconnect(true);
                    }
                    break;
                case MBP_STRUCTS.ACTION_MBP_NEW_VALUES:
                    String message = intent.getStringExtra(MBP_STRUCTS.EXTRA_MESSAGE);

                    // A null message ends the switch, but the active fragment below is still
                    // notified.
                    if(message == null){
                        break;
                    }

                    // The initial status has arrived, and activeSchedule is set.
                    // So let's highlight the correct profile for the user to see.
                    if(message.equals(MBP_STRUCTS.MBP_INITIAL_READ)) {

                        // Set the active profile
                        if (ugiStatus != null) {

                            ((ProfileView)mFragmentList[1]).shownProfile = ugiStatus.liveScheduleSelected;
                            ((ProfileView)mFragmentList[1]).updateUI();
                        }

                        // If the firmware needs updating, ask the user here
                        if(ugiStatus != null
                        && ugiStatus.promptUgi1FwUpdates
                                && mBTService.mMbp.Ugi1NeedsUpdate()
                                && mBTService.isConnected()) {
                            // Ask the user if they'd like to update their firmware

                            String formatString = "The firmware in the uGI1 is outdated. Would you like to update it from v%.02f to v%.02f?\r\n" +
                                    "Previous datalog entries will be deleted.";

                            // Versions are stored in hundredths. Dividing by 100 and formatting
                            // with %.02f shows appVersion 102 as v1.02, and any version below 103
                            // gets the re-pairing note.
                            if(ugiStatus.appVersion < 103) {
                                formatString = formatString + "\n\nAfter updating, all paired Bluetooth devices will need to be paired again.";
                            }

                            // The answer comes back through onSelected, which is matched by this
                            // same title string.
                            yesNoScreen.start(
                                    getString(R.string.UpdateUGI1FirmwareTitle),
                                    String.format(
                                            Locale.ENGLISH,
                                            formatString,
                                            ugiStatus.appVersion / 100.0f,
                                            Mbp.UGI1_FIRMWARE_CURRENT() / 100.0f));
                        }
                    }

                // The new-values case falls through to here, where the switch only breaks.
                default:
                    break;
            }

            // The fragment gets onMbpUpdate even when detached; only updateUI is skipped when it
            // is not added.
            if (mActiveFragment == null) {
                Log.e(TAG, "activeFragment == null");
            } else {
                ((BluetoothFragmentInterface) mActiveFragment).onMbpUpdate(context, intent);

                if (!mActiveFragment.isAdded()) {
                    Log.w(TAG, "Fragment detached");
                } else {
                    ((BluetoothFragmentInterface) mActiveFragment).updateUI();
                }
            }
        }
    };

    // Location Permission listener-------------------
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "onConnectionSuspended " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    /**
     * Only LocationServices is added, which the settings checks need, and this activity receives
     * both the connection and failure callbacks.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }


    // -----------------------------------------------

    private static final String TAG = "TabView";


    /**
     * Intervals are in milliseconds, so this asks for high-accuracy updates every 20 s, at most
     * once per second. This request is used only to build the settings requests.
     */
    protected void createLocationRequest() {
        Log.i(TAG, "createLocationRequest");

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(20000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void buildLocationSettingsRequest() {
        Log.i(TAG, "buildLocationSettingsRequest");

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * The check is asynchronous. The result arrives in onResult, which prompts for settings
     * changes or permission.
     */
    protected void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
        result.setResultCallback(this);
    }


    /**
     * Resets askOnce so that onResult may request permission directly again. If GPS is off, it
     * first tries a resolution from a locally built RESOLUTION_REQUIRED status and only logs any
     * exception. It always returns true.
     */
    boolean CheckLocation() {
        Log.e(TAG, "CheckLocation");
        askOnce = true;
        boolean gps_enabled = false;
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gps_enabled) {
            // Falls back to a default high-accuracy request when the one from onCreate is missing.
            if (mLocationRequest == null) {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }
        } else {
            try {
                Status status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED);
                status.startResolutionForResult
                        (this, MBP_STRUCTS.REQUEST_LOCATION);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        // This check also requires BLE, and setAlwaysShow asks the settings dialog to appear
        // without its never option. Its result also goes to onResult.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
                .setAlwaysShow(true)
                .setNeedBle(true);

        LocationSettingsRequest locationSettingsRequest = builder.build();

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, locationSettingsRequest);
        result.setResultCallback(this);

        return true;
    }

    @Override
    public void onResult(LocationSettingsResult result) {
        final Status locationSettingStatus = result.getStatus();

        Log.w(TAG, "LocationSettingsResult Status = " + locationSettingStatus.toString());
        switch (locationSettingStatus.getStatusCode()) {

            case LocationSettingsStatusCodes.SUCCESS:
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Location permission granted!");
                    break;
                }
                //there are 3 cases
                //1. first request. permissions rationale is false, call ActivityCompat.requestPermissions
                //2. permissions are denied. permissions rationale is true. display another permission dialog
                //3. permissions are denied. permissions rationale is false. display the settings menu
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.locationPermissionTitle))
                            .setMessage(getResources().getString(R.string.locationPermissionMsg))
                            .setPositiveButton("Allow Location Permission",
                                    (dialog, which) -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1))
                            .setNegativeButton("Cancel", (dialog, which) -> {})
                            .show();

                } else if (askOnce) {
                    // askOnce allows one direct request without a rationale. After that, with no
                    // rationale due, only an information dialog is shown until CheckLocation or
                    // onCreate resets the flag.
                    askOnce = false;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.locationPermissionTitle))
                            .setMessage(getResources().getString(R.string.locationPermissionExtMsg))
                            .setPositiveButton("Okay",
                                    (dialog, which) -> {})
                            .show();
                }
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied. But could be fixed by showing the user
                // a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    locationSettingStatus.
                            startResolutionForResult(TabView.this, MBP_STRUCTS.REQUEST_LOCATION);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way to fix the
                // settings so we won't show the dialog.
                Log.i(TAG, "Location settings are inadequate, and cannot be " +
                        "fixed here. Dialog not created.");
                break;
            default:
                // Any other status code is only logged, and no dialog is shown.
                Log.w(TAG, "Unhandled locationSettingStatusCode " + locationSettingStatus.toString());
                break;
        }
    }
}
