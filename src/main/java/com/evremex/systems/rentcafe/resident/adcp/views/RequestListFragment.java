/*
 * Lists the resident's requests. RequestsTask loads them into mRequests, which the ListView
 * adapter reads directly, and updateUI then sets the error label, the empty label and the bottom
 * bar's button. The arguments read in onCreate choose the request type and whether all requests
 * are shown. Those in turn pick the web call, the empty text, and the type given to
 * RequestNewFragment and RequestViewFragment. Inside CommonActivity the fragment registers as a
 * web service actor, so the activity can call refreshWebData and onCancelWebData. A maintenance
 * load also writes the property's work order settings into the ResidentProfile, which
 * canAddRequest then reads.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Request;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RequestHistoryWs;

import java.util.ArrayList;

/**
 * A page of CommonActivity that lists the resident's requests: the open maintenance requests, all of them
 * (bundle_key_show_all), or the leasing office requests (bundle_key_request_type LeasingOffice). A request opens in
 * RequestViewFragment; the bottom bar's button starts a new one when the property allows it. The list loads again when a
 * request is signed or rated, or when the activity asks.
 */
public class RequestListFragment extends Fragment implements CommonActivity.WebserviceActor,
        CommonActivity.ActionButtonListener, Common.WorkOrderRatingCallback, Common.WorkOrderSignatureCallback {

    /**
     * Argument keys read in onCreate; leaving either out keeps open maintenance requests.
     */
    public static final String BUNDLE_KEY_SHOW_ALL = "bundle_key_show_all";
    public static final String BUNDLE_KEY_REQUEST_TYPE = "bundle_key_request_type";

    private boolean mShowAll = false;
    private Common.RequestType mRequestType = Common.RequestType.Maintenance;
    private final ArrayList<Request> mRequests = new ArrayList<>();

    private SwipeRefreshLayout mRefreshLayout;
    private TextView mEmptyLabel;
    private TextView mErrorLabel;
    private RequestAdapter mAdapter;
    private RequestsTask mRequestsTask;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mShowAll = getArguments().getBoolean(BUNDLE_KEY_SHOW_ALL, false);
            if (getArguments().containsKey(BUNDLE_KEY_REQUEST_TYPE)) {
                // Enum valueOf throws on a string that names no RequestType, so the argument must
                // be an exact constant name such as LeasingOffice.
                mRequestType = Common.RequestType.valueOf(getArguments().getString(BUNDLE_KEY_REQUEST_TYPE));
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_list, container, false);

        mEmptyLabel = view.findViewById(R.id.lbl_fragment_request_list_empty);
        mErrorLabel = view.findViewById(R.id.lbl_fragment_request_list_error);
        mRefreshLayout = view.findViewById(R.id.refresh_fragment_request_list);
        // Pull to refresh goes through the same path as an activity request, cancelling any
        // running load first.
        mRefreshLayout.setOnRefreshListener(this::refreshWebData);

        ListView listView = view.findViewById(R.id.list_fragment_request_list);
        mAdapter = new RequestAdapter();
        listView.setAdapter(mAdapter);
        // The click position indexes mRequests directly, which matches the adapter since the list
        // has no header rows.
        listView.setOnItemClickListener((parent, itemView, position, id) -> showRequest(mRequests.get(position)));

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a CommonActivity host can call refreshWebData and onCancelWebData; with any other
        // host, the fragment's own lifecycle and refresh gesture drive the loads.
        if (getActivity() instanceof CommonActivity) {
            ((CommonActivity) getActivity()).addWebserviceActor(this);
        }
        refreshWebData();
    }

    @Override
    public void onStop() {
        // A load cut short here is not flagged to run again, and since the task has no
        // onCancelled, it leaves the list as it was.
        onCancelWebData();
        super.onStop();
    }

    @Override
    public void refreshWebData() {
        // At most one task runs at a time. The old one is cancelled so its onPostExecute never
        // runs and cannot overwrite the new results.
        onCancelWebData();
        mRequestsTask = new RequestsTask();
        mRequestsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCancelWebData() {
        if (mRequestsTask != null) {
            mRequestsTask.cancel(true);
            mRequestsTask = null;
        }
        // The null check covers calls that come from the activity before the view exists.
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The bottom bar's button: a new request of the list's kind
     */
    @Override
    public void onActionButtonPressed() {
        // canAddRequest also gates the button's visibility in updateUI, so a press while it is not
        // allowed does nothing.
        if (getActivity() == null || !canAddRequest()) {
            return;
        }
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The form is added to the back stack, so Back returns to this list.
        transaction.replace(R.id.container_activity_common_content, RequestNewFragment.newInstance(mRequestType));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onRatingSubmitted() {
        refreshWebData();
    }

    @Override
    public void onSignatureSubmitted() {
        refreshWebData();
    }

    /**
     * Leasing office lists depend on canAddServiceRequest; maintenance lists need canAddWorkOrder
     * and must not be hidden. For example, canAddWorkOrder true with shouldHideMaintenanceRequest
     * true gives false.
     */
    private boolean canAddRequest() {
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        return mRequestType == Common.RequestType.LeasingOffice ? profile.canAddServiceRequest()
                : profile.canAddWorkOrder() && !profile.shouldHideMaintenanceRequest();
    }

    private void showRequest(final Request request) {
        if (getActivity() == null) {
            return;
        }
        RequestViewFragment fragment = RequestViewFragment.newInstance(request, mRequestType);
        // RequestViewFragment is given a reference back to this list as its target.
        fragment.setTargetFragment(this, 0);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container_activity_common_content, fragment, RequestViewFragment.FRAGMENT_NAME);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * On error the error text shows and the empty label stays hidden. Since onPostExecute cleared
     * mRequests, the rows are empty as well. An empty message means success, so the empty label
     * shows only when no requests came back.
     */
    private void updateUI(final String errorMessage) {
        if (getView() == null) {
            return;
        }
        mRefreshLayout.setRefreshing(false);
        mErrorLabel.setText(errorMessage);
        mErrorLabel.setVisibility(errorMessage.length() > 0 ? View.VISIBLE : View.GONE);
        mEmptyLabel.setText(mRequestType == Common.RequestType.LeasingOffice ? R.string.request_list_empty_office
                : mShowAll ? R.string.request_list_empty_all : R.string.request_list_empty_open);
        mEmptyLabel.setVisibility(errorMessage.length() == 0 && mRequests.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();

        if (getActivity() instanceof CommonActivity && getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.container_activity_common_content) == null) {
            // the bottom bar belongs to the list while no request is open over it
            CommonActivity activity = (CommonActivity) getActivity();
            // The button follows canAddRequest, which reads the profile flags that a maintenance
            // load has just updated.
            activity.getBottomMenuBar().getActionButton().setVisibility(canAddRequest() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The rows: what the request is about, when it was asked for and where it stands
     */
    private class RequestAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mRequests.size();
        }

        @Override
        public Object getItem(final int position) {
            return mRequests.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Recycled rows are reused, and every label is set again below so no old text remains.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_request, parent, false);
            Request request = mRequests.get(position);

            // The title falls back to the problem description when the category is null or empty.
            String title = request.getCategory() != null && request.getCategory().length() > 0 ? request.getCategory()
                    : request.getProblemDescription();
            ((TextView) row.findViewById(R.id.lbl_list_item_request_title)).setText(title);
            ((TextView) row.findViewById(R.id.lbl_list_item_request_description)).setText(request.getProblemDescription());

            // With no call date, the subtitle still shows the code, with an empty date.
            String date = request.getCallDate() != null
                    ? Formatter.fromCalendarToString(request.getCallDate(), "MMM d, yyyy", null) : "";
            ((TextView) row.findViewById(R.id.lbl_list_item_request_subtitle))
                    .setText(getString(R.string.request_list_item_subtitle, request.getCode(), date));
            ((TextView) row.findViewById(R.id.lbl_list_item_request_status)).setText(request.getStatus());
            return row;
        }
    }

    /**
     * Loads the list's requests; the maintenance answer also says what the property lets the resident do with them
     */
    private class RequestsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task has its own web service object, so the error state and results it reads belong
         * to this load.
         */
        private final RequestHistoryWs mWebService = new RequestHistoryWs();
        /**
         * Both messages are read on the main thread in onPreExecute while a context is attached,
         * so doInBackground does not touch resources; with no context they stay "".
         */
        private String mCertificateMessage = "";
        private String mGeneralMessage = "";

        @Override
        protected void onPreExecute() {
            Context context = getContext();
            if (context != null) {
                mCertificateMessage = context.getString(R.string.system_invalid_certificate);
                mGeneralMessage = context.getString(R.string.err_msg_general);
            }
            if (mRefreshLayout != null) {
                mRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // Leasing office lists have their own call; the maintenance call passes mShowAll
                // to choose open or all requests.
                if (mRequestType == Common.RequestType.LeasingOffice) {
                    mWebService.getLeasingOfficeRequests(getActivity());
                } else {
                    mWebService.getMaintenanceRequests(getActivity(), mShowAll);
                }
            } catch (final RentCafeResidentException ex) {
                // Failures are stored on the web service without cancelling, so onPostExecute
                // always runs and shows them. A resident exception's own text is shown as is.
                mWebService.setErrorMessage(ex.getMessage());
            } catch (final RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                mWebService.setErrorMessage(mCertificateMessage);
            } catch (final Exception ex) {
                Common.logException(ex);
                mWebService.setErrorMessage(mGeneralMessage);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Results for a detached fragment or a destroyed view are dropped.
            if (getActivity() == null || getView() == null) {
                return;
            }
            // A timeout logs out and returns before the list is cleared.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
                return;
            }
            // The list is cleared before the error check, so a failed load leaves no stale rows
            // under the error label.
            mRequests.clear();
            if (mWebService.getErrorMessage().length() == 0) {
                mRequests.addAll(mWebService.getRequests());
                // Only a maintenance load carries these settings, so a leasing office load leaves
                // the profile as it was.
                if (mRequestType == Common.RequestType.Maintenance) {
                    ResidentProfile profile = Common.getResidentProfile(getActivity());
                    profile.setCanAddWorkOrder(mWebService.canAddWorkOrder());
                    profile.setCanAddWorkOrderAttachment(mWebService.canAddWorkOrderAttachment());
                    profile.setShouldShowWorkOrderFullDescription(mWebService.shouldShowFullDescription());
                    profile.setShouldShowWorkOrderPriority(mWebService.shouldShowPriority());
                    profile.setWorkOrderPermissionToEnterDefault(mWebService.getWorkOrderPermissionToEnterDefault());
                    profile.setIsWorkOrderHistoryTaskCompleted(true);
                    // An empty narrative leaves the bottom bar's existing text in place.
                    if (getActivity() instanceof CommonActivity && mWebService.getCustomNarrative().length() > 0) {
                        ((CommonActivity) getActivity()).getBottomMenuBar().setNarrativeText(mWebService.getCustomNarrative());
                    }
                }
            }
            // On success the message is empty, so updateUI hides the error label.
            updateUI(mWebService.getErrorMessage());
        }
    }
}
