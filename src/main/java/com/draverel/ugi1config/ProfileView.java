/*
 * Shows and edits one scheduler profile of the parameter block held by the Bluetooth service, plus
 * a few device-wide settings, and starts reads, writes, saves, loads and emails of the whole
 * configuration. Every handler edits the live schedule at index shownProfile in
 * mBTService.mMbp.mUgiStatus.paramData and then calls updateUI, which rebuilds all widgets from
 * that data. Start and stop times pass through two Calendars: updateDateTime fills them from the
 * schedule, the pickers change them, and dateTimeChecks writes them back before the next redraw.
 * Text fields are edited only through a dialog opened on focus, and its result passes through
 * textChangedAction for clamping. File results come back through the
 * ConfigurationCallbackInterface methods once this fragment is set as the Configurations delegate.
 */
package com.draverel.ugi1config;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import static com.draverel.ugi1config.MBP_STRUCTS.abs;
import static com.draverel.ugi1config.MBP_STRUCTS.unsigned;
import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * Fragment for the profile page
 */

public class ProfileView extends TabContainer implements ConfigurationCallbackInterface {
  private final static String TAG = "TabView";
  private TextView mProfileTitleTextView;
  private Button mReadConfigBtn;
  private Button mWriteConfigBtn;
  private Button mSaveLoadEmailBtn;
  private Spinner mModeSpinner;
  private ToggleButton mSunBtn;
  private ToggleButton mMonBtn;
  private ToggleButton mTuesBtn;
  private ToggleButton mWedBtn;
  private ToggleButton mThursBtn;
  private ToggleButton mFriBtn;
  private ToggleButton mSatBtn;
  private TextView mProfileTextView;
  private EditText mTzHH;
  private EditText mTzMM;
  private EditText mOnTime;
  private EditText mOffTime;
  private EditText mUtcOffset;
  private Switch mNoGps;
  private Switch mOnFirst;
  private Switch mActiveProfile;
  /**
   * Hold the shown profile's start and stop instants in the profile's own offset. They are created
   * on the first updateDateTime call and reset from the schedule on every later call, so edits to
   * them last only once dateTimeChecks copies them back.
   */
  private Calendar mStartDateTime;
  private Calendar mStopDateTime;
  private SwitchCompat mEnableTransceiver;
  private SwitchCompat mEnableEventRecorder;
  private EditText mSmartRelayThreshold;
  private RadioGroup mRelayOptions;
  private Switch mNormallyClosed;
  private Switch mAcSync;
  private Switch mCoil;
  private EditText mDwellClose;
  private EditText mDwellOpen;

  /**
   * Index of the profile being shown and edited. The step buttons keep it within 0 to 9, wrapping
   * at either end, and every handler reads the schedule at this index.
   */
  int shownProfile;

  /**
   * The framework recreates fragments through a public no-argument constructor, so this one takes
   * no arguments and sets no state.
   */
  public ProfileView() {
    Log.d(TAG, "New Profile View");
  }

  public static ProfileView newInstance() {
    return new ProfileView();
  }

  @Override
  public void onMbpUpdate(Context context, Intent intent) {
    Log.w(TAG, "ProfileView");
    final String action = intent.getAction();
    if (action == null) {
      return;
    }
    switch (action) {
      case MBP_STRUCTS.ACTION_MBP_READ_PARAMDATA:
        BusyScreen.stop();
        updateUI();
        break;

      case MBP_STRUCTS.ACTION_MBP_WRITE_PARAMDATA:
        BusyScreen.stop();
        break;

      default:
        // Other actions are ignored
        break;
    }
  }

  /**
   * Maps each editable field to the heading shown on its entry dialog. Any view that is not an
   * EditText, or is not one of the eight known fields, gets an empty title.
   */
  private String getTitle(View v) {
    String title = "";
    if (!(v instanceof EditText)) {
      return title;
    }

    if (v == mTzHH) {
      title = "Timezone Hours";
    } else if (v == mTzMM) {
      title = "Timezone Minutes";
    } else if (v == mOnTime) {
      title = "On Time (ms)";
    } else if (v == mOffTime) {
      title = "Off Time (ms)";
    } else if (v == mUtcOffset) {
      title = "UTC Offset (ms)";
    } else if (v == mSmartRelayThreshold) {
      title = "Smart Relay Threshold (A)";
    } else if (v == mDwellClose) {
      title = "Dwell Close (ms)";
    } else if (v == mDwellOpen) {
      title = "Dwell Open (ms)";
    }
    return title;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.profile_tab_view, container, false);
    addClickListeners(view, R.id.profile_tab_view);

    mProfileTitleTextView = view.findViewById(R.id.profileTitle);
    mReadConfigBtn = view.findViewById(R.id.readConfigBtn);
    mWriteConfigBtn = view.findViewById(R.id.writeConfigBtn);
    mSaveLoadEmailBtn = view.findViewById(R.id.saveLoadEmailFromFileBtn);
    mActiveProfile = view.findViewById(R.id.activeProfileSwitch);
    mModeSpinner = view.findViewById(R.id.modeSpinner);
    mSunBtn = view.findViewById(R.id.sunBtn);
    mMonBtn = view.findViewById(R.id.monBtn);
    mTuesBtn = view.findViewById(R.id.tuesBtn);
    mWedBtn = view.findViewById(R.id.wedBtn);
    mThursBtn = view.findViewById(R.id.thursBtn);
    mFriBtn = view.findViewById(R.id.friBtn);
    mSatBtn = view.findViewById(R.id.satBtn);
    mProfileTextView = view.findViewById(R.id.profileText);
    mTzHH = view.findViewById(R.id.tzHHEditText);
    mTzMM = view.findViewById(R.id.tzMMEditText);
    mOnTime = view.findViewById(R.id.onTimeEditText);
    mOffTime = view.findViewById(R.id.offTimeEditText);
    mOnFirst = view.findViewById(R.id.onFirstSwitch);
    mUtcOffset = view.findViewById(R.id.utcOffsetEditText);
    mNoGps = view.findViewById(R.id.noGpsSwitch);
    mEnableTransceiver = view.findViewById(R.id.enableTransceiverSwitch);
    mEnableEventRecorder = view.findViewById(R.id.eventRecorderEnabledSwitch);
    mSmartRelayThreshold = view.findViewById(R.id.smartRelayEditText);
    mRelayOptions = view.findViewById(R.id.relayOptionsRadioGroup);
    mNormallyClosed = view.findViewById(R.id.normallyClosedSwitch);
    mAcSync = view.findViewById(R.id.acSyncSwitch);
    mCoil = view.findViewById(R.id.coilSwitch);
    mDwellClose = view.findViewById(R.id.dwellCloseEditText);
    mDwellOpen = view.findViewById(R.id.dwellOpenEditText);

    // The spinner position is stored directly as the schedule's mode, so the order of the spinner
    // items must match the mode codes that updateUI selects with setSelection.
    mModeSpinner.setOnItemSelectedListener(modeListener);

    // Every field gets the same do-nothing editor listener; the focus listener below is what opens
    // the entry dialog.
    mTzHH.setOnEditorActionListener(actionListener);
    mTzMM.setOnEditorActionListener(actionListener);
    mSmartRelayThreshold.setOnEditorActionListener(actionListener);
    mOnTime.setOnEditorActionListener(actionListener);
    mOffTime.setOnEditorActionListener(actionListener);
    mUtcOffset.setOnEditorActionListener(actionListener);
    mDwellClose.setOnEditorActionListener(actionListener);
    mDwellOpen.setOnEditorActionListener(actionListener);
    mTzHH.setOnFocusChangeListener(focusListener);
    mTzMM.setOnFocusChangeListener(focusListener);
    mSmartRelayThreshold.setOnFocusChangeListener(focusListener);
    mOnTime.setOnFocusChangeListener(focusListener);
    mOffTime.setOnFocusChangeListener(focusListener);
    mUtcOffset.setOnFocusChangeListener(focusListener);
    mDwellClose.setOnFocusChangeListener(focusListener);
    mDwellOpen.setOnFocusChangeListener(focusListener);
    // Keeps the soft keyboard hidden when the window is shown, because values are typed into the
    // dialog that the focus listener opens.
    if (getActivity() != null) {
      getActivity().getWindow().setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    return view;
  }

  /**
   * After any entry dialog closes, focus moves to the content container. The field that opened the
   * dialog loses focus, so a later tap on it gains focus again and reopens the dialog. Nothing
   * happens once the fragment is detached.
   */
  DialogInterface.OnDismissListener mOnDismissListener = (dialog) -> {
    if (getActivity() == null) {
      return;
    }
    getActivity().findViewById(R.id.profile_content).requestFocus();
  };

  /**
   * Returning false leaves the editor action unconsumed, so the keyboard's default handling still
   * runs.
   */
  TextView.OnEditorActionListener actionListener = (v, actionId, event) -> false; // dont do anything here, only when it loses focus

  /**
   * Show a text entry dialog
   */
  View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
    // Only a field gaining focus opens the dialog. Losing focus, which happens whenever focus is
    // parked on the content container, must not reopen it.
    if (!hasFocus || !(v instanceof EditText)) {
      return;
    }
    final EditText ev = (EditText) v;
    String title = getTitle(v);

    // The dialog starts from the field's current text and cursor position. Its result goes through
    // textChangedAction, which does the clamping and conversion and then has updateUI refill the
    // field from the stored value.
    showTextDialog(title, ev.getText().toString(),
        6,
        2,
        ev.getSelectionEnd(), mOnDismissListener,text -> {
      textChangedAction(v, text);
      if (getActivity() != null){
        getActivity().findViewById(R.id.profile_content).requestFocus();
      }
    });
    Log.d(TAG,"showing text dialog");
  };

  AdapterView.OnItemSelectedListener modeListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // Does nothing until the service is bound. A null pointer deeper in the service's data is
      // caught and logged instead of crashing the selection.
      if (mBTService == null) {
        return;
      }
      try {
        // Storing the mode and redrawing at once changes which controls are enabled and whether
        // the start/stop section shows.
        mBTService.mMbp.mUgiStatus.paramData.schedules[shownProfile].mode = (byte)position;
        updateUI();
      } catch (NullPointerException e) {
        Log.d(TAG, e.getLocalizedMessage());
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
      Log.d(TAG, "onNothingSelected()");
    }
  };

  /**
   * Validates one field's new text and stores it in the shown schedule, with numbers clamped into
   * range and unparsable text falling back to the stored value, then redraws. The view decides
   * which field the text belongs to; any other view only causes a redraw.
   */
  public void textChangedAction(View v, String text) {
    if (mBTService == null) {
      return;
    }
    // Fetched before the view is checked, so every branch edits the same live schedule object that
    // updateUI later reads.
    MBP_STRUCTS.T_PARAM_SCHEDULER_ENTRY schedule = mBTService.mMbp.mUgiStatus.paramData.schedules[shownProfile];
    int newVal, hh, mm;
    float flt = 0;
    short newOffsetMins;

    // Hours are clamped to -12..12 and combined with the stored minutes, which are made negative
    // unless the hours are positive. For example, with a stored offset of 330 and text -5, mm is
    // abs(330 % 60) = 30 and flips to -30, giving -5 * 60 - 30 = -330. At plus or minus 12 the
    // minutes are forced to 0, giving 720 or -720.
    if (v == mTzHH) {
      try {
        hh = Integer.parseInt(text);
      } catch (NumberFormatException e) {
        // On bad text, integer division truncates toward zero, so a stored -330 keeps -5 hours.
        hh = schedule.utcLocalOffsetMins / 60;
      }
      if (abs(hh) > 12) {
        hh = (hh > 0) ? 12 : -12;
      }
      if (abs(hh) == 12) {
        mm = 0;
      } else {
        mm = (int) abs(schedule.utcLocalOffsetMins % 60);
      }
      if (hh != -12) {
        mm = (hh > 0) ? mm : -mm;
      }
      newOffsetMins = (short) ((hh) * 60);
      newOffsetMins += mm;
      schedule.utcLocalOffsetMins = newOffsetMins;
      updateDateTime(); // This needs to be called so we update all in ms
    } else if (v == mTzMM) {
      try {
        mm = Integer.parseInt(text);
      } catch (NumberFormatException e) {
        mm = schedule.utcLocalOffsetMins % 60;
      }
      mm = min((int) abs(mm), 59);
      if (abs(schedule.utcLocalOffsetMins / 60) == 12) {
        mm = 0;
      }
      newOffsetMins = (short) (schedule.utcLocalOffsetMins - schedule.utcLocalOffsetMins % 60);
      newOffsetMins += (newOffsetMins < 0 ? -mm : mm);
      if ((newOffsetMins <= -12) || (newOffsetMins >= 0)) {
        newOffsetMins += 0;
      } else {
        newOffsetMins += -60;
      }
      schedule.utcLocalOffsetMins = newOffsetMins;
      updateDateTime();
    } else if (v == mSmartRelayThreshold) {
      try {
        flt = Float.parseFloat(text);
        if (flt < 0.5) {
          flt = 0.5f;
        } else if (flt > 1000) {
          flt = 1000f;
        }
      } catch (NumberFormatException e) {
        flt = schedule.smartRelayCurrentThresholdmA / 1000f;
      }
      schedule.smartRelayCurrentThresholdmA = (int) (abs(flt) * 1000);
    } else if (v == mOnTime) {
      if (schedule.mode <= 2) {
        newVal = unsigned(schedule.cycleTimeMs) - unsigned(schedule.offTimeMs);
      } else {
        try {
          newVal = Integer.parseInt(text);
        } catch (NumberFormatException e) {
          newVal = unsigned(schedule.cycleTimeMs) - unsigned(schedule.offTimeMs);
        }
      }
      // Clamping to 100..59900 leaves at least 100 ms for the other half of a 60000 ms cycle.
      newVal = min(max(newVal, 100), 59900);
      int newCycle = newVal + unsigned(schedule.offTimeMs);
      if (newCycle > 60000) {
        // The short cast keeps the low 16 bits, so 60000 is stored as a negative short, and reads
        // go through unsigned.
        schedule.cycleTimeMs = (short) 60000;
        schedule.offTimeMs = (short) (60000 - newVal);
      } else {
        schedule.cycleTimeMs = (short) newCycle;
      }
    } else if (v == mOffTime) {
      if (schedule.mode <= 2) {
        newVal = schedule.offTimeMs;
      } else {
        try {
          newVal = Integer.parseInt(text);
        } catch (NumberFormatException e) {
          newVal = unsigned(schedule.offTimeMs);
        }
      }

      newVal = min(max(newVal, 100), 59900);  //Cannot go below 100 and above 59900
      schedule.cycleTimeMs -= schedule.offTimeMs; // get rid of offtime, which gives us ontime
      if (unsigned(schedule.cycleTimeMs) + newVal > 60000) {
        schedule.cycleTimeMs = (short) 60000;
        schedule.offTimeMs = (short) newVal;
      } else {
        schedule.offTimeMs = (short) newVal;
        schedule.cycleTimeMs += unsigned(schedule.offTimeMs);
      }
    } else if (v == mUtcOffset) {
      try {
        newVal = Integer.parseInt(text);
      } catch (NumberFormatException e) {
        newVal = schedule.utcOffsetMs;
      }
      // Stored as a signed short in milliseconds, so 8000 becomes 5000 and -4000 becomes -3000.
      newVal = min(max(newVal, -3000), 5000); //has to be within this range
      schedule.utcOffsetMs = (short) newVal;
    } else if (v == mDwellClose) {
      try {
        newVal = Integer.parseInt(text);
      } catch (NumberFormatException e) {
        newVal = unsigned(schedule.relayCustom.relayCloseDwellMs);
      }
      // Dwell times fit one unsigned byte, so 300 becomes 255 and -5 becomes 0. The byte cast
      // stores values above 127 as negative numbers, and updateUI reads them back through
      // unsigned.
      newVal = min(max(newVal, 0), 255); //max 255 ms
      schedule.relayCustom.relayCloseDwellMs = (byte) newVal;
    } else if (v == mDwellOpen) {
      try {
        newVal = Integer.parseInt(text);
      } catch (NumberFormatException e) {
        newVal = unsigned(schedule.relayCustom.relayOpenDwellMs);
      }
      newVal = min(max(newVal, 0), 255); //max 255 ms
      schedule.relayCustom.relayOpenDwellMs = (byte) newVal;
    }
    // Redraws for every field, even when nothing changed, so the edited field always shows the
    // clamped stored value.
    updateUI();
  }


  /**
   * Click handling
   */
  @Override
  public void onClick(View v) {
    if (mBTService == null) {
      return;
    }
    if (getContext() == null) {
      return;
    }
    MBP_STRUCTS.T_PARAM_SCHEDULER_ENTRY schedule = mBTService.mMbp.mUgiStatus.paramData.schedules[shownProfile];
    // Refreshed before the switch so the date and time pickers open on the shown profile's current
    // start and stop.
    updateDateTime();
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    DatePickerDialog.OnDateSetListener d;
    TimePickerDialog.OnTimeSetListener t;
    switch (v.getId()) {
      case R.id.readConfigBtn:
        Log.d(TAG, "readConfigBtn clicked");
        mBTService.mMbp.StartReadParamData();
        break;

      case R.id.writeConfigBtn:
        Log.d(TAG, "writeConfigBtn clicked");
        mBTService.mMbp.StartWriteParamData();
        break;

      case R.id.saveLoadEmailFromFileBtn:
        Log.d(TAG, "saveLoadEmailFromFileBtn clicked");
        // Offers save, load and email of the whole configuration. Choosing any item first makes
        // this fragment the Configurations delegate, so file results arrive in onFileSaved,
        // onFileLoaded and onSendEmail.
        builder.setTitle(R.string.save_load_email_profile)
                .setItems(new CharSequence[]{
                        getText(R.string.save_configuration_to_file),
                        getText(R.string.load_configuration_from_file),
                        getText(R.string.email_configuration)}, (dialog, which) -> {
                  Configurations.delegate = this;
                  switch (which) {
                    case 0:
                      // The suggested file name is the lowercased prefix plus the serial number
                      // padded to six digits, so serial 42 gives ugi1_000042.
                      Configurations.showSaveConfigDialog(getActivity(),
                              String.format(Locale.ENGLISH, "uGI1".toLowerCase() + "_%06d", ugiStatus.serialNumber),
                              ugiStatus.composeConfigData());
                      break;
                    case 1:
                      Configurations.showLoadConfigDialog(getActivity());
                      break;
                    case 2:
                      showEmailConfigDialog(getActivity());
                      break;
                    default:
                      Log.d(TAG, "Unknown case " + which);
                      break;
                  }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
        break;

      case R.id.defaultsBtn:
        Log.d(TAG, "defaultsBtn clicked");
        builder.setTitle("Reset to Defaults");
        builder.setItems(new CharSequence[]{"Reset this profile to its defaults", "Reset all parameters to defaults"},
                (dialog, which) ->
                {
                  switch (which) {
                    case 0:
                      // Resetting one profile takes the matching schedule from a freshly built
                      // default parameter set. Resetting everything replaces the whole parameter
                      // block, including the device-wide settings.
                      mBTService.mMbp.mUgiStatus.paramData.schedules[shownProfile] = new MBP_STRUCTS.T_PARAM_PARAMETERS().schedules[shownProfile];
                      break;
                    case 1:
                      mBTService.mMbp.mUgiStatus.paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
                      break;
                  }
                  updateUI();
                });
        builder.create().show();
        break;

      case R.id.activeProfileSwitch:
        Log.d(TAG, "activeProfileSwitch clicked");
        // Only checking the switch selects a profile. updateUI disables the switch while this
        // profile is already active, so it cannot be turned off here; another profile must be
        // selected instead.
        if (mActiveProfile.isChecked()) {
          ugiStatus.paramData.scheduleSelected = (byte) shownProfile;
        }
        break;

      case R.id.enableTransceiverSwitch:
        Log.d(TAG, "enableTransceiver clicked");
        if (mEnableTransceiver.isChecked()) {
          schedule.flags |= MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ENABLE_TRANSCEIVER;
        } else {
          schedule.flags &= ~MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ENABLE_TRANSCEIVER;
        }
        break;

      case R.id.eventRecorderEnabledSwitch:
        Log.d(TAG, "mEnableEventRecorder clicked");
        if (mEnableEventRecorder.isChecked()) {
          // The event recorder flag lives in the device-wide system flags, not in the shown
          // schedule, so it reads the same on every profile.
          mBTService.mMbp.mUgiStatus.paramData.systemFlags |= MBP_STRUCTS.SYSTEMFLAGS_ENABLEDATALOGGER;
        } else {
          mBTService.mMbp.mUgiStatus.paramData.systemFlags &= ~MBP_STRUCTS.SYSTEMFLAGS_ENABLEDATALOGGER;
        }
        break;

      case R.id.startDateBtn:
        Log.d(TAG, "startDateBtn clicked");

        // The picker only changes the Calendar. dateTimeChecks must copy that into the schedule
        // before updateUI, because updateUI rebuilds both Calendars from the schedule and would
        // otherwise drop the choice.
        d = (view, year, month, dayOfMonth) -> {
          mStartDateTime.set(year, month, dayOfMonth);
          dateTimeChecks();
          updateUI();
        };
        DatePickerDialog dd = new DatePickerDialog(getContext(),
                d,
                mStartDateTime.get(Calendar.YEAR),
                mStartDateTime.get(Calendar.MONTH),
                mStartDateTime.get(Calendar.DAY_OF_MONTH));

        dd.getDatePicker().setMinDate(1420070400000L);  // Jan 1, 2015
        dd.getDatePicker().setMaxDate(2114380800000L);  // Jan 1, 2037
        dd.show();
        break;

      case R.id.stopDateBtn:
        Log.d(TAG, "stopDateBtn clicked");

        // A new stop date reaches the stored data only through the duration that dateTimeChecks
        // derives from it.
        d = (view, year, month, dayOfMonth) -> {
          mStopDateTime.set(year, month, dayOfMonth);
          dateTimeChecks();
          updateUI();
        };
        dd = new DatePickerDialog(getContext(),
                d,
                mStopDateTime.get(Calendar.YEAR),
                mStopDateTime.get(Calendar.MONTH),
                mStopDateTime.get(Calendar.DAY_OF_MONTH));

        dd.getDatePicker().setMinDate(1420070400000L);
        dd.getDatePicker().setMaxDate(2114380800000L);
        dd.show();
        break;

      case R.id.startTimeBtn:
        Log.d(TAG, "startTimeBtn clicked");

        // Picked hours and minutes are in the Calendar's zone, which updateDateTime set to the
        // profile's offset and not the phone's.
        t = (view, hour, minute) -> {
          mStartDateTime.set(Calendar.HOUR_OF_DAY, hour);
          mStartDateTime.set(Calendar.MINUTE, minute);
          dateTimeChecks();
          updateUI();
        };
        TimePickerDialog td = new TimePickerDialog(getContext(),
                t,
                mStartDateTime.get(Calendar.HOUR_OF_DAY),
                mStartDateTime.get(Calendar.MINUTE),
                false);

        td.show();
        break;

      case R.id.stopTimeBtn:
        Log.d(TAG, "stopTimeBtn clicked");

        t = (view, hour, minute) -> {
          mStopDateTime.set(Calendar.HOUR_OF_DAY, hour);
          mStopDateTime.set(Calendar.MINUTE, minute);
          dateTimeChecks();
          updateUI();
        };

        td = new TimePickerDialog(getContext(),
                t,
                mStopDateTime.get(Calendar.HOUR_OF_DAY),
                mStopDateTime.get(Calendar.MINUTE),
                false);

        td.show();
        break;

      case R.id.noGpsSwitch:
        Log.d(TAG, "noGPSSwitch clicked");
        if (mNoGps.isChecked()) {
          schedule.flags |= MBP_STRUCTS.PARAM_SCHEDULER_FLAG_NOGPS;
        } else {
          schedule.flags &= ~MBP_STRUCTS.PARAM_SCHEDULER_FLAG_NOGPS;
        }
        break;

      case R.id.onFirstSwitch:
        Log.d(TAG, "onFirstSwitch clicked");
        if (mOnFirst.isChecked()) {
          schedule.flags |= MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ONFIRST;
        } else {
          schedule.flags &= ~MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ONFIRST;
        }
        break;

      case R.id.stepMinusBtn:
        Log.d(TAG, "stepMinusBtn clicked");
        // Ten profiles are reachable: stepping below 0 wraps to 9 and stepping above 9 wraps to 0.
        // The updateUI call after the switch then shows the new profile.
        if (--shownProfile < 0) {
          shownProfile = 9;
        }
        break;

      case R.id.stepPlusBtn:
        Log.d(TAG, "stepPlusBtn clicked");
        if (++shownProfile > 9) {
          shownProfile = 0;
        }
        break;

      case R.id.sunBtn:
        Log.d(TAG, "sunBtn clicked");
        if (mSunBtn.isChecked()) {
          // Each day button sets or clears only its own bit of the schedule's weekday mask,
          // leaving the other days unchanged.
          schedule.dayOfWeekEnables |= MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_SUNDAY;
        } else {
          schedule.dayOfWeekEnables &= ~MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_SUNDAY;
        }
        break;

      case R.id.monBtn:
        Log.d(TAG, "monBtn clicked");
        if (mMonBtn.isChecked()) {
          schedule.dayOfWeekEnables |= MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_MONDAY;
        } else {
          schedule.dayOfWeekEnables &= ~MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_MONDAY;
        }
        break;

      case R.id.tuesBtn:
        Log.d(TAG, "tuesBtn clicked");
        if (mTuesBtn.isChecked()) {
          schedule.dayOfWeekEnables |= MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_TUESDAY;
        } else {
          schedule.dayOfWeekEnables &= ~MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_TUESDAY;
        }
        break;

      case R.id.wedBtn:
        Log.d(TAG, "wedBtn clicked");
        if (mWedBtn.isChecked()) {
          schedule.dayOfWeekEnables |= MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_WEDNESDAY;
        } else {
          schedule.dayOfWeekEnables &= ~MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_WEDNESDAY;
        }
        break;

      case R.id.thursBtn:
        Log.d(TAG, "thursBtn clicked");
        if (mThursBtn.isChecked()) {
          schedule.dayOfWeekEnables |= MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_THURSDAY;
        } else {
          schedule.dayOfWeekEnables &= ~MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_THURSDAY;
        }
        break;

      case R.id.friBtn:
        Log.d(TAG, "friBtn clicked");
        if (mFriBtn.isChecked()) {
          schedule.dayOfWeekEnables |= MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_FRIDAY;
        } else {
          schedule.dayOfWeekEnables &= ~MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_FRIDAY;
        }
        break;

      case R.id.satBtn:
        Log.d(TAG, "satBtn clicked");
        if (mSatBtn.isChecked()) {
          schedule.dayOfWeekEnables |= MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_SATURDAY;
        } else {
          schedule.dayOfWeekEnables &= ~MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_SATURDAY;
        }
        break;

      case R.id.setTZtoCurrentBtn:
        Log.d(TAG, "setTZtoCurrentBtn clicked");
        Calendar c = Calendar.getInstance();
        TimeZone timeZone = c.getTimeZone();
        // The zone's standard offset now, and an hour is added when the current time is in
        // daylight time. Minutes keep the sign of the offset, e.g. -12600000 ms gives hours -3 and
        // minutes -30. The minutes handler takes their absolute value.
        int offset = timeZone.getRawOffset();

        int hoursOffset = offset / 3600000;
        if (timeZone.inDaylightTime(c.getTime())) {
          hoursOffset++;
        }
        int minutesOffset = (offset % 3600000) / 60000;
        // The hours call runs first and rebuilds the minutes from the stored value. The minutes
        // call then replaces them with the phone's minutes; for -3 and -30 the result is -210.
        textChangedAction(mTzHH, Integer.toString(hoursOffset));
        textChangedAction(mTzMM, Integer.toString(minutesOffset));
        break;

      case R.id.normallyClosedSwitch:
        Log.d(TAG, "normallyClosedSwitch clicked");
        if (mNormallyClosed.isChecked()) {
          schedule.relayCustom.relayFlags |= MBP_STRUCTS.PARAM_RELAY_FLAG_RELAYNC;
        } else {
          schedule.relayCustom.relayFlags &= ~MBP_STRUCTS.PARAM_RELAY_FLAG_RELAYNC;
        }
        break;

      case R.id.acSyncSwitch:
        Log.d(TAG, "acSyncSwitch clicked");
        if (mAcSync.isChecked()) {
          schedule.relayCustom.relayFlags |= MBP_STRUCTS.PARAM_RELAY_FLAG_ACSYNC;
        } else {
          schedule.relayCustom.relayFlags &= ~MBP_STRUCTS.PARAM_RELAY_FLAG_ACSYNC;
        }
        break;

      case R.id.coilSwitch:
        Log.d(TAG, "coilSwitch clicked");
        if (mCoil.isChecked()) {
          schedule.relayCustom.relayFlags |= MBP_STRUCTS.PARAM_RELAY_FLAG_12VRELAYCOIL;
        } else {
          schedule.relayCustom.relayFlags &= ~MBP_STRUCTS.PARAM_RELAY_FLAG_12VRELAYCOIL;
        }
        break;

      case R.id.solidStateCheckBox:
        Log.d(TAG, "solidStateCheckBox clicked");
        // Choosing a standard relay type leaves relayCustom untouched, so switching back to custom
        // restores its earlier settings.
        schedule.relayType = MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_SOLIDSTATE;
        break;

      case R.id.mercuryCheckBox:
        Log.d(TAG, "mercuryCheckBox clicked");
        schedule.relayType = MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_MERCURY;
        break;

      case R.id.customCheckBox:
        Log.d(TAG, "customCheckBox clicked");
        schedule.relayType = MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_CUSTOM;
        break;

      default:
        Log.i(TAG, "No code is implemented for this button yet");
        break;
    }
    // Every click ends with a redraw, including read, write and the dialog openers. Dialog results
    // redraw again when they finish.
    updateUI();
  }

  /**
   * Copies the picker Calendars back into the shown schedule. Start becomes whole seconds since
   * the epoch. The duration is set only for the normal and daily repeat modes, so other modes keep
   * their stored duration.
   */
  private void dateTimeChecks() {
    MBP_STRUCTS.T_PARAM_SCHEDULER_ENTRY schedule = mBTService.mMbp.mUgiStatus.paramData.schedules[shownProfile];
    schedule.startTimeUnix = (int) (mStartDateTime.getTimeInMillis() / 1000); // in seconds
    if (schedule.mode == MBP_STRUCTS.PARAM_SCHEDULE_MODE_NORMAL) {
      // A stop at or before the start gives a duration of 0 instead of a negative one.
      Calendar c = (mStopDateTime.after(mStartDateTime)) ? mStopDateTime : mStartDateTime;

      schedule.durationSecs = (int) ((c.getTimeInMillis() - mStartDateTime.getTimeInMillis()) / 1000);
    }
    // For daily repeat, the stop's time of day is placed on the later of the start's day and the
    // stop's day, and moved a day ahead if it would fall before the start. With no zone offset,
    // take midnights D < E, a start of D + 79200 (22:00) and a stop of E + 21600 (06:00). Then b
    // is E + 21600, which is after the start, and the duration is E + 21600 - (D + 79200).
    if (schedule.mode == MBP_STRUCTS.PARAM_SCHEDULE_MODE_DAILYREPEAT) {
      int a = ((schedule.startTimeUnix) + mStartDateTime.getTimeZone().getRawOffset()) % (24 * 60 * 60);
      long b = ((mStopDateTime.getTimeInMillis() / 1000) + mStartDateTime.getTimeZone().getRawOffset()) % (24 * 60 * 60);
      long b1 = (mStopDateTime.getTimeInMillis() / 1000) - b; // Round off to last whole day
      long b2 = schedule.startTimeUnix - a; // find first whole day
      b = ((b2 > b1) ? b2 : b1) + b;
      if (b < unsigned(schedule.startTimeUnix)) {
        b += 24 * 60 * 60;
      }
      b = (int) b - schedule.startTimeUnix;

      schedule.durationSecs = (int) b;
    }
  }

  /**
   * Rebuilds both Calendars from the shown schedule. It also sets the shared MBP_STRUCTS date,
   * time and zone formatters to a GMT-based zone offset by the profile's local offset, so all
   * later formatting shows the profile's local time. For example, -300 minutes gives a raw offset
   * of -18000000 ms.
   */
  private void updateDateTime() {
    MBP_STRUCTS.T_PARAM_SCHEDULER_ENTRY schedule = mBTService.mMbp.mUgiStatus.paramData.schedules[shownProfile];
    TimeZone timeZone = TimeZone.getTimeZone("GMT");
    timeZone.setRawOffset(schedule.utcLocalOffsetMins * 60 * 1000); // this is in ms

    MBP_STRUCTS.dateFormat.setTimeZone(timeZone);
    MBP_STRUCTS.timeFormat.setTimeZone(timeZone);
    MBP_STRUCTS.timeZoneFormat.setTimeZone(timeZone);

    // The unsigned seconds are multiplied by a long, so the millisecond value cannot overflow an
    // int.
    long origTime = unsigned(schedule.startTimeUnix) * 1000L; // this is in ms
    if (mStartDateTime == null) {
      mStartDateTime = Calendar.getInstance();
    }
    if (mStopDateTime == null) {
      mStopDateTime = Calendar.getInstance();
    }
    mStartDateTime.setTimeZone(timeZone);
    mStopDateTime.setTimeZone(timeZone);
    mStartDateTime.setTimeInMillis(origTime);
    // Stop is always start plus the stored duration, so a stop the user entered survives only as a
    // duration.
    mStopDateTime.setTimeInMillis(mStartDateTime.getTimeInMillis() + unsigned(schedule.durationSecs) * 1000L);
  }

  /**
   * Updates all UI components to the current parameters
   */
  @Override
  public void updateUI() {
    // Redraws every control on the page from the service data. It returns early before the service
    // is bound or while the fragment has no view.
    if (mBTService == null) {
      return;
    }
    View v = getView();
    if (v == null) {
      return;
    }
    MBP_STRUCTS.T_PARAM_SCHEDULER_ENTRY schedule = mBTService.mMbp.mUgiStatus.paramData.schedules[shownProfile];
    MBP_STRUCTS.T_PARAM_PARAMETERS params = mBTService.mMbp.mUgiStatus.paramData;

    // Runs first so the Calendars and the shared formatters match the shown profile before any
    // date string is built.
    updateDateTime();

    Date date = mStartDateTime.getTime();
    Date endDate = mStopDateTime.getTime();
    String dateStr = MBP_STRUCTS.dateFormat.format(date);
    String endDateStr = MBP_STRUCTS.dateFormat.format(endDate);
    String timeStr = MBP_STRUCTS.timeFormat.format(date);
    String endTimeStr = MBP_STRUCTS.timeFormat.format(endDate);

    // Status 2 hides this message and enables read and write, status 3 shows the reboot message,
    // and any other status asks the user to connect.
    mProfileTextView.setText(mBTService.getStatus() == 3 ? "uGI1 Rebooted, Reconnecting..." : "Please first connect to the uGI1 in Settings");
    mProfileTextView.setVisibility(mBTService.getStatus() == 2 ? View.INVISIBLE : View.VISIBLE);


    mReadConfigBtn.setEnabled(mBTService.getStatus() == 2);
    mWriteConfigBtn.setEnabled(mBTService.getStatus() == 2);

    // While the shown profile is the selected one, the switch is checked and locked. Otherwise it
    // is unlocked so it can be checked to select this profile.
    mActiveProfile.setEnabled(ugiStatus.paramData.scheduleSelected != shownProfile);
    mActiveProfile.setChecked(ugiStatus.paramData.scheduleSelected == shownProfile);
    mProfileTitleTextView.setText(String.format(Locale.ENGLISH, "Profile %d", shownProfile));

    // The GPS switch is hidden here and shown again only for the always-active mode below.
    mNoGps.setVisibility(View.GONE);
    v.findViewById(R.id.noGpsLabel).setVisibility(View.GONE);
    switch (schedule.mode) {
      // Modes without a cycle show fixed text in the time fields, 0 or an infinity sign, instead
      // of the stored values. They also disable the cycle controls and hide the start/stop
      // section.
      case MBP_STRUCTS.PARAM_SCHEDULE_MODE_DISABLED: // disabled
        showStartStop(false);
        enableCycleParameters(false);
        mOffTime.setText("0");
        mOnTime.setText("0");
        break;
      case MBP_STRUCTS.PARAM_SCHEDULE_MODE_RECTIFIERON:
        showStartStop(false);
        enableCycleParameters(false);
        mOffTime.setText("0");
        mOnTime.setText("\u221e");  // display infinity sign
        break;
      case MBP_STRUCTS.PARAM_SCHEDULE_MODE_RECTIFIEROFF:
        showStartStop(false);
        enableCycleParameters(false);
        mOffTime.setText("\u221e");
        mOnTime.setText("0");
        break;
      case MBP_STRUCTS.PARAM_SCHEDULE_MODE_ALWAYSACTIVE: //smart relay
        mNoGps.setVisibility(View.VISIBLE);
        v.findViewById(R.id.noGpsLabel).setVisibility(View.VISIBLE);
        mOnTime.setText(String.format(Locale.ENGLISH, "%d", unsigned(schedule.cycleTimeMs) - unsigned(schedule.offTimeMs)));
        mOffTime.setText(String.format(Locale.ENGLISH, "%d", unsigned(schedule.offTimeMs)));
        enableCycleParameters(true);
        showStartStop(false);
        break;
      case MBP_STRUCTS.PARAM_SCHEDULE_MODE_DAILYREPEAT: // daily
        mOnTime.setText(String.format(Locale.ENGLISH, "%d", unsigned(schedule.cycleTimeMs) - unsigned(schedule.offTimeMs)));
        mOffTime.setText(String.format(Locale.ENGLISH, "%d", unsigned(schedule.offTimeMs)));
        // @formatter:off
        int a = (schedule.startTimeUnix + mStartDateTime.getTimeZone().getRawOffset() / 1000) % (24 * 60 * 60);
        long b = (mStopDateTime.getTimeInMillis() / 1000 + mStartDateTime.getTimeZone().getRawOffset() / 1000) % (24 * 60 * 60);
        String overnight = a>b ? "overnight " : "";
        String msg = "This profile will interrupt daily, starting on " + dateStr + " until "+ endDateStr + " " + overnight +  "from " + timeStr + " to " + endTimeStr;
        // @formatter:on
        TextView viewMsg = v.findViewById(R.id.dateTimeInfoTextView);
        viewMsg.setText(msg);
        enableCycleParameters(true);
        showStartStop(true);
        break;
      case MBP_STRUCTS.PARAM_SCHEDULE_MODE_NORMAL: // intervals
        mOnTime.setText(String.format(Locale.ENGLISH, "%d", unsigned(schedule.cycleTimeMs) - unsigned(schedule.offTimeMs)));
        mOffTime.setText(String.format(Locale.ENGLISH, "%d", unsigned(schedule.offTimeMs)));
        // @formatter:off
        String msgInt = "This profile will interrupt continuously starting on " + dateStr + " from " + timeStr  + " until " + endDateStr + " at " + endTimeStr;
        // @formatter:on

        viewMsg = v.findViewById(R.id.dateTimeInfoTextView);
        viewMsg.setText(msgInt);
        enableCycleParameters(true);
        showStartStop(true);
        break;
      default:
        Log.d(TAG, "Unknown mode: " + schedule.mode);
        break;
    }

    // This status text is the same view as mProfileTextView, which was hidden above while
    // connected. Here it reports whether the edited schedules still match originalParamData,
    // judged by the compareTo results over all schedules adding up to zero.
    if (mBTService.getStatus() == 2) {
      if (mBTService.mMbp.mUgiStatus.originalParamData != null) {
        v.findViewById(R.id.profileText).setVisibility(View.VISIBLE);
        int diff = 0;
        for (int i=0;i<MBP_STRUCTS.PARAM_SCHEDULE_COUNT;i++) {
          diff += mBTService.mMbp.mUgiStatus.paramData.schedules[i].compareTo(mBTService.mMbp.mUgiStatus.originalParamData.schedules[i]);
        }
        ((TextView)v.findViewById(R.id.profileText)).setText(diff==0? "Configuration matches the uGI1":"Configuration is different from the uGI1");
      } else {
        v.findViewById(R.id.profileText).setVisibility(View.INVISIBLE);
      }
    }
    // The time is appended to the date strings only after the mode messages are built, because
    // those messages use date and time separately.
    dateStr += " " + timeStr; // show time also

    TextView viewStartDateTime = v.findViewById(R.id.startDateTimeValueLabel);
    viewStartDateTime.setText(dateStr);

    endDateStr += " " + endTimeStr;
    TextView viewStopDateTime = v.findViewById(R.id.stopDateTimeValueLabel);
    viewStopDateTime.setText(endDateStr);

    // Hours show the truncated quotient and minutes the absolute remainder, so -330 shows as -5
    // and 30. textChangedAction rebuilds the sign from the hours.
    mTzHH.setText(String.format(Locale.ENGLISH, "%d", (schedule.utcLocalOffsetMins / 60)));
    mTzMM.setText(String.format(Locale.ENGLISH, "%d", (abs(schedule.utcLocalOffsetMins % 60))));

    mUtcOffset.setText(String.format(Locale.ENGLISH, "%d", schedule.utcOffsetMs));
    // Stored milliamps are shown as amps with three decimals, so 2500 shows as 2.500.
    mSmartRelayThreshold.setText(String.format(Locale.ENGLISH, "%.3f", schedule.smartRelayCurrentThresholdmA / 1000F));
    mOnFirst.setChecked((schedule.flags & MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ONFIRST) != 0);
    mNoGps.setChecked((schedule.flags & MBP_STRUCTS.PARAM_SCHEDULER_FLAG_NOGPS) != 0);
    // The transceiver switch can only be changed when the status reports a nonzero radio type, but
    // its checked state still follows the schedule flag.
    mEnableTransceiver.setEnabled(ugiStatus.radioType != 0);
    v.findViewById(R.id.enableTransceiverLabel).setEnabled(ugiStatus.radioType != 0);
    mEnableTransceiver.setChecked((schedule.flags & MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ENABLE_TRANSCEIVER) != 0);
    mEnableEventRecorder.setChecked((ugiStatus.paramData.systemFlags & MBP_STRUCTS.SYSTEMFLAGS_ENABLEDATALOGGER) != 0);
    mModeSpinner.setSelection(schedule.mode);
    // All day buttons are cleared first, so a day whose bit is unset never keeps a check left from
    // the previous profile.
    mSunBtn.setChecked(false);
    mMonBtn.setChecked(false);
    mTuesBtn.setChecked(false);
    mWedBtn.setChecked(false);
    mThursBtn.setChecked(false);
    mFriBtn.setChecked(false);
    mSatBtn.setChecked(false);

    for (byte day : MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAGS) {
      if ((schedule.dayOfWeekEnables & day) != 0) {
        switch (day) {
          case MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_SUNDAY:
            mSunBtn.setChecked(true);
            break;
          case MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_MONDAY:
            mMonBtn.setChecked(true);
            break;
          case MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_TUESDAY:
            mTuesBtn.setChecked(true);
            break;
          case MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_WEDNESDAY:
            mWedBtn.setChecked(true);
            break;
          case MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_THURSDAY:
            mThursBtn.setChecked(true);
            break;
          case MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_FRIDAY:
            mFriBtn.setChecked(true);
            break;
          case MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_SATURDAY:
            mSatBtn.setChecked(true);
            break;
        }
      }
    }

    // Anything other than solid state (0) or mercury (1) is a custom relay
    if (schedule.relayType != MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_SOLIDSTATE && schedule.relayType != MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_MERCURY) {
      // Custom relays are edited through the schedule's own relayCustom settings, so their
      // controls are enabled and their labels drawn in black.
      mRelayOptions.check(R.id.customCheckBox);

      mNormallyClosed.setEnabled(true);
      mAcSync.setEnabled(true);
      mCoil.setEnabled(true);
      mDwellClose.setEnabled(true);
      mDwellOpen.setEnabled(true);

      mNormallyClosed.setChecked((schedule.relayCustom.relayFlags & MBP_STRUCTS.PARAM_RELAY_FLAG_RELAYNC) != 0);
      mAcSync.setChecked((schedule.relayCustom.relayFlags & MBP_STRUCTS.PARAM_RELAY_FLAG_ACSYNC) != 0);
      mCoil.setChecked((schedule.relayCustom.relayFlags & MBP_STRUCTS.PARAM_RELAY_FLAG_12VRELAYCOIL) != 0);
      mDwellClose.setText(String.format(Locale.ENGLISH, "%d", unsigned(schedule.relayCustom.relayCloseDwellMs)));
      mDwellOpen.setText(String.format(Locale.ENGLISH, "%d", unsigned(schedule.relayCustom.relayOpenDwellMs)));
      ((TextView) v.findViewById(R.id.allOkayLabel)).setTextColor(Color.BLACK);
      ((TextView) v.findViewById(R.id.acSyncLabel)).setTextColor(Color.BLACK);
      ((TextView) v.findViewById(R.id.coil6V)).setTextColor(Color.BLACK);
      ((TextView) v.findViewById(R.id.coil12V)).setTextColor(Color.BLACK);
      ((TextView) v.findViewById(R.id.dwellOpenLabel)).setTextColor(Color.BLACK);
      ((TextView) v.findViewById(R.id.dwellCloseLabel)).setTextColor(Color.BLACK);

    } else {
      // Standard relays show the shared settings from standardRelays, indexed by the relay type,
      // with the controls disabled and the labels greyed.
      if (schedule.relayType == MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_SOLIDSTATE) {
        mRelayOptions.check(R.id.solidStateCheckBox);
      } else {
        mRelayOptions.check(R.id.mercuryCheckBox);
      }
      mNormallyClosed.setEnabled(false);
      mAcSync.setEnabled(false);
      mCoil.setEnabled(false);
      mDwellClose.setEnabled(false);
      mDwellOpen.setEnabled(false);
      mNormallyClosed.setChecked((params.standardRelays[schedule.relayType].relayFlags & MBP_STRUCTS.PARAM_RELAY_FLAG_RELAYNC) != 0);
      mCoil.setChecked((params.standardRelays[schedule.relayType].relayFlags & MBP_STRUCTS.PARAM_RELAY_FLAG_12VRELAYCOIL) != 0);
      mAcSync.setChecked((params.standardRelays[schedule.relayType].relayFlags & MBP_STRUCTS.PARAM_RELAY_FLAG_ACSYNC) != 0);
      mDwellClose.setText(String.format(Locale.ENGLISH, "%d", unsigned(params.standardRelays[schedule.relayType].relayCloseDwellMs)));
      mDwellOpen.setText(String.format(Locale.ENGLISH, "%d", unsigned(params.standardRelays[schedule.relayType].relayOpenDwellMs)));

      ((TextView) v.findViewById(R.id.allOkayLabel)).setTextColor(Color.GRAY);
      ((TextView) v.findViewById(R.id.acSyncLabel)).setTextColor(Color.GRAY);
      ((TextView) v.findViewById(R.id.coil6V)).setTextColor(Color.GRAY);
      ((TextView) v.findViewById(R.id.coil12V)).setTextColor(Color.GRAY);
      ((TextView) v.findViewById(R.id.dwellOpenLabel)).setTextColor(Color.GRAY);
      ((TextView) v.findViewById(R.id.dwellCloseLabel)).setTextColor(Color.GRAY);
    }
    // Focus is parked on the content container after each redraw, so no field keeps focus and the
    // next tap on a field opens its dialog.
    if (getActivity() != null) {
      getActivity().findViewById(R.id.profile_content).requestFocus();
    }
  }

  /**
   * Shows or removes the start/stop date section. GONE removes it from the layout, so it takes no
   * space in modes without a schedule window.
   */
  private void showStartStop(boolean show) {
    View v;
    v = getView();
    if (v != null) {
      v.findViewById(R.id.dateTimeLayout).setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Enables or disables the cycle fields and colours their labels to match. It needs the view to
   * find the labels, so it does nothing before the view exists.
   */
  private void enableCycleParameters(boolean enabled) {
    View v = getView();
    if (v == null) {
      return;
    }
    mOnTime.setEnabled(enabled);
    mOffTime.setEnabled(enabled);
    mOnFirst.setEnabled(enabled);
    mUtcOffset.setEnabled(enabled);
    ((TextView) v.findViewById(R.id.onTimeLabel)).setTextColor(enabled ? Color.BLACK : Color.GRAY);
    ((TextView) v.findViewById(R.id.offTimeLabel)).setTextColor(enabled ? Color.BLACK : Color.GRAY);
    ((TextView) v.findViewById(R.id.onFirstLabel)).setTextColor(enabled ? Color.BLACK : Color.GRAY);
    ((TextView) v.findViewById(R.id.utcOffsetLabel)).setTextColor(enabled ? Color.BLACK : Color.GRAY);
    ((TextView) v.findViewById(R.id.onTimeLabel)).setTextColor(enabled ? Color.BLACK : Color.GRAY);

  }

  @Override
  public void onFileSaved(ConfigurationCallbackErrors error, String path) {
    // Success reports the saved path, a cancel is only logged, and any other error asks the user
    // to check write permission.
    if (error == ConfigurationCallbackErrors.Success) {
      okayScreen.start("File save success", "Saved the uGI1 config file " + path);
    } else {
      if (error == ConfigurationCallbackErrors.Cancelled) {
        Log.e(TAG, "File save cancelled");
      } else {
        okayScreen.start("File save error", "Unable to save the file, please ensure this app has write permissions.");
      }
    }
  }


  /**
   * @param error - error encountered while reading
   * @param fileName - the path and filename that was chosen, if needed.
   * @param fileContent - the raw bytes of the loaded file
   */
  @Override
  public void onFileLoaded(ConfigurationCallbackErrors error, String fileName, byte[] fileContent) {
    // A failed or empty read stops before parsing. After parsing, success and an old file without
    // the extended data both redraw from the new parameters, while a parse error leaves the page
    // as it was. Loaded data reaches the device only after a write.
    if ((error != ConfigurationCallbackErrors.Success) || (fileContent == null)) {
      okayScreen.start("File load error", "Unable to read the configuration file.");
    } else {
      UgiStatus.LoadConfigDataErrors err = ugiStatus.loadConfigData(fileContent);
      if (err == UgiStatus.LoadConfigDataErrors.ParsingError) {
        okayScreen.start("File parsing error", "Unable to parse the configuration file, are you sure its for the uGI1?");
      } else if (err == UgiStatus.LoadConfigDataErrors.Success) {
        okayScreen.start("File load success", "Loaded the uGI1 config file, do not forget to write it to the device!");
        updateUI();
      } else if (err == UgiStatus.LoadConfigDataErrors.NoParamXlData) {
        okayScreen.start("Old configuration file", "The file loaded, but the sub RMU information has been set to defaults as it was an old configuration file.");
        updateUI();
      }
    }
  }

  @Override
  public void onSendEmail(ConfigurationCallbackErrors error, String fileName, Uri fileUri) {
    if ((error != ConfigurationCallbackErrors.Success) || (fileUri == null)) {
      okayScreen.start("File load error", "Unable to read the configuration file.");
    } else {
      // Shares the file through any app that handles ACTION_SEND and grants it read access to the
      // content URI. The subject names the configuration with a .cfg suffix.
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/cfg");
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, "uGI1 Configuration " + fileName + ".cfg");
      shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
      shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      if (getActivity() != null){
        // The chooser starts only when some activity can handle the intent; otherwise the user is
        // told that no email account was found.
        if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null) {
          try {
            startActivity(Intent.createChooser(shareIntent, "Share Via"));
          } catch (ActivityNotFoundException ex) {
            okayScreen.start("Info", "Unable to send email, no email application found.");
          }
        } else {
          okayScreen.start("Info", "Unable to send email, no email account found.");
        }
      }
    }
  }

  /**
   * Builds a content URI for a saved configuration in the app's external files directory, adding
   * .cfg when it is missing. It uses the FileProvider registered under the package name plus
   * .provider. A NullPointerException from the lookup is caught and null is returned, which the
   * caller reports as a read failure.
   */
  private Uri loadUri(String configName) {
    final File dir = getActivity().getExternalFilesDir(null);
    final String fileName =  configName.endsWith(".cfg") ? configName : configName + ".cfg";
    Uri fileUri = null;
    try {
      fileUri = FileProvider.getUriForFile(
              getContext(),
              getContext().getApplicationContext().getPackageName() + ".provider",
              new File(dir,fileName));
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
    return fileUri;
  }

  /**
   * Prompt for a config file to email, or show that none exist.
   */
  void showEmailConfigDialog(FragmentActivity context) {
    // Names are copied into a list so the click handler can look up the chosen one by position. An
    // empty list shows the no-configuration notice instead.
    LinkedList<String> names = new LinkedList<>(Arrays.asList(Configurations.configNames(context)));
    if (names.size() == 0) {
      Configurations.showNoConfigFound(context);
      return;
    }
    // The dialog is not cancelable, so back or an outside touch does not close it; only Cancel or
    // a choice does.
    new AlertDialog.Builder(context)
            .setTitle("Email configuration")
            .setCancelable(false)
            .setItems(names.toArray(new String[]{}), (dialog, which) -> {
              // The chosen file's URI goes to the Configurations delegate, which onClick sets when
              // the save/load/email menu is used. That delegate's onSendEmail then builds the
              // share intent.
              Log.d(TAG, "Selected " + names.get(which));
              final Uri u = loadUri(names.get(which));
              Configurations.delegate.onSendEmail(u != null ? ConfigurationCallbackErrors.Success : ConfigurationCallbackErrors.ReadFailure,
                      names.get(which),
                      u);
            })
            .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
            .create().show();
  }
}
