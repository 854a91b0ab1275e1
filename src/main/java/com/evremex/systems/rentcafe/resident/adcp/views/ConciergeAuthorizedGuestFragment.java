/*
 * Shows one authorized guest as a read-only form and hands editing off to
 * ConciergeAuthorizedGuestEditFragment. The guest ID and optional states list travel through the
 * fragment arguments, and GuestGetTask fetches the guest in the background. On success the task
 * stores mGuest and calls onAuthorizedGuestUpdated, which fills the text fields, switches, image,
 * recurrence sections and vehicle rows. Opening the editor replaces this fragment on the back
 * stack with this fragment as its target. When a save completes, onAuthorizedGuestEditCompleted
 * sets mDidEditAuthorizedGuest and pops back, so the next onActivityCreated fetches again instead
 * of reusing mGuest. mHasCompletedAuthorizedGuestTask and the refresh state together decide
 * whether the edit menu item is shown.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.AuthorizedGuest;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeAuthorizedGuestGetWs;

import java.util.ArrayList;

/**
 * A {@link Fragment} that shows the details of an authorized guest.
 */
public class ConciergeAuthorizedGuestFragment extends Fragment implements Common.OnBackClickListener,
        ConciergeAuthorizedGuestEditFragment.ConciergeAuthorizedGuestEditCallback {

  public static final String FRAGMENT_NAME = "concierge_authorized_guest";
  // Private
  private static final String BUNDLE_KEY_GUEST_ID = "bundle_key_guest_id";
  /**
   * Argument key for the optional states list; newInstance writes it only when the list is
   * non-empty, so onCreate must check containsKey.
   */
  private static final String BUNDLE_KEY_STATES = "bundle_key_states";

  /**
   * Assigned in onCreateView; its refreshing state decides whether GuestGetTask shows a progress
   * dialog and whether the edit item is visible.
   */
  private SwipeRefreshLayout mRefreshLayout;
  /**
   * Stays 0 until onCreate reads the arguments; GuestGetTask sends this value to the web service.
   */
  private int mGuestId = 0;
  /**
   * Set true only by onAuthorizedGuestEditCompleted and reset to false whenever the editor is
   * opened. While true, onActivityCreated fetches again and onBackClicked forwards completion to
   * this fragment's own target.
   */
  private boolean mDidEditAuthorizedGuest = false;
  /**
   * False at the start of each fetch and after any failure, and true only once onPostExecute runs
   * with a live view; onPrepareOptionsMenu uses it to gate the edit item.
   */
  private boolean mHasCompletedAuthorizedGuestTask = false;
  /**
   * Last guest the web service returned; while null, onAuthorizedGuestUpdated returns without
   * touching the view.
   */
  private AuthorizedGuest mGuest;
  /**
   * The one tracked fetch; each caller that starts a new task cancels the previous one first, so
   * results do not overlap.
   */
  private GuestGetTask mGuestGetTask;
  /**
   * Final and filled in place from the arguments; it is handed unchanged to the edit fragment.
   */
  private final ArrayList<String> mStates = new ArrayList<>();

  /**
   * A factory method used to create a new instance of this fragment.
   * @param guestId ID for the authorized guest who will be shown.
   * @param states Optional. List of states.
   * @return A new instance of fragment ConciergeAuthorizedGuestFragment.
   */
  public static ConciergeAuthorizedGuestFragment newInstance(final int guestId, final ArrayList<String> states) {
    ConciergeAuthorizedGuestFragment fragment = new ConciergeAuthorizedGuestFragment();
    Bundle args = new Bundle();
    args.putInt(BUNDLE_KEY_GUEST_ID, guestId);
    // A null or empty list is left out of the bundle, so mStates stays empty in the new instance.
    if (states != null && states.size() > 0) {
      args.putStringArrayList(BUNDLE_KEY_STATES, states);
    }
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would never be called for this
    // fragment.
    setHasOptionsMenu(true);
    // Setup the fragment arguments.
    if (getArguments() != null) {
      // getInt returns 0 if the key is absent, matching the field's default.
      mGuestId = getArguments().getInt(BUNDLE_KEY_GUEST_ID);

      if (getArguments().containsKey(BUNDLE_KEY_STATES)) {
        ArrayList<String> newList = getArguments().getStringArrayList(BUNDLE_KEY_STATES);
        if (newList != null && newList.size() > 0) {
          // Clearing first keeps a repeated onCreate from appending a second copy of the states.
          mStates.clear();
          mStates.addAll(newList);
        }
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_concierge_authorized_guest, container, false);

    mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_concierge_guest);
    // A pull-to-refresh cancels any running fetch and starts a new one; because the layout is
    // already refreshing, onPreExecute skips the progress dialog.
    mRefreshLayout.setOnRefreshListener(() -> {
      if (mGuestGetTask != null) {
        mGuestGetTask.cancel(true);
      }
      mGuestGetTask = new GuestGetTask();
      // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
      // AsyncTasks on the default serial executor.
      mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    });

    // Style all buttons, text views and formatters on the view
    ColorManager.getInstance().styleAllElementsInLayout(getActivity(), rootView);

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Log an analytics event
    Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

    // Fetch when nothing is loaded yet or after a saved edit. Otherwise, a view rebuilt when the
    // user returns from the back stack is filled from the cached mGuest without a network call.
    if (mGuest == null || mDidEditAuthorizedGuest) {
      if (mGuestGetTask != null) {
        mGuestGetTask.cancel(true);
      }
      mGuestGetTask = new GuestGetTask();
      mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      onAuthorizedGuestUpdated();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    Common.checkUserInactivity(getActivity());
    Common.setCustomTitle(getActivity(), getString(R.string.concierge_guest));

    // Modify the status bar
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // setStatusBarColor exists only from API 21, hence the version check above.
      Window window = getActivity().getWindow();
      // The window must draw the system bar backgrounds for setStatusBarColor to take effect.
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.background_dark_content));
    }
  }

  /**
   * Called when the options menu is being inflated.
   * @param menu The options menu in which you place your items.
   * @param inflater Inflates an XML menu resource into Menu objects.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.fragment_concierge_authorized_guest, menu);
  }

  /**
   * Prepare the ActionBar icons.
   * @param menu The options menu in which you place your items.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // The edit item is visible only after a completed fetch with no refresh in progress; every
    // other item in the menu is hidden.
    for (int i = 0; i < menu.size(); i ++ ) {
      MenuItem menuItem = menu.getItem(i);
      if (menuItem.getItemId() == R.id.action_edit) {
        boolean showControls = mHasCompletedAuthorizedGuestTask
                && mRefreshLayout != null
                && !mRefreshLayout.isRefreshing();
        menuItem.setVisible(showControls);

        // When the edit item uses an action view, taps reach that view instead of
        // onOptionsItemSelected, so the same navigation as in onOptionsItemSelected is wired up
        // here.
        if (menuItem.getActionView() != null) {
          menuItem.getActionView().setOnClickListener(v -> {
            // Resetting here means leaving the editor without saving does not trigger a fetch when
            // this fragment returns.
            mDidEditAuthorizedGuest = false;
            ConciergeAuthorizedGuestEditFragment authorizedGuestEditFragment =
                    ConciergeAuthorizedGuestEditFragment.newInstance(mGuest, mStates);
            // Lets the edit fragment reach this instance through the callback interface so it can
            // call onAuthorizedGuestEditCompleted.
            authorizedGuestEditFragment.setTargetFragment(ConciergeAuthorizedGuestFragment.this, 0);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_blank_content, authorizedGuestEditFragment, "concierge_authorized_guest_edit");
            // This back stack name must match the one popped in onAuthorizedGuestEditCompleted.
            transaction.addToBackStack("concierge_authorized_guest_edit");
            transaction.commit();
          });
        }
      } else {
        // Hide all other action bar items
        menu.getItem(i).setVisible(false);
      }
    }
  }

  /**
   * An option item has been selected.
   * @param item The menu item that was selected.
   * @return false to allow normal menu processing to proceed, true to consume it here.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.action_edit:
        mDidEditAuthorizedGuest = false;
        ConciergeAuthorizedGuestEditFragment authorizedGuestEditFragment =
                ConciergeAuthorizedGuestEditFragment.newInstance(mGuest, mStates);
        authorizedGuestEditFragment.setTargetFragment(ConciergeAuthorizedGuestFragment.this, 0);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container_activity_blank_content, authorizedGuestEditFragment, "concierge_authorized_guest_edit");
        transaction.addToBackStack("concierge_authorized_guest_edit");
        transaction.commit();
        break;
      default:
        handled = false;
    }
    // The edit action is consumed here; any other item falls through to the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onStop() {
    // Cancelling a running fetch makes AsyncTask call onCancelled rather than onPostExecute, and
    // onCancelled shows its error only while the fragment is still added.
    try {
      if (mGuestGetTask != null) {
        mGuestGetTask.cancel(true);
      }
    } catch (Exception e) {
      Common.logException(e);
    }

    super.onStop();
  }

  /**
   * The authorized guest has been updated.
   * The update could be from the get method, or from the edit fragment's callback.
   */
  private void onAuthorizedGuestUpdated() {
    // Ensure the view still exists.
    if (getView() == null) {
      return;
    }

    if (mGuest == null) {
      return;
    }

    String dateFormat;
    // The order of day and month in the pattern follows Formatter.useDMYForDateFormat; both
    // patterns show an abbreviated month name.
    if (Formatter.useDMYForDateFormat(getActivity())) {
      dateFormat = "d MMM yyyy";
    } else {
      dateFormat = "MMM d, yyyy";
    }

    ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_first_name))
            .setText(mGuest.getFirstName());
    ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_last_name))
            .setText(mGuest.getLastName());
    ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_relation))
            .setText(mGuest.getRelation());
    ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_start_date))
            .setText(Formatter.fromCalendarToString(mGuest.getStartDate(), dateFormat));
    ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_end_date))
            .setText(Formatter.fromCalendarToString(mGuest.getEndDate(), dateFormat));
    ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_notes))
            .setText(mGuest.getNotes());

    // Switch toggles
    ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_guest_announce_guest))
            .setChecked(mGuest.shouldAnnounceGuest());
    ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_guest_authorized_for_key))
            .setChecked(mGuest.isAuthorizedForKey());
    ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_guest_lockout_assistance))
            .setChecked(mGuest.isAuthorizedForLockoutAssist());
    ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_guest_has_key))
            .setChecked(mGuest.hasKey());
    ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_guest_guest_inactive))
            .setChecked(mGuest.isInactive());
    ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_guest_access_blocked))
            .setChecked(mGuest.isBlocked());

    // Display the authorized guest's image
    boolean hasImage = mGuest.getImage() != null && mGuest.getImage().length() > 0;
    ImageView imgGuest = getView().findViewById(R.id.img_fragment_concierge_guest);
    // With a null or empty image the ImageView is collapsed and no bitmap is decoded.
    imgGuest.setVisibility(hasImage ? View.VISIBLE : View.GONE);
    if (hasImage) {
      Display display = getActivity().getWindowManager().getDefaultDisplay();
      // The display width is passed for both dimensions given to decodeBitmap.
      imgGuest.setImageBitmap(Common.decodeBitmap(getActivity(), mGuest.getImage(),
              display.getWidth(), display.getWidth()));
    }

    // Display if the authorized guest should be recurring
    ResidentProfile resident = Common.getResidentProfile(getActivity());
    // Despite its name, a true value makes the recurring section visible. It needs all three
    // checks to pass: for example, a connect version of 8.8, a Voyager version string starting
    // with "7" and a concierge connect version of 1.5 give true, while a Voyager version starting
    // with "6" gives false.
    boolean hideRecurring =
            // Do we support reccurring guests?
            resident.getVoyagerConnectVersion() >= 8.8d
                    && resident.getVoyagerVersion() != null
                    && resident.getVoyagerVersion().startsWith("7")
                    && resident.getConciergeConnectVersion() >= 1.5d
    ;
    getView().findViewById(R.id.section_fragment_concierge_guest_recurring)
            .setVisibility(hideRecurring ? View.VISIBLE : View.GONE);

    View layoutRecurringWeekly = getView().findViewById(R.id.section_fragment_concierge_guest_recurring_pattern_weekly);
    View layoutRecurringMonthly = getView().findViewById(R.id.section_fragment_concierge_guest_recurring_pattern_monthly);
    View layoutRecurringYearly = getView().findViewById(R.id.section_fragment_concierge_guest_recurring_pattern_yearly);

    // In the default branch both texts stay empty and the three pattern layouts keep whatever
    // visibility they had before.
    String recurringPattern = "";
    String recurringInterval = "";
    switch (mGuest.getRecurType()) {
      case Daily: {
        recurringPattern = getString(R.string.concierge_guest_recurring_daily);
        recurringInterval = getString(R.string.concierge_guest_recurring_days);

        layoutRecurringWeekly.setVisibility(View.GONE);
        layoutRecurringMonthly.setVisibility(View.GONE);
        layoutRecurringYearly.setVisibility(View.GONE);
        break;
      }
      case Weekly: {
        recurringPattern = getString(R.string.concierge_guest_recurring_weekly);
        recurringInterval = getString(R.string.concierge_guest_recurring_weeks);

        // Get repeating days
        ArrayList<String> recurringWeekDays = new ArrayList<>();
        // Selected days are collected from Monday to Sunday, so the joined text always follows
        // that order.
        if (mGuest.isMondaySelected()) {
          recurringWeekDays.add(getString(R.string.day_of_week_abbr_monday));
        }
        if (mGuest.isTuesdaySelected()) {
          recurringWeekDays.add(getString(R.string.day_of_week_abbr_tuesday));
        }
        if (mGuest.isWednesdaySelected()) {
          recurringWeekDays.add(getString(R.string.day_of_week_abbr_wednesday));
        }
        if (mGuest.isThursdaySelected()) {
          recurringWeekDays.add(getString(R.string.day_of_week_abbr_thursday));
        }
        if (mGuest.isFridaySelected()) {
          recurringWeekDays.add(getString(R.string.day_of_week_abbr_friday));
        }
        if (mGuest.isSaturdaySelected()) {
          recurringWeekDays.add(getString(R.string.day_of_week_abbr_saturday));
        }
        if (mGuest.isSundaySelected()) {
          recurringWeekDays.add(getString(R.string.day_of_week_abbr_sunday));
        }

        // Build string to repeat, ex. "Mon, Tue, Wed"
        StringBuilder builderWeekDays = new StringBuilder();
        // A separator goes before every entry except the first: Monday and Friday give "abbr,
        // abbr", and no selected days give empty text.
        for (String weekDayAbbr : recurringWeekDays) {
          if (builderWeekDays.length() > 0) {
            builderWeekDays.append(", ");
          }
          builderWeekDays.append(weekDayAbbr);
        }

        ((TextInputEditText) getView().findViewById(
                R.id.txt_fragment_concierge_guest_recurring_weekly_recurrence))
                .setText(builderWeekDays.toString());

        layoutRecurringWeekly.setVisibility(View.VISIBLE);
        layoutRecurringMonthly.setVisibility(View.GONE);
        layoutRecurringYearly.setVisibility(View.GONE);
        break;
      }
      case Monthly: {
        recurringPattern = getString(R.string.concierge_guest_recurring_monthly);
        recurringInterval = getString(R.string.concierge_guest_recurring_months);

        // Build recurrence pattern using the below logic:
        // Occurrence is 0, recurs on the DayOfMonth-th day of the month,
        // ex: 3rd day of the month, or 14th day of the month
        // Otherwise, recurs on the WeekDayOfMonth-th WeekDay of the month,
        // ex: last Sunday of the month, or third Wednesday of the month
        StringBuilder monthlyRecurrence = new StringBuilder();
        if (mGuest.getOccurrence() == 0) {
          monthlyRecurrence.append(Formatter.getOrdinalNumberForDateOfMonth(getActivity(),
                  mGuest.getDayOfMonth()));
          monthlyRecurrence.append(" ");
          monthlyRecurrence.append(getString(R.string.of_the_month));
        } else {
          // Week of the month
          if (mGuest.getWeekDayOfMonth() < 5) {
            monthlyRecurrence.append(Formatter.getOrdinalNumberForDateOfMonth(getActivity(),
                    mGuest.getWeekDayOfMonth()));
          } else {
            monthlyRecurrence.append(getString(R.string.concierge_guest_recurring_last));
          }

          // Day of the week
          monthlyRecurrence.append(" ");
          // The week day value is appended through its string form, with no formatting of its own.
          monthlyRecurrence.append(mGuest.getWeekDay());

          // Of the month
          monthlyRecurrence.append(" ");
          monthlyRecurrence.append(getString(R.string.of_the_month));
        }

        ((TextInputEditText) getView().findViewById(
                R.id.txt_fragment_concierge_guest_recurring_monthly_recurrence))
                .setText(monthlyRecurrence.toString());

        layoutRecurringWeekly.setVisibility(View.GONE);
        layoutRecurringMonthly.setVisibility(View.VISIBLE);
        layoutRecurringYearly.setVisibility(View.GONE);
        break;
      }
      case Yearly: {
        recurringPattern = getString(R.string.concierge_guest_recurring_yearly);
        // The yearly type has no interval label; the frequency section is hidden further down for
        // this type.
        recurringInterval = "";

        // Build recurrence pattern using the below logic:
        // YearPattern is 0, recurs on the YearDay-th day of the YearMonth month,
        // ex: 24th day of January or 2nd day of September
        // Otherwise, recurs on the YearWeekOfMonth-th YearWeekDay of the YearMonth month
        // ex: 1st Saturday of April, or 3rd Sunday of October
        StringBuilder yearlyRecurrence = new StringBuilder();
        if (mGuest.getYearPattern() == 0) {
          // Occurrence date
          yearlyRecurrence.append(Formatter.getOrdinalNumberForDateOfMonth(getActivity(),
                  mGuest.getYearDayOfMonth()));
          yearlyRecurrence.append(" ");
          yearlyRecurrence.append(getString(R.string.of));
          yearlyRecurrence.append(" ");

          // Occurrence month
          yearlyRecurrence.append(Formatter.getMonthString(getActivity(), mGuest.getMonthOfYear()));
        } else {
          // Month Week
          if (mGuest.getYearWeekOfMonth() < 5) {
            yearlyRecurrence.append(Formatter.getOrdinalNumberForDateOfMonth(getActivity(),
                    mGuest.getYearWeekOfMonth()));
          } else {
            yearlyRecurrence.append(getString(R.string.concierge_guest_recurring_last));
          }

          // Week day
          yearlyRecurrence.append(" ");
          yearlyRecurrence.append(mGuest.getYearDayOfWeek());

          // Occurrence month
          yearlyRecurrence.append(" ");
          yearlyRecurrence.append(getString(R.string.of));
          yearlyRecurrence.append(" ");
          // Both yearly branches end with the month from Formatter.getMonthString, so only the
          // leading part differs.
          yearlyRecurrence.append(Formatter.getMonthString(getActivity(), mGuest.getMonthOfYear()));
        }

        ((TextInputEditText) getView().findViewById(
                R.id.txt_fragment_concierge_guest_recurring_yearly_recurrence))
                .setText(yearlyRecurrence.toString());

        layoutRecurringWeekly.setVisibility(View.GONE);
        layoutRecurringMonthly.setVisibility(View.GONE);
        layoutRecurringYearly.setVisibility(View.VISIBLE);
        break;
      }
      default:
        break;
    }
    ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_recurring_pattern))
            .setText(recurringPattern);

    // Yearly pattern does not use frequency
    getView().findViewById(R.id.section_fragment_concierge_guest_recurring_frequency)
            .setVisibility(mGuest.getRecurType() == AuthorizedGuest.RecurringType.Yearly
                    ? View.GONE
                    : View.VISIBLE);
    ((TextView) getView().findViewById(R.id.txt_fragment_concierge_guest_recurring_frequency))
            .setText(" " + mGuest.getFrequency() + " ");
    ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_guest_recurring_frequency_type))
            .setText(recurringInterval);

    // Vehicles
    getView().findViewById(R.id.section_fragment_concierge_guest_vehicles)
            .setVisibility(mGuest.getVehicles().size() > 0 ? View.VISIBLE : View.GONE);
    LinearLayout rootVehicles = (LinearLayout) getView()
            .findViewById(R.id.root_fragment_concierge_guest_vehicles);
    // Removing the old rows first keeps repeated updates, such as after a refresh, from adding
    // duplicate vehicle rows.
    rootVehicles.removeAllViews();
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    for (Vehicle vehicle : mGuest.getVehicles()) {
      // Title
      StringBuilder title = new StringBuilder();
      // The title joins state and plate number with one space, skipping any part that is null or
      // empty: "TX" and "ABC123" give "TX ABC123", and a plate number alone stays as it is.
      if (vehicle.getLicensePlateState() != null && vehicle.getLicensePlateState().length() > 0) {
        title.append(vehicle.getLicensePlateState());
      }
      if (vehicle.getLicensePlateNumber() != null && vehicle.getLicensePlateNumber().length() > 0) {
        if (title.length() > 0) {
          title.append(" ");
        }
        title.append(vehicle.getLicensePlateNumber());
      }

      // Description
      StringBuilder description = new StringBuilder();
      // The description joins year (only when above 0), make, model, color and the permit in
      // parentheses with single spaces: year 0, color "Blue" and permit "P12" give "Blue (P12)".
      if (vehicle.getYear() > 0) {
        description.append(vehicle.getYear());
      }
      if (vehicle.getMake() != null && vehicle.getMake().length() > 0) {
        if (description.length() > 0) {
          description.append(" ");
        }
        description.append(vehicle.getMake());
      }
      if (vehicle.getModel() != null && vehicle.getModel().length() > 0) {
        if (description.length() > 0) {
          description.append(" ");
        }
        description.append(vehicle.getModel());
      }
      if (vehicle.getColor() != null && vehicle.getColor().length() > 0) {
        if (description.length() > 0) {
          description.append(" ");
        }
        description.append(vehicle.getColor());
      }
      if (vehicle.getPermit() != null && vehicle.getPermit().length() > 0) {
        if (description.length() > 0) {
          description.append(" ");
        }
        description.append(String.format("(%s)", vehicle.getPermit()));
      }

      // Horizontal padding only; the margins are zeroed below so that rows stack without gaps.
      int padding = (int) getResources().getDimension(R.dimen.margin);
      View view = inflater.inflate(R.layout.list_item_edit_text, rootVehicles, false);
      view.setPadding(padding, 0, padding, 0);
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
      lp.setMargins(0, 0,0, 0);
      view.setLayoutParams(lp);

      ((TextInputLayout) view.findViewById(R.id.input_list_item_edit_text))
              .setHint(title.toString());

      TextInputEditText txt = view.findViewById(R.id.txt_list_item_edit_text);
      // Disabled so the vehicle text cannot be edited from this screen.
      txt.setEnabled(false);
      txt.setText(description.toString());
      // TextView.setMinHeight and View.setMinimumHeight set separate minimums, so both are cleared
      // to let the row shrink to its content.
      txt.setMinHeight(0);
      txt.setMinimumHeight(0);
      rootVehicles.addView(view);
    }
  }

  /**
   * onAuthorizedGuestEditCompleted is called from the Edit fragment when a save-changes task is complete.
   * Pop the back stack to return to this fragment.
   */
  @Override
  public void onAuthorizedGuestEditCompleted() {
    // Set before popping, so onActivityCreated sees it when this fragment's view is rebuilt and
    // fetches the saved guest again.
    mDidEditAuthorizedGuest = true;
    // POP_BACK_STACK_INCLUSIVE also pops the transaction named here, so the editor is removed and
    // this fragment comes back.
    getFragmentManager().popBackStack(
            "concierge_authorized_guest_edit",
            FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  @Override
  public void onAuthorizedGuestCreated() {
    // Do nothing, this event is only needed for the Edit Authorized Guest screen.
  }

  /**
   * The user has clicked the back button.
   * If they have edited the authorized guest, we need to notify the target fragment.
   * Listening for this event requires the parent to support {@link Common} Common.OnBackClickListener
   * and setting the ActionBar up button to call onBackClicked
   * @return true if the event was handled, otherwise false.
   */
  @Override
  public boolean onBackClicked() {
    // Only after a saved edit does this pass completion on to this fragment's own target, if that
    // target implements the callback. It returns false in every other case so normal back handling
    // can go on.
    boolean handled = false;
    if (mDidEditAuthorizedGuest && getTargetFragment() != null) {
      if (getTargetFragment() instanceof ConciergeAuthorizedGuestEditFragment.ConciergeAuthorizedGuestEditCallback) {
        ((ConciergeAuthorizedGuestEditFragment.ConciergeAuthorizedGuestEditCallback) getTargetFragment())
                .onAuthorizedGuestEditCompleted();
        handled = true;
      }
    }
    return handled;
  }

  /**
   * GuestGetTask to get the current authorized guest.
   * Will notify the user on error.
   */
  private class GuestGetTask extends AsyncTask<Void, Void, Void> {
    /**
     * One web-service object per task; it holds the guest plus the error message and code that
     * onPostExecute and onCancelled read.
     */
    private final ConciergeAuthorizedGuestGetWs mWebService;
    /**
     * Create the new async task.
     */
    public GuestGetTask() {
      // Call the super
      super();

      mWebService = new ConciergeAuthorizedGuestGetWs();
    }

    @Override
    protected void onPreExecute() {
      // Cleared at the start so the edit item stays hidden while the fetch runs.
      mHasCompletedAuthorizedGuestTask = false;
      // A swipe refresh already shows its own spinner, so the dialog is shown only for fetches
      // started by code.
      if (! mRefreshLayout.isRefreshing()) {
        Common.showProgressDialog(getActivity());
      }
      if (getActivity() != null) {
        getActivity().invalidateOptionsMenu();
      }
    }

    @Override
    protected Void doInBackground(Void... voids) {
      try {
        mWebService.setGuestId(mGuestId);
        mWebService.getAuthorizedGuest(getActivity());
      } catch (RentCafeResidentException e) {
        mWebService.setErrorMessage(e.getMessage());
        cancel(true);
      } catch (RentCafeCertificateException e) {
        mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
        cancel(true);
      } catch (Exception exec) {
        Common.logException(exec);
        cancel(true);
      }

      return null;
    }

    @Override
    protected void onPostExecute(final Void voids) {
      try {
        // A detached fragment gets no UI updates, and mHasCompletedAuthorizedGuestTask stays
        // false.
        if (getView() == null || getActivity() == null) {
          return;
        }

        // Update the refresh layout
        mHasCompletedAuthorizedGuestTask = true;
        mRefreshLayout.setRefreshing(false);
        getActivity().invalidateOptionsMenu();
        Common.hideProgressDialog(getActivity());

        // Check for token timeout error
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
          // Log the user out on timeout
          Common.timeoutLogout(getActivity());
        } else {
          // Ensure no error message
          if (mWebService.getErrorMessage().length() == 0) {
            // On success, update the authorized guest
            mGuest = mWebService.getGuest();
            // Invalidating again once mGuest is set lets onPrepareOptionsMenu refresh the edit
            // item.
            getActivity().invalidateOptionsMenu();
            onAuthorizedGuestUpdated();
          } else {
            // Show the error and reset the UI
            onAsyncTaskFailed(mWebService.getErrorMessage());
          }
        }
      } catch (Exception e) {
        // Any exception while updating the UI is logged and shown to the user as the general error
        // message.
        Common.logException(e);
        onAsyncTaskFailed(getString(R.string.err_msg_general));
      }
    }

    @Override
    protected void onCancelled() {
      try {
        // Ensure the fragment is attached
        if (isAdded()) {
          if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
            // The retry callback starts a new task and stores it in mGuestGetTask, so later
            // cancellations still reach it.
            Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
              mGuestGetTask = new GuestGetTask();
              mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }).show();
          } else {
            // Notify the user of a general error
            onAsyncTaskFailed(getString(R.string.err_msg_general));
          }
        }
      } catch (Exception ex) {
        Common.logException(ex);
      }
    }

    /**
     * Keeps the edit item hidden after a failure; the spinner, dialog and Snackbar are touched
     * only while a view exists to anchor them.
     */
    private void onAsyncTaskFailed(final String message) {
      try {
        mHasCompletedAuthorizedGuestTask = false;
        if (getView() != null) {
          mRefreshLayout.setRefreshing(false);
          Common.hideProgressDialog(getActivity());
          Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
        }
      } catch (Exception e) {
        Common.logException(e);
      }
    }
  }
}
