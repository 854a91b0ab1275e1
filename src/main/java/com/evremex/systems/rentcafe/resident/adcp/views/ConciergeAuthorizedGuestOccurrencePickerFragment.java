/*
 * A full-screen dialog that lets the user edit how an AuthorizedGuest recurs: weekly, monthly or
 * yearly, as chosen by the mode passed to newInstance. onCreate reads the guest and the mode from
 * the arguments, and onResume builds the matching UI from the guest's current values. The weekly
 * list and the picker listeners write each choice straight into the shared mEditedGuest. Save
 * dismisses the dialog and, when the target is a ConciergeAuthorizedGuestEditFragment, hands that
 * same guest object back through updateEditedGuest. Monthly and yearly modes show two
 * IconActionPicker rows, and a check image marks which of the two patterns is active.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.AuthorizedGuest;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionPicker;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.util.ArrayList;
import java.util.Arrays;

public class ConciergeAuthorizedGuestOccurrencePickerFragment extends DialogFragment
{
	private static final String BUNDLE_ID_EDITED_GUEST = "bundle_id_edited_guest";
	private static final String BUNDLE_ID_RECURRENCE_MODE = "bundle_id_recurrence_mode";
	/**
	 * The mode constants also serve as the adapter's view type, so the same value drives both the
	 * setup switch in onResume and row creation.
	 */
	static final int MODE_WEEKLY = 1;
	static final int MODE_MONTHLY = 2;
	static final int MODE_YEARLY = 3;
	/**
	 * Boxed so it stays null when the arguments lack the mode; onResume unboxes it in a switch, so
	 * the fragment must be created through newInstance.
	 */
	private Integer mFragmentMode;
	/**
	 * The one object every control edits in place; the setup methods and listeners dereference it
	 * without a null check, and save passes it to the target fragment.
	 */
	private AuthorizedGuest mEditedGuest;
	/**
	 * Full day names shown by the weekly list; a row's position maps to a day through isDaySet,
	 * from 0 for Monday to 6 for Sunday, so the resource array must keep that order.
	 */
	private ArrayList<String> mDaysOfTheWeek = new ArrayList<>();
	private RecyclerView mRecyclerView;
	private LinearLayout mOtherSection;
	private IconActionPicker mOptionOnePicker;
	private IconActionPicker mOptionTwoPicker;
	private ImageView mCheckImgOne;
	private ImageView mCheckImgTwo;

	/**
	 * Packs the guest and the mode into the arguments so both survive the fragment being
	 * recreated.
	 */
	public static ConciergeAuthorizedGuestOccurrencePickerFragment newInstance(
			final AuthorizedGuest editedGuest, final int recurrenceMode)
	{
		final Bundle args = new Bundle();
		args.putSerializable(BUNDLE_ID_EDITED_GUEST, editedGuest);
		args.putInt(BUNDLE_ID_RECURRENCE_MODE, recurrenceMode);

		final ConciergeAuthorizedGuestOccurrencePickerFragment fragment
				= new ConciergeAuthorizedGuestOccurrencePickerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing key leaves the matching field null.
		if (getArguments() != null)
		{
			if (getArguments().containsKey(BUNDLE_ID_EDITED_GUEST))
			{
				mEditedGuest = (AuthorizedGuest) getArguments().getSerializable(BUNDLE_ID_EDITED_GUEST);
			}
			if (getArguments().containsKey(BUNDLE_ID_RECURRENCE_MODE))
			{
				mFragmentMode = getArguments().getInt(BUNDLE_ID_RECURRENCE_MODE);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// MATCH_PARENT on both axes makes the dialog window fill the screen.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return dialog;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_concierge_authorized_guest_occurence_picker, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle argsWhenNotRecreated)
	{
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_fragment_occurrence_picker);
		mOtherSection = (LinearLayout) view.findViewById(R.id.section_fragment_occurrence_picker_other);
		mOptionOnePicker = (IconActionPicker) view.findViewById(R.id.iap_fragment_occurrence_picker_option_one);
		mOptionTwoPicker = (IconActionPicker) view.findViewById(R.id.iap_fragment_occurrence_picker_option_two);
		mCheckImgOne = (ImageView) view.findViewById(R.id.img_fragment_occurrence_picker_option_one);
		mCheckImgTwo = (ImageView) view.findViewById(R.id.img_fragment_occurrence_picker_option_two);

		// Tints both check marks with the secondary color from ColorManager.
		final int accentColor = ColorManager.getInstance().getColor(getActivity(), R.color.secondary);
		mCheckImgOne.setColorFilter(accentColor);
		mCheckImgTwo.setColorFilter(accentColor);

		final Button saveBtn = (Button) view.findViewById(R.id.btn_fragment_occurrence_picker_submit);
		// mutate() gives this button its own drawable state, so the SRC_IN tint does not spread to
		// other views that share the same background.
		saveBtn.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(
				getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
		saveBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The setup methods replaced the activity title with the mode title, so it is
				// reset here: the add title when the guest is null or has id 0, otherwise the edit
				// title.
				dismiss();
				// instanceof is already false for null, so the cast below only runs for the edit
				// fragment.
				if (getTargetFragment() != null &&
						getTargetFragment() instanceof ConciergeAuthorizedGuestEditFragment)
				{
					Common.setCustomTitle(getActivity(), getString((mEditedGuest == null
							|| mEditedGuest.getGuestId() == 0) ? R.string.concierge_guest_add
							: R.string.concierge_guest));
					((ConciergeAuthorizedGuestEditFragment) getTargetFragment()).updateEditedGuest(mEditedGuest);
				}
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, so the UI is rebuilt and re-selected from the guest's current
		// values each time; any other mode value shows nothing.
		switch (mFragmentMode)
		{
			case MODE_WEEKLY:
				setUpForWeekly();
				break;
			case MODE_MONTHLY:
				setUpForMonthly();
				break;
			case MODE_YEARLY:
				setUpForYearly();
		}
	}

	private void setUpForWeekly()
	{
		Common.setCustomTitle(getActivity(), getString(R.string.concierge_guest_recurring_weekly_title));
		mRecyclerView.setVisibility(View.VISIBLE);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
				LinearLayoutManager.VERTICAL, false));
		mRecyclerView.setAdapter(new ViewAdapter());
		// The list is filled after the adapter is attached, and notifyDataSetChanged makes
		// getItemCount pick up the seven days.
		mDaysOfTheWeek = new ArrayList<>();
		mDaysOfTheWeek.addAll(Arrays.asList(getResources().getStringArray(R.array.day_of_week_full)));
		mRecyclerView.getAdapter().notifyDataSetChanged();
	}

	private void setUpForMonthly()
	{
		Common.setCustomTitle(getActivity(), getString(R.string.concierge_guest_recurring_monthly_title));
		mOtherSection.setVisibility(View.VISIBLE);
		// The first picker takes a single option list, index 0: the ordinal days from 1 to 31.
		mOptionOnePicker.setPickerMode(0);
		final ArrayList<String> daysOfTheMonth = new ArrayList<>();
		// Builds 31 entries, so index i holds day i+1; for example, index 2 is the 3rd.
		for (int iDay = 1; iDay < 32; iDay++)
		{
			daysOfTheMonth.add(Formatter.getOrdinalNumberForDateOfMonth(getActivity(), iDay));
		}
		mOptionOnePicker.setPickerOptions(0, daysOfTheMonth);
		mOptionOnePicker.setOnPickerSelectedListener((source, selection, selectedIndex) ->
		{
			// Only a complete selection is applied, so a partial callback changes nothing.
			if (selection.length > 0 && selection[0] != null)
			{
				// Occurrence 0 means the day-of-month pattern, and it updates the check marks at
				// once.
				mEditedGuest.setOccurrence(0);
				setMonthlyCheckVisibility();
				// The label is turned back into a number by its list index: the 15th sits at index
				// 14 and is stored as 15.
				mEditedGuest.setDayOfMonth(daysOfTheMonth.indexOf(selection[0]) + 1);
				mOptionOnePicker.setText(selection[0] + " " + getString(R.string.of_the_month));
			}
		});

		final ArrayList<String> whichWeek = new ArrayList<>(Arrays.asList(
				getResources().getStringArray(R.array.concierge_guest_recurring_week_of_month)));
		final ArrayList<String> daysOfTheWeek = new ArrayList<>(Arrays.asList(
				getResources().getStringArray(R.array.day_of_week_full)));
		final ArrayList<String> daysOfTheWeekAbbr = new ArrayList<>(Arrays.asList(
				getResources().getStringArray(R.array.day_of_week_abbr)));
		// The second picker takes two lists: which week, then the weekday.
		mOptionTwoPicker.setPickerMode(1);
		mOptionTwoPicker.setPickerOptions(0, whichWeek);
		mOptionTwoPicker.setPickerOptions(1, daysOfTheWeek);
		mOptionTwoPicker.setOnPickerSelectedListener((source, selection, selectedIndex) ->
		{
			if ((selection.length > 1) &&
					selection[0] != null && selection[1] != null)
			{
				// Occurrence 1 means the nth-weekday pattern.
				mEditedGuest.setOccurrence(1);
				setMonthlyCheckVisibility();
				mEditedGuest.setWeekDayOfMonth(whichWeek.indexOf(selection[0]) + 1);
				// The weekday is stored in its short form by using the full name's index in the
				// abbreviated array, so day_of_week_full and day_of_week_abbr must line up; for
				// example, the full name at index 2 stores the short name at index 2.
				mEditedGuest.setWeekDay(daysOfTheWeekAbbr.get(daysOfTheWeek.indexOf(selection[1])));
				mOptionTwoPicker.setText(selection[0] + " " + selection[1]
						+ " " + getString(R.string.of_the_month));
			}
		});

		// Saved before selectOption, because selecting fires the listeners, which overwrite the
		// occurrence.
		final int occurenceMode = mEditedGuest.getOccurrence();

		mOptionOnePicker.setTitle(getString(R.string.concierge_guest_recurring_option_1));
		// Turns the stored 1-based day back into the picker's 0-based index.
		mOptionOnePicker.selectOption(new Integer[]
				{
						mEditedGuest.getDayOfMonth() - 1
				});

		mOptionTwoPicker.setTitle(getString(R.string.concierge_guest_recurring_option_2));
		// A weekday not found among the short names, for example an unset value, falls back to the
		// first entry.
		int dayIndex = daysOfTheWeekAbbr.indexOf(mEditedGuest.getWeekDay());
		mOptionTwoPicker.selectOption(new Integer[]
				{
						mEditedGuest.getWeekDayOfMonth() - 1,
						dayIndex >= 0 ? dayIndex : 0
				});

		// Selecting the options above triggers the listeners, so restore the original mode
		mEditedGuest.setOccurrence(occurenceMode);
		// After the mode is restored, the check marks follow it rather than the last listener that
		// fired.
		setMonthlyCheckVisibility();
	}

	private void setUpForYearly()
	{
		Common.setCustomTitle(getActivity(), getString(R.string.concierge_guest_recurring_yearly_title));
		mOtherSection.setVisibility(View.VISIBLE);
		// In yearly mode the first picker takes two lists, day of month and month, and the second
		// takes three: week, weekday and short month.
		mOptionOnePicker.setPickerMode(1);
		final ArrayList<String> daysOfTheMonth = new ArrayList<>();
		for (int iDay = 1; iDay < 32; iDay++)
		{
			daysOfTheMonth.add(Formatter.getOrdinalNumberForDateOfMonth(getActivity(), iDay));
		}
		mOptionOnePicker.setPickerOptions(0, daysOfTheMonth);
		final ArrayList<String> months = new ArrayList<>(Arrays.asList(
				getResources().getStringArray(R.array.month_of_year)));
		mOptionOnePicker.setPickerOptions(1, months);
		mOptionOnePicker.setTitle(getString(R.string.concierge_guest_recurring_option_1));

		final ArrayList<String> daysOfTheWeek = new ArrayList<>(Arrays.asList(
				getResources().getStringArray(R.array.day_of_week_full)));
		final ArrayList<String> daysOfTheWeekAbbr = new ArrayList<>(Arrays.asList(
				getResources().getStringArray(R.array.day_of_week_abbr)));
		final ArrayList<String> whichWeek = new ArrayList<>(Arrays.asList(
				getResources().getStringArray(R.array.concierge_guest_recurring_week_of_month)));
		// The short month names are the second picker's options, while the full names are used in
		// its label text, so the two month arrays must line up.
		final ArrayList<String> monthsAbbr = new ArrayList<>(Arrays.asList(
				getResources().getStringArray(R.array.month_of_year_abbr)));
		mOptionTwoPicker.setPickerMode(2);
		mOptionTwoPicker.setTitle(getString(R.string.concierge_guest_recurring_option_2));
		mOptionTwoPicker.setPickerOptions(0, whichWeek);
		mOptionTwoPicker.setPickerOptions(1, daysOfTheWeek);
		mOptionTwoPicker.setPickerOptions(2, monthsAbbr);

		mOptionOnePicker.setOnPickerSelectedListener((source, selection, selectedIndex) ->
		{
			// Year pattern 0 means day N of a month; both patterns write the shared monthOfYear.
			if ((selection != null) && (selection.length > 1) &&
					selection[0] != null && selection[1] != null)
			{
				mEditedGuest.setYearPattern(0);
				mEditedGuest.setYearDayOfMonth(daysOfTheMonth.indexOf(selection[0]) + 1);
				// Month numbers are 1-based, so the 12th entry stores 12.
				mEditedGuest.setMonthOfYear(months.indexOf(selection[1]) + 1);
				mOptionOnePicker.setText(selection[0] + " " + getString(R.string.of)
						+ " " + selection[1]);
				setYearlyCheckVisibility();
			}
		});

		mOptionTwoPicker.setOnPickerSelectedListener((source, selection, selectedIndex) ->
		{
			if ((selection != null) && (selection.length > 2) &&
					selection[0] != null && selection[1] != null && selection[2] != null)
			{
				// Year pattern 1 means the nth weekday of a month.
				mEditedGuest.setYearPattern(1);
				mEditedGuest.setYearWeekOfMonth(whichWeek.indexOf(selection[0]) + 1);
				mEditedGuest.setYearDayOfWeek(daysOfTheWeekAbbr.get(daysOfTheWeek.indexOf(selection[1])));
				mEditedGuest.setMonthOfYear(monthsAbbr.indexOf(selection[2]) + 1);
				mOptionTwoPicker.setText(selection[0] + " " + selection[1]
						+ " " + getString(R.string.of) + " " + months.get(monthsAbbr.indexOf(selection[2])));
				setYearlyCheckVisibility();
			}
		});

		// Saved first, because the selections below fire the listeners, which reset the pattern.
		final int yearPatternMode = mEditedGuest.getYearPattern();
		// If selecting the stored indexes throws, the first entries are selected instead.
		try
		{
			mOptionOnePicker.selectOption(new Integer[]
					{
							mEditedGuest.getYearDayOfMonth() - 1,
							mEditedGuest.getMonthOfYear() - 1
					});
		}
		catch (Exception e)
		{
			mOptionOnePicker.selectOption(new Integer[]
					{
							0, 0
					});
		}
		try
		{
			mOptionTwoPicker.selectOption(new Integer[]
					{
							mEditedGuest.getYearWeekOfMonth() - 1,
							daysOfTheWeekAbbr.indexOf(mEditedGuest.getYearDayOfWeek()),
							mEditedGuest.getMonthOfYear() - 1
					});
		}
		catch (Exception e)
		{
			// Selecting 0,0,0 makes the second listener store month 1, so the month set through
			// the first picker is saved and put back.
			final int monthOfYear = mEditedGuest.getMonthOfYear();
			mOptionTwoPicker.selectOption(new Integer[]
					{
							0, 0, 0
					});
			mEditedGuest.setMonthOfYear(monthOfYear);
		}
		// Selecting the options above triggers the listeners, so restore the original pattern
		mEditedGuest.setYearPattern(yearPatternMode);
		setYearlyCheckVisibility();
	}

	/**
	 * The first check shows only for occurrence 0; any other value marks the second option.
	 */
	private void setMonthlyCheckVisibility()
	{
		mCheckImgOne.setVisibility(mEditedGuest.getOccurrence()
				== 0 ? View.VISIBLE : View.INVISIBLE);
		mCheckImgTwo.setVisibility(mEditedGuest.getOccurrence()
				== 0 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Same rule as the monthly checks, but driven by the year pattern.
	 */
	private void setYearlyCheckVisibility()
	{
		mCheckImgOne.setVisibility(mEditedGuest.getYearPattern()
				== 0 ? View.VISIBLE : View.INVISIBLE);
		mCheckImgTwo.setVisibility(mEditedGuest.getYearPattern()
				== 0 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Maps a list position to the guest's flag, from 0 for Monday to 6 for Sunday; any other
	 * position reads as not set.
	 */
	private boolean isDaySet(final int position)
	{
		switch (position)
		{
			case 0:
				return mEditedGuest.isMondaySelected();
			case 1:
				return mEditedGuest.isTuesdaySelected();
			case 2:
				return mEditedGuest.isWednesdaySelected();
			case 3:
				return mEditedGuest.isThursdaySelected();
			case 4:
				return mEditedGuest.isFridaySelected();
			case 5:
				return mEditedGuest.isSaturdaySelected();
			case 6:
				return mEditedGuest.isSundaySelected();
			default:
				return false;
		}
	}

	/**
	 * Builds rows only for weekly mode; it is attached only in setUpForWeekly.
	 */
	public class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		class WeeklyHolder extends RecyclerView.ViewHolder
		{
			private TextView mTextView;
			private ImageView mIconView;

			TextView getTextView()
			{
				return mTextView;
			}

			ImageView getIconView()
			{
				return mIconView;
			}

			WeeklyHolder(final View view)
			{
				super(view);
				mTextView = (TextView) view.findViewById(R.id.lbl_list_item_weekly_title);
				mIconView = (ImageView) view.findViewById(R.id.img_list_item_weekly_icon);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType)
		{
			// Only MODE_WEEKLY returns a holder; other view types return null.
			switch (viewType)
			{
				case MODE_WEEKLY:
					final LayoutInflater inflater = LayoutInflater.from(getActivity());
					final View view = inflater.inflate(R.layout.list_item_weekly, viewGroup, false);
					return new WeeklyHolder(view);
				default:
					return null;
			}
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position)
		{
			switch (viewHolder.getItemViewType())
			{
				case MODE_WEEKLY:
					WeeklyHolder holder = (WeeklyHolder) viewHolder;
					// The check icon is visible only when that day's flag is set.
					holder.getIconView().setVisibility(isDaySet(position) ? View.VISIBLE : View.INVISIBLE);
					holder.getIconView().setColorFilter(ColorManager.getInstance().getColor(
							getContext(), R.color.secondary));
					holder.getTextView().setText(mDaysOfTheWeek.get(position));
					holder.getTextView().setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(final View v)
						{
							// Toggle only the day that was tapped
							if (position >= 0 && position < mDaysOfTheWeek.size())
							{
								// Each flag is XORed with whether it is the tapped day, so only
								// that one flips; for a tap at position 2, Wednesday flips and
								// every other flag XORs with false and stays the same.
								mEditedGuest.setMondaySelected(position == 0 ^ mEditedGuest.isMondaySelected());
								mEditedGuest.setTuesdaySelected(position == 1 ^ mEditedGuest.isTuesdaySelected());
								mEditedGuest.setWednesdaySelected(position == 2 ^ mEditedGuest.isWednesdaySelected());
								mEditedGuest.setThursdaySelected(position == 3 ^ mEditedGuest.isThursdaySelected());
								mEditedGuest.setFridaySelected(position == 4 ^ mEditedGuest.isFridaySelected());
								mEditedGuest.setSaturdaySelected(position == 5 ^ mEditedGuest.isSaturdaySelected());
								mEditedGuest.setSundaySelected(position == 6 ^ mEditedGuest.isSundaySelected());
							}
							// Setting the same adapter again discards the current rows and binds
							// them anew, so each check icon shows the updated flags.
							final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
							mRecyclerView.setAdapter(adapter);
						}
					});
			}
		}

		@Override
		public int getItemCount()
		{
			// Weekly mode counts the loaded day names, monthly returns 2, and any other mode
			// returns 0.
			return mFragmentMode == MODE_WEEKLY ? mDaysOfTheWeek.size()
					: mFragmentMode == MODE_MONTHLY ? 2 : 0;
		}

		@Override
		public int getItemViewType(final int position)
		{
			// The mode is the view type for every row, so onCreateViewHolder picks the weekly
			// layout from it.
			return mFragmentMode;
		}
	}
}
