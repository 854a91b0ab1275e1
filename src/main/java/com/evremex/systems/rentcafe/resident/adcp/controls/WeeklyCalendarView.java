/*
 * Shows a one-week picker: a horizontal strip of seven day cells above a seven-page ViewPager
 * whose pages come from a WeeklyCalendarViewCallback. Pages 0 to 6 map to Sunday through Saturday.
 * mSelectedIndex is the shared selection: swiping the pager and tapping a cell both update it and
 * move the dot indicator, and a tap also turns the pager to that page. Callers set the callback,
 * call notifyDataSetChanged to have every page requested again, and use showDayOfWeek and
 * getCurrentDayOfWeek to move to or read the current day.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.util.Calendar;

public class WeeklyCalendarView extends LinearLayout {
    private final RecyclerView mWeekDayRecycleView;
    private final ViewPager mContentPagerView;
    /**
     * Index of the highlighted day cell, kept in step with the pager page by onPageSelected and by
     * cell taps. The default of 0 selects the first cell and first page.
     */
    private int mSelectedIndex = 0;

    public WeeklyCalendarView(Context context) {
        this(context, null);
    }

    public WeeklyCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeeklyCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_weekly_calendar,  this);

        mWeekDayRecycleView = this.findViewById(R.id.section_view_weekly_calendar_header);
        // A horizontal, non-reversed layout puts position 0 at the start. Each cell is given at
        // least one seventh of the screen width.
        mWeekDayRecycleView.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.HORIZONTAL, false));
        mWeekDayRecycleView.setAdapter(new WeekDayViewAdapter());
        mWeekDayRecycleView.setHorizontalScrollBarEnabled(false);
        mWeekDayRecycleView.setVerticalScrollBarEnabled(false);

        mContentPagerView = this.findViewById(R.id.section_view_weekly_calendar_content);
        mContentPagerView.setAdapter(new ContentViewAdapter());
        mContentPagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                if(position >= 0 && position < 7) {
                    mSelectedIndex = position;
                    updateWeeklyCalendarSelectedDayView();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }

    /**
     * Pages built while no callback is set stay blank until notifyDataSetChanged rebuilds them.
     */
    private WeeklyCalendarViewCallback mCallback;
    public void setCallback(final WeeklyCalendarViewCallback callback) { mCallback = callback; }

    /**
     * ContentViewAdapter returns POSITION_NONE for every page, so this call discards the live
     * pages and asks the callback for fresh views. The header strip is not rebound.
     */
    public void notifyDataSetChanged() {
        if(mContentPagerView.getAdapter() != null) mContentPagerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Moves the dot to mSelectedIndex among the header cells. findViewByPosition returns null for
     * positions that are not laid out, and those are skipped. onBindViewHolder sets their dot when
     * they are bound later.
     */
    private void updateWeeklyCalendarSelectedDayView(){
        if(mWeekDayRecycleView != null && mWeekDayRecycleView.getLayoutManager() != null) {
            final LinearLayoutManager llmk = (LinearLayoutManager)mWeekDayRecycleView.getLayoutManager();
            for(int xx = 0; xx < llmk.getChildCount(); ++xx) {
                final View view = llmk.findViewByPosition(xx);
                if(view != null) {
                    final View dotLabel = view.findViewById(R.id.img_view_weekly_calendar_view);
                    if(dotLabel != null) {
                        dotLabel.setVisibility(xx == mSelectedIndex ? VISIBLE : INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Takes a java.util.Calendar day constant (SUNDAY = 1 to SATURDAY = 7) and shows page
     * dayOfWeek - 1. For example, Calendar.WEDNESDAY (4) opens page 3. Values outside that range
     * are ignored. If the page changes, onPageSelected then moves the header dot.
     */
    public void showDayOfWeek(final int dayOfWeek) {
        if((dayOfWeek >= Calendar.SUNDAY && dayOfWeek <= Calendar.SATURDAY) && mContentPagerView != null) mContentPagerView.setCurrentItem(dayOfWeek - 1);
    }

    /**
     * Inverse of showDayOfWeek, based on the pager's current page. Page 3 gives Wednesday, while
     * page 0 or any value outside 1 to 6 gives Sunday.
     */
    public Common.DayOfWeek getCurrentDayOfWeek() {
        final int position = mContentPagerView.getCurrentItem();
        Common.DayOfWeek result = Common.DayOfWeek.Sunday;
        if(position == 1) result = Common.DayOfWeek.Monday;
        else if(position == 2) result = Common.DayOfWeek.Tuesday;
        else if(position == 3) result = Common.DayOfWeek.Wednesday;
        else if(position == 4) result = Common.DayOfWeek.Thursday;
        else if(position == 5) result = Common.DayOfWeek.Friday;
        else if(position == 6) result = Common.DayOfWeek.Saturday;
        return result;
    }

    private class WeekDayViewAdapter extends RecyclerView.Adapter<WeekDayViewAdapter.DateHolder> {

        private class DateHolder extends RecyclerView.ViewHolder {
            private final View mItemView;
            private final TextView mDayLabel;
            private final View mDotIndicator;

            DateHolder(final View v) {
                super(v);
                mItemView = v;
                // Cells are at least mViewSize square, a size that the adapter constructor
                // computes before any holder is created.
                v.setMinimumWidth(mViewSize);
                v.setMinimumHeight(mViewSize);
                mDayLabel = v.findViewById(R.id.lbl_view_weekly_calendar_item);
                mDotIndicator = v.findViewById(R.id.img_view_weekly_calendar_view);
                // mutate gives this cell's dot its own drawable state, so the colour filter does
                // not spill onto other views that share the same background drawable.
                mDotIndicator.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * This field initialiser runs before the constructor body and reads the outer view's
         * resources. The array is indexed by cell position, so it needs at least seven entries.
         */
        private final String[] mDayOfWeekAbbr = getContext().getResources().getStringArray(R.array.day_of_week_abbr_min);
        private final int mViewSize;

        public WeekDayViewAdapter() {
            // The cell size comes from the full display width, not this view's width, so it
            // ignores any padding or margins around the calendar.
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            // each of the seven day cells takes an equal share of the screen width
            mViewSize = metrics.widthPixels / 7;
        }

        @Override
        @NonNull
        public DateHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            return new DateHolder(LayoutInflater.from(getContext()).inflate(R.layout.view_weekly_calendar_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final DateHolder holder, final int position) {
            // Binding sets the dot from mSelectedIndex. This covers cells that
            // updateWeeklyCalendarSelectedDayView skipped because they were not laid out.
            holder.mDotIndicator.setVisibility(position == mSelectedIndex ? VISIBLE : INVISIBLE);
            holder.mDayLabel.setText(position < getItemCount() ? mDayOfWeekAbbr[position].toUpperCase() : "");
            // The listener captures the bound position. A tap updates the selection and dot at
            // once and then turns the pager, and onPageSelected repeats the same update when the
            // page changes.
            holder.mItemView.setOnClickListener(_v -> {
                mSelectedIndex = position;
                updateWeeklyCalendarSelectedDayView();
                if(mContentPagerView != null && position >= 0 && position < 7) mContentPagerView.setCurrentItem(position);
            });
        }

        @Override
        public int getItemCount() {
            return 7;
        }
    }

    private class ContentViewAdapter extends PagerAdapter {
        @Override
        @NonNull
        public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
            View view = null;
            // The callback receives the page index 0 to 6, not a Calendar constant. With no
            // callback, or a null result, a blank view fills the page so the pager still has an
            // object to track.
            if(mCallback != null) view = mCallback.getWeeklyCalendarContentViewAtIndex(position);
            if(view == null) view = new View(getContext());
            // -1 is MATCH_PARENT for both width and height.
            container.addView(view, new LayoutParams(-1, -1));
            return view;
        }

        @Override
        public void destroyItem(@NonNull final ViewGroup container, final int position, @NonNull final Object object) {
            // The object is the same view that instantiateItem returned, which is why
            // isViewFromObject can compare by identity.
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(@NonNull final View view, @NonNull final Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull final Object object) {
            // forces pages to be rebuilt on notifyDataSetChanged
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 7;
        }
    }

    public interface WeeklyCalendarViewCallback {
        View getWeeklyCalendarContentViewAtIndex(int dayOfWeek);
    }
}
