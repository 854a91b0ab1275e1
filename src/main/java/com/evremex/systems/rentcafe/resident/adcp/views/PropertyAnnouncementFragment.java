/*
 * Shows property announcements loaded by a background task and lets the user refresh them by
 * swiping. refreshAnnouncements runs on first activity creation and on each swipe, and it keeps a
 * single PropertyAnnouncementsGetTask in mGetAnnouncementsTask. The task fills mAnnouncements,
 * which is shared with ViewAdapter. On success it shows or hides the empty message and pushes the
 * first announcement to the home-screen widget provider. Errors become a Snackbar. A certificate
 * error instead opens a dialog whose action starts a fresh task.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.controls.ImageSwiperAdapter;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.WidgetProvider;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PropertyAnnouncementsGetWs;

import java.util.ArrayList;

public class PropertyAnnouncementFragment extends Fragment implements BlankActivity.WebServiceListener
{
    public static final String         FRAGMENT_NAME               = "property_announcements";

    // region private variables

    private ArrayList<PropertyAnnouncement> mAnnouncements;

    /**
     * Holds the most recent task so refreshAnnouncements can cancel it before starting another.
     */
    private PropertyAnnouncementsGetTask mGetAnnouncementsTask;

    private RecyclerView               mRecyclerView;
    private SwipeRefreshLayout         mRefreshLayout;

    private TextView                   mMessageView;

    // endregion

    public PropertyAnnouncementFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created before any view exists, because both the adapter and the task read this list.
        mAnnouncements = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_property_bulletin_board_view, container, false);
        PropertyAnnouncementFragment fragment = this;
        mRefreshLayout = view.findViewById(R.id.refresh_fragment_bulletin_board_view_container);
        // Swiping down starts a new load. The task then sees isRefreshing() as true and skips the
        // progress dialog.
        mRefreshLayout.setOnRefreshListener(fragment::refreshAnnouncements);

        mRecyclerView = view.findViewById(R.id.container_fragment_bulletin_board_content);
        mRecyclerView.setAdapter(new ViewAdapter());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL,
                false));

        mMessageView = view.findViewById(R.id.lbl_fragment_bulletin_board_view_messages);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(this.getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

        // The first load starts here, after onCreateView, so mRefreshLayout and the adapter
        // already exist when the task touches them.
        refreshAnnouncements();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Common.setCustomTitle(this.getActivity(), getString(R.string.menu_property_announcements));
    }

    @Override
    public void onCancelRequest()
    {
        if(getActivity() != null)
        {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void refreshRequest()
    {

    }

    // region AsyncTasks

    /**
     * Web service task for fetching Property Announcements
     */
    @SuppressLint("StaticFieldLeak")
    private class PropertyAnnouncementsGetTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Carries the task's whole outcome: announcements, error message and error code, all read
         * later on the UI thread.
         */
        private final PropertyAnnouncementsGetWs mWebService   = new PropertyAnnouncementsGetWs();

        @Override
        protected void onPreExecute()
        {
            // Show the progress dialog unless the swipe refresh indicator is already showing
            if (getView() != null && !mRefreshLayout.isRefreshing())
            {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(final Void... args)
        {
            try
            {
                mWebService.setIsForPopUps(false);
                mWebService.getPropertyAnnouncements(getActivity(), false);
            }
            catch (RentCafeResidentException e)
            {
                this.mWebService.setErrorMessage(e.getMessage());
                // Calling cancel(true) inside doInBackground makes AsyncTask call onCancelled
                // instead of onPostExecute once this method returns.
                cancel(true);
            }
            catch (RentCafeCertificateException e)
            {
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception e)
            {
                Common.logException(e);
                cancel(true);
            }
            // The result type is Void; the outcome travels through mWebService instead.
            return null;
        }

        @Override
        protected void onPostExecute(final Void args)
        {
            try
            {
                // no changes If, view not displayed
                if (getView() == null)
                {
                    return;
                }

                // Both the swipe indicator and the progress dialog are cleared, since either one
                // may have been shown in onPreExecute.
                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());

                // The list is emptied and the adapter notified before the outcome is checked, so a
                // failed load leaves the list empty.
                mAnnouncements.clear();
                if(mRecyclerView != null && mRecyclerView.getAdapter() != null)
                {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
                // A timeout is checked before the message and logs the user out. Otherwise an
                // empty error message counts as success.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() == 0)
                {
                    mAnnouncements.addAll(mWebService.getAnnouncements());

                    if(mRecyclerView != null && mRecyclerView.getAdapter() != null)
                    {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }

                    if(mAnnouncements.size() == 0)
                    {
                        mMessageView.setVisibility(View.VISIBLE);
                        mMessageView.setText(getString(R.string.property_announcements_empty));
                    }
                    else
                    {
                        mMessageView.setVisibility(View.GONE);
                    }

                    if(getActivity() != null)
                    {
                        // The widget gets the first announcement, or null when the list is empty,
                        // and then a refresh broadcast is posted.
                        WidgetProvider.setAnnouncementText(getActivity(), mAnnouncements != null && mAnnouncements.size() > 0 ? mAnnouncements.get(0) : null);
                        getActivity().runOnUiThread(() -> WidgetProvider.sendRefreshBroadcast(getActivity()));
                    }
                }
                else
                {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            }
            catch (Exception e)
            {
                Common.logException(e);
                // Any exception while updating the UI is logged and shown as the general error
                // message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // Returns early when the fragment is no longer attached, since getActivity and
                // getString need a host.
                if (!isAdded())
                {
                    return;
                }

                // Only certificate errors are told apart here; every other cancellation shows the
                // general error string.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        // A new task is built because an AsyncTask instance can be executed only
                        // once. It is stored so a later refresh can cancel it.
                        mGetAnnouncementsTask = new PropertyAnnouncementsGetTask();
                        mGetAnnouncementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                }
                else
                {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }

        private void onAsyncTaskFailed(final String errorMessage)
        {
            try
            {
                if (getView() == null)
                {
                    return;
                }
                Common.hideProgressDialog(getActivity());

                Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                // The message view is shown only when nothing is listed, and it keeps whatever
                // text it last had.
                if(mAnnouncements != null && mAnnouncements.size() == 0)
                {
                    mMessageView.setVisibility(View.VISIBLE);
                }
                // Stops the swipe indicator so the user can pull to refresh again after a failure.
                mRefreshLayout.setRefreshing(false);
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }
    }

    // endregion

    // region Private methods

    private void refreshAnnouncements()
    {
        // Cancelling the previous task avoids two loads clearing and filling mAnnouncements at the
        // same time.
        if (mGetAnnouncementsTask != null)
        {
            mGetAnnouncementsTask.cancel(true);
        }

        mGetAnnouncementsTask = new PropertyAnnouncementsGetTask();
        // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks rather than queuing
        // it behind them on the serial default executor.
        mGetAnnouncementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // endregion

    // region Class: ViewAdapter

    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.BoardPost>
    {
        class BoardPost extends RecyclerView.ViewHolder
        {
            final View container;

            final TextView   lblInitials;
            final TextView   lblName;
            final TextView   lblDate;
            final TextView   lblTitle;
            final TextView   lblMessage;
            final TextView   lblReplyCount;

            final ViewPager  photoSection;
            final View       headerSection;
            final View       bottomSection;

            /**
             * Requires a LinearLayout root; onCreateViewHolder casts the inflated view to match.
             */
            BoardPost(LinearLayout v) {
                super(v);
                this.container  = v;
                lblInitials     = v.findViewById(R.id.icon_view_bulletin_board_post_profile);
                lblName         = v.findViewById(R.id.lbl_view_bullet_board_post_name);
                lblDate         = v.findViewById(R.id.lbl_view_bullet_board_post_date);
                lblTitle        = v.findViewById(R.id.lbl_view_bulletin_board_post_title);
                lblMessage      = v.findViewById(R.id.lbl_view_bulletin_board_post_content);
                lblReplyCount   = v.findViewById(R.id.lbl_view_bullet_board_post_reply_count);
                photoSection    = v.findViewById(R.id.pager_view_bullet_board_post_images);
                headerSection   = v.findViewById(R.id.container_view_bulletin_board_post_header);
                bottomSection   = v.findViewById(R.id.container_view_bulletin_board_post_bottom_bar);
            }
        }

        @NonNull
        @Override
        public ViewAdapter.BoardPost onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.view_bulletin_board_post, parent, false);
            return new BoardPost((LinearLayout)view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewAdapter.BoardPost holder, int position)
        {
            // Header and bottom bar belong to the shared post layout and do not apply to
            // announcements.
            PropertyAnnouncement announcement = mAnnouncements.get(position);

            // Hide elements that do not apply
            holder.bottomSection.setVisibility(View.GONE);
            holder.headerSection.setVisibility(View.GONE);

            holder.lblTitle.setVisibility(View.VISIBLE);
            holder.lblTitle.setText(announcement.getTitle());

            // Remove image tag before setting message text
            holder.lblMessage.setText(Html.fromHtml(announcement.getDescription().replaceAll("<img[^>]*>","")));
            // LinkMovementMethod makes links from the HTML description clickable.
            holder.lblMessage.setMovementMethod(LinkMovementMethod.getInstance());

            // Hardcoded Content Descriptions for UI testing
            if (Common.IS_QA)
            {
                holder.lblTitle.setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
                holder.lblMessage.setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
            }

            // show/hide pager
            ArrayList<String> imagePathList = Common.getImageSourcesFromHtmlString(announcement.getDescription());
            // Image sources come from the unstripped description, so pictures removed from the
            // text above appear here instead. The pager gets a new adapter on every bind because
            // holders are recycled between announcements.
            if(imagePathList.size() > 0)
            {
                holder.photoSection.setAdapter(new ImageSwiperAdapter(imagePathList, getString(R.string.property_announcements_photo)));
                holder.photoSection.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.photoSection.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount()
        {
            // Reads the shared list directly, so the count follows each clear and fill made by the
            // task.
            return mAnnouncements.size();
        }
    }

    // endregion
}
