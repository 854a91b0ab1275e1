/*
 * Drives a home-screen widget that lists balance, announcement and event rows. The state lives in
 * static fields and is shared by the setters, the background fetch task and the list factory. The
 * setters, the fetch task and onReceive all end in an update broadcast aimed at this provider,
 * which re-runs onUpdate. On the first update, stored credentials start a one-time WidgetInfoTask;
 * missing credentials switch the widget to a login prompt. WidgetRemoteViewsFactory builds the
 * rows from the static texts, and getCount assigns each row's position before getViewAt reads it.
 */
package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.adcp.classes.PropertyEvent;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.adcp.webservices.WidgetInfoGetWs;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Only mEventTitleText starts as an empty string; the other texts start null, and getViewAt
     * substitutes the matching "none" string for null or empty values.
     */
    private static String mBalanceText, mAnnouncementText, mEventText, mEventTitleText = "";
    /**
     * mHasUpdated stops onUpdate from starting another fetch once data has been set.
     * mShowNeedsLogin selects the login section over the list.
     */
    private static boolean mHasUpdated, mShowNeedsLogin, mHidePaymentSection;
    /**
     * These row positions are overwritten by getCount on every list refresh, so the initial values
     * matter only before the first count.
     */
    private static int mPaymentIndex = 0, mAnnouncementIndex = 0, mEventIndex = -1;

    public static void setHidePaymentSection(final Context context, boolean hidePayment) {
        // Marking the widget as updated keeps the next onUpdate from starting its own fetch and
        // overwriting this value.
        mHasUpdated = true;
        mHidePaymentSection = hidePayment;
        sendRefreshBroadcast(context);
    }

    public static void setBalanceText(final Context context, final String currencyCode, final double balance) {
        mHasUpdated = true;
        // Only a positive balance is formatted. For example, 0.00 or -5.00 shows the
        // widget_balance_none text instead of an amount.
        mBalanceText = balance > 0.00 ? Formatter.getCurrencyFormatter(currencyCode).format(balance) : context.getString(R.string.widget_balance_none);
        sendRefreshBroadcast(context);
    }

    public static void setAnnouncementText(final Context context, PropertyAnnouncement announcement) {
        mHasUpdated = true;
        mAnnouncementText = context.getString(R.string.widget_announcement_none);
        if (announcement != null) {
            mAnnouncementText = announcement.getTitle();
        }
        sendRefreshBroadcast(context);
    }

    public static void setEventText(final Context context, PropertyEvent event) {
        mHasUpdated = true;
        mEventText = context.getString(R.string.widget_event_none);
        if (event != null) {
            mEventText = event.getDescription();
        }
        sendRefreshBroadcast(context);
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE explicitly to this provider, so onReceive re-renders every
     * instance of the widget with the current static texts.
     */
    public static void sendRefreshBroadcast(final Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(new ComponentName(context, WidgetProvider.class));
        context.sendBroadcast(intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

            // While no data has arrived, each update re-reads preferences. Once credentials are
            // found, mHasUpdated turns true and the fetch task starts at most once, even across
            // several widget ids.
            if (!mHasUpdated) {
                final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
                boolean rememberMe = prefs.getBoolean(context.getString(R.string.pref_key_remember_me), false);
                String username = prefs.getString(context.getString(R.string.pref_key_username_widget), "");
                String password = prefs.getString(context.getString(R.string.pref_key_password_widget), "");
                String pmUserExResXrefId = prefs.getString(context.getString(R.string.pref_key_pmuserexresxrefid_widget), "");

                // All three stored values must be non-empty. If any one is missing, the widget
                // shows the login section.
                if (username != null && username.length() > 0 && password != null && password.length() > 0 && pmUserExResXrefId != null && pmUserExResXrefId.length() > 0) {
                    mHasUpdated = true;
                    remoteViews.setViewVisibility(R.id.list_widget, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.section_widget_login, View.GONE);

                    new WidgetInfoTask(context.getApplicationContext()).execute();
                } else {
                    mShowNeedsLogin = true;
                }
            }

            if (mShowNeedsLogin) {
                remoteViews.setViewVisibility(R.id.list_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.section_widget_login, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.list_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.section_widget_login, View.GONE);
            }

            // Tells the list host to reload, which makes the factory run getCount and getViewAt
            // again with the latest static values.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_widget);

            Intent i = new Intent(context, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Every row click fills this template with an empty intent, so any row opens
            // LoginActivity in a cleared task.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setPendingIntentTemplate(R.id.list_widget, pendingIntent);
            remoteViews.setRemoteAdapter(R.id.list_widget, new Intent(context, WidgetRemoteViewsService.class));
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only update actions are handled here. Other actions go straight to the base class.
        if (intent.getAction() != null && (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));

            // Storing the ids in the extra also lets the base AppWidgetProvider.onReceive, called
            // below, dispatch this intent to onUpdate.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_widget);

            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        super.onReceive(context, intent);
    }

    /**
     * Fetches widget data off the main thread. Success fills the static texts, and any failure
     * cancels the task so onCancelled shows the login prompt.
     */
    private static class WidgetInfoTask extends AsyncTask<Void, Void, Void> {

        private final WidgetInfoGetWs mWebService;
        private final Context mContext;

        public WidgetInfoTask(Context context) {
            super();
            mWebService = new WidgetInfoGetWs();
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the fetch and shows a loading text in all three rows
            // until a refresh broadcast redraws them.
            mBalanceText = mContext.getString(R.string.loading_now) + "...";
            mAnnouncementText = mContext.getString(R.string.loading_now) + "...";
            mEventText = mContext.getString(R.string.loading_now) + "...";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                mWebService.getWidgetInfo(mContext);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so this
                // failure path never reaches the success branch.
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            mHasUpdated = true;
            mShowNeedsLogin = true;
            WidgetProvider.sendRefreshBroadcast(mContext);
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasUpdated = true;

                // A null or empty error message counts as success. Any recorded message switches
                // the widget to the login prompt.
                if (mWebService.getErrorMessage() == null || mWebService.getErrorMessage().length() == 0) {
                    mShowNeedsLogin = false;
                    // Unlike setBalanceText, this branch formats the balance even when it is zero
                    // or negative.
                    mBalanceText = Formatter.getCurrencyFormatter(mWebService.getCurrencyCode()).format(mWebService.getAccountBalance());
                    mHidePaymentSection = mWebService.hidePaymentSection();
                    mAnnouncementText = mContext.getString(R.string.widget_announcement_none);
                    if (mWebService.getAnnouncement() != null) {
                        mAnnouncementText = mWebService.getAnnouncement().getTitle();
                    }

                    mEventTitleText = mContext.getString(R.string.widget_event);
                    mEventText = mContext.getString(R.string.widget_event_none);
                    if (mWebService.getEvent() != null) {
                        mEventText = mWebService.getEvent().getDescription();
                        // The event date becomes the row title. For example, a day-first locale
                        // gives "5 Mar" and others give "Mar 5"; getViewAt places it in
                        // parentheses after the widget_event label.
                        mEventTitleText = Formatter.fromCalendarToString(mWebService.getEvent().getEventDate(), Formatter.useDMYForDateFormat(mContext) ? "d MMM" : "MMM d");
                    }
                } else {
                    mShowNeedsLogin = true;
                }

                WidgetProvider.sendRefreshBroadcast(mContext);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static class WidgetRemoteViewsService extends RemoteViewsService {
        @Override
        public RemoteViewsFactory onGetViewFactory(Intent intent) {
            return new WidgetRemoteViewsFactory(getApplicationContext(), intent);
        }
    }

    public static class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
        private final Context mContext;

        public WidgetRemoteViewsFactory(final Context context, final Intent intent) {
            mContext = context;
        }

        @Override
        public void onCreate() {

        }

        @Override
        public void onDestroy() {

        }

        /**
         * Sets the row positions used by getViewAt. With the payment section hidden, count is 2
         * (payment -1, announcement 0, event 1); otherwise count is 3 (0, 1, 2).
         */
        @Override
        public int getCount() {
            int count = 2;

            if (mHidePaymentSection) {
                mPaymentIndex = -1;
                mAnnouncementIndex = 0;
                mEventIndex = 1;
            } else {
                mPaymentIndex = 0;
                mAnnouncementIndex = 1;
                mEventIndex = 2;
                count++;
            }

            return count;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // The host only asks for positions from 0 to count minus 1, so a payment index of -1
            // never matches a real row.
            if (position == -1) {
                return null;
            }
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.widget);
            remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.list_item_widget);
            remoteViews.setOnClickFillInIntent(R.id.section_list_item_widget, new Intent());

            // Each branch replaces a null or empty text with its "none" string before showing it,
            // so a row never displays blank text.
            if (position == mPaymentIndex) {
                if (mBalanceText == null || mBalanceText.length() == 0) {
                    mBalanceText = mContext.getString(R.string.widget_balance_none);
                }

                remoteViews.setInt(R.id.indicator_list_item_widget, "setBackgroundResource", R.color.secondary);
                remoteViews.setTextViewText(R.id.lbl_list_item_widget_title, mContext.getString(R.string.widget_balance));
                remoteViews.setTextViewText(R.id.lbl_list_item_widget_message, mBalanceText);
            } else if (position == mAnnouncementIndex) {
                if (mAnnouncementText == null || mAnnouncementText.length() == 0) {
                    mAnnouncementText = mContext.getString(R.string.widget_announcement_none);
                }

                remoteViews.setInt(R.id.indicator_list_item_widget, "setBackgroundResource", R.color.primary);
                remoteViews.setTextViewText(R.id.lbl_list_item_widget_title, mContext.getString(R.string.widget_announcement));
                remoteViews.setTextViewText(R.id.lbl_list_item_widget_message, mAnnouncementText);
            } else if (position == mEventIndex) {
                String title = "";

                // When there is no event text, the title stays empty and only the "none" message
                // shows. Otherwise the title gets the date suffix when one is set.
                if (mEventText == null || mEventText.length() == 0) {
                    mEventText = mContext.getString(R.string.widget_event_none);
                } else {
                    title = mContext.getString(R.string.widget_event);

                    if (mEventTitleText != null && mEventTitleText.trim().length() > 0) {
                        title += " (" + mEventTitleText + ")";
                    }
                }

                remoteViews.setInt(R.id.indicator_list_item_widget, "setBackgroundResource", R.color.tertiary);
                remoteViews.setTextViewText(R.id.lbl_list_item_widget_title, title);
                remoteViews.setTextViewText(R.id.lbl_list_item_widget_message, mEventText);
            }

            return remoteViews;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the single list_item_widget layout.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids. The layout, and so each position's meaning, changes only
            // when getCount recomputes the indices.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onDataSetChanged() {
            final long token = Binder.clearCallingIdentity();
            Binder.restoreCallingIdentity(token);
        }
    }
}
