/*
 * Robolectric tests of the Profiles page of TabView and the parameter and config file formats
 * behind it. Most tests open the page through openProfiles, connected to the simulated unit or
 * not. They drive it with taps, the enter helper's edit dialog and list picks. Results are read
 * from the widgets and from activity.ugiStatus.paramData, where each profile is a schedules entry.
 * The default time zone is set to Asia/Kolkata before each test and restored after, because
 * schedule offsets and the date and time texts follow the phone's zone.
 */
package com.draverel.ugi1config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends AppTestBase {
    /**
     * Captured when the test instance is built, before phoneInIndia changes it, so restoreZone can
     * put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private View page;

    @Before
    public void phoneInIndia() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // +05:30, no daylight time
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void editProfilesThroughThePage() {
        openProfiles(true);
        assertEquals("Profile 2", text(R.id.profileTitle));
        assertEquals("Configuration matches the uGI1", text(R.id.profileText));
        for (int id : new int[]{R.id.stepMinusBtn, R.id.stepMinusBtn, R.id.stepMinusBtn}) {
            click(page, id);
        }
        // Profiles number 0 to 9 and wrap: three steps down from 2 pass 1 and 0 to reach 9, and
        // one step up wraps back to 0.
        assertEquals("Profile 9", text(R.id.profileTitle));
        click(page, R.id.stepPlusBtn);
        assertEquals("Profile 0", text(R.id.profileTitle));
        click(page, R.id.stepMinusBtn);
        // Profile 9 is shown but not yet the selected one, so its active switch is off.
        assertFalse(((CompoundButton) page.findViewById(R.id.activeProfileSwitch)).isChecked());

        long noGpsTaps = logged("noGPSSwitch clicked");
        for (int id : new int[]{R.id.noGpsSwitch, R.id.onFirstSwitch, R.id.enableTransceiverSwitch,
                R.id.eventRecorderEnabledSwitch, R.id.monBtn, R.id.mercuryCheckBox}) {
            click(page, id);
        }
        // Each tap on the no-GPS switch logs the message once under the TabView tag, so the count
        // grows by exactly one.
        assertEquals(noGpsTaps + 1, logged("noGPSSwitch clicked"));
        MBP_STRUCTS.T_PARAM_SCHEDULER_ENTRY s = activity.ugiStatus.paramData.schedules[9];
        assertEquals(1, s.relayType);
        assertFalse(page.findViewById(R.id.coilSwitch).isEnabled());
        // Ticking custom sets relay type -1, checked at the end, and lets the three switches below
        // act on the custom relay flags.
        click(page, R.id.customCheckBox);
        // Saved before the three switches, each of which flips one of the low three bits, so the
        // result below is this value ^ 0x07.
        int customFlags = s.relayCustom.relayFlags;
        for (int id : new int[]{R.id.normallyClosedSwitch, R.id.acSyncSwitch, R.id.coilSwitch}) {
            click(page, id);
        }
        enter(R.id.onTimeEditText, "1200");
        enter(R.id.offTimeEditText, "800");
        enter(R.id.utcOffsetEditText, "250");
        enter(R.id.smartRelayEditText, "2.5");
        enter(R.id.dwellCloseEditText, "20");
        enter(R.id.dwellOpenEditText, "30");
        enter(R.id.tzHHEditText, "-3");
        enter(R.id.tzMMEditText, "30");
        // The sign covers the minutes too: -3 h 30 min is -(3 × 60 + 30) = -210.
        assertEquals(-210, s.utcLocalOffsetMins);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore")); // +08:00, +07:30 until 1982
        click(page, R.id.setTZtoCurrentBtn);
        // The button takes the zone's offset today, +08:00 = 480, not its older +07:30.
        assertEquals(480, s.utcLocalOffsetMins);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        click(page, R.id.setTZtoCurrentBtn);
        // Back in Kolkata the 330 minutes show as 5 and 30 in the two fields.
        assertEquals("5 30", text(R.id.tzHHEditText) + " " + text(R.id.tzMMEditText));

        ((Spinner) page.findViewById(R.id.modeSpinner)).setSelection(4); // Daily Repeat
        pump(100);
        // Calendar months count from 0, so the 2 given next is March.
        click(page, R.id.startDateBtn);
        ((DatePickerDialog) latestDialog()).updateDate(2026, 2, 10);
        ok(latestDialog());
        click(page, R.id.startTimeBtn);
        ((TimePickerDialog) latestDialog()).updateTime(23, 0);
        ok(latestDialog());
        click(page, R.id.stopDateBtn);
        ((DatePickerDialog) latestDialog()).updateDate(2026, 2, 20);
        ok(latestDialog());
        click(page, R.id.stopTimeBtn);
        ((TimePickerDialog) latestDialog()).updateTime(1, 0);
        ok(latestDialog());
        // A stop time earlier in the day than the start time makes the daily text say overnight.
        assertEquals("This profile will interrupt daily, starting on Tue Mar 10, 2026 until Fri Mar 20, 2026"
                + " overnight from 11:00:00 PM to 01:00:00 AM", text(R.id.dateTimeInfoTextView));
        click(page, R.id.activeProfileSwitch);

        assertEquals(0x03, s.flags);                               // on first, no GPS, no transceiver
        assertEquals(4, s.mode);
        // 0x7D leaves only bit 1 of the seven day bits clear.
        assertEquals(0x7D, s.dayOfWeekEnables);                    // Monday off
        // The cycle is on plus off: 1200 + 800 = 2000 ms.
        assertEquals(2000, s.cycleTimeMs);
        assertEquals(800, s.offTimeMs);
        // The Kolkata offset set last is 5 × 60 + 30 = 330, and the 2.5 typed for the smart relay
        // becomes 2500 mA.
        assertEquals(330, s.utcLocalOffsetMins);
        assertEquals(250, s.utcOffsetMs);
        assertEquals(2500, s.smartRelayCurrentThresholdmA);
        assertEquals(-1, s.relayType);
        assertEquals(customFlags ^ 0x07, s.relayCustom.relayFlags);
        assertEquals(20, s.relayCustom.relayCloseDwellMs);
        assertEquals(30, s.relayCustom.relayOpenDwellMs);
        assertEquals(1773163800, s.startTimeUnix);                 // 2026-03-10 23:00 +05:30
        // 23:00 at +05:30 is 17:30 UTC, and nine days and two hours on to 01:00 on the 20th is 218
        // × 3600 = 784800 s.
        assertEquals(784800, s.durationSecs);                      // to 2026-03-20 01:00
        // Tapping the active switch made profile 9 the selected one.
        assertEquals(9, activity.ugiStatus.paramData.scheduleSelected);
        assertEquals(0x01, activity.ugiStatus.paramData.systemFlags); // event recorder off
        assertEquals("Configuration is different from the uGI1", text(R.id.profileText));
    }

    @Test
    public void dailyProfileSaysWhetherItRunsOvernight() {
        openProfiles(false);
        MBP_STRUCTS.T_PARAM_SCHEDULER_ENTRY s = activity.ugiStatus.paramData.schedules[0];
        s.mode = 4;
        s.utcLocalOffsetMins = -300;
        // 1773183600 is 23:00 UTC, so 18:00 at -300 minutes; thirteen hours on ends at 07:00 the
        // next morning.
        s.startTimeUnix = 1773183600;                              // 2026-03-10 18:00 UTC-5
        s.durationSecs = 13 * 3600;                                // to 07:00
        // updateUI is called directly because the fields were set on the entry, not through the
        // widgets.
        profiles().updateUI();
        assertTrue(text(R.id.dateTimeInfoTextView), text(R.id.dateTimeInfoTextView).endsWith("overnight from 06:00:00 PM to 07:00:00 AM"));

        // Eleven hours earlier the span is 07:00 to 20:00 on one day, so the text drops overnight.
        s.startTimeUnix -= 11 * 3600;                              // 07:00 to 20:00
        profiles().updateUI();
        assertTrue(text(R.id.dateTimeInfoTextView), text(R.id.dateTimeInfoTextView).endsWith("2026 from 07:00:00 AM to 08:00:00 PM"));
    }

    @Test
    public void resetToDefaultsThisProfileOrAll() {
        openProfiles(true);
        click(page, R.id.defaultsBtn);
        // Item 0 resets only the shown profile, to on 800 and off 200; profile 3 keeps the 3000
        // read from the unit.
        pickItem(0);
        assertEquals("800 200", text(R.id.onTimeEditText) + " " + text(R.id.offTimeEditText));
        assertEquals(3000, activity.ugiStatus.paramData.schedules[3].cycleTimeMs); // the unit's
        assertEquals("Configuration is different from the uGI1", text(R.id.profileText));

        click(page, R.id.defaultsBtn);
        // Item 1 resets every profile and the unit name.
        pickItem(1);
        assertEquals(2000, activity.ugiStatus.paramData.schedules[3].cycleTimeMs);
        assertEquals("Draverel UGI1", activity.ugiStatus.paramData.unitNameStr);
        assertFalse(((CompoundButton) page.findViewById(R.id.activeProfileSwitch)).isChecked());
    }

    @Test
    public void readConfigFromTheUnit() {
        openProfiles(true);
        enter(R.id.onTimeEditText, "1200");
        ByteBuffer p = unit.parameters();
        // Offset 14 in schedule 2's entry is the off time. The block's last two bytes then get a
        // fresh FCS16, stored inverted, so the unit's parameter block still checks.
        p.putShort(UgiUnit.SCHEDULE_OFFSET + UgiUnit.SCHEDULE_SIZE * 2 + 14, (short) 700); // off time
        p.putShort(UgiUnit.PARAM_SIZE - 2, (short) (UgiUnit.fcs16(unit.eeprom, 0, UgiUnit.PARAM_SIZE - 2) ^ 0xFFFF));

        click(page, R.id.readConfigBtn);
        // The read replaces the 1200 typed: schedule 2's cycle of 2500 less the new 700 off gives
        // 1800 on.
        pumpUntil(() -> text(R.id.offTimeEditText).equals("700"));
        assertEquals("1800", text(R.id.onTimeEditText));
        assertEquals("Configuration matches the uGI1", text(R.id.profileText));

        click(page, R.id.customCheckBox);
        click(page, R.id.solidStateCheckBox);
        // Leaving the solid-state relay for custom and coming back changes nothing the comparison
        // sees.
        assertEquals("Configuration matches the uGI1", text(R.id.profileText));
        click(page, R.id.customCheckBox);
        // The normally-closed flip made while custom is ticked stays in the data after solid state
        // is picked again.
        click(page, R.id.normallyClosedSwitch);
        click(page, R.id.solidStateCheckBox);
        assertEquals("Configuration is different from the uGI1", text(R.id.profileText)); // the custom relay
    }

    @Test
    public void writeConfigToTheUnitThatRebootsAndReconnects() {
        openProfiles(true);
        enter(R.id.onTimeEditText, "1500");
        // Encoded from the page's data before the tap, to compare with what lands in the unit's
        // EEPROM.
        byte[] block = Mbp.paramDataToBuffer(activity.ugiStatus.paramData).array();

        click(page, R.id.writeConfigBtn);
        // The write is awaited as service status 3. The reconnect after the reboot shows as status
        // 2 with a nonzero app version and a matching page.
        pumpUntil(() -> activity.mBTService.getStatus() == 3);
        assertArrayEquals(block, Arrays.copyOf(unit.eeprom, UgiUnit.PARAM_SIZE));
        // The cycle word at +12 reads 2000, the 1500 typed plus the schedule's off time of 500.
        assertEquals(2000, unit.parameters().getShort(UgiUnit.SCHEDULE_OFFSET + UgiUnit.SCHEDULE_SIZE * 2 + 12));
        pumpUntil(() -> activity.mBTService.getStatus() == 2 && activity.ugiStatus.appVersion != 0
                && text(R.id.profileText).equals("Configuration matches the uGI1"));
        assertEquals("1500", text(R.id.onTimeEditText));
    }

    @Test
    public void saveConfigToFileAsksBeforeOverwriting() throws IOException {
        openProfiles(true);
        File file = new File(activity.getExternalFilesDir(null), "ugi1_123456.cfg");
        click(page, R.id.saveLoadEmailFromFileBtn);
        pickItem(0);
        assertEquals("ugi1_123456", ((EditText) latestDialog().findViewById(R.id.editText)).getText().toString());
        ok(latestDialog());
        assertArrayEquals(activity.ugiStatus.composeConfigData(), Files.readAllBytes(file.toPath()));
        ok(waitForDialog("Saved the uGI1 config file ugi1_123456.cfg"));

        enter(R.id.offTimeEditText, "700");
        click(page, R.id.saveLoadEmailFromFileBtn);
        pickItem(0);
        ok(latestDialog());
        // A second save under the same name first asks; confirming overwrites, so the file then
        // holds the data with the 700 off time.
        ok(waitForDialog("Configuration ugi1_123456 is already saved to this device"));
        assertArrayEquals(activity.ugiStatus.composeConfigData(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void loadConfigFileOrSeeWhyNot() throws IOException {
        openProfiles(false);
        click(page, R.id.saveLoadEmailFromFileBtn);
        pickItem(1);
        // With no .cfg files in the directory, the load stops at this dialog.
        ok(waitForDialog("No configuration files found"));

        UgiStatus site = new UgiStatus();
        site.paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
        site.paramData.schedules[0].mode = 3;
        site.paramData.schedules[0].offTimeMs = 700;
        site.paramData.unitNameStr = "Site 7";
        byte[] good = site.composeConfigData();
        byte[] damaged = good.clone();
        // Flipping one bit at byte 100 breaks the file's checksum, as in the format test.
        damaged[100] ^= 1;
        save("Site 7", good);
        save("damaged", damaged);

        click(page, R.id.saveLoadEmailFromFileBtn);
        pickItem(1);
        // The list shows damaged before Site 7, so item 0 is the damaged file and item 1 the good
        // one.
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("damaged\nSite 7\n"));
        pickItem(0);
        // The damaged file ends in the parse error dialog.
        ok(waitForDialog("Unable to parse the configuration file, are you sure its for the uGI1?"));
        click(page, R.id.saveLoadEmailFromFileBtn);
        pickItem(1);
        pickItem(1);
        ok(waitForDialog("Loaded the uGI1 config file, do not forget to write it to the device!"));
        // Loading brings in the name and profile 0's 700 off time, which the page now shows.
        assertEquals("Site 7", activity.ugiStatus.paramData.unitNameStr);
        assertEquals("700", text(R.id.offTimeEditText));
    }

    @Test
    public void emailConfigSharesItThroughTheFileProvider() throws IOException {
        forgetFileProviderRoots();
        openProfiles(false);
        byte[] data = activity.ugiStatus.composeConfigData();
        save("site", data);
        click(page, R.id.saveLoadEmailFromFileBtn);
        pickItem(2);
        pickItem(0);
        // With nothing able to handle a text/cfg ACTION_SEND, the share stops at this dialog.
        ok(waitForDialog("Unable to send email, no email account found."));

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        // Once a mail app resolves for that intent, the share goes ahead through a chooser.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/cfg"), mail);
        click(page, R.id.saveLoadEmailFromFileBtn);
        pickItem(2);
        pickItem(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("uGI1 Configuration site.cfg", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The read-grant flag lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider serves the app's files under the configurations path, and reading the URI
        // back gives the same bytes.
        assertEquals("content://com.draverel.ugi1config.provider/configurations/site.cfg", uri.toString());
        assertArrayEquals(data, activity.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void paramBlockMatchesTheUnitsLayoutBothWays() {
        ByteBuffer block = ByteBuffer.wrap(Arrays.copyOf(unit.eeprom, UgiUnit.PARAM_SIZE));
        // The position is set to the end, as a buffer just filled would be, before it is decoded.
        block.position(UgiUnit.PARAM_SIZE);
        MBP_STRUCTS.T_PARAM_PARAMETERS p = Mbp.BufferToParamData(block);
        assertEquals(2500, p.schedules[2].cycleTimeMs);
        assertEquals(-300, p.schedules[9].utcLocalOffsetMins);
        assertEquals(2000, p.schedules[9].smartRelayCurrentThresholdmA);
        assertEquals(2, p.scheduleSelected);
        assertEquals(123456, p.bluetoothPairingCode);
        assertEquals("Test Station 4", p.unitNameStr);
        // Re-encoding the decoded block gives back every byte unchanged.
        assertArrayEquals(block.array(), Mbp.paramDataToBuffer(p).array());

        // Custom relay values, a negative UTC offset and a spare byte must all survive the round
        // trip; compareTo returns 0 when nothing differs.
        p.schedules[5].relayCustom = new MBP_STRUCTS.T_PARAM_RELAY_TYPE(5, 200, 7);
        p.schedules[5].utcOffsetMs = -1234;
        p.schedules[5].spare[9] = 9;
        p.notesStr = "north bank";
        MBP_STRUCTS.T_PARAM_PARAMETERS back = Mbp.BufferToParamData(Mbp.paramDataToBuffer(p));
        assertEquals(0, back.compareTo(p));
        assertEquals("north bank", back.notesStr);
        assertEquals("Test Station 4", back.unitNameStr);

        // Non-ASCII text in both string fields must decode to the same characters.
        p.notesStr = "Brücke über die Aare, 3 m östlich";
        p.unitNameStr = "Station Süd";
        back = Mbp.BufferToParamData(Mbp.paramDataToBuffer(p));
        assertEquals("Brücke über die Aare, 3 m östlich", back.notesStr);
        assertEquals("Station Süd", back.unitNameStr);
    }

    @Test
    public void configFileNeedsItsMagicVersionSizeAndCrc() {
        UgiStatus site = new UgiStatus();
        site.paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
        site.paramData.schedules[3].offTimeMs = 700;
        site.paramData.schedules[4].mode = 5;
        byte[] file = site.composeConfigData();
        // A 12-byte header ahead of the 866-byte parameter block.
        assertEquals(12 + 866, file.length);

        UgiStatus loaded = new UgiStatus();
        assertEquals(UgiStatus.LoadConfigDataErrors.Success, loaded.loadConfigData(file));
        assertEquals(700, loaded.paramData.schedules[3].offTimeMs);
        // interval schedules keep their start; the others restart now, in the phone's zone
        assertEquals(1420113600, loaded.paramData.schedules[4].startTimeUnix);
        assertEquals(-420, loaded.paramData.schedules[4].utcLocalOffsetMins);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - loaded.paramData.schedules[3].startTimeUnix) < 60);
        // 330 is Kolkata's +05:30 in minutes.
        assertEquals(330, loaded.paramData.schedules[3].utcLocalOffsetMins);
        // A zone an hour behind UTC whose daylight time begins next month: standard time now.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.MONTH, 1);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.MONTH, 2);
        // Daylight time runs from the same day next month to the same day the month after, both at
        // midnight, so today falls in standard time.
        TimeZone.setDefault(new SimpleTimeZone(-3600000, "Test", from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH), 0, 0,
                to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH), 0, 0));
        assertEquals(UgiStatus.LoadConfigDataErrors.Success, loaded.loadConfigData(file));
        // The offset follows the zone's standard time now, -1 h = -60, not its daylight offset.
        assertEquals(-60, loaded.paramData.schedules[3].utcLocalOffsetMins);

        byte[] badMagic = file.clone();
        badMagic[0] ^= 1;
        byte[] badVersion = file.clone();
        badVersion[4] = 1;
        byte[] badCrc = file.clone();
        badCrc[100] ^= 1;
        // Byte 0 lies in the magic, byte 4 is the version and byte 100 is under the CRC; one byte
        // short or one extra breaks the size. Each gives ParsingError.
        for (byte[] bad : new byte[][]{badMagic, badVersion, badCrc, Arrays.copyOf(file, file.length - 1),
                Arrays.copyOf(file, file.length + 1)}) {
            assertEquals(UgiStatus.LoadConfigDataErrors.ParsingError, new UgiStatus().loadConfigData(bad));
        }
    }

    @Test
    public void enteredValuesAreClampedIntoRange() {
        openProfiles(false);
        MBP_STRUCTS.T_PARAM_SCHEDULER_ENTRY s = activity.ugiStatus.paramData.schedules[0];
        apply(R.id.onTimeEditText, "5000");
        assertEquals(1000, s.cycleTimeMs);                         // Rectifier On shows no times
        s.mode = 3;
        apply(R.id.onTimeEditText, "50");
        // The on time is raised to 100 and the off time added, so 600 means the off time stood at
        // 500.
        assertEquals(600, s.cycleTimeMs);                          // on time at least 100
        // 59900 + 500 passes the 60000 cap, so the off time drops to 100 to fit.
        apply(R.id.onTimeEditText, "59900");
        assertEquals("60000 100", cycleAndOff(s));                 // the off time gives way
        apply(R.id.onTimeEditText, "");
        assertEquals("60000 100", cycleAndOff(s));                 // an empty entry keeps the value
        apply(R.id.offTimeEditText, "70000");
        // The off time is capped so the on time keeps its 100: 60000 − 100 = 59900.
        assertEquals("60000 59900", cycleAndOff(s));
        apply(R.id.offTimeEditText, "");
        assertEquals("60000 59900", cycleAndOff(s));

        apply(R.id.tzHHEditText, "15");
        // Hours are capped at 12: 12 × 60 = 720.
        assertEquals(720, s.utcLocalOffsetMins);
        apply(R.id.tzHHEditText, "-15");
        apply(R.id.tzMMEditText, "30");
        assertEquals(-720, s.utcLocalOffsetMins);                  // no minutes at 12 hours
        apply(R.id.tzHHEditText, "-3");
        apply(R.id.tzMMEditText, "75");
        // Minutes are capped at 59: -(3 × 60 + 59) = -239.
        assertEquals(-239, s.utcLocalOffsetMins);

        apply(R.id.smartRelayEditText, "0.1");
        // Amps are stored as mA, kept between 500 and 1000000.
        assertEquals(500, s.smartRelayCurrentThresholdmA);
        apply(R.id.smartRelayEditText, "5000");
        assertEquals(1000000, s.smartRelayCurrentThresholdmA);
        apply(R.id.utcOffsetEditText, "9000");
        // The UTC offset in ms is kept between -3000 and 5000.
        assertEquals(5000, s.utcOffsetMs);
        apply(R.id.utcOffsetEditText, "-9000");
        assertEquals(-3000, s.utcOffsetMs);
        apply(R.id.dwellCloseEditText, "300");
        // Dwell times are bytes read unsigned, so 300 stops at 255 and -5 at 0.
        assertEquals(255, MBP_STRUCTS.unsigned(s.relayCustom.relayCloseDwellMs));
        apply(R.id.dwellCloseEditText, "");
        assertEquals(255, MBP_STRUCTS.unsigned(s.relayCustom.relayCloseDwellMs));
        apply(R.id.dwellOpenEditText, "-5");
        assertEquals(0, s.relayCustom.relayOpenDwellMs);
    }

    // Shows the Profiles page, connected first if asked.
    private void openProfiles(boolean connected) {
        if (connected) {
            connect();
        }
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1, false);
        // Waits until the Profiles fragment exists, has its service and has built its view, then
        // lets pending work run before taking the view.
        pumpUntil(() -> profiles() != null && profiles().mBTService != null && profiles().getView() != null);
        pump(100);
        page = profiles().getView();
    }

    // How often ProfileView has logged the message.
    private static long logged(String message) {
        // Counts matching messages logged under the TabView tag over the whole test so far.
        return ShadowLog.getLogsForTag("TabView").stream().filter(log -> log.msg.equals(message)).count();
    }

    private void apply(int id, String text) {
        // Calls the text handler directly, skipping the edit dialog that enter goes through.
        profiles().textChangedAction(page.findViewById(id), text);
    }

    private static String cycleAndOff(MBP_STRUCTS.T_PARAM_SCHEDULER_ENTRY s) {
        // Read unsigned, since values up to 60000 do not fit a signed short.
        return MBP_STRUCTS.unsigned(s.cycleTimeMs) + " " + MBP_STRUCTS.unsigned(s.offTimeMs);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    // Taps the field, types into the dialog it opens and saves.
    private void enter(int id, String value) {
        // Focusing the field is what opens the edit dialog, so the focus request must succeed.
        assertTrue(page.findViewById(id).requestFocus());
        pump(0);
        Dialog box = latestDialog();
        ((EditText) box.findViewById(R.id.editText)).setText(value);
        box.findViewById(R.id.saveAndCloseButton).performClick();
        pump(0);
    }

    /**
     * Presses the dialog's positive button and lets the result run.
     */
    private void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(0);
    }

    private void save(String name, byte[] data) throws IOException {
        // Writes directly into the app's external files directory, where the load and email lists
        // look.
        Files.write(new File(activity.getExternalFilesDir(null), name + ".cfg").toPath(), data);
    }
}
