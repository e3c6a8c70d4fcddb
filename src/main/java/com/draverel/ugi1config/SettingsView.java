/*
 * Runs the settings tab for a Bluetooth-linked uGI1 unit. Button clicks go through onClick and
 * either drive the scan/connect/disconnect state of mBTService or send requests through
 * mBTService.mMbp. The replies come back as broadcasts to onMbpUpdate, which opens the matching
 * detail dialog. onGattUpdate handles scan completion: it shows either a "none found" message or
 * the ShowDevicesFragmentDialog picker, and that picker reports the chosen device to its host
 * activity. The string mActiveDialog records which dialog is open; it is saved in
 * onSaveInstanceState, read back in onCreate and used in onBtServiceConnected to reopen the
 * dialog. updateUI and updateConnectButton then enable buttons and set labels from the service
 * status code.
 */
package com.draverel.ugi1config;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Silences spell-check warnings for the many device-specific identifiers in this class.
 */
@SuppressWarnings("SpellCheckingInspection")
public class SettingsView extends TabContainer {
    /**
     * Shared log tag for every log call in this class and its nested dialog.
     */
    private static final String TAG = "TabView";
    /**
     * Bundle key under which the device picker stores its device array, so the list survives the
     * dialog being recreated.
     */
    private static final String SAVED_DEVICES = "com.draverel.SAVED_DEVICES";
//======================================================================================================================
    //Layout Items
    private TextView connectionText;
    /**
     * Clicking this title toggles it between the version string and the build number; see the
     * versionTitle case in onClick.
     */
    private TextView versionTitle;
    /**
     * Its label follows the service status code (0 to 3) and is set in updateConnectButton.
     */
    private Button   connectBtn;
    /**
     * This button and the other request buttons below are enabled only while mBTService reports a
     * connection; see updateUI.
     */
    private Button   readFaultsBtn;
    private Button   statusBtn;

    /**
     * All button fields are assigned in onCreateView, so updateUI and updateConnectButton depend
     * on the view having been created first.
     */
    private Button   smartRelayBtn;
    private Button   rebootBtn;
    private Button   setClockBtn;
    private Button   testTransmissionBtn;
    private Button   setPairingCodeBtn;

//======================================================================================================================
    public SettingsView(){ Log.d(TAG, "New Settings View"); }

    /**
     * Factory that returns a fresh instance; no arguments are attached.
     */
    public static SettingsView newInstance(){ return new SettingsView(); }

    //Abstract broadcast receiver
    @Override public void onMbpUpdate(Context context, Intent intent) {
        // The base handler runs first; this override then only turns successful replies into
        // dialogs.
        super.onMbpUpdate(context, intent);

        // A switch on a null String throws NullPointerException, so intents without an action are
        // dropped here.
        if(intent.getAction() == null)return;

        // If the error extra is missing, it defaults to 0. Only replies that match the Success
        // code open a dialog; any other code is just logged.
        if(intent.getIntExtra(MBP_STRUCTS.EXTRA_ERROR, 0) == Mbp.MbpError.Success.rawValue) {
            switch (intent.getAction()) {
                // Reply to the statusBtn request (GetDetailedStatus).
                case MBP_STRUCTS.ACTION_MBP_NEW_DETAILED_STATUS:
                    showDetailedStatus();
                    break;
                // Reply to the readFaultsBtn request (GetFaults).
                case MBP_STRUCTS.ACTION_MBP_NEW_FAULTS:
                    showNewFaultsDialog();
                    break;
                // Reply to the smartRelayBtn request. This case has no break and falls into
                // default, which only breaks, so it ends the same way.
                case MBP_STRUCTS.ACTION_MBP_NEW_SMART_RELAY_INFO:
                    showSmartRelayInfo();
                default:
                    break;
            }
        }
        else
            Log.d(TAG, "Received MbpError " + intent.getIntExtra(MBP_STRUCTS.EXTRA_ERROR,0) );
    }
    /**
     * This class is used in the GATT receiver to show the list of devices found
     */
    public static class ShowDevicesFragmentDialog extends DialogFragment {

        /**
         * The host activity must implement this interface, because every dialog callback casts
         * getActivity() to it.
         */
        public interface OnDeviceSelectedListener{
            /**
             * Receives the chosen device, looked up by the same index as its name in the list.
             */
            void onDeviceSelected(BluetoothDevice device);
            /**
             * Called from the Cancel button and from the dismiss and cancel listeners set on the
             * builder.
             */
            void onDismiss();
        }

        /**
         * Set by newInstance on a first show, or rebuilt from the saved bundle after recreation;
         * onCreateDialog sorts it in place.
         */
        BluetoothDevice[] devices;

        /**
         * The device array is placed straight in the field rather than in fragment arguments, so
         * onSaveInstanceState is what carries it across recreation.
         */
        public static ShowDevicesFragmentDialog newInstance(BluetoothDevice[] devices){
            ShowDevicesFragmentDialog f = new ShowDevicesFragmentDialog();
            f.devices = devices;
            return f;
        }

        /**
         * Saves the current (already sorted) device array under SAVED_DEVICES for onCreateDialog
         * to copy back.
         */
        @Override public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putParcelableArray(SAVED_DEVICES, devices);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // On recreation the devices are copied from the saved array, which comes back from a
            // parcel as a plain Parcelable[]. On a first show savedInstanceState is null and the
            // field set by newInstance is used.
            if(savedInstanceState != null) {
                Parcelable[] saved = savedInstanceState.getParcelableArray(SAVED_DEVICES);
                // A Parcelable[] cannot be cast to BluetoothDevice[]. Arrays.copyOf with a target
                // class builds a new array of the right type and copies each element into it.
                this.devices = Arrays.copyOf(saved, saved.length, BluetoothDevice[].class);
            }

            // AlertDialog is built from the hosting activity as its context.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.devicesFoundTitle));

            // One name per device, in the same order, so the position of a list item is also its
            // position in devices.
            String[] deviceNames = new String[devices.length];

            //Sort the devices by name
            Arrays.sort(devices, (d1, d2)-> d1.getName().compareTo(d2.getName()));

            // Names are read only after the sort, so deviceNames[i] and devices[i] refer to the
            // same device when an item is picked.
            for(int i = 0; i < devices.length; i++){ deviceNames[i] = devices[i].getName(); }

            // Without an activity there is no listener to call back, so the dialog is returned
            // with only its title and no items or buttons.
            if(getActivity() == null)return builder.create(); // this shouldn't happen, but just in case!

            // which is the position of the tapped name. Because the two arrays are aligned,
            // devices[which] is the device that was shown.
            builder.setItems(deviceNames, (dialog, which) -> ((SettingsView.ShowDevicesFragmentDialog.OnDeviceSelectedListener)getActivity()).onDeviceSelected(devices[which]));
            // Cancel is reported to the host as a dismissal, the same way as the two listeners
            // below.
            builder.setNegativeButton("Cancel", (dialog, which) -> ((ShowDevicesFragmentDialog.OnDeviceSelectedListener)getActivity()).onDismiss());
            builder.setOnDismissListener(dialog -> ((ShowDevicesFragmentDialog.OnDeviceSelectedListener)getActivity()).onDismiss());
            builder.setOnCancelListener(dialog -> ((ShowDevicesFragmentDialog.OnDeviceSelectedListener)getActivity()).onDismiss());

            // setCancelable(false), called by the caller in onGattUpdate, blocks back-press and
            // outside-touch dismissal of this dialog.
            return builder.create();
        }
    }//end device list dialog

    /**
    * Listens for GATT broadcasts sent by the BLE comms service.
    * Handled intents:
    *
    *   ACTION_GATT_DISCONNECTED
    *   ACTION_SCAN_COMPLETE
    */
    @Override public void onGattUpdate(Context context, Intent intent){
        // Read once, so the null check and the switch below use the same value.
        final String action = intent.getAction();
        Log.i(TAG, action);

        // A null action skips the switch but still reaches updateUI at the end.
        if(action != null) {
            switch (action) {
                // Any disconnect broadcast clears the busy screen, whether it was started by a
                // click or by a request.
                case BTService.ACTION_GATT_DISCONNECTED:
                    //Remove the Busy dialog
                    BusyScreen.stop();
                    break;

                // Scanning ends here. The picker or the "none found" message appears only while
                // status 1 (scanning) is still current; status 3 (rebooted) is excluded.
                case BTService.ACTION_SCAN_COMPLETE:
                    //If not rebooted and still scanning, we can now pop up a dialog box to allow selection of devices
                    if(mBTService.getStatus() != 3) {
                        // If the user has already stopped the scan or connected, the status is no
                        // longer 1, so nothing pops up.
                        if(mBTService.getStatus() == 1) {
                            // With no results, the user is told, and manualDisconnect(true)
                            // returns the service to its idle state.
                            if (mBTService.foundDevices.isEmpty()) {
                                Log.d(TAG, "No devices found");
                                okayScreen.start(getString(R.string.noDevicesFoundTitle), getString(R.string.noDevicesFoundMsg));
                                mBTService.manualDisconnect(true);
                            } else {
                                //show device selector
                                ShowDevicesFragmentDialog dialog = ShowDevicesFragmentDialog.newInstance(mBTService.foundDevices.values().toArray(new BluetoothDevice[0]));
                                // Blocks back-press and outside-touch dismissal of the picker
                                // until the user chooses a device or taps Cancel.
                                dialog.setCancelable(false);        //don't allow dismissal of dialog until device is selected
                                // When the fragment is detached, no fragment manager is available
                                // and the picker is not shown.
                                if (getFragmentManager() != null)
                                    dialog.show(getFragmentManager(), "ShowDevices");
                            }
                        }
                    }

                    break;

                default:
                    break;
            }
        }

        // Runs after every GATT broadcast so that button states and the connect label follow the
        // new status.
        updateUI();
    }
//======================================================================================================================
    /**
    * This method is called after the user makes a choice on the Runtime Permissions
    *
    * @param requestCode {int} Request integer, 1 for location or 2 for Bluetooth
    * @param permissions {@link java.lang.String} List of Strings of requests
    * @param grantResults {@link int[]} List of integers that correspond to the strings of permissions
    */
    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Request code 1 is the location request and code 2 is the Bluetooth request, as the
        // method comment above states.
        switch(requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Got Location permissions granted");
                } else if ( getActivity() != null && ActivityCompat.shouldShowRequestPermissionRationale( getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION )) {
                    // This explanation appears only when the platform says a rationale should be
                    // shown. After a "don't ask again" denial, nothing is displayed.
                    okayScreen.start(getString(R.string.locationPermissionTitle), getString(R.string.locationPermissionMsg));
                }
                break;

            case 2:
                // On newer platforms Bluetooth needs both scan and connect permissions, but only
                // the first result is checked for the log.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Got Bluetooth permissions granted");
                } else if ( getActivity() != null &&
                        (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.BLUETOOTH_SCAN)||
                         ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.BLUETOOTH_CONNECT)
                        )) {
                    // After this, execution falls into default, which only breaks.
                    okayScreen.start(getString(R.string.btPermissionTitle), getString(R.string.btPermissionMsg));
                }
            default:
                break;
        }

    }

    //======================================================================================================================

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // The base class saves its own state first.
        super.onSaveInstanceState(savedInstanceState);
        // Stores which dialog is open. onCreate reads it back, and onBtServiceConnected reopens
        // that dialog once the service is bound again.
        savedInstanceState.putString("activeDialog", mActiveDialog);

    }

    @Override public void onCreate(Bundle savedInstanceState) {

        // Runs before onCreateView. The restored mActiveDialog is only acted on later, in
        // onBtServiceConnected.
        super.onCreate(savedInstanceState);

        //If bundle is not null, we need to load from it
        if( savedInstanceState != null)
        {
            //If a dialog screen was active, were going to show it
            mActiveDialog = savedInstanceState.getString("activeDialog", mActiveDialog);
        }
    }

//======================================================================================================================
    @Override public void onResume(){

        super.onResume();
        // Refreshes the buttons on every return to the foreground, because the connection may have
        // changed while the tab was hidden.
        updateUI();


    }

    /**
     * No extra work on pause beyond the base class.
     */
    @Override public void onPause(){

        super.onPause();

    }
//======================================================================================================================
/**
 *   Implement this callback to inflate your layout into the container in the Activity.
 *   Use the inflater parameter in your implementation.
 *   You must return the root View in the fragment's layout from this callback.
 *
 * @param inflater the layout inflater
 * @param container the parent container to attach the view to
 *
 * @return returns the View associated with your fragment's layout
 */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
     {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.settings_tab_view, container, false);

        // onClick below dispatches by view id, including unitNameBtn, notesBtn, manualBtn and
        // versionTitle, which have no fields here.
        addClickListeners( view, R.id.settings_tab_view );

        connectionText          = view.findViewById(R.id.connectText);
        versionTitle            = view.findViewById(R.id.versionTitle);
        connectBtn              = view.findViewById(R.id.connectBtn);
        readFaultsBtn           = view.findViewById(R.id.readFaultsBtn);
        statusBtn               = view.findViewById(R.id.statusBtn);
        smartRelayBtn           = view.findViewById(R.id.smartRelayBtn);
        rebootBtn               = view.findViewById(R.id.rebootBtn);
        setClockBtn             = view.findViewById(R.id.setClockBtn);
        testTransmissionBtn     = view.findViewById(R.id.testTransmissionBtn);
        setPairingCodeBtn       = view.findViewById(R.id.setPairingCodeBtn);

        //Add the version number to the layout
        versionTitle.setText(String.format(Locale.ENGLISH, "v%s", "1.1.4"));
        // Clears the title's background, so it reads as plain text even though it reacts to
        // clicks.
        versionTitle.setBackgroundDrawable(null);



        return view;

    }

    /**
     * This method is called when any of the buttons of the SettingsView are pressed
     * @param view The view of the button (or object) that is pressed
     */
    @Override
    public void onClick(View view) {
        // Every button in this layout comes through this one handler, which picks the action by
        // view id.
        int id = view.getId();

        switch(id){
            case R.id.connectBtn:
                Log.d(TAG, "connectBtn clicked");
                // Without a bound service, nothing can be done, so the click returns before the UI
                // refresh at the end.
                if(mBTService != null)
                    Log.d(TAG, "mBTService = " + mBTService.toString());

                else {
                    Log.d(TAG, "mBTService = null");
                    return;
                }

                // A missing or disabled adapter starts the system enable prompt (request code 1)
                // and returns. The user has to press Connect again after Bluetooth is turned on.
                if(mBTService.mBluetoothAdapter == null || !mBTService.mBluetoothAdapter.isEnabled()){
                    Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                    return;
                }
                else{
                    //bluetooth is on -- do stuff
                    if (getContext() == null || (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {

                        // A denied fine-location permission is sent to the host TabView's
                        // CheckLocation and stops the click here. The host must be a TabView for
                        // this cast to work.
                        if(getActivity() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_DENIED){
                            //Permission is not granted
                            ((TabView)getActivity()).CheckLocation();
                            return;
                        }

                        // The host's hasPermissions check must also pass; if it fails, the click
                        // ends without changing the status.
                        if(getActivity() != null &&
                                !((TabView)getActivity()).hasPermissions())
                            return;

                            // The action depends on the status code: 0 starts a scan, 1 or 3
                            // cancels, and 2 disconnects.
                            switch (mBTService.getStatus()) {
                                // Starting a scan sets up the later ACTION_SCAN_COMPLETE broadcast
                                // handled in onGattUpdate.
                                case 0: //Disconnected
                                    //Start scanning for devices
                                    mBTService.startScanning(4);
                                    break;

                                // Pressing the button while scanning cancels the scan.
                                case 1: //Scanning
                                // The rebooted state is cleared to 0 first, then the scan is
                                // stopped and the link is dropped, so the button returns to its
                                // disconnected label.
                                case 3: //Rebooted
                                    //Leave the rebooted state, then stop scanning and disconnect
                                    if (mBTService.getStatus() == 3)
                                        mBTService.setStatus(0);
                                    mBTService.stopScanning();
                                    mBTService.manualDisconnect(true);
                                    break;

                                // The busy screen is kept for up to 60 units, and the
                                // ACTION_GATT_DISCONNECTED broadcast clears it in onGattUpdate.
                                case 2: //Connected
                                    mBTService.manualDisconnect();
                                    BusyScreen.update("Disconnecting... this can take up to a minute.", 60);
                                    break;

                                // Any status outside 0 to 3 is only logged.
                                default:
                                    Log.e(TAG, "Unknown BTService state for connect button, " + mBTService.getStatus());
                            }
                            //END SWITCH

                        }
                        //END IF FEATURE ENABLED
                        else {
                            //unsupported bluetooth
                            okayScreen.start(getString(R.string.noBleTitle), getString(R.string.noBleMsg));
                            // Returns without the UI refresh, because nothing changed.
                            return;
                        }
                    //END ELSE BLE adapter is ready to go

                }
                //END CONNECT BUTTON
                break;

            // The busy screen covers the wait. The reply arrives as ACTION_MBP_NEW_FAULTS, and
            // onMbpUpdate then opens showNewFaultsDialog.
            case R.id.readFaultsBtn:
                Log.d(TAG, "readFaultsBtn clicked");
                BusyScreen.start("Getting unit faults...", 30);
                mBTService.mMbp.GetFaults();
                break;

            // mActiveDialog is set before the dialog is shown, so a state save at any point after
            // this restores the unit-name dialog.
            case R.id.unitNameBtn:
                Log.d(TAG, "unitNameBtn clicked");
                mActiveDialog = "unitName";
                showUnitName();
                break;

            // Same pattern as the unit name: the tag is recorded, then the text dialog opens.
            case R.id.notesBtn:
                Log.d(TAG, "notesBtn clicked");
                mActiveDialog = "notes";
                showNotes();
                break;

            // The reply arrives as ACTION_MBP_NEW_SMART_RELAY_INFO and leads to
            // showSmartRelayInfo.
            case R.id.smartRelayBtn:
                Log.d(TAG, "smartRelayBtn clicked");
                BusyScreen.start("Getting smart relay information", 30);
                mBTService.mMbp.SendWaitGenericTask(MBP_STRUCTS.MBP_GETSMARTRELAYINFO);
                break;

            // The third argument tags the question so the answer can be matched to it. This class
            // does not act on the answer itself.
            case R.id.rebootBtn:
                Log.d(TAG, "rebootBtn clicked");
                showYesNoDialog("Are you sure you want to reboot the uGI1?", "Reboot", "rebootBtn", null);
                break;

            // The confirmation is tagged "setClock" and carries no extra data.
            case R.id.setClockBtn:
                Log.d(TAG, "setClockBtn clicked");
                showYesNoDialog("Are you sure you want to set the Real Time Clock of the uGI1?", "Set Clock", "setClock", null);
                break;

            // Available whether or not a device is connected; updateUI never disables it.
            case R.id.manualBtn:
                showManual();
                break;

            // The reply arrives as ACTION_MBP_NEW_DETAILED_STATUS and leads to showDetailedStatus.
            case R.id.statusBtn:
                Log.d(TAG, "statusBtn clicked");
                BusyScreen.update("Getting detailed status...", 30);
                mBTService.mMbp.GetDetailedStatus();
                break;


            // This button is only visible for units with a non-zero radio type; see updateUI.
            case R.id.testTransmissionBtn:
                Log.d(TAG, "testTransmissionBtn clicked");
                showYesNoDialog("Are you sure you want to send a test transmission?", "Test Transmission", "testTransmissionBtn", null);
                break;

            // The title is a toggle. If it reads "v1.1.4" it becomes "Build 1010417"; any other
            // text switches it back.
            case R.id.versionTitle:
                // This literal must match the one written in onCreateView, or the first click
                // would show the version instead of the build.
                if(versionTitle.getText().equals( String.format(Locale.ENGLISH, "v%s", "1.1.4"))) {
                    versionTitle.setText( String.format(Locale.ENGLISH, "Build %s", 1010417));
                }
                else{
                    versionTitle.setText(   String.format(Locale.ENGLISH, "v%s", "1.1.4"));
                }
                break;

            // Opens the text dialog. Confirmation and parsing happen in its callbacks.
            case R.id.setPairingCodeBtn:
                showSetPairingCode();
                break;

            // Ids without a case are only logged, then the UI refresh still runs.
            default:
                Log.i( TAG, "No code is implemented for this button yet");
        }

        // Refreshes after each handled click. The early returns in the connect case skip this
        // refresh.
        updateUI();
    }

    private void showManual(){
        // A detached fragment has no activity or fragment manager, so nothing is shown.
        if(getActivity() == null) return;

        DialogFragment newFragment = ManualViewer.newInstance();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Any existing "manual" fragment is removed in the same transaction, so only one copy is
        // shown.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("manual");

        if (prev != null) {
            ft.remove(prev);
        }

        // Putting the transaction on the back stack lets the back button close the manual.
        ft.addToBackStack(null);

        // Create and show fragment
        newFragment.show(ft, "manual");
    }



    /**
     * Builds the detailed status dialog from the shared ugiStatus object. It fills the comms
     * section only for Iridium radios, then GPS, power and clock values, and shows the RTC in both
     * UTC and local time.
     */
    private void showDetailedStatus(){

        // A dialog needs a context, so a detached fragment skips it.
        if(getContext() == null) return;

        Dialog dialog = new Dialog(getContext());

        //Set the timezone to GMT
        MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The three formatters are shared statics. They stay set to GMT until the local-time
        // switch further down, which leaves them in the default zone when this method returns.
        MBP_STRUCTS.timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        MBP_STRUCTS.timeZoneFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // setting the custom layout
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The platform requires requestWindowFeature to be called before setContentView.
        dialog.setContentView(R.layout.detailed_status_view);


        //UNIT AND BATTERY INFORMATION
        String valueStr = Integer.toString(ugiStatus.serialNumber);
        ((TextView)dialog.findViewById(R.id.serialValue)).setText(valueStr);

        // Versions are stored as whole hundredths. For example, appVersion 214 prints as "2.14",
        // and bootVersion 105 prints as "1.05" because %02d pads the remainder 5 to two digits.
        valueStr = String.format(Locale.ENGLISH, "APP: %d.%02d, BOOT: %d.%02d, G%d", ugiStatus.appVersion/100, ugiStatus.appVersion%100, ugiStatus.bootVersion/100, ugiStatus.bootVersion%100, ugiStatus.hardwareGen);
        ((TextView)dialog.findViewById(R.id.firmwareValue)).setText(valueStr);

        // Raw run time in seconds, with no conversion.
        valueStr = ugiStatus.runTimeSeconds + "s";
        ((TextView) dialog.findViewById(R.id.runTimeValue)).setText(valueStr);

        // Reused for each formatted value below.
        String tempStr;

        // The comms panel and all radio statistics apply only to the Iridium radio type; other
        // radios hide it.
        if(ugiStatus.radioType == MBP_STRUCTS.RADIOTYPE_IRIDIUM) {
            //Iridium Information
            dialog.findViewById(R.id.comms).setVisibility(View.VISIBLE);

            // While the radio is powered, the live reading is used; otherwise the last reading
            // stored before power-off is used.
            byte rssi = 0;

            if( ugiStatus.radioInfo.radioPowered != 0)
                rssi = ugiStatus.radioInfo.rssi;
            else
                rssi = ugiStatus.radioInfo.lastRSSI;

            //Clamp the rssi
            if(rssi > 31) rssi = 0;

            // Converted to float so the scaling below is not done in integer arithmetic.
            float rssiF = rssi;

            // Signal strength maps linearly from 0..31 to 0..100 percent. For example, rssi 31
            // gives 100 and rssi 15 gives 48, because integer truncation turns 48.39 into 48.
            int percent = (int)((100 * rssiF) / 31);
            // Defensive cap; after the clamp above, 31 already maps to exactly 100.
            if(percent > 100) percent = 100;
            // Signal strength is also mapped to dBm from -117 at 0 up to -107 at 31. For example,
            // rssi 15 gives 4.84 - 117 = -112.16, which truncates toward zero to -112.
            int dBm = (int)((10.0f/31.0f) * rssiF - 117.0f);

            // A registration value above 5 is reset to 0 in the shared ugiStatus itself, so the
            // change persists after the dialog closes.
            if(ugiStatus.radioInfo.registration > 5){
                ugiStatus.radioInfo.registration = 0;

            }

            //Tx status information
            StringBuilder strBuilder = new StringBuilder();
            // Labels and counts are built as two parallel columns, one line per entry, so each
            // count sits beside its label.
            StringBuilder resultBuilder = new StringBuilder();
            // Walks result codes 0 to 65 and lists only codes with a non-zero count. For example,
            // counts of 2 at code 3 and 5 at code 12 give labels "Tx result[03]:" and "Tx
            // result[12]:" beside "2" and "5".
            for( int i=0; i<66; i++){
                if(ugiStatus.radioInfo.txResultCodeCount[i] != 0){
                    // A line break goes before every entry except the first, so neither column
                    // ends with a blank line.
                    if(!strBuilder.toString().equals("")) strBuilder.append("\r\n");
                    if(!resultBuilder.toString().equals("")) resultBuilder.append("\r\n");
                    strBuilder.append(String.format(Locale.ENGLISH, "Tx result[%02d]:", i));
                    resultBuilder.append(String.format(Locale.ENGLISH, "%d", ugiStatus.radioInfo.txResultCodeCount[i]));
                }
            }

            ((TextView)dialog.findViewById(R.id.radioTypeValue)).setText("Iridium Satellite");
            // Power state, and whether the RSSI shown is live or last-known, both come from the
            // same radioPowered flag.
            tempStr = (ugiStatus.radioInfo.radioPowered != 0) ? "On" : "Off";
            ((TextView)dialog.findViewById(R.id.radioPowerValue)).setText(tempStr);

            tempStr = (ugiStatus.radioInfo.radioPowered != 0) ? "RSSI" : "Last RSSI";
            ((TextView)dialog.findViewById(R.id.rssiTitle)).setText(tempStr);
            // rssi 15, for example, is shown as "48%" followed by a tab and "-112dBm".
            tempStr = String.format(Locale.ENGLISH, "%d%%\t%ddBm", percent, dBm);
            ((TextView)dialog.findViewById(R.id.rssiValue)).setText(tempStr);

            tempStr = MBP_STRUCTS.toString(ugiStatus.radioInfo.imei);
            ((TextView)dialog.findViewById(R.id.imeiValue)).setText(tempStr);

            tempStr = MBP_STRUCTS.toString(ugiStatus.radioInfo.revision);
            ((TextView)dialog.findViewById(R.id.radioFirmwareValue)).setText(tempStr);

            // Milliseconds shown as seconds with three decimals; 12345 ms prints as "12.345s".
            tempStr = String.format(Locale.ENGLISH, "%.03fs", (float)ugiStatus.radioInfo.accumulatedOnTimeMilliseconds/1000.0);
            ((TextView)dialog.findViewById(R.id.radioOnTimeValue)).setText(tempStr);

            // The counters below are shown as plain decimal numbers.
            tempStr = String.format(Locale.ENGLISH, "%d", ugiStatus.radioInfo.radioInitFailureCount);
            ((TextView)dialog.findViewById(R.id.initFailuresValue)).setText(tempStr);

            tempStr = String.format(Locale.ENGLISH, "%d", ugiStatus.radioInfo.txExchangeFailures);
            ((TextView)dialog.findViewById(R.id.exchangeFailsValue)).setText(tempStr);

            tempStr = String.format(Locale.ENGLISH, "%d", ugiStatus.radioInfo.txMessagesSubmitted);
            ((TextView)dialog.findViewById(R.id.txSubmittedValue)).setText(tempStr);

            tempStr = String.format(Locale.ENGLISH, "%d", ugiStatus.radioInfo.txMessagesFailed);
            ((TextView)dialog.findViewById(R.id.txFailedValue)).setText(tempStr);

            tempStr = String.format(Locale.ENGLISH, "%d", ugiStatus.radioInfo.txMessageTries);
            ((TextView)dialog.findViewById(R.id.txTriesValue)).setText(tempStr);

            tempStr = String.format(Locale.ENGLISH, "%d", ugiStatus.radioInfo.rxMessagesReceived);
            ((TextView)dialog.findViewById(R.id.rxMessagesValue)).setText(tempStr);

            tempStr = ugiStatus.powerUpSent ? "Yes" : "No";
            ((TextView)dialog.findViewById(R.id.powerUpSentValue)).setText(tempStr);

            tempStr = ugiStatus.powerUpAckReceived ? "Yes" : "No";
            ((TextView)dialog.findViewById(R.id.powerUpAckRxValue)).setText(tempStr);

            // With no non-zero result code, both columns are hidden instead of showing empty rows.
            if(resultBuilder.length() == 0) {
                dialog.findViewById(R.id.txResultTitle).setVisibility(View.GONE);
                dialog.findViewById(R.id.txResultValue).setVisibility(View.GONE);
            }
            else {
                dialog.findViewById(R.id.txResultTitle).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.txResultValue).setVisibility(View.VISIBLE);
                // The joined label column goes into the title view, and the count column goes into
                // the value view.
                tempStr = strBuilder.toString();
                ((TextView)dialog.findViewById(R.id.txResultTitle)).setText(tempStr);
                tempStr = resultBuilder.toString();
                ((TextView)dialog.findViewById(R.id.txResultValue)).setText(tempStr);
            }

        }
        else{
            //Hide the comms tab
            dialog.findViewById(R.id.comms).setVisibility(View.GONE);
        }

        //GPS INFORMATION
        tempStr = String.format(Locale.ENGLISH, "%.5f ", ugiStatus.gpsData.latitude/10000000.0f);
        ((TextView)dialog.findViewById(R.id.latitudeValue)).setText(tempStr);

        // Coordinates are stored in ten-millionths of a degree. For example, 123456789 prints as
        // "12.34568".
        tempStr = String.format(Locale.ENGLISH, "%.5f ", ugiStatus.gpsData.longitude/10000000.0f);
        ((TextView)dialog.findViewById(R.id.longitudeValue)).setText(tempStr);

        // Altitude is stored in centimetres. 12345 prints as "123.45m", then two tabs and
        // "405.0ft", using 3.2808 feet per metre.
        tempStr = String.format(Locale.ENGLISH, "%.2fm\t\t%.1fft", ugiStatus.gpsData.altitude/100.0f, (float)(ugiStatus.gpsData.altitude/100.0f * 3.2808));
        ((TextView)dialog.findViewById(R.id.altitudeValue)).setText(tempStr);

        // Any non-zero flag counts as true.
        tempStr = (ugiStatus.gpsData.timeMarkValid != 0) ? "Yes" : "No";
        ((TextView)dialog.findViewById(R.id.timeValidValue)).setText(tempStr);
        // A position counts as valid only when both the hpod and solution flags are non-zero.
        tempStr = (ugiStatus.gpsData.hpodValid !=0 ) && (ugiStatus.gpsData.solValid !=0) ? "Yes" : "No";
        ((TextView)dialog.findViewById(R.id.positionValidValue)).setText(tempStr);

        // GPS UTC time is formatted while the shared formatters are still set to GMT.
        tempStr = MBP_STRUCTS.dateFormat.format(ugiStatus.utcTime.getTime()) + " "
                + MBP_STRUCTS.timeFormat.format(ugiStatus.utcTime.getTime()) + ", "
                + MBP_STRUCTS.timeZoneFormat.format(ugiStatus.utcTime.getTime());

        ((TextView)dialog.findViewById(R.id.utcTimeValue)).setText(tempStr);
        // Satellites used in the fix, followed by satellites tracked.
        tempStr = Integer.toString(ugiStatus.gpsData.satsInFix);
        ((TextView)dialog.findViewById(R.id.satsInFixValue)).setText(tempStr);
        tempStr = Integer.toString(ugiStatus.gpsData.satsTracked);
        ((TextView)dialog.findViewById(R.id.satsTrackedValue)).setText(tempStr);

        // Both satellite lists get the same " dB" suffix after decimal formatting.
        tempStr = MBP_STRUCTS.toDecString(ugiStatus.gpsData.svid);
        tempStr += " dB";
        ((TextView)dialog.findViewById(R.id.svidValue)).setText(tempStr);

        tempStr = MBP_STRUCTS.toDecString(ugiStatus.gpsData.snr);
        tempStr += " dB";
        ((TextView)dialog.findViewById(R.id.cNoValue)).setText(tempStr);

        //ENVIRONMENTAL INFORMATION

        tempStr = String.format(Locale.ENGLISH, "%3.1f V", ugiStatus.batVolts);
        ((TextView) dialog.findViewById(R.id.inputPotentialValue)).setText(tempStr);

        // The temperature text is formatted by MBP_STRUCTS.getTemperatureString and shown in the
        // view with id onTimeValue.
        tempStr = MBP_STRUCTS.getTemperatureString(ugiStatus.batTemp);
        ((TextView)dialog.findViewById(R.id.onTimeValue)).setText(tempStr);

        // Output voltage uses the same one-decimal volts format as the input.
        tempStr = String.format(Locale.ENGLISH, "%3.1f V", ugiStatus.vout);
        ((TextView) dialog.findViewById(R.id.voutPotentialValue)).setText(tempStr);

        // A separate calendar holds the unit's RTC, which is stored as seconds.
        Calendar rtcCalendar = Calendar.getInstance();
        // Seconds become milliseconds. The 1000L makes this long arithmetic, so large second
        // counts do not overflow int.
        rtcCalendar.setTimeInMillis(MBP_STRUCTS.unsigned(ugiStatus.rtcTime) * 1000L);

        tempStr = MBP_STRUCTS.dateFormat.format(rtcCalendar.getTime()) + " "
                + MBP_STRUCTS.timeFormat.format(rtcCalendar.getTime()) + ", "
                + MBP_STRUCTS.timeZoneFormat.format(rtcCalendar.getTime());

        ((TextView)dialog.findViewById(R.id.utcValue)).setText(tempStr);

        //Change the timezone to Local Time
        TimeZone timeZone = TimeZone.getDefault();
        // The formatters are now switched to the device zone, so the same RTC instant can be shown
        // again in local time.
        MBP_STRUCTS.dateFormat.setTimeZone(timeZone);
        MBP_STRUCTS.timeFormat.setTimeZone(timeZone);
        MBP_STRUCTS.timeZoneFormat.setTimeZone(timeZone);

        // Both the calendar and the formatters change zone, and the time is set again before
        // formatting.
        rtcCalendar.setTimeZone(timeZone);
        rtcCalendar.setTimeInMillis(MBP_STRUCTS.unsigned(ugiStatus.rtcTime) * 1000L);

        // The same instant as the UTC line above, rendered in the local zone.
        tempStr = MBP_STRUCTS.dateFormat.format(rtcCalendar.getTime()) + " "
                + MBP_STRUCTS.timeFormat.format(rtcCalendar.getTime()) + ", "
                + MBP_STRUCTS.timeZoneFormat.format(rtcCalendar.getTime());

        ((TextView)dialog.findViewById(R.id.localTimeValue)).setText(tempStr);

        // A zero fault mask shows "No faults" instead of an empty string.
        tempStr = (ugiStatus.currentFaults != 0) ? ugiStatus.getUgiFaultsString(): "No faults";
        ((TextView)dialog.findViewById(R.id.faultsValue)).setText(tempStr);

        //Close the dialog box
        dialog.findViewById(R.id.closeButton).setOnClickListener( view -> {
            // Closing clears mActiveDialog, so onBtServiceConnected does not reopen this dialog.
            dialog.dismiss();
            mActiveDialog = "";
        });

        // The shared dismiss listener from the base class handles dismissal by any other route.
        dialog.setOnDismissListener(mOnDismissListener);
        // Each call builds a new Dialog; nothing here closes an earlier one.
        dialog.show();

        // Set after show, so a later state save restores this dialog.
        mActiveDialog = "detailedStatus";
    }



/**
* This method shows a dialog box with the uGI1 and smart relay faults
 */
    public void showNewFaultsDialog(){

        // No context means no dialog; the reply is dropped.
        if(getContext() == null) return;

        Dialog dialog = new Dialog(getContext());

        // setting the custom layout
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the generic text-box layout, with a second title and field for the smart relay.
        dialog.setContentView(R.layout.textbox);

        ((TextView)dialog.findViewById(R.id.textboxTitle)).setText(R.string.ugi1_faults);

        // An empty uGI1 fault string is replaced by the "no faults found" text.
        String temp = ugiStatus.getUgiFaultsString();
        if(temp.equals(""))
            temp = getString(R.string.no_faults_found);

        ((TextView)dialog.findViewById(R.id.editText)).setText(temp);
        ((TextView)dialog.findViewById(R.id.editText)).setKeyListener(null);

        ((TextView)dialog.findViewById(R.id.textboxTitle2)).setText(R.string.srl1_faults);
        // The second title and field are made visible here, because only this dialog uses them.
        dialog.findViewById(R.id.textboxTitle2).setVisibility(View.VISIBLE);

        // The smart relay faults get the same empty-string fallback.
        temp = ugiStatus.getSrlFaultString();
        if(temp.equals(""))
            temp = getString(R.string.no_faults_found);

        dialog.findViewById(R.id.editText2).setVisibility(View.VISIBLE);
        ((TextView)dialog.findViewById(R.id.editText2)).setText(temp);
        ((TextView)dialog.findViewById(R.id.editText2)).setKeyListener(null);

        // There is nothing to save, so the save button is hidden and the close button is
        // relabelled.
        Button btnSaveAndClose = dialog.findViewById(R.id.saveAndCloseButton);
        Button btnClose = dialog.findViewById(R.id.closeButton);
        btnSaveAndClose.setVisibility(View.GONE);
        btnClose.setText(R.string.close);

        //Close the dialog box
        dialog.findViewById(R.id.closeButton).setOnClickListener( view -> {
            // Closing clears the active-dialog tag the same way the other detail dialogs do.
            dialog.dismiss();
            mActiveDialog = "";
        });

        // Dismissal by back-press or by touching outside also goes through the shared listener.
        dialog.setOnDismissListener(mOnDismissListener);
        dialog.show();

    }

    //This dialog changes the name of the uGI1 (ONLY!)
    private void showUnitName(){
        // Seeds the editor with the current unit name. On save, a confirmation follows, and it
        // warns of a reboot only while a device is connected.
        showTextDialog("Unit Name", ugiStatus.paramData.unitNameStr, 31, 1, mOnDismissListener,
        (str) -> {
            //if the device is connected, we want to let the user know we're going to reboot it
            if(mBTService.isConnected())
                showYesNoDialog("Are you sure you want to save this unit name? This will reboot the uGI1.", "Save Unit Name", "unitName", str);
            else
                showYesNoDialog("Are you sure you want to save this unit name?", "Save Unit Name", "unitName", str);
        });

        // Recorded so the editor can be reopened after recreation, through onBtServiceConnected.
        mActiveDialog = "unitName";
    }

/**
 * This method shows the save note dialog box
 */
    private void showNotes() {
        // The reboot warning is added to the confirmation only while connected; otherwise both
        // branches are the same.
        if(mBTService.isConnected())
            showTextDialog("Notes", ugiStatus.paramData.notesStr, 255, 1, mOnDismissListener,
                    (str) -> showYesNoDialog("Are you sure you want to save this note? This will reboot the uGI1.", "Save Notes","notes", str));
        else
            showTextDialog("Notes", ugiStatus.paramData.notesStr, 255, 1, mOnDismissListener,
                    (str) -> showYesNoDialog("Are you sure you want to save this note?", "Save Notes","notes", str));
        // Recorded so onBtServiceConnected can reopen the notes editor.
        mActiveDialog = "notes";
    }

    /**
     * Uses the multi-field text dialog with one prompt and one value. Its callbacks clean up each
     * edit, then ask for confirmation before the new code is sent.
     */
    private void showSetPairingCode(){

        // The multi-field form of showTextDialog takes arrays, so single-element arrays are used
        // here.
        String[] title = new String[1];
        String[] pairingCode = new String[1];

        title[0] = "Please enter a new uGI1 Pairing code.\n(6 characters required, default = 123456)";
        // Codes are zero-padded to six digits, so 1234 shows as "001234".
        pairingCode[0] = String.format(Locale.ENGLISH, "%06d", ugiStatus.paramData.bluetoothPairingCode);

        // The length of the current code string is passed in this call, which is 6 for any stored
        // code from 0 to 999999.
        showTextDialog("Set Pairing Code", title, pairingCode, pairingCode[0].length(), mOnDismissListener, new TextDialogInterface() {
            @Override
            public void close() {
                // Cancelling the dialog only refreshes the buttons.
                updateUI();
            }

            @Override
            public boolean saveAndClose(String[] str) {
                // If the entry cannot be parsed, the default 123456 is proposed instead.
                int code = 123456;

                try {
                    code = Integer.parseInt(str[0]);
                }
                catch(NumberFormatException e){
                    // This logs the fallback value held in code, not the text that failed to
                    // parse.
                    Log.w(TAG, "Unable to parse pairing code " + code + " to an int");
                }

                // Shown zero-padded, for example "Are you sure you want to set the uGI1 Pairing
                // code to 001234?".
                String question = "Are you sure you want to set the uGI1 Pairing code to " + String.format(Locale.ENGLISH,"%06d?", code);
                // The code is passed as a plain decimal string without padding, for example
                // "1234", under the "setPairingCode" tag.
                showYesNoDialog(question, "Set Pairing Code", "setPairingCode", String.valueOf(code));
                // The confirmation takes over here; this callback does no saving itself.
                return false;
            }

            // Called with the edited text for field pos. Text that is not a number becomes the
            // stored code. A negative value becomes "0". A value above 999999 keeps its last six
            // digits, so 1234567 gives "234567". Anything else is returned unchanged, so "0012"
            // stays "0012".
            @Override public String sanitizeData(String str, int pos) {
                Integer code = 0;

                try {
                    code = Integer.parseInt(str);
                }
                catch(NumberFormatException e){
                    return String.format(Locale.ENGLISH, "%06d", ugiStatus.paramData.bluetoothPairingCode);   //return the current pairing code
                }

                // Any negative number is replaced outright with "0".
                if(code < 0) return "0";
                else if(code > 999999)
                    return Integer.toString(code % 1000000);

                // In-range input is returned exactly as typed, not re-padded.
                return str;
            }
        });
    }

    /**
     * This method shows the smart relay information menu
     */
    private void showSmartRelayInfo(){
        // Without a context, no dialog is built.
        if(getContext() == null)
            return;

        // If the present flag is clear, a message is shown instead of the info dialog.
        if( (ugiStatus.smartRelayStatus.flags & MBP_STRUCTS.SMARTRELAY_STATUS_FLAG_PRESENT) == 0){    //Relay isn't present
            okayScreen.start( getResources().getString(R.string.smartRelayMissingTitle),
                    getResources().getString(R.string.smartRelayMissingMsg));
            return;
        }

        // Only the date formatter is set to the device zone, because it is the only one used here,
        // for the calibration date.
        MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getDefault());

        // Fields are read from smartRelayParams and smartRelayStatus, as filled by the last smart
        // relay reply.
        Dialog dialog = new Dialog(getContext());

        // setting the custom layout
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.smart_relay_info);

        // The close button is fetched once here and wired up at the end.
        Button closeBtn = dialog.findViewById(R.id.closeButton);

        ((TextView)dialog.findViewById(R.id.profileNumberValue)).setText(String.format(Locale.ENGLISH, "%d", ugiStatus.smartRelayParams.serialNum));
        ((TextView)dialog.findViewById(R.id.relayTypeValue)).setText((ugiStatus.smartRelayParams.relayType == 0) ? "SRL1" :
                                                                        (ugiStatus.smartRelayParams.relayType == 1) ? "SRL2" :
                                                                                                                      "Unknown");
        ((TextView)dialog.findViewById(R.id.dwellCloseValue)).setText(String.format(Locale.ENGLISH, "%d ms", ugiStatus.smartRelayParams.closeDwellMs));
        ((TextView)dialog.findViewById(R.id.dwellOpenValue)).setText(String.format(Locale.ENGLISH, "%d ms", ugiStatus.smartRelayParams.openDwellMs));
        ((TextView)dialog.findViewById(R.id.normallyClosedValue)).setText(((ugiStatus.smartRelayParams.flags & 0x01) == 0) ? "NO" : "YES");
        ((TextView)dialog.findViewById(R.id.acSyncValue)).setText((( ugiStatus.smartRelayParams.flags & 0x02) == 0) ? "No" : "YES");
        ((TextView)dialog.findViewById(R.id.coilValue)).setText(((ugiStatus.smartRelayParams.flags & 0x04) == 0) ? "6V" : "12V");

        ((TextView)dialog.findViewById(R.id.rmsOnCurrentValue)).setText(String.format(Locale.ENGLISH, "%.3f A", ugiStatus.smartRelayStatus.rmsOnCurrentuA/1000000.0f));
        ((TextView)dialog.findViewById(R.id.rmsOffCurrentValue)).setText(String.format(Locale.ENGLISH, "%.3f A", ugiStatus.smartRelayStatus.rmsOffCurrentuA/1000000.0f));
        ((TextView)dialog.findViewById(R.id.onTimeValue)).setText( MBP_STRUCTS.getTemperatureString(ugiStatus.smartRelayStatus.temperaturemC/1000.0f));

        // A calibration date of 0 means none is recorded; otherwise seconds are converted to
        // milliseconds for formatting.
        if(ugiStatus.smartRelayParams.calDate != 0)
            ((TextView)dialog.findViewById(R.id.calibrationValue)).setText(MBP_STRUCTS.dateFormat.format(MBP_STRUCTS.unsigned(ugiStatus.smartRelayParams.calDate) * 1000L));
        else
            ((TextView)dialog.findViewById(R.id.calibrationValue)).setText(R.string.NoCalibrationDate);


        // A non-zero fault mask shows the fault text; zero hides the value and relabels the
        // heading.
        if( ugiStatus.smartRelayStatus.faultFlags != 0 ){
            //We have faults!
            ((TextView)dialog.findViewById(R.id.faultsValue)).setText(ugiStatus.getSrlFaultString());
            dialog.findViewById(R.id.faultsValue).setVisibility(View.VISIBLE);
            ((TextView)dialog.findViewById(R.id.faultsLabel)).setText(R.string.faults);
        }
        else {
            //No faults
            dialog.findViewById(R.id.faultsValue).setVisibility(View.GONE);
            ((TextView)dialog.findViewById(R.id.faultsLabel)).setText(R.string.no_faults);
        }

        // Back-press and outside-touch dismissal go through the shared listener.
        dialog.setOnDismissListener(mOnDismissListener);
        // Closing from the button also clears the active-dialog tag.
        closeBtn.setOnClickListener( view -> { dialog.dismiss();    mActiveDialog = ""; });
        dialog.show();
        // Set after show, so recreation reopens the relay info.
        mActiveDialog = "smartRelayInfo";
    }

    /**
     * A bound service is needed before the dialogs can be rebuilt, so reopening the dialog saved
     * in mActiveDialog waits until this callback.
     */
    @Override public void onBtServiceConnected(BTService srv){
        // The base class handles the new service first, so the dialog builders below find it in
        // place.
        super.onBtServiceConnected(srv);

        // An empty tag means no dialog was open. Tags without a case below are ignored.
        if(!mActiveDialog.isEmpty()){
            //There is a dialog that we should show

            switch(mActiveDialog){
                case "detailedStatus":
                    showDetailedStatus();
                    break;

                case "newFaults":
                    showNewFaultsDialog();
                    break;

                case "smartRelayInfo":
                    showSmartRelayInfo();
                    break;

                case "unitName":
                    showUnitName();
                    break;

                case "notes":
                    showNotes();
                    break;
            }

        }


    }

    /**
     * This method handles some updates specific to this view.
     */
    @Override public void updateUI(){

        // Without a service there is no status to show, so the buttons are left unchanged.
        if(mBTService == null) return;

        //update the connect button
        updateConnectButton();

        // Each request button is enabled only while a device is connected.
        statusBtn.setEnabled( mBTService.isConnected() );
        readFaultsBtn.setEnabled( mBTService.isConnected() );
        smartRelayBtn.setEnabled( mBTService.isConnected() );
        setClockBtn.setEnabled( mBTService.isConnected() );
        rebootBtn.setEnabled( mBTService.isConnected() );
        // Test transmission is shown only for a non-zero radio type with an active connection;
        // otherwise it is removed from the layout.
        testTransmissionBtn.setVisibility(((ugiStatus.radioType != 0) && mBTService.isConnected()) ? View.VISIBLE : View.GONE);
        setPairingCodeBtn.setEnabled(mBTService.isConnected());

    }


    /**
     * This method is used to update the connect button UI elements, when the Bluetooth service
     * CHANGES!
     */
    public void updateConnectButton(){

        // Labels are left as they are until a service is bound.
        if(mBTService == null) return;

        // Status codes are 0 disconnected, 1 scanning, 2 connected and 3 rebooted; any other value
        // leaves the labels unchanged.
        switch (mBTService.getStatus()) {
            case 0: //Disconnected
                connectionText.setText(R.string.disconnectedText);
                connectBtn.setText(R.string.disconnectedBtn);
                break;

            case 1: //Scanning
                connectionText.setText(R.string.scanningText);
                connectBtn.setText(R.string.scanningBtn);
                break;

            case 2: //Connected
                // The connected label adds the device name after the "connected" text.
                connectionText.setText(String.format("%s %s", getText(R.string.connectedText), mBTService.mDeviceName));
                connectBtn.setText(R.string.connectedBtn);

                break;

            case 3: //Rebooted
                connectionText.setText(R.string.rebootedText);
                connectBtn.setText(R.string.rebootedBtn);

                break;

            default:
                break;
        }

    }

}
