/*
 * Shows a single property event's RSVP: read-only name, description, location and start time
 * fields, a guest-count dropdown and a save button, plus a menu item that opens the calendar app
 * with the event filled in. The original RSVP arrives through the arguments built by newInstance
 * and is kept in mRSVP, while the save path works on the copy in mEditedRSVP. onCreate reads the
 * arguments, onCreateView fills the controls, and onActivityCreated then picks edit or read-only
 * mode from whether the original already has an RSVP. Saving runs SaveRSVPTask on a thread pool;
 * its result comes back to the UI thread as a dialog, a timeout logout or a callback to the target
 * fragment.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RSVP;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PropertyRSVPSaveWs;

import java.util.ArrayList;

public class PropertyRSVPFragment extends Fragment
{
	// Constants ------------------------------------------------------------------------------------------------------
	public static final String FRAGMENT_NAME = "fragment_property_rsvp";
	/**
	 * Argument key under which newInstance stores the serialized RSVP and onCreate reads it back.
	 */
	private static final String BUNDLE_KEY_RSVP = "bundle_key_rsvp";

	// Controls and member objects ------------------------------------------------------------------------------------

	private IconActionDropDown                   mNumOfGuestText;
	private Button                               mSaveButton;
	/**
	 * Only the latest save task is tracked: a new click cancels the previous one, and onStop
	 * cancels whichever is still running.
	 */
	private PropertyRSVPFragment.SaveRSVPTask    mSaveRSVPTask;

	// Data members ---------------------------------------------------------------------------------------------------

	private RSVP                                 mRSVP;
	/**
	 * Working copy that is sent to the web service; switchViewMode rebuilds it, and the save click
	 * overwrites its guest count from the dropdown just before sending.
	 */
	private RSVP                                 mEditedRSVP;

	// Constructors ---------------------------------------------------------------------------------------------------

	public PropertyRSVPFragment()
	{
	}

	// Variable accessors ---------------------------------------------------------------------------------------------

	public static PropertyRSVPFragment newInstance(final RSVP rsvp)
	{
		// Passing the RSVP through the argument bundle rather than a constructor lets it be read
		// again in onCreate whenever the fragment is created.
		PropertyRSVPFragment result = new PropertyRSVPFragment();

		Bundle arguments = new Bundle();
		arguments.putSerializable(BUNDLE_KEY_RSVP, rsvp);
		result.setArguments(arguments);

		return result;
	}

	// Fragment lifecycle ---------------------------------------------------------------------------------------------

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu and onPrepareOptionsMenu would not be called, and
		// the calendar item would not appear.
		setHasOptionsMenu(true);

		// Retrieve the arguments passed to this Fragment

		if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_RSVP))
			mRSVP = (RSVP)getArguments().getSerializable(BUNDLE_KEY_RSVP);

		// Falls back to an empty RSVP when the arguments are missing or hold null, so later calls
		// on mRSVP never dereference null.
		if (mRSVP == null)
			mRSVP = new RSVP();

		// Work on a copy of the RSVP, so that the original stays untouched

		mEditedRSVP = mRSVP.clone();
		// With no existing RSVP the guest count starts at 1, which matches the first entry of the
		// dropdown options.
		if (!mEditedRSVP.hasRSVP())
			mEditedRSVP.setNumOfGuest(1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		String dateFormat;
		ArrayList<String> guestOptions;

		// Inflate the RSVP layout

		View result = inflater.inflate(R.layout.fragment_property_rsvp, container, false);

		// Get references to member controls

		TextView lblSubTitle = result.findViewById(R.id.lbl_fragment_property_rsvp_subtitle);
		FormEditText fetName = result.findViewById(R.id.fet_fragment_property_rsvp_name);
		FormEditText fetDescription = result.findViewById(R.id.fet_fragment_property_rsvp_description);
		FormEditText fetLocation = result.findViewById(R.id.fet_fragment_property_rsvp_location);
		FormEditText fetStartTime = result.findViewById(R.id.fet_fragment_property_rsvp_start_time);
		mNumOfGuestText = result.findViewById(R.id.dd_fragment_property_rsvp_num_of_guests);
		mSaveButton = result.findViewById(R.id.btn_fragment_smart_home_lock_guest_save);

		// The subtitle is picked from the original RSVP, not the edited copy:
		// property_rsvp_message when it already has an RSVP, property_rsvp_message_edit otherwise.
		lblSubTitle.setText(getString(mRSVP.hasRSVP() ? R.string.property_rsvp_message : R.string.property_rsvp_message_edit));

		// Validation mode 0 and a disabled editor make these four fields display only; just the
		// guest count can change.
		fetName.setValidationMode(0);
		fetName.getEditText().setText(mEditedRSVP.getName());
		fetName.getEditText().setEnabled(false);

		fetDescription.setValidationMode(0);
		fetDescription.getEditText().setText(mEditedRSVP.getDescription());
		fetDescription.getEditText().setEnabled(false);

		fetLocation.setValidationMode(0);
		fetLocation.getEditText().setText(mEditedRSVP.getLocation());
		fetLocation.getEditText().setEnabled(false);

		// The pattern depends on the user's date order: the day-month form uses a 24-hour clock,
		// and the other form puts the month first and uses a 12-hour clock with an AM/PM marker.
		dateFormat = (Formatter.useDMYForDateFormat(getActivity()) ? "EEEE d MMM H:mm" : "EEEE MMM d, h:mma");

		fetStartTime.setValidationMode(0);
		fetStartTime.getEditText().setText(Formatter.fromCalendarToString(mEditedRSVP.getStartDate(), dateFormat));
		fetStartTime.getEditText().setEnabled(false);

		mNumOfGuestText.setValidationMode(0);
		// Passes null as the validation rule, since the guest count is always picked from a fixed
		// list.
		mNumOfGuestText.addValidationRule(null);
		mNumOfGuestText.setTitle(getActivity().getBaseContext().getString(R.string.property_rsvp_guests));
		mNumOfGuestText.setVisibility(View.VISIBLE);

		mNumOfGuestText.setText(Integer.toString(mEditedRSVP.getNumOfGuest()));

		guestOptions = new ArrayList<>();
		// Builds one option per allowed guest count, for example getMaxGuest() of 3 gives "1",
		// "2", "3"; a maximum of 0 or less gives an empty list.
		for (int guestIdx = 1; guestIdx <= mEditedRSVP.getMaxGuest(); guestIdx++)
			guestOptions.add(Integer.toString(guestIdx));

		mNumOfGuestText.setOptions(guestOptions);
		mNumOfGuestText.selectOption(Integer.toString(mEditedRSVP.getNumOfGuest()));
		// The dropdown is editable only when no RSVP exists yet; switchViewMode sets the same flag
		// again once the activity is created.
		mNumOfGuestText.setEnabled(!mEditedRSVP.hasRSVP());

		// mutate() gives this button its own drawable state, so the color filter does not tint
		// other views that share the same background drawable.
		Drawable background = mSaveButton.getBackground().mutate();
		background.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);

		if (Common.IS_QA)
			mSaveButton.setContentDescription(getString(R.string.acc_id_submit));

		mSaveButton.setOnClickListener((View v) ->
		{
			int numOfGuests;

			Common.hideSoftKeyboard(getActivity());

			try
			{
				// Reads the count back from the dropdown text; anything that does not parse, such
				// as an empty string, falls back to 1 guest.
				numOfGuests = Integer.parseInt(mNumOfGuestText.getText());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				numOfGuests = 1;
			}

			mEditedRSVP.setNumOfGuest(numOfGuests);

			// Save the RSVP on a background thread

			if (mSaveRSVPTask != null)
				mSaveRSVPTask.cancel(true);

			// A fresh task is created on each click because an AsyncTask instance can be executed
			// only once; the thread pool executor lets it run without waiting behind tasks on the
			// serial executor.
			mSaveRSVPTask = new PropertyRSVPFragment.SaveRSVPTask();
			mSaveRSVPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		});

		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

		// Edit mode when the original has no RSVP, read-only mode when one already exists; this
		// runs after onCreateView, so getView() is available in switchViewMode.
		switchViewMode((!mRSVP.hasRSVP() ? Common.ViewMode.EDIT : Common.ViewMode.READ_ONLY));
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Common.checkUserInactivity(getActivity());
		Common.setCustomTitle(getActivity(), getString(R.string.property_rsvp));

		// Change the action bar color

		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

		if (actionBar != null)
		{
			// Gives the action bar the same dark content color that is used for the status bar
			// below.
			actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(null);

			// The bar's own title is emptied because setCustomTitle above supplies the visible
			// title.
			actionBar.setTitle("");
		}

		// Change the status bar color on Android API 21+

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getActivity().getWindow();

			// setStatusBarColor only takes effect when the window draws the system bar
			// backgrounds, so the flag is added first.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.calendar, menu);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		MenuItem menuItem;
		Drawable drawable;

		// Hide the placeholder item when the menu has other items

		menuItem = menu.findItem(R.id.action_hidden);
		// The hidden placeholder item is turned off only when the menu has at least one other
		// item.
		if (menuItem != null && menu.size() > 1)
		{
			menuItem.setVisible(false);
			menuItem.setEnabled(false);
		}

		menuItem = menu.findItem(R.id.action_close);
		if (menuItem != null)
		{
			MenuItemCompat.setContentDescription(menuItem, getString(Common.IS_QA ? R.string.acc_id_close : R.string.action_close));

			// The icon is wrapped before tinting so DrawableCompat can apply the tint on older API
			// levels too.
			drawable = DrawableCompat.wrap(menuItem.getIcon());
			DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));

			menuItem.setIcon(drawable);
		}

		menuItem = menu.findItem(R.id.action_calendar);
		if (menuItem != null)
		{
			MenuItemCompat.setContentDescription(menuItem, getString(Common.IS_QA ? R.string.acc_id_calendar : R.string.action_calendar));

			drawable = DrawableCompat.wrap(menuItem.getIcon());
			DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));

			menuItem.setIcon(drawable);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		int id = item.getItemId();

		// Sends an ACTION_EDIT intent of the calendar event type, with the title, description,
		// location, begin and end times taken from the original RSVP rather than the edited copy.
		if (id == R.id.action_calendar)
		{
			// Open the calendar app with the event details filled in

			Intent goToMarket = new Intent(Intent.ACTION_EDIT);
			goToMarket.setType("vnd.android.cursor.item/event");

			goToMarket.putExtra("title", mRSVP.getName());
			goToMarket.putExtra("description", mRSVP.getDescription());
			goToMarket.putExtra("eventLocation", mRSVP.getLocation());
			goToMarket.putExtra("beginTime", mRSVP.getStartDate().getTimeInMillis());
			goToMarket.putExtra("endTime", mRSVP.getEndDate().getTimeInMillis());

			startActivity(goToMarket);

			result = true;
		}

		// Items not handled here, such as close or home, go to the superclass.
		if (!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	public void onStop()
	{
		// Cancels the running save when the fragment stops, so no result is delivered after it
		// leaves the screen; any exception is only logged, and super.onStop() still runs.
		try
		{
			if (mSaveRSVPTask != null)
				mSaveRSVPTask.cancel(true);
		}
		catch (Exception ex)
		{
			Common.logException(ex);
		}

		super.onStop();
	}

	// View interaction -----------------------------------------------------------------------------------------------

	private void switchViewMode(Common.ViewMode mode)
	{
		// Rebuilds the working copy from the original and resets the guest count to 1, replacing
		// the copy made in onCreate.
		mEditedRSVP = (mRSVP != null ? mRSVP.clone() : new RSVP());
		mEditedRSVP.setNumOfGuest(1);

		// Modify the action bar icon based on the mode

		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if (actionBar != null)
		{
			// A resource id of 0 restores the theme's default up indicator; edit mode uses a
			// tinted close icon instead.
			if (mode == Common.ViewMode.READ_ONLY)
				actionBar.setHomeAsUpIndicator(0);
			else
			{
				Drawable closeIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_close_light).mutate();

				DrawableCompat.setTint(closeIcon, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
				actionBar.setHomeAsUpIndicator(closeIcon);
			}
		}

		// View mode

		if (getView() != null)
		{
			// Checked because the controls exist only after onCreateView; without a view only the
			// action bar and menu are updated.
			getView().requestFocus();

			mSaveButton.setVisibility((mode == Common.ViewMode.EDIT ? View.VISIBLE : View.GONE));
			mSaveButton.setEnabled(mode == Common.ViewMode.EDIT);
			mNumOfGuestText.setEnabled(mode == Common.ViewMode.EDIT);
		}

		// Refresh the action bar menu

		getActivity().invalidateOptionsMenu();
	}

	// Async tasks ----------------------------------------------------------------------------------------------------

	private class SaveRSVPTask extends AsyncTask<Void, Void, Void>
	{
		// Data members -----------------------------------------------------------------------------------------------

		private final PropertyRSVPSaveWs mWebService = new PropertyRSVPSaveWs();
		/**
		 * Set only when the save itself threw, which lets onCancelled tell a failed save apart
		 * from a cancel by the fragment.
		 */
		private boolean mFailed;

		// AsyncTask method override ----------------------------------------------------------------------------------

		@Override
		protected void onPreExecute()
		{
			// The progress dialog stays up until onPostExecute hides it.
			Common.showProgressDialog(getActivity());
			getActivity().invalidateOptionsMenu();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Sends the working copy, including the guest count just read from the dropdown.
				mWebService.saveRSVP(getActivity(), mEditedRSVP);
			}
			catch (RentCafeResidentException ex)
			{
				mWebService.setErrorMessage(ex.getMessage());
				mFailed = true;
				// Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, and
				// that is where failures are reported.
				cancel(true);
			}
			catch (RentCafeCertificateException ex)
			{
				// Only the error code is set here, with no message; onCancelled then puts in the
				// general error message.
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				mFailed = true;
				cancel(true);
			}
			catch (Exception ex)
			{
				Common.logException(ex);
				mFailed = true;
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onCancelled(Void result)
		{
			// Cancels by the fragment are ignored, and a detached fragment gets nothing, because
			// the code below needs an activity and a view.
			if (!mFailed || getView() == null || getActivity() == null)
				return;

			if (mWebService.getErrorMessage().length() == 0)
				mWebService.setErrorMessage(getString(R.string.err_msg_general));

			// Hands failures to onPostExecute so success and error share one reporting path.
			onPostExecute(result);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				// The task can finish after the fragment has lost its view or activity; in that
				// case nothing is shown.
				if (getView() == null || getActivity() == null)
					return;

				// Hide the progress dialog and update the action bar

				Common.hideProgressDialog(getActivity());
				getActivity().invalidateOptionsMenu();

				// A timeout logs the user out; an empty message means success; any other message
				// is shown as an information dialog.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
					Common.timeoutLogout(getActivity());
				else if (mWebService.getErrorMessage().length() == 0)
				{
					Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PropertyRSVPSaved.name());

					// The confirmation dialog is shown only when the host is a BlankActivity; in
					// any other host a success has no visible result here.
					if (getActivity() instanceof BlankActivity)
					{
						// Show a success message

						Common.showConfirmationDialog(getContext(),
							new SpannableString(getString(R.string.property_rsvp_saved_title)), getString(R.string.property_rsvp_saved_message), null,
							true, null, null, getString(R.string.done).toUpperCase(), v ->
							{
								// When the user taps Done, the target fragment is told that the
								// RSVP was saved, but only if it implements the callback.
								if (getTargetFragment() != null && getTargetFragment() instanceof Common.PropertyRSVPCallback)
									((Common.PropertyRSVPCallback)getTargetFragment()).onRSVPSaved();
							});
					}
				}
				else
					Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
			}
			catch (Exception ex)
			{
				// Any exception while reporting is logged and replaced by the general error
				// dialog.
				Common.logException(ex);
				Common.createInformationDialog(getActivity(), "", getString(R.string.err_msg_general));
			}
		}
	}
}
