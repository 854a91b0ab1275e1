/*
 * Runs the smart home screens end to end under Robolectric: each test gets a new web service and a
 * sign-in, opens the device grid, then taps cells, drawers, menus and dialogs and checks both the
 * shown texts and the requests the service recorded. The helpers at the end find views (grid
 * cells, drawer fragments by tag, guest and schedule rows), simulate touches and dialog choices,
 * and advance the main looper. Request counts from count() add up over the whole test, so waits
 * compare against a snapshot taken before an action or against exact totals. Some tests edit the
 * service's XML data directly to change what the hub reports before the app reads it again.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.controls.RadioTextView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.AppHost;
import stubs.webservice.ResidentWebService;

/**
 * The smart home (jobs 36-39) from the home screen's menu link: the devices, the switch, dimmer and sensor drawers with
 * the device log and settings, the lock with its code, logs and guests, and the thermostat with its schedule and
 * settings; the stand-in's hub holds the devices and changes them as the app asks.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeTest {

    /**
     * Records each request type it receives, which count() reads, and exposes its XML data, which
     * tests read and edit; setUp makes a new one for every test.
     */
    private ResidentWebService mService;
    /**
     * The signed-in activity from setUp; every smart home screen in these tests is opened from it.
     */
    private Activity mHome;

    /**
     * Runs before each test: a new service, then a sign-in whose activity the tests open screens
     * from.
     */
    @Before
    public void setUp() throws Exception {
        mService = AppHost.startWebService();
        mHome = AppHost.signIn("jane.resident@example.com", "Sample#2026");
    }

    /**
     * Stops the service that setUp started for this test.
     */
    @After
    public void tearDown() {
        mService.stop();
    }

    // region Jobs

    @Test
    public void theDevicesShowWhatTheHubReports() {
        // openSmartHome returns only after every device's state and battery have been read, so the
        // labels below are final.
        BlankActivity screen = openSmartHome();

        // All texts on the screen, used for the banner lines that belong to no single cell.
        List<String> texts = AppHost.texts(screen);
        assertTrue(texts.contains("Jane"));
        assertTrue(texts.contains("All doors are unlocked"));
        assertTrue(texts.contains("Indoor temperature 77°F"));
        // Each cell is found by its name label; status() and battery() then read that cell's own
        // labels.
        assertEquals("Unlocked", status(cell(screen, "Lock")));
        assertEquals("76%", battery(cell(screen, "Lock")));
        assertEquals("Cooling", status(cell(screen, "Thermostat")));
        assertEquals("Off", status(cell(screen, "Switch")));
        assertEquals("On, 60% brightness", status(cell(screen, "Dimmer")));
        assertEquals("Closed", status(cell(screen, "Contact Sensor")));
        assertEquals("82%", battery(cell(screen, "Contact Sensor")));
        assertEquals("No motion", status(cell(screen, "Motion Sensor")));
        assertEquals("35%", battery(cell(screen, "Motion Sensor")));
        assertEquals("No leak", status(cell(screen, "Water Sensor")));
        assertEquals("15%", battery(cell(screen, "Water Sensor")));
    }

    @Test
    public void aSwitchTurnedOnIsOnWhenReadAgainAndItsLogShowsItsActivity() {
        BlankActivity screen = openSmartHome();
        // Tapping a grid cell opens that device's drawer, a dialog fragment that drawer() finds by
        // its tag.
        cell(screen, "Switch").performClick();
        View drawer = drawer(screen, "fragment_smart_home_switch_dialog");
        assertEquals("Off", text(drawer, R.id.lbl_smart_home_switch_status));

        // slide the knob past a third of the way: on
        View section = drawer.findViewById(R.id.section_fragment_smart_home_switch_swipe);
        // A slide from the left edge to 0.45 of the width passes the one-third mark; the finger
        // starts at x = 1 (see swipe).
        swipe(section, section.getWidth() * 0.45f);
        // The drawer sends its change only after a short pause; 1000 ms of main-looper time lets
        // that pause elapse.
        later(1000);
        // Waits for both exactly one request and the grid cell's new status, so the change is
        // known to reach the grid behind the drawer.
        assertTrue(AppHost.runUntil(() -> count("SetDeviceState") == 1 && "On".equals(status(cell(screen, "Switch")))));
        assertEquals("On", text(drawer, R.id.lbl_smart_home_switch_status));

        // the drawer's settings: the device's activity log
        drawer.findViewById(R.id.btn_smart_home_switch_settings).performClick();
        // The switch's settings open as a full fragment, not a drawer, so the shown fragment is
        // awaited.
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeDeviceSettingsFragment));
        View settings = AppHost.shownFragment(screen).getView();
        assertEquals("Device Activity Log", text(settings.findViewById(R.id.btn_fragment_smart_home_settings_activity_log),
                R.id.lbl_list_item_simple_title));
        settings.findViewById(R.id.btn_fragment_smart_home_settings_activity_log).performClick();
        // The log loads asynchronously; waiting for exactly two rows keeps the reads below from
        // seeing a half-filled list.
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeDeviceLogFragment
                && rows(AppHost.shownFragment(screen).getView(), R.id.list_fragment_smart_home_lock_log).size() == 2));
        List<View> log = rows(AppHost.shownFragment(screen).getView(), R.id.list_fragment_smart_home_lock_log);
        // Both rows are expected in this order; only the start of the detail is checked, so the
        // rest of it can vary.
        assertEquals("Off", text(log.get(0), R.id.lbl_list_item_simple_title));
        assertEquals("On", text(log.get(1), R.id.lbl_list_item_simple_title));
        assertTrue(text(log.get(0), R.id.lbl_list_item_simple_detail).startsWith("Jane Resident"));

        // read again from the hub
        assertEquals("On", status(cell(openSmartHome(), "Switch")));
    }

    @Test
    public void theLockLocksShowsItsCodeAndTakesANewGuest() {
        // Covers the code reveal, the slide-to-lock and adding a guest by hand, each checked again
        // on a freshly read grid.
        BlankActivity screen = openSmartHome();
        cell(screen, "Lock").performClick();
        View drawer = drawer(screen, "fragment_smart_home_lock_dialog");
        // Until revealed, each digit box shows an asterisk, so code() joins them to six asterisks.
        assertEquals("******", code(drawer));

        drawer.findViewById(R.id.btn_smart_home_lock_reveal_code).performClick();
        // Revealing fetches the code, so its arrival is awaited; the reveal button then hides for
        // good in this drawer.
        assertTrue(AppHost.runUntil(() -> "482913".equals(code(drawer))));
        assertEquals(View.GONE, drawer.findViewById(R.id.btn_smart_home_lock_reveal_code).getVisibility());

        // slide the knob across: the door locks
        View status = drawer.findViewById(R.id.section_smart_home_lock_status);
        // A slide to 0.8 of the width carries the knob across the lock's track.
        swipe(status, status.getWidth() * 0.8f);
        // Exactly one LockDoor request; a second one would keep this wait from ever holding.
        assertTrue(AppHost.runUntil(() -> count("LockDoor") == 1));
        // the drawer reads the lock again a moment after the answer
        assertTrue(laterUntil(() -> "Locked".equals(text(drawer, R.id.lbl_smart_home_lock_status))));
        assertEquals("Your door is locked.", text(drawer, R.id.lbl_smart_home_lock_message));

        // guest access: a new guest entered by hand
        drawer.findViewById(R.id.btn_smart_home_lock_access).performClick();
        // guests() waits until at least one name shows, so the list has been read from the lock
        // before it is checked.
        View guests = guests(screen);
        assertEquals(List.of("Sam Walker"), guestNames(guests));
        // The add button opens a drop-down of ways to add; choose() picks the manual entry and
        // lets its delayed work run.
        guests.findViewById(R.id.btn_fragment_smart_home_lock_guests_add).performClick();
        choose("Enter guest details");
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeLockGuestFragment));
        View guest = AppHost.shownFragment(screen).getView();
        type(guest, R.id.txt_fragment_smart_home_lock_guest_name, "Alex Morgan");
        type(guest, R.id.txt_fragment_smart_home_lock_guest_email, "alex.morgan@example.com");
        // Saving sends the guest and returns to the list, which is read again from the lock.
        guest.findViewById(R.id.btn_fragment_smart_home_lock_guest_save).performClick();

        // back on the list, read again from the lock
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeLockGuestsFragment
                && guestNames(AppHost.shownFragment(screen).getView()).contains("Alex Morgan")));
        // The new guest is listed ahead of the existing one, and exactly one CreateGuest call was
        // made.
        assertEquals(List.of("Alex Morgan", "Sam Walker"), guestNames(AppHost.shownFragment(screen).getView()));
        assertEquals(1, count("CreateGuest"));

        // A fresh grid reads the lock again, so its status and banner confirm the state the hub
        // holds and not only what the drawer showed.
        BlankActivity again = openSmartHome();
        assertEquals("Locked", status(cell(again, "Lock")));
        assertTrue(AppHost.texts(again).contains("All doors are locked"));
    }

    @Test
    public void theThermostatTakesModeSetPointFanAndASchedulePoint() {
        // Mode, set point and fan each go out as one UpdateThermostatSettings after the drawer's
        // pause; then a fresh read and a schedule edit are checked.
        BlankActivity screen = openSmartHome();
        cell(screen, "Thermostat").performClick();
        View drawer = drawer(screen, "fragment_smart_home_thermostat_dialog");
        // Starting values as the hub reports them: 77°F indoors, cooling, comfort set point 75.
        assertEquals("77°F", text(drawer, R.id.lbl_smart_home_thermostat_temperature));
        assertEquals("Cooling, fan running", text(drawer, R.id.lbl_smart_home_thermostat_status));
        assertEquals("75", text(drawer, R.id.lbl_smart_home_thermostat_comfort_number));

        // The mode button opens a drop-down; later(1000) lets the drawer's pause pass before the
        // request count is awaited.
        drawer.findViewById(R.id.btn_smart_home_thermostat_mode).performClick();
        choose("Heat");
        later(1000);
        assertTrue(AppHost.runUntil(() -> count("UpdateThermostatSettings") == 1));
        // After switching to Heat the comfort number shows 68 in place of 75.
        assertEquals("68", text(drawer, R.id.lbl_smart_home_thermostat_comfort_number));
        // Two plus taps within one pause go out as a single update: the count steps from 1 to 2
        // while the number climbs 68 → 69 → 70.
        drawer.findViewById(R.id.btn_smart_home_thermostat_plus).performClick();
        drawer.findViewById(R.id.btn_smart_home_thermostat_plus).performClick();
        later(1000);
        assertTrue(AppHost.runUntil(() -> count("UpdateThermostatSettings") == 2));
        // The fan change is the third update; the set point stays at 70.
        drawer.findViewById(R.id.btn_smart_home_thermostat_fan).performClick();
        choose("Fan On");
        later(1000);
        assertTrue(AppHost.runUntil(() -> count("UpdateThermostatSettings") == 3));
        assertEquals("70", text(drawer, R.id.lbl_smart_home_thermostat_comfort_number));
        // The status line follows the fan choice just sent.
        assertEquals("System off, fan running", text(drawer, R.id.lbl_smart_home_thermostat_status));

        // read again from the hub
        BlankActivity again = openSmartHome();
        // The fresh grid's thermostat cell shows the fan state as read back from the hub.
        assertEquals("Fan On", status(cell(again, "Thermostat")));
        cell(again, "Thermostat").performClick();
        View drawerAgain = drawer(again, "fragment_smart_home_thermostat_dialog");
        // The reopened drawer shows mode, fan and set point as the hub stored them after the three
        // updates.
        assertEquals("Heat", text(drawerAgain, R.id.lbl_smart_home_thermostat_mode));
        assertEquals("Fan on", text(drawerAgain, R.id.lbl_smart_home_thermostat_fan));
        assertEquals("70", text(drawerAgain, R.id.lbl_smart_home_thermostat_comfort_number));

        // the schedule (the drawer hides its button; its own listener opens it): Saturday gets a sleep set point
        drawerAgain.findViewById(R.id.btn_smart_home_thermostat_schedule).performClick();
        // schedule() waits for the schedule fragment, its first read and no dialog showing.
        View schedule = schedule(again);
        assertEquals("The schedule is ACTIVE.", text(schedule, R.id.lbl_fragment_smart_home_thermostat_schedule_message));
        // Edit mode is turned on through the activity's menu before a row is tapped.
        Shadows.shadowOf(again).clickMenuItem(R.id.action_edit_general);
        // scheduleRow selects Saturday in the week header and finds the row that shows the empty
        // sleep set point.
        View empty = scheduleRow(schedule, "Saturday", "No SLEEP set point");
        empty.performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(again) instanceof SmartHomeThermostatScheduleDetailFragment));
        View detail = AppHost.shownFragment(again).getView();
        assertEquals("SLEEP set point on Saturday",
                text(detail, R.id.lbl_fragment_smart_home_thermostat_schedule_detail_message));
        detail.findViewById(R.id.lbl_fragment_smart_home_thermostat_schedule_detail_start_time).performClick();
        // pickTime takes 24-hour values; 23:00 shows as 11:00 PM.
        pickTime(again, 23, 0);
        assertEquals("11:00 PM", text(detail, R.id.lbl_fragment_smart_home_thermostat_schedule_detail_start_time));
        // One heat plus makes the new set point's heat 62; its cool stays 70.
        detail.findViewById(R.id.btn_smart_home_thermostat_schedule_detail_heat_plus).performClick();
        assertEquals("62", text(detail, R.id.lbl_smart_home_thermostat_schedule_detail_heat_number));
        assertEquals("70", text(detail, R.id.lbl_smart_home_thermostat_schedule_detail_cool_number));
        // action_save keeps the detail and returns to the schedule; action_save_general then sends
        // the whole week.
        Shadows.shadowOf(again).clickMenuItem(R.id.action_save);
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(again) instanceof SmartHomeThermostatScheduleFragment));
        Shadows.shadowOf(again).clickMenuItem(R.id.action_save_general);

        // saved; read again by the schedule opened anew
        assertTrue(AppHost.runUntil(() -> count("SetThermostatSchedule") == 1 && count("GetThermostatSchedule") == 2
                && AppHost.shownDialog() == null));
        // A second GetThermostatSchedule means the schedule was read again after saving; back
        // returns to the drawer, whose button opens it anew for a third read.
        again.onBackPressed();
        drawer(again, "fragment_smart_home_thermostat_dialog").findViewById(R.id.btn_smart_home_thermostat_schedule).performClick();
        assertTrue(AppHost.runUntil(() -> count("GetThermostatSchedule") == 3));
        // The saved set point comes back with its time split into a time label and an AM/PM label.
        View saved = scheduleRow(schedule(again), "Saturday", "SLEEP");
        assertEquals("11:00", text(saved, R.id.lbl_list_item_thermostat_schedule_time));
        assertEquals("PM", text(saved, R.id.lbl_list_item_thermostat_schedule_time_am_pm));
        assertEquals("62", text(saved, R.id.lbl_list_item_thermostat_schedule_heat));
        assertEquals("70", text(saved, R.id.lbl_list_item_thermostat_schedule_cool));
    }

    // endregion

    // region Devices: no hub, dimmer, sensors

    @Test
    public void aHomeWithoutSmartDevicesSaysSo() {
        // Removing the SmartHome element from the data leaves a home with no devices;
        // openSmartHome isn't used because it waits for device reads that never come.
        Element hub = (Element) mService.data().getElementsByTagName("SmartHome").item(0);
        hub.getParentNode().removeChild(hub);

        // Opened directly, the same way openSmartHome does, but without waiting on device reads.
        BlankActivity screen = AppHost.openScreen(mHome, SmartHomeFragment.class, null);
        TextView empty = screen.findViewById(R.id.lbl_fragment_smart_home_empty);
        // The empty message appears once the home has been read; then the grid is hidden and no
        // device state was requested.
        assertTrue(AppHost.runUntil(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals("There are no smart home devices in your home.", empty.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.list_fragment_smart_home_devices).getVisibility());
        assertEquals(0, count("GetDeviceState"));
    }

    @Test
    public void theDimmerPowerKeepsItsLevelAndASensorIsReadAgainOnRefresh() {
        // The dimmer's power button toggles on and off while the brightness level is kept; then a
        // sensor is refreshed after its data changes.
        BlankActivity screen = openSmartHome();
        cell(screen, "Dimmer").performClick();
        View dimmer = drawer(screen, "fragment_smart_home_dimmer_dialog");
        assertEquals("On, 60% brightness", text(dimmer, R.id.lbl_smart_home_dimmer_status));

        // Turning off is one SetDeviceState, awaited together with the grid cell showing Off.
        dimmer.findViewById(R.id.btn_smart_home_dimmer_power).performClick();
        assertTrue(AppHost.runUntil(() -> count("SetDeviceState") == 1 && "Off".equals(status(cell(screen, "Dimmer")))));
        // A fresh grid reads the hub, so Off is confirmed there as well.
        assertEquals("Off", status(cell(openSmartHome(), "Dimmer")));
        // Turning back on is the second request; the fresh read shows the level restored to 60%.
        dimmer.findViewById(R.id.btn_smart_home_dimmer_power).performClick();
        assertTrue(AppHost.runUntil(() -> count("SetDeviceState") == 2));
        assertEquals("On, 60% brightness", status(cell(openSmartHome(), "Dimmer")));

        // a sensor has no settings and can't be switched; refresh reads it again
        BlankActivity sensors = openSmartHome();
        cell(sensors, "Contact Sensor").performClick();
        View sensor = drawer(sensors, "fragment_smart_home_sensor_dialog");
        assertEquals("Closed", text(sensor, R.id.lbl_smart_home_sensor_status));
        assertEquals("82%", text(sensor, R.id.lbl_smart_home_sensor_battery_status));
        // Sensors show no settings button.
        assertEquals(View.GONE, sensor.findViewById(R.id.btn_smart_home_sensor_settings).getVisibility());
        // The data is edited directly so the next read reports Open; only the refresh button makes
        // the drawer read again.
        device("CS-204-1").getElementsByTagName("State").item(0).setTextContent("Open");
        sensor.findViewById(R.id.btn_smart_home_sensor_refresh).performClick();
        // The refreshed state reaches both the drawer and its grid cell.
        assertTrue(AppHost.runUntil(() -> "Open".equals(text(sensor, R.id.lbl_smart_home_sensor_status))));
        assertEquals("Open", status(cell(sensors, "Contact Sensor")));
    }

    @Test
    public void aTapOnTheDimmerKeepsItsLevel() {
        // Checks that a touch without a slide leaves the dimmer's level and sends nothing.
        BlankActivity screen = openSmartHome();
        cell(screen, "Dimmer").performClick();
        View dimmer = drawer(screen, "fragment_smart_home_dimmer_dialog");
        View section = dimmer.findViewById(R.id.section_fragment_smart_home_dimmer_swipe);

        // a tap, no slide: past the drawer's pause before it sends a change, nothing is sent and the level stays
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, half the width, 100 ms apart and with no move between
        // them.
        section.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, section.getWidth() * 0.5f, 10, 0));
        section.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, section.getWidth() * 0.5f, 10, 0));
        // later(1000) lets any change due after the pause come due; runUntilCallsDone then waits
        // for started calls, so a sent request would be counted.
        later(1000);
        assertTrue(AppHost.runUntilCallsDone());
        // No request at all, and both the drawer and the cell still show the level of 60%.
        assertEquals(0, count("SetDeviceState"));
        assertEquals("On, 60% brightness", text(dimmer, R.id.lbl_smart_home_dimmer_status));
        assertEquals("On, 60% brightness", status(cell(screen, "Dimmer")));
    }

    // endregion

    // region The lock: logs, code reset, guests

    @Test
    public void theLockLogsLeaveOutWhatTheAppDidAndShowTheGuestNotifications() {
        // Locks the door first, so the hub's log holds an entry made by the app as well as keypad
        // entries.
        BlankActivity screen = openSmartHome();
        cell(screen, "Lock").performClick();
        View drawer = drawer(screen, "fragment_smart_home_lock_dialog");
        View status = drawer.findViewById(R.id.section_smart_home_lock_status);
        swipe(status, status.getWidth() * 0.8f);
        assertTrue(AppHost.runUntil(() -> count("LockDoor") == 1));
        assertTrue(laterUntil(() -> "Locked".equals(text(drawer, R.id.lbl_smart_home_lock_status))));

        // Opening the lock's settings reads the lock log once, awaited together with the fragment.
        drawer.findViewById(R.id.btn_smart_home_lock_settings).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeLockSettingsFragment
                && count("GetSmartLockLog") == 1));
        View settings = AppHost.shownFragment(screen).getView();
        settings.findViewById(R.id.btn_fragment_smart_home_settings_activity_log).performClick();
        // The activity log is read asynchronously, so two rows are awaited before they are
        // checked.
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeLockLogFragment
                && rows(AppHost.shownFragment(screen).getView(), R.id.list_fragment_smart_home_lock_log).size() == 2));
        // the hub logged the app's lock (and an earlier unlock) as cloud activity: the log shows the keypad's only
        List<View> activity = rows(AppHost.shownFragment(screen).getView(), R.id.list_fragment_smart_home_lock_log);
        // Each row is checked by title and by the start of its detail only.
        assertEquals("Unlocked", text(activity.get(0), R.id.lbl_list_item_simple_title));
        assertTrue(text(activity.get(0), R.id.lbl_list_item_simple_detail).startsWith("Sam Walker via keypad"));
        assertEquals("Locked", text(activity.get(1), R.id.lbl_list_item_simple_title));
        assertTrue(text(activity.get(1), R.id.lbl_list_item_simple_detail).startsWith("Jane Resident via keypad"));

        // Back returns to the lock settings, where the notification log has its own button.
        screen.onBackPressed();
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeLockSettingsFragment));
        // The notification log reuses the same fragment type and list id as the activity log.
        AppHost.shownFragment(screen).getView().findViewById(R.id.btn_fragment_smart_home_settings_notification_log).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeLockLogFragment
                && rows(AppHost.shownFragment(screen).getView(), R.id.list_fragment_smart_home_lock_log).size() == 2));
        List<View> notifications = rows(AppHost.shownFragment(screen).getView(), R.id.list_fragment_smart_home_lock_log);
        // The detail starts with a line break after its first words; startsWith leaves the rest
        // unchecked.
        assertTrue(text(notifications.get(0), R.id.lbl_list_item_simple_title).startsWith("Pat Brooks (Vendor)"));
        assertTrue(text(notifications.get(0), R.id.lbl_list_item_simple_detail).startsWith("Access granted \nby Jane Resident"));
    }

    @Test
    public void resettingTheLockCodeGivesTheDrawerTheNewCode() {
        // Resetting from the lock settings changes the code in the hub, and the drawer shows the
        // new one after back.
        BlankActivity screen = openSmartHome();
        cell(screen, "Lock").performClick();
        drawer(screen, "fragment_smart_home_lock_dialog").findViewById(R.id.btn_smart_home_lock_settings).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeLockSettingsFragment));
        View settings = AppHost.shownFragment(screen).getView();

        // The reset asks first; the confirmation's message is checked before its positive button
        // is pressed.
        settings.findViewById(R.id.btn_fragment_smart_home_settings_reset_code).performClick();
        Dialog shown = AppHost.shownDialog();
        assertEquals("Your lock gets a new code and the old one stops working.",
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Exactly one ResetLockCode, and the dialog has closed.
        assertTrue(AppHost.runUntil(() -> count("ResetLockCode") == 1 && AppHost.shownDialog() == null));

        // The new code is read from the hub's data, not the screen, and must differ from the code
        // the lock started with.
        String newCode = lock().getElementsByTagName("Code").item(0).getTextContent();
        assertNotEquals("482913", newCode);
        // back: the lock's drawer shows the new code
        screen.onBackPressed();
        // drawer() waits until the lock drawer shows again; the code is awaited because the drawer
        // reads it after coming back.
        View drawer = drawer(screen, "fragment_smart_home_lock_dialog");
        assertTrue(AppHost.runUntil(() -> newCode.equals(code(drawer))));
    }

    @Test
    public void aGuestIsCheckedBeforeAnyCall() {
        // Three saves are refused by checks on the screen, one for each rule, and none of them
        // sends a request.
        BlankActivity screen = openSmartHome();
        View guests = openGuests(screen);
        // Reaches the manual guest form the same way as the lock test does.
        guests.findViewById(R.id.btn_fragment_smart_home_lock_guests_add).performClick();
        choose("Enter guest details");
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeLockGuestFragment));
        View guest = AppHost.shownFragment(screen).getView();
        View save = guest.findViewById(R.id.btn_fragment_smart_home_lock_guest_save);

        // nothing entered: a name and an e-mail or phone are asked for
        save.performClick();
        // With nothing entered, both fields carry their error at once.
        assertEquals("Please enter the guest's name.", error(guest, R.id.txt_fragment_smart_home_lock_guest_name_layout));
        assertEquals("Please enter an email or a phone number.", error(guest, R.id.txt_fragment_smart_home_lock_guest_email_layout));

        // a mistyped e-mail
        type(guest, R.id.txt_fragment_smart_home_lock_guest_name, "Alex Morgan");
        // An e-mail without a domain.
        type(guest, R.id.txt_fragment_smart_home_lock_guest_email, "alex.morgan@");
        save.performClick();
        // With a name present its error clears to null, while the e-mail field gets a format
        // error.
        assertEquals(null, error(guest, R.id.txt_fragment_smart_home_lock_guest_name_layout));
        assertEquals("Please enter a valid email.", error(guest, R.id.txt_fragment_smart_home_lock_guest_email_layout));

        // access that ends before it starts
        type(guest, R.id.txt_fragment_smart_home_lock_guest_email, "");
        // With the e-mail emptied, the phone number alone is the contact, so the next save gets
        // past the field checks to the date rule.
        type(guest, R.id.txt_fragment_smart_home_lock_guest_phone, "(555) 010-9000");
        // The end field opens the date picker shared with the time fields.
        guest.findViewById(R.id.lbl_fragment_smart_home_lock_guest_end).performClick();
        // Calendar.getInstance gives the current local date; add(-1 day) handles month and year
        // boundaries.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(screen, yesterday);
        // This rule is reported in a dialog rather than as a field error.
        save.performClick();
        assertEquals("The access must end after it starts.",
                ((TextView) AppHost.shownDialog().findViewById(android.R.id.message)).getText().toString());

        // None of the three saves reached the service.
        assertEquals(0, count("CreateGuest"));
    }

    @Test
    public void aGuestIsUpdatedGetsANewPinAndLosesAccess() {
        // One guest is updated, gets a new PIN and is revoked, each time read again from the lock.
        BlankActivity screen = openSmartHome();
        View guests = openGuests(screen);
        // The PIN is taken from the hub's data before regenerating, so the change can be compared
        // there.
        String pin = guest("IOTG-1").getElementsByTagName("Pin").item(0).getTextContent();

        // a new phone number
        View guest = openGuest(screen, guests, "Sam Walker");
        // The form opens filled with the guest's stored details.
        assertEquals("sam.walker@example.com", text(guest, R.id.txt_fragment_smart_home_lock_guest_email));
        // The number is typed with dashes; after the reload it shows as digits only.
        type(guest, R.id.txt_fragment_smart_home_lock_guest_phone, "555-010-3999");
        guest.findViewById(R.id.btn_fragment_smart_home_lock_guest_save).performClick();
        // guestsReadAgain(screen, 2): the guest list has been read twice in all and its spinner is
        // gone, after exactly one update request.
        assertTrue(AppHost.runUntil(() -> count("UpdateGuestAccessSchedule") == 1 && guestsReadAgain(screen, 2)));
        // The form is reopened from the reloaded list so it shows the stored values.
        guest = openGuest(screen, AppHost.shownFragment(screen).getView(), "Sam Walker");
        assertEquals("5550103999", text(guest, R.id.txt_fragment_smart_home_lock_guest_phone));

        // a new PIN
        guest.findViewById(R.id.btn_fragment_smart_home_lock_guest_regenerate).performClick();
        // Regenerating asks first; confirm() presses the positive button.
        confirm();
        // A final copy for the lambda, since guest is reassigned above.
        View shownGuest = guest;
        // The message is found among all texts of the window, not only the form.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(shownGuest.getRootView()).contains("A new PIN was sent to Sam Walker.")));
        // The hub holds a different PIN than before.
        assertNotEquals(pin, guest("IOTG-1").getElementsByTagName("Pin").item(0).getTextContent());

        // revoked: Sam is among the inactive guests, with Pat whose access ended, and can't be changed
        guest.findViewById(R.id.btn_fragment_smart_home_lock_guest_revoke).performClick();
        // Revoking also asks first.
        confirm();
        // A third read of the guest list follows the revoke.
        assertTrue(AppHost.runUntil(() -> count("RevokeGuestAccess") == 1 && guestsReadAgain(screen, 3)));
        View list = AppHost.shownFragment(screen).getView();
        // The active tab now shows its empty message.
        assertTrue(AppHost.runUntil(() -> list.findViewById(R.id.lbl_fragment_smart_home_lock_guests_empty).getVisibility() == View.VISIBLE));
        ((TabLayout) list.findViewById(R.id.section_fragment_smart_home_lock_guests_tab)).getTabAt(1).select();
        // Tab 1 lists the inactive guests: the revoked one and one whose access had already ended,
        // in this order.
        assertTrue(AppHost.runUntil(() -> guestNames(list).equals(List.of("Pat Brooks", "Sam Walker"))));
        // The revoked guest's form is read-only: status shown, save and revoke hidden, name
        // disabled.
        View revoked = openGuest(screen, list, "Sam Walker");
        assertEquals(View.VISIBLE, revoked.findViewById(R.id.lbl_fragment_smart_home_lock_guest_status).getVisibility());
        assertEquals(View.GONE, revoked.findViewById(R.id.btn_fragment_smart_home_lock_guest_save).getVisibility());
        assertEquals(View.GONE, revoked.findViewById(R.id.btn_fragment_smart_home_lock_guest_revoke).getVisibility());
        assertFalse(revoked.findViewById(R.id.txt_fragment_smart_home_lock_guest_name).isEnabled());
    }

    @Test
    public void theLockRefusesANewPinForAGuestWhoLostAccessMeanwhile() {
        // The guest loses access in the hub after the form opened, so the app only learns it from
        // the lock's answer.
        BlankActivity screen = openSmartHome();
        View guest = openGuest(screen, openGuests(screen), "Sam Walker");
        // Only the data changes here; the open form still offers a new PIN.
        guest("IOTG-1").getElementsByTagName("Access").item(0).setTextContent("false");

        guest.findViewById(R.id.btn_fragment_smart_home_lock_guest_regenerate).performClick();
        confirm();
        // The lock's refusal shows as a message, and the guest form stays open.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(guest.getRootView()).contains("This guest no longer has access.")));
        assertTrue(AppHost.shownFragment(screen) instanceof SmartHomeLockGuestFragment);
    }

    // endregion

    // region The thermostat: schedule rules, display unit

    @Test
    public void theScheduleRefusesTwoSetPointsAtOneTimeAndCanBeTurnedOff() {
        // The schedule checks for colliding start times on the week's save, before any request.
        BlankActivity screen = openSmartHome();
        cell(screen, "Thermostat").performClick();
        drawer(screen, "fragment_smart_home_thermostat_dialog").findViewById(R.id.btn_smart_home_thermostat_schedule).performClick();
        View schedule = schedule(screen);
        // Edit mode, so rows open the detail screen.
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_edit_general);

        // a Saturday sleep set point at 8:00, when the wake one starts
        scheduleRow(schedule, "Saturday", "No SLEEP set point").performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeThermostatScheduleDetailFragment));
        AppHost.shownFragment(screen).getView().findViewById(R.id.lbl_fragment_smart_home_thermostat_schedule_detail_start_time).performClick();
        // pickTime takes 24-hour values; this is 8:00 AM.
        pickTime(screen, 8, 0);
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeThermostatScheduleFragment));
        // The detail save is accepted; the clash is reported only when the whole week is saved.
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save_general);
        Dialog refused = AppHost.shownDialog();
        assertEquals("Two set points of a day start at the same time.",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // With the dialog dismissed, nothing was sent.
        refused.dismiss();
        assertEquals(0, count("SetThermostatSchedule"));

        // the sleep set point cleared again, the schedule turned off
        scheduleRow(schedule, "Saturday", "SLEEP").performClick();
        // Reopens the same Saturday sleep set point to clear it.
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeThermostatScheduleDetailFragment));
        AppHost.shownFragment(screen).getView().findViewById(R.id.lbl_fragment_smart_home_thermostat_schedule_detail_start_time).performClick();
        // clearTime presses the picker's negative button, which empties the start time and with it
        // the set point, as the last check shows.
        clearTime(screen);
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeThermostatScheduleFragment));
        ((TextView) schedule.findViewById(R.id.switch_fragment_smart_home_thermostat_schedule)).performClick();
        // In edit mode the switch change is sent with the week's save, followed by a second
        // schedule read.
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save_general);
        assertTrue(AppHost.runUntil(() -> count("SetThermostatSchedule") == 1 && count("GetThermostatSchedule") == 2
                && "The schedule is INACTIVE.".equals(text(schedule, R.id.lbl_fragment_smart_home_thermostat_schedule_message))));
        // The Saturday row shows the empty set point again.
        assertEquals("No SLEEP set point", text(scheduleRow(schedule, "Saturday", "No SLEEP set point"),
                R.id.lbl_list_item_thermostat_schedule_empty));
    }

    @Test
    public void theScheduleTurnedOffOutsideEditModeIsSavedInactiveWithItsSetPoints() {
        // The switch pressed outside edit mode asks first and then saves at once, keeping every
        // set point.
        BlankActivity screen = openSmartHome();
        cell(screen, "Thermostat").performClick();
        drawer(screen, "fragment_smart_home_thermostat_dialog").findViewById(R.id.btn_smart_home_thermostat_schedule).performClick();
        View schedule = schedule(screen);
        assertEquals("The schedule is ACTIVE.", text(schedule, R.id.lbl_fragment_smart_home_thermostat_schedule_message));

        // not in edit mode: the switch asks first, then sends the new state with the schedule as it is
        ((TextView) schedule.findViewById(R.id.switch_fragment_smart_home_thermostat_schedule)).performClick();
        // dialogWith finds the confirmation by its message.
        assertTrue(AppHost.runUntil(() -> AppHost.dialogWith("Change whether the schedule runs?") != null));
        confirm();
        assertTrue(AppHost.runUntil(() -> count("SetThermostatSchedule") == 1 && count("GetThermostatSchedule") == 2
                && AppHost.shownDialog() == null));
        // The saved Schedule element in the hub's data: Active is false and all 12 set points are
        // kept.
        Element saved = (Element) ((Element) mService.data().getElementsByTagName("Thermostat").item(0))
                .getElementsByTagName("Schedule").item(0);
        assertEquals("false", saved.getAttribute("Active"));
        assertEquals(12, saved.getElementsByTagName("SetPoint").getLength());

        // read again by the schedule opened anew
        screen.onBackPressed();
        // Back and the drawer's button again open the schedule anew.
        drawer(screen, "fragment_smart_home_thermostat_dialog").findViewById(R.id.btn_smart_home_thermostat_schedule).performClick();
        // The third read fetches the inactive schedule.
        assertTrue(AppHost.runUntil(() -> count("GetThermostatSchedule") == 3));
        View again = schedule(screen);
        assertTrue(AppHost.runUntil(() -> "The schedule is INACTIVE.".equals(
                text(again, R.id.lbl_fragment_smart_home_thermostat_schedule_message))));
        // Set points are still shown, such as Monday's wake one.
        assertEquals("WAKE", text(scheduleRow(again, "Monday", "WAKE"), R.id.lbl_list_item_thermostat_schedule_type));
    }

    @Test
    public void theDisplayUnitSettingShowsCelsius() {
        // Switching the display unit to Celsius changes the drawer and the home grid.
        BlankActivity screen = openSmartHome();
        cell(screen, "Thermostat").performClick();
        drawer(screen, "fragment_smart_home_thermostat_dialog").findViewById(R.id.btn_smart_home_thermostat_settings).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeThermostatSettingsFragment));
        View unit = AppHost.shownFragment(screen).getView().findViewById(R.id.btn_fragment_smart_home_thermostat_settings_display_unit);
        // The setting starts at Fahrenheit.
        assertEquals("Fahrenheit", text(unit, R.id.lbl_list_item_simple_detail));

        // The unit row opens a drop-down; the choice shows in the row at once.
        unit.performClick();
        choose("Celsius");
        assertEquals("Celsius", text(unit, R.id.lbl_list_item_simple_detail));

        // back to the thermostat's drawer, in degrees Celsius
        screen.onBackPressed();
        // drawer() waits for the thermostat drawer to show again after back.
        View drawer = drawer(screen, "fragment_smart_home_thermostat_dialog");
        // 77°F is (77 − 32) × 5/9 = 25°C; the drawer shows one decimal place, the set point as
        // 24.0.
        assertTrue(AppHost.runUntil(() -> "25.0°C".equals(text(drawer, R.id.lbl_smart_home_thermostat_temperature))));
        assertEquals("24.0", text(drawer, R.id.lbl_smart_home_thermostat_comfort_number));
        // A fresh grid's banner shows whole degrees.
        assertTrue(AppHost.texts(openSmartHome()).contains("Indoor temperature 25°C"));
    }

    // endregion

    // region Helpers

    /** Opens the smart home as the home screen's menu link does, and waits until each device has been read */
    private BlankActivity openSmartHome() {
        // Counts are taken before opening, so the waits below count only this open's reads and
        // still work when one test opens the screen several times.
        int states = count("GetDeviceState");
        int batteries = count("GetDeviceBatteryStatus");
        int locks = count("GetLockInformation");
        int thermostats = count("GetThermostatInformation");
        BlankActivity screen = AppHost.openScreen(mHome, SmartHomeFragment.class, null);
        // At least 5 more state reads, 3 more battery reads, and one more lock and thermostat read
        // each; >= tolerates extra reads.
        assertTrue(AppHost.runUntil(() -> count("GetDeviceState") >= states + 5 && count("GetDeviceBatteryStatus") >= batteries + 3
                && count("GetLockInformation") > locks && count("GetThermostatInformation") > thermostats));
        // The loading text must also be gone before cells are used.
        assertTrue(AppHost.runUntil(() -> !AppHost.texts(screen).contains("Loading now…")));
        // each device's state and battery shown: a device still loading takes no tap
        assertTrue(AppHost.runUntilCallsDone());
        return screen;
    }

    /**
     * Scans every recorded request type and counts exact matches; 0 when the type never came.
     */
    private int count(final String requestType) {
        int count = 0;
        for (String type : mService.requestTypes()) {
            if (type.equals(requestType)) {
                count++;
            }
        }
        return count;
    }

    /** The grid cell of the device with the name, scrolled into view */
    private static View cell(final BlankActivity screen, final String name) {
        // Cells are only bound near the screen, so each position is scrolled to and its view
        // holder awaited before being read.
        RecyclerView list = screen.findViewById(R.id.list_fragment_smart_home_devices);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final int position = i;
            list.scrollToPosition(position);
            // The wait's result isn't checked; a holder still missing fails on itemView below.
            AppHost.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
            View item = list.findViewHolderForAdapterPosition(position).itemView;
            // Positions 0 and 1 are never compared; from position 2 the name label decides.
            if (position >= 2 && name.equals(text(item, R.id.lbl_smart_home_device_name))) {
                return item;
            }
        }
        // No cell with that name among all adapter positions.
        throw new AssertionError("No device " + name);
    }

    private static String status(final View cell) {
        return text(cell, R.id.lbl_smart_home_device_status);
    }

    private static String battery(final View cell) {
        return text(cell, R.id.lbl_smart_home_device_battery_status);
    }

    /** The view of the drawer (dialog fragment) with the tag */
    private static View drawer(final BlankActivity screen, final String tag) {
        // Waits until the tagged fragment is a dialog fragment whose view exists and whose dialog
        // is showing, so a closing or not yet shown drawer isn't returned.
        assertTrue(AppHost.runUntil(() -> {
            Fragment fragment = screen.getSupportFragmentManager().findFragmentByTag(tag);
            return fragment instanceof DialogFragment && fragment.getView() != null
                    && ((DialogFragment) fragment).getDialog() != null && ((DialogFragment) fragment).getDialog().isShowing();
        }));
        // Looked up again after the wait, since the lambda cannot hand back the fragment.
        return screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The lock code the drawer shows, one box per digit */
    private static String code(final View drawer) {
        // Joins the digit boxes in child order: six boxes showing asterisks give six asterisks,
        // revealed ones give the digits.
        StringBuilder code = new StringBuilder();
        ViewGroup section = drawer.findViewById(R.id.section_smart_home_lock_code);
        for (int i = 0; i < section.getChildCount(); i++) {
            // Children that aren't text views are skipped.
            if (section.getChildAt(i) instanceof TextView) {
                code.append(((TextView) section.getChildAt(i)).getText());
            }
        }
        return code.toString();
    }

    /**
     * Opens the lock drawer from the grid and its access button, then waits for the read guest
     * list.
     */
    private View openGuests(final BlankActivity screen) {
        cell(screen, "Lock").performClick();
        drawer(screen, "fragment_smart_home_lock_dialog").findViewById(R.id.btn_smart_home_lock_access).performClick();
        return guests(screen);
    }

    /** The guest list, once read */
    private View guests(final BlankActivity screen) {
        // Also requires at least one name, so this wait fails if the lock has no guests.
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeLockGuestsFragment
                && !guestNames(AppHost.shownFragment(screen).getView()).isEmpty()));
        return AppHost.shownFragment(screen).getView();
    }

    /** Whether the guest list shows, read from the lock for the given time */
    private boolean guestsReadAgain(final BlankActivity screen, final int reads) {
        // Holds only when the guest list fragment shows with its spinner gone and GetSmartLockLog
        // was requested exactly this many times; an extra read keeps it false.
        Fragment shown = AppHost.shownFragment(screen);
        return count("GetSmartLockLog") == reads && shown instanceof SmartHomeLockGuestsFragment
                && shown.getView().findViewById(R.id.progressbar_fragment_smart_home_lock_guests).getVisibility() == View.GONE;
    }

    private static List<String> guestNames(final View guests) {
        List<String> names = new ArrayList<>();
        // A hidden list gives no names, as when the empty message shows instead.
        if (guests.findViewById(R.id.list_fragment_smart_home_lock_guests).getVisibility() == View.VISIBLE) {
            // Rows are attached child views only, so names of rows outside the laid-out area
            // aren't included.
            for (View row : rows(guests, R.id.list_fragment_smart_home_lock_guests)) {
                names.add(text(row, R.id.lbl_list_item_simple_title));
            }
        }
        return names;
    }

    /**
     * Taps the first row whose title equals the name and waits until the guest form's view exists.
     */
    private static View openGuest(final BlankActivity screen, final View guests, final String name) {
        for (View row : rows(guests, R.id.list_fragment_smart_home_lock_guests)) {
            if (name.equals(text(row, R.id.lbl_list_item_simple_title))) {
                row.performClick();
                assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeLockGuestFragment
                        && AppHost.shownFragment(screen).getView() != null));
                return AppHost.shownFragment(screen).getView();
            }
        }
        // No row with that name in the laid-out rows.
        throw new AssertionError("No guest " + name);
    }

    /** The schedule screen, once read */
    private View schedule(final BlankActivity screen) {
        // >= 1 holds after the first read, so this doesn't wait for a newer one; callers needing a
        // re-read wait on an exact count first.
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof SmartHomeThermostatScheduleFragment
                && count("GetThermostatSchedule") >= 1 && AppHost.shownDialog() == null));
        return AppHost.shownFragment(screen).getView();
    }

    /** The row of the day's set point whose texts include the text, with the day shown by its header button */
    private static View scheduleRow(final View schedule, final String day, final String text) {
        // The week header's cells are days in order from Sunday at position 0.
        RecyclerView week = schedule.findViewById(R.id.section_view_weekly_calendar_header);
        String[] abbreviations = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        // Position in the header, for example Saturday → 6.
        int index = List.of(abbreviations).indexOf(day);
        AppHost.runUntil(() -> week.findViewHolderForAdapterPosition(index) != null);
        // Selecting the day makes the pager show that day's page.
        week.findViewHolderForAdapterPosition(index).itemView.performClick();
        ViewPager pager = schedule.findViewById(R.id.section_view_weekly_calendar_content);
        // One-slot array so the lambda can hand the found row out.
        View[] found = new View[1];
        // Pages are matched by the header of their first row, not by pager position, since the
        // pager holds more than the shown page.
        BooleanSupplier hasRow = () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                List<View> rows = rows((RecyclerView) pager.getChildAt(i));
                if (!rows.isEmpty() && day.equals(text(rows.get(0), R.id.lbl_list_item_thermostat_schedule_header))) {
                    for (View row : rows) {
                        // texts() lists every text in the row; the text must equal one of them
                        // exactly.
                        if (AppHost.texts(row).contains(text)) {
                            found[0] = row;
                            return true;
                        }
                    }
                }
            }
            return false;
        };
        // Fails with the day and text in the message when no row appears in time.
        assertTrue(day + ": " + text, AppHost.runUntil(hasRow));
        return found[0];
    }

    /**
     * The laid-out rows of the list with that id inside root.
     */
    private static List<View> rows(final View root, final int listId) {
        return rows((RecyclerView) root.findViewById(listId));
    }

    /**
     * Attached child views in layout order, not every adapter item.
     */
    private static List<View> rows(final RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Picks the option of the drop-down list that shows */
    private static void choose(final String option) {
        // One-slot array so the lambda can hand the found list out.
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(AppHost.runUntil(() -> {
            // Among all shown dialogs, the last one that is showing and holds a drop-down list
            // wins.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.recycler_dialog_drop_down_options) != null) {
                    list[0] = dialog.findViewById(R.id.recycler_dialog_drop_down_options);
                }
            }
            // Waits until the list has laid out at least one row.
            return list[0] != null && list[0].getChildCount() > 0;
        }));
        for (View row : rows(list[0])) {
            // Each row is a RadioTextView compared by its text.
            if (option.equals(((RadioTextView) row).getText())) {
                row.performClick();
                // The choice acts after a short delay, which later(300) lets come due.
                later(300);
                return;
            }
        }
        // No row with that text in the drop-down.
        throw new AssertionError("No option " + option);
    }

    /** Clicks the positive button of the confirmation that shows */
    private static void confirm() {
        // The dialog showing now; it is cast to the appcompat dialog to reach its positive button.
        Dialog dialog = AppHost.shownDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Time and date choices both use the fragment tagged DatePickerFragment.FRAGMENT_NAME; waits
     * for it and returns its dialog.
     */
    private static AlertDialog datePicker(final BlankActivity screen) {
        assertTrue(AppHost.runUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(DatePickerFragment.FRAGMENT_NAME) != null));
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(DatePickerFragment.FRAGMENT_NAME)).getDialog();
    }

    private static void pickTime(final BlankActivity screen, final int hour, final int minute) {
        AlertDialog picker = datePicker(screen);
        TimePicker time = picker.findViewById(R.id.time_picker);
        // The hour is 0–23, as TimePicker takes it.
        time.setHour(hour);
        time.setMinute(minute);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the picker to close; the wait's result isn't checked.
        AppHost.runUntil(() -> !picker.isShowing());
    }

    private static void clearTime(final BlankActivity screen) {
        AlertDialog picker = datePicker(screen);
        // The negative button, which the schedule detail treats as clearing the time.
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.runUntil(() -> !picker.isShowing());
    }

    private static void pickDate(final BlankActivity screen, final Calendar date) {
        // Calendar months are 0-based, as DatePicker.updateDate takes them.
        AlertDialog picker = datePicker(screen);
        ((android.widget.DatePicker) picker.findViewById(R.id.date_picker)).updateDate(
                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(() -> !picker.isShowing());
    }

    /** Slides a finger from the left edge of the view to x */
    private static void swipe(final View view, final float x) {
        // All three events share one down time, with the move at +50 ms and the release at +100
        // ms.
        long now = SystemClock.uptimeMillis();
        // Starts at x = 1 and y = 10, so the slide begins at the left edge of the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /** Lets the app's delayed work come due (the drawers send a change after a short pause) */
    private static void later(final long millis) {
        // Steps of 100 ms, rounded up: later(1000) makes 10 steps and later(300) makes 3.
        for (long passed = 0; passed < millis; passed += 100) {
            // Advances the main looper's clock, so posted and delayed work for that span runs.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20); // the web calls run on the app's own threads
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lets the app's delayed work come due until the condition holds, for at most 20 seconds */
    private static boolean laterUntil(final BooleanSupplier condition) {
        // Twenty seconds of real time, not looper time.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // One 100 ms looper step, then the condition is checked.
            later(100);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        // Timed out; callers assert this result.
        return false;
    }

    /**
     * Replaces the whole text; an empty string clears the field.
     */
    private static void type(final View root, final int id, final String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(final View root, final int id) {
        TextView view = root.findViewById(id);
        // Fails with an assertion, not a null pointer, when the id isn't in root.
        assertNotNull(view);
        return view.getText().toString();
    }

    private static String error(final View root, final int layoutId) {
        // TextInputLayout.getError is null when the field shows no error; that null is passed on
        // as is.
        CharSequence error = ((TextInputLayout) root.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    private Element lock() {
        // The first Lock element in the service's data; tests read its code and guests here.
        return (Element) mService.data().getElementsByTagName("Lock").item(0);
    }

    private Element guest(final String userId) {
        // The lock's Guest element whose UserId equals the given id, as ResidentWebService.find
        // looks it up.
        return ResidentWebService.find(lock(), "Guest", "UserId", userId);
    }

    private Element device(final String id) {
        // The Device element with that Id under the first SmartHome element, edited to change what
        // the next read reports.
        return ResidentWebService.find((Element) mService.data().getElementsByTagName("SmartHome").item(0), "Device", "Id", id);
    }

    // endregion
}
