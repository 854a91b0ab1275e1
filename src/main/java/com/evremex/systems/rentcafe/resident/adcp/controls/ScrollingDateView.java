/*
 * Shows a horizontally scrolling row of day cells under a pager of month labels, marks the days
 * that have events, and lets the user pick a day. Callers fill the day list with generateDays or
 * setEventDates. Each builds mDates, refreshes the list, scrolls to today, rebuilds the month
 * labels through generateMonths and restyles the cells through renderSpecialCases. Scrolling the
 * list moves the pager to the month of the first visible day, and settling the pager scrolls the
 * list to that month's first day. Two flags record which side started a move so the other side
 * does not echo it back.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/***********************************************************************
 *
 *	Handles all of the calendar selection and scrolling in the different
 *  calendars throughout the app.
 *
 ***********************************************************************/
public class ScrollingDateView extends LinearLayout
{
	private RecyclerView mRecyclerView;
	/**
	 * Every day in the strip, in order; adapter positions index straight into this list.
	 */
	private ArrayList<Calendar> mDates;
	/**
	 * Days that get the dot indicator; read only by checkForEvent.
	 */
	private ArrayList<Calendar> mEventDates;
	private ViewPager mViewPager;
	
	/**
	 * Maps each month label to the position in mDates of that month's first listed day.
	 */
	private final HashMap<String, Integer> mMonthsMap = new HashMap<>();
	/**
	 * Month labels in list order; a pager page index is an index into this list.
	 */
	private final ArrayList<String> mMonths = new ArrayList<>();
	
	/**
	 * Set when setTitleForDate moves the pager itself, so the pager's idle callback does not
	 * scroll the list back; cleared by that callback.
	 */
	private boolean mIsViewPagerScrolling = false;
	/**
	 * Set when the pager scrolls the list, so setTitleForDate leaves the pager alone until
	 * onScrolled clears it.
	 */
	private boolean mIsRecyclerViewScrolling = false;
	/**
	 * Asks onScrolled to finish aligning the list after a month jump from the pager.
	 */
	private boolean mNeedsSnap = false;
	
	/**
	 * Adapter position of the chosen day, or -1 when the user tapped the chosen day again to clear
	 * it.
	 */
	private int mSelectedIndex = 0;
	
	private View.OnClickListener mDateSelectedListener;
	
	/**
	 * Views last given a special style, kept so each can be reset to the default style once the
	 * position it stood for moves to another view.
	 */
	private View mFirstVisibleView;
	private View mLastVisibleView;
	private View mTodayView;
	private View mSelectedView;
	
	public ScrollingDateView(Context context)
	{
		this(context, null);
	}
	
	public ScrollingDateView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public ScrollingDateView(final Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		final LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates the layout into this view itself, so the pager and list ids below are found
		// among its children.
		inflater.inflate(R.layout.view_scrolling_date, this);
		
		mViewPager = (ViewPager)findViewById(R.id.pager_view_scrolling_date_month);
		mRecyclerView = (RecyclerView)findViewById(R.id.container_view_weekly_calendar);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		mRecyclerView.setAdapter(new ViewAdapter());
		mRecyclerView.setHorizontalScrollBarEnabled(true);
		mRecyclerView.setVerticalScrollBarEnabled(false);
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
				// Styles and the month title are refreshed on every state change and every scroll
				// step, because recycled cells move while the list scrolls.
				renderSpecialCases();
				setTitleForDate();
			}
		
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);
				renderSpecialCases();
				setTitleForDate();
				
				if(mNeedsSnap)
				{
					final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
					final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
					
					final int calcPosition = mMonthsMap.get(mMonths.get(mViewPager.getCurrentItem()));
					final int lastVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
					
					if(calcPosition == firstVisibleItem)
					{
						return;
					}
					
					if(calcPosition < firstVisibleItem)
					{
						mRecyclerView.getLayoutManager().scrollToPosition(calcPosition);
					}
					else if(calcPosition > firstVisibleItem)
					{
						// scrollToPosition only scrolls far enough to bring an item into view, so
						// a later target would stop at the right edge; asking for an item the same
						// gap past the last visible one pushes further. Example: first 10, last
						// 16, target 40 asks for 47.
						mRecyclerView.getLayoutManager().scrollToPosition(lastVisibleItem + (calcPosition - firstVisibleItem) + 1);
					}
					
					mNeedsSnap = false;
				}
				
				mIsRecyclerViewScrolling = false;
			}
		});
		
		mDates = new ArrayList<>();
		mEventDates = new ArrayList<>();
	}
	
	
	public void setOnDateSelectedListener(final OnClickListener selectedListener)
	{
		mDateSelectedListener = selectedListener;
	}
	
	
	public void setEventDates(final ArrayList<Calendar> eventDates)
	{
		getDaysInBetween(eventDates);
	}
	
	
	protected void applyDarkItemStyle(final View view)
	{
		if(view != null)
		{
			final TextView subLabel = (TextView)view.findViewById(R.id.lbl_view_weekly_calendar_item);
			final TextView mainLabel = (TextView)view.findViewById(R.id.lbl_view_scrolling_date_item_number);
			
			subLabel.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light));
			mainLabel.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light));
			view.setBackgroundColor(Color.parseColor("#00000000"));
		}
	}
	
	
	protected void applyDefaultItemStyle(final View view)
	{
		if(view != null)
		{
			final TextView subLabel = (TextView)view.findViewById(R.id.lbl_view_weekly_calendar_item);
			final TextView mainLabel = (TextView)view.findViewById(R.id.lbl_view_scrolling_date_item_number);
			
			subLabel.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x1));
			mainLabel.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x1));
			view.setBackgroundColor(Color.parseColor("#00000000"));
			
			// Re-set the text, dropping any underline from the selected style.
			mainLabel.setText(mainLabel.getText());
		}
	}
	
	
	protected void applyTodayItemStyle(final View view)
	{
		if(view != null)
		{
			final TextView subLabel = (TextView)view.findViewById(R.id.lbl_view_weekly_calendar_item);
			final TextView mainLabel = (TextView)view.findViewById(R.id.lbl_view_scrolling_date_item_number);
			
			subLabel.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x2));
			mainLabel.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x3));
			view.setBackgroundColor(Color.parseColor("#00000000"));
		}
	}
	
	
	protected void applySelectedItemStyle(final View view)
	{
		if(view != null)
		{
			final TextView subLabel = (TextView)view.findViewById(R.id.lbl_view_weekly_calendar_item);
			final TextView mainLabel = (TextView)view.findViewById(R.id.lbl_view_scrolling_date_item_number);
			
			subLabel.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.tertiary));
			mainLabel.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.tertiary));
			
			final SpannableString spannableString = new SpannableString(mainLabel.getText());
			spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
			mainLabel.setText(spannableString);
		}
	}
	
	
	protected void renderSpecialCases()
	{
		// Keeps the special styles right as cells are recycled: when the view for a tracked spot
		// changes, the old view gets the default style before the new one is stored.
		final LinearLayoutManager layoutManager = ((LinearLayoutManager)mRecyclerView.getLayoutManager());
		
		for(int i=0; i < layoutManager.getChildCount(); i++)
		{
			if(i != mSelectedIndex && layoutManager.findViewByPosition(i) != null)
			{
				final View view = layoutManager.findViewByPosition(mSelectedIndex);
				if(view != null)
				{
					view.setSelected(false);
				}
			}
		}
		
		final View firstVisible = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
		final View lastVisible = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
		final View todayItem = layoutManager.findViewByPosition(getPositionForDate(Calendar.getInstance()));
		final View selectedItem = layoutManager.findViewByPosition(mSelectedIndex);

		if(mTodayView == null)
		{
			// Picks up today's view if it was not laid out yet when the days were generated.
			mTodayView = layoutManager.findViewByPosition(getPositionForDate(Calendar.getInstance()));
		}
		
		// Fix first visible item.
		if(firstVisible != mFirstVisibleView)
		{
			if(mFirstVisibleView != null)
			{
				applyDefaultItemStyle(mFirstVisibleView);
			}
			
			mFirstVisibleView = firstVisible;
		}
		
		// Fix last visible item.
		if(lastVisible != mLastVisibleView)
		{
			if(mLastVisibleView != null)
			{
				applyDefaultItemStyle(mLastVisibleView);
			}
			
			mLastVisibleView = lastVisible;
		}
		
		// Fix today's item.
		if(todayItem != mTodayView)
		{
			if(mTodayView != null)
			{
				applyDefaultItemStyle(mTodayView);
			}
			
			mTodayView = todayItem;
		}
		
		// Fix item selected by user
		if(selectedItem != mSelectedView)
		{
			if(mSelectedView != null)
			{
				applyDefaultItemStyle(mSelectedView);
			}
			
			mSelectedView = selectedItem;
			
			if(mSelectedView != null)
			{
				mSelectedView.setSelected(true);
			}
		}
		
		setTitleForDate();
		
		// Apply selections
		applyDarkItemStyle(mFirstVisibleView);
		applyDarkItemStyle(mLastVisibleView);
		
		applyTodayItemStyle(mTodayView);
		applySelectedItemStyle(mSelectedView);
	}
	
	
	/**
	 * Keeps the pager on the month of the first visible day, using the same upper-case label
	 * format as generateMonths so the labels compare equal. Errors are logged and not thrown.
	 */
	private void setTitleForDate()
	{
		try
		{
			final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
			final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
			
			if(firstVisibleItem < 0 || firstVisibleItem >= mDates.size())
			{
				return;
			}
			
			final Calendar calendar = mDates.get(firstVisibleItem);
			
			final String currentMonth = mMonths.get(mViewPager.getCurrentItem());
			final String realMonth = new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(calendar.getTime()).toUpperCase();
			
			// Skipped while the pager is driving the list, so a pager jump is not undone
			// mid-scroll.
			if(!currentMonth.equalsIgnoreCase(realMonth) && !mIsRecyclerViewScrolling)
			{
				for(int i=0; i < mMonths.size(); i++)
				{
					if(mMonths.get(i).equalsIgnoreCase(realMonth))
					{
						mIsViewPagerScrolling = true;
						mViewPager.setCurrentItem(i, true);
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			Common.logException(e);
		}
	}
	
	
	/**
	 * Linear scan matching on day of year and year, ignoring time of day; returns -1 when the date
	 * is not in the list.
	 */
	public int getPositionForDate(final Calendar calendar)
	{
		int pos = 0;
		
		for(Calendar day : mDates)
		{
			if(day.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) && day.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
			{
				return pos;
			}
			
			pos++;
		}
		
		return -1;
	}
	

	public int getSelectedIndex()
	{
		return mSelectedIndex;
	}
	

	public Calendar getSelectedDate()
	{
		// Null when the selection is cleared (-1) or no longer fits a rebuilt list.
		return mSelectedIndex < 0 || mSelectedIndex >= mDates.size() ? null : mDates.get(getSelectedIndex());
	}
	

	
	/**
	 * Needs mDates filled first. Walks the dates and starts a new label whenever the formatted
	 * month changes. For example, if the first two dates fall in one month, that label maps to 0
	 * and the next month's label maps to 2.
	 */
	public void generateMonths()
	{
		mMonthsMap.clear();
		mMonths.clear();
		
		final SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
		int pos = 0;
		String lastFormat = "";
		
		for(Calendar date : mDates)
		{
			String currentFormat = formatter.format(date.getTime()).toUpperCase();
			
			if(!currentFormat.equalsIgnoreCase(lastFormat))
			{
				mMonthsMap.put(currentFormat, pos);
				mMonths.add(currentFormat);
				lastFormat = currentFormat;
			}
			
			pos++;
		}
		
		// The listener list is cleared before adding, so repeated rebuilds leave only one page
		// listener.
		mViewPager.setAdapter(new DatePagerAdapter());
		mViewPager.clearOnPageChangeListeners();
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageSelected(int position) {}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
				// Acts only once the pager settles; a settle caused by setTitleForDate just clears
				// the flag.
				if(state == ViewPager.SCROLL_STATE_IDLE)
				{
					if(!mIsViewPagerScrolling)
					{
						final int firstVisible = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
						final Calendar realCalendar = mDates.get(firstVisible);
						final String monthItem = mMonths.get(mViewPager.getCurrentItem());
						
						mIsRecyclerViewScrolling = true;
						
						int recyclerViewPos = getPositionForDate(realCalendar);
						int monthViewPos = mMonthsMap.get(monthItem);
						
						// When the list sits before the chosen month, the target moves up to seven
						// days further on, so that scrolling forward brings the month's first day
						// closer to the start.
						if(recyclerViewPos < monthViewPos)
						{
							monthViewPos = getBestIndex(monthViewPos, false);
						}
						
						// mNeedsSnap makes onScrolled re-check the alignment once this scroll has
						// happened.
						mNeedsSnap = true;
						mRecyclerView.getLayoutManager().scrollToPosition(monthViewPos);
					}
					else
					{
						mIsViewPagerScrolling = false;
					}
				}
			}
		});
	}
	

	// Furthest index up to 7 days past pos that is still within the dates.
	public int getBestIndex(int pos, boolean isBack)
	{
		// Tries pos+7 down to pos and returns the first one inside the list. Example: with 100
		// dates and pos 95, it returns 99. When pos is past the end, it returns pos unchanged.
		for(int i=7; i >= 0; i--)
		{
			if(pos+i < mDates.size())
			{
				return pos+i;
			}
		}
		
		return pos;
	}
	
	
	/**
	 * Appends one year of days starting today, then the end date itself, so the list holds
	 * dayCount+1 entries. For example, 365 whole days gives 366 entries. The adapter is refreshed
	 * before scrolling so the positions exist.
	 */
	public void generateDays(final ArrayList<Calendar> events)
	{
		// Create 1 year
		Calendar startDate = Calendar.getInstance();
		startDate.set(Calendar.HOUR, 0);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		
		Calendar endDate = Calendar.getInstance();
		endDate.setTime(startDate.getTime());
		endDate.add(Calendar.YEAR, 1);

		long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
		// toDays truncates, so a year is 365 or 366 days depending on leap years.
		long dayCount = TimeUnit.MILLISECONDS.toDays(diff);
		
		for(int i=0; i < dayCount; i++)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(startDate.getTime());
			calendar.add(Calendar.DAY_OF_MONTH, i);

			mDates.add(calendar);
		}

		mDates.add(endDate);
		
		mEventDates = events;

		mRecyclerView.getAdapter().notifyDataSetChanged();
		
		int currentDate = getPositionForDate(Calendar.getInstance());
		mRecyclerView.getLayoutManager().scrollToPosition(getPositionForDate(Calendar.getInstance()));
		mTodayView = mRecyclerView.getLayoutManager().findViewByPosition(currentDate);
		
		generateMonths();
		
		renderSpecialCases();
	}
	
	
	/**
	 * Builds the strip from the first entry to the last entry of the list as given, widened to
	 * include now and made at least seven days long. Example: one event ten days ahead gives the
	 * range event to event+30. It then starts at now, giving 40 whole days plus the end date, 41
	 * entries.
	 */
	private void getDaysInBetween(final ArrayList<Calendar> dates)
	{
		Calendar firstDate = dates.size() >= 1 ? dates.get(0) : Calendar.getInstance();
		Calendar endDate;
		
		if(dates.size() < 1) // Project out 1 month
		{
			endDate = Calendar.getInstance();
			endDate.setTime(firstDate.getTime());
			endDate.add(Calendar.DAY_OF_MONTH, 30);
		}
		else if(dates.size() < 2) // Project out to 1 month from first event.
		{
			endDate = Calendar.getInstance();
			endDate.setTime(firstDate.getTime());
			endDate.add(Calendar.DAY_OF_MONTH, 30);
		}
		else // Use endDate of the list
		{
			// Cloned so that adding days to the end date below leaves the caller's last event
			// unchanged.
			endDate = (Calendar) dates.get(dates.size()-1).clone();
		}
		
		final Calendar nowDate = Calendar.getInstance();
		
		if(nowDate.getTime().before(firstDate.getTime()))
		{
			firstDate = nowDate;
		}
		
		if(nowDate.getTime().after(endDate.getTime()))
		{
			endDate = nowDate;
		}
		
		// An empty range is pushed out 30 days, so the strip is never a single day.
		if(firstDate.getTime().equals(endDate.getTime()))
		{
			endDate.add(Calendar.DAY_OF_MONTH, 30);
		}
		
		// Clear so that we can reuse this list without recreating it.
		mDates.clear();
		
		long diff = endDate.getTimeInMillis() - firstDate.getTimeInMillis();
		long dayCount = TimeUnit.MILLISECONDS.toDays(diff);
		
		// Short ranges get seven more days so the strip has room to scroll.
		if(dayCount < 7)
		{
			endDate.add(Calendar.DATE, 7);
			
			diff = endDate.getTimeInMillis() - firstDate.getTimeInMillis();
			dayCount = TimeUnit.MILLISECONDS.toDays(diff);
		}
		
		for(int i = 0; i < dayCount; i++)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(firstDate.getTime());
			calendar.add(Calendar.DAY_OF_MONTH, i);
			
			mDates.add(calendar);
		}
		
		mDates.add(endDate);
		
		// The list is kept as given, so later changes to it by the caller show up in
		// checkForEvent.
		mEventDates = dates;
		mRecyclerView.getAdapter().notifyDataSetChanged();
		
		int currentDate = getPositionForDate(Calendar.getInstance());
		mRecyclerView.getLayoutManager().scrollToPosition(getPositionForDate(Calendar.getInstance()));
		
		generateMonths();
		
		// Read after generateMonths; renderSpecialCases then fetches it again if it is still null.
		mTodayView = mRecyclerView.getLayoutManager().findViewByPosition(currentDate);
		
		renderSpecialCases();
	}
	

	/**
	 * Same day-of-year and year match as getPositionForDate; called once per bound cell, so the
	 * cost grows with the number of events.
	 */
	public boolean checkForEvent(final Calendar calendar)
	{
		for(Calendar date : mEventDates)
		{
			if(date.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) && date.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	
	// PagerAdapter for the month view
	private class DatePagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			// One page per month label.
			return mMonths.size();
		}
		
		
		@Override
		public Object instantiateItem(final ViewGroup container, int position)
		{
			final LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			
			final TextView view = new TextView(getContext());
			view.setLayoutParams(params);
			view.setBackgroundColor(0);
			view.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x3));
			view.setGravity(Gravity.CENTER);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			// Each page is a plain TextView showing its month label; it is added to the container
			// and also used as the page key.
			view.setText(mMonths.get(position));
			container.addView(view);
			
			return view;
		}
		
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the view itself, so identity is the right test.
			return view == object;
		}
		
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View)object);
		}
	}
	
	
	private class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.DateHolder>
	{
		@Override
		public DateHolder onCreateViewHolder(final ViewGroup parent, int viewType)
		{
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.view_scrolling_date_item, parent, false);
			
			return new DateHolder(view);
		}
		
		@Override
		public void onBindViewHolder(final DateHolder holder, final int position)
		{
			final Calendar calendar = mDates.get(position);
			
			holder.mDotIndicator.setVisibility(checkForEvent(calendar) ? View.VISIBLE : View.INVISIBLE);
			// mutate() gives this cell's drawable its own state, so the tint does not spread to
			// the drawable state other cells share.
			holder.mDotIndicator.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
			holder.mDateLabel.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			// Takes the first three characters of the locale's long weekday name, upper-cased.
			holder.mDayLabel.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).substring(0, 3).toUpperCase());
			
			// Every bind starts from the default style; renderSpecialCases then reapplies the
			// special styles on scroll and on tap.
			applyDefaultItemStyle(holder.baseView);
			
			holder.baseView.setOnClickListener(v ->
			{
				// Tapping the selected day again clears the selection; the position is the one
				// captured when the cell was bound.
				mSelectedIndex = mSelectedIndex == position ? -1 : position;
				renderSpecialCases();
				
				if(mDateSelectedListener != null)
				{
					mDateSelectedListener.onClick(v);
				}
			});
		}
		
		
		@Override
		public int getItemCount()
		{
			return mDates.size();
		}
		
		
		private class DateHolder extends RecyclerView.ViewHolder
		{
			/**
			 * Holds the same label ids that the style methods look up on the item view.
			 */
			private final View baseView;
			private final TextView mDayLabel;
			private final TextView mDateLabel;
			private final View mDotIndicator;
			
			DateHolder(LinearLayout view)
			{
				super(view);
				baseView = view;
				mDayLabel = (TextView) view.findViewById(R.id.lbl_view_weekly_calendar_item);
				mDateLabel = (TextView) view.findViewById(R.id.lbl_view_scrolling_date_item_number);
				mDotIndicator = view.findViewById(R.id.img_view_weekly_calendar_view);
			}
		}
	}
	
}
