/*
 * Shows the resident's move-in or move-out inspection form as a list of sections, and lets the
 * resident work through it, batch-confirm sections, sign and submit, or view the stored signature.
 * On first display, InspectionInfoGetTask asks the server which form applies. If a form was
 * already submitted, InspectionSubmittedGetTask fetches it and starts one
 * InspectionAttachmentGetTask per photo id. If the form is only set up, a copy saved in the local
 * tables is used when it has sections; otherwise InspectionTemplateGetTask downloads a blank
 * template and saves it. All paths write into the shared mInspectionForm. The list adapter and the
 * submit button read that form, so each change is followed by a redraw and, usually, a save.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionHeader;
import com.evremex.systems.rentcafe.resident.adcp.classes.Photo;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.data.InspectionDetailTable;
import com.evremex.systems.rentcafe.resident.adcp.data.InspectionHeaderTable;
import com.evremex.systems.rentcafe.resident.adcp.data.InspectionPhotoTable;
import com.evremex.systems.rentcafe.resident.adcp.data.InspectionTable;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.InspectionAttachmentGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.InspectionGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.InspectionInfoGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.InspectionTemplateGetWs;

import java.util.ArrayList;
import java.util.Locale;

public class InspectionHomeFragment extends Fragment {

    final static String FRAGMENT_NAME = "fragment_inspection_home";

    // UI Views
    private View mProgressBar;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mEmptyLabel;
    private TextView mErrorLabel;
    private View mContentSection;
    private View mSelectAllButton;
    private Button mSubmitButton;
    private BottomMenuBar mBottomMenuBar;

    // Data
    private InspectionForm mInspectionForm;
    /**
     * When true, tapping a row toggles that section's selected flag instead of opening it, and the
     * submit button becomes the batch-confirm button; only onSelectButtonClicked flips it.
     */
    private boolean mIsInSelectionMode = false;
    /**
     * Narrative text from the info web service, copied into the form just before the terms screen
     * is opened for signing.
     */
    private String mSignatureCustomNarrative = "";
    /**
     * Narrative from the info web service; when non-empty it is shown through the bottom menu
     * bar's dialog, otherwise the bar is hidden.
     */
    private String mHomeCustomNarrative = "";
    /**
     * Form type reported by the info service; it is passed to the submitted-form request and
     * stamped onto forms from the template and submitted services.
     */
    private Common.InspectionType mInspectionType;
    private InspectionListAdapter mListAdapter;
    /**
     * Attachment downloads still pending for a submitted form; each task removes itself on
     * success, and the one that empties the list hides the spinner and shows the content; onStop
     * cancels any still listed.
     */
    private ArrayList<InspectionAttachmentGetTask> mAttachmentGetTasks = new ArrayList<>();

    /**
     * One field per task kind, so starting a new task of that kind can first cancel the one it
     * replaces.
     */
    private InspectionInfoGetTask mInfoGetTask;
    private InspectionTemplateGetTask mTemplateGetTask;
    private InspectionSubmittedGetTask mSubmittedGetTask;

    /**
     * Fragments are re-created by the framework through a public no-argument constructor, so state
     * is loaded in the lifecycle methods rather than passed in here.
     */
    public InspectionHomeFragment(){}

    public static InspectionHomeFragment newInstance(){
        return new InspectionHomeFragment();
    }


    /**
     * Declares that this fragment takes part in the options menu.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the layout, keeps references to the views that later callbacks toggle, and wires
     * the buttons and the section list; no data is loaded here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_inspection_home, container, false);

        mBottomMenuBar = layout.findViewById(R.id.bmb_fragment_inspection_home);
        // The bottom bar is used only to show the home narrative, so its action button is hidden.
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);
        mContentSection = layout.findViewById(R.id.section_fragment_inspection_home_content);
        mProgressBar = layout.findViewById(R.id.progressbar_fragment_inspection_home);
        mErrorLabel = layout.findViewById(R.id.lbl_fragment_inspection_home_error);
        mEmptyLabel = layout.findViewById(R.id.lbl_fragment_inspection_home_empty);

        mRefreshLayout = layout.findViewById(R.id.refresh_fragment_inspection_home);
        // Pull-to-refresh reruns the whole load chain, starting again from the info request.
        mRefreshLayout.setOnRefreshListener(this::getInspectionInfo);

        mSubmitButton = layout.findViewById(R.id.btn_fragment_inspection_home_submit);
        // mutate() gives this button its own drawable state, so the colour filter does not spill
        // onto other views that share the same background drawable.
        mSubmitButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // Only when Common.IS_QA is set does the button get an accessibility content description.
        if (Common.IS_QA) {
            mSubmitButton.setContentDescription(getString(R.string.acc_id_submit));
        }
        // The button stays clickable even while dimmed to 0.4; onSubmitButtonClicked then tells
        // the resident what is still missing instead of going on.
        mSubmitButton.setEnabled(true);
        mSubmitButton.setAlpha(0.4f);
        mSubmitButton.setOnClickListener(view -> onSubmitButtonClicked());

        mSelectAllButton = layout.findViewById(R.id.btn_fragment_inspection_home_select_all);
        mSelectAllButton.setOnClickListener(view -> onSelectButtonClicked());

        // Inspection List View.
        mListAdapter = new InspectionListAdapter();
        RecyclerView listView = layout.findViewById(R.id.list_fragment_inspection_home);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.setVerticalScrollBarEnabled(true);
        // The adapter keeps no list of its own and reads sections straight from mInspectionForm,
        // so each replacement or edit of the form must be followed by notifyDataSetChanged.
        listView.setAdapter(mListAdapter);

        return layout;
    }

    /**
     * Starts the load once the host activity exists, after hiding the keyboard and logging a
     * content view for analytics.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Inspection.name());
        getInspectionInfo();
    }

    /**
     * Checks for user inactivity on each resume, sets the title and, on API 21 and up, the status
     * bar colour, then recomputes the submit button from the current form.
     */
    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.inspection));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }

        updateSubmitButton();
    }

    /**
     * Cancels every running task so none keeps working after the fragment stops; a cancelled
     * AsyncTask reports through onCancelled instead of onPostExecute.
     */
    @Override
    public void onStop() {

        // The whole block is guarded, so an error while cancelling one task is logged and
        // super.onStop() is still reached.
        try {
            if (mInfoGetTask != null){
                mInfoGetTask.cancel(true);
            }

            if (mTemplateGetTask != null){
                mTemplateGetTask.cancel(true);
            }

            if (mSubmittedGetTask != null){
                mSubmittedGetTask.cancel(true);
            }

            for (InspectionAttachmentGetTask task: mAttachmentGetTasks) {
                task.cancel(true);
            }
        }
        catch (Exception e){
            Common.logException(e);
        }

        super.onStop();
    }

    /**
     * Replaces any running info request with a new one, so only the latest result drives the
     * screen; THREAD_POOL_EXECUTOR lets it run alongside the other tasks instead of queueing on
     * AsyncTask's default serial executor.
     */
    private void getInspectionInfo(){

        if (mInfoGetTask != null){
            mInfoGetTask.cancel(true);
        }

        mInfoGetTask = new InspectionInfoGetTask();
        mInfoGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a failure where it fits the current screen. If the content section is gone, as on a
     * first load, the message replaces it in the error label. If content is visible, as during a
     * refresh or an attachment download, a Snackbar appears over the list. It returns at once when
     * the view is gone or the fragment is detached, since tasks can finish after that.
     */
    private void onAsyncTaskFailed(String errorMessage){

        try {
            if (getView() == null || !isAdded()){
                return;
            }

            mRefreshLayout.setRefreshing(false);
            mProgressBar.setVisibility(View.GONE);
            if (mContentSection.getVisibility() == View.GONE) {
                mErrorLabel.setVisibility(View.VISIBLE);
                mErrorLabel.setText(errorMessage);
            } else {
                mErrorLabel.setVisibility(View.GONE);
                Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
            }
        }
        catch (Exception e){
            Common.logException(e);
        }
    }

    /**
     * Sets the list heading from the form type and whether it was submitted. Only the unsubmitted
     * move-in message includes the property name from the resident profile. Any other type leaves
     * title and subtitle empty. The select-all button is shown only while the form has no
     * submission date.
     */
    private void updateTableHeader(){

        if (getView() == null || mInspectionForm == null){
            return;
        }

        String title = "";
        String subtitle = "";

        if (mInspectionForm.getType() == Common.InspectionType.MoveIn){
            title = getString(R.string.inspection_title_move_in);
            subtitle = mInspectionForm.getDateSubmitted() == null ?
                    getString(R.string.inspection_message_move_in,
                            Common.getResidentProfile(getActivity()).getPropertyName()) :
                    getString(R.string.inspection_message_move_in_submitted);
        }
        else if (mInspectionForm.getType() == Common.InspectionType.MoveOut){
            title = getString(R.string.inspection_title_move_out);
            subtitle = mInspectionForm.getDateSubmitted() == null ?
                    getString(R.string.inspection_message_move_out) :
                    getString(R.string.inspection_message_move_out_submitted);
        }

        ((TextView)getView().findViewById(R.id.lbl_fragment_inspection_home_header)).setText(title);
        ((TextView)getView().findViewById(R.id.lbl_fragment_inspection_home_subheader)).setText(subtitle);
        mSelectAllButton.setVisibility(mInspectionForm.getDateSubmitted() == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Gives the single submit button one of three roles. In selection mode it is batch confirm.
     * Before submission it is sign and submit. After submission it is review signature. It does
     * nothing without a view, attachment or form. Errors are only logged.
     */
    private void updateSubmitButton(){

        if (getView() == null || !isAdded() || mInspectionForm == null){
            return;
        }

        try {

            if (mIsInSelectionMode){

                // "Batch Confirm" Button
                mSubmitButton.setAlpha(1.0f);
                // Batch confirm is shown only when at least one section is selected, e.g.
                // selection mode with nothing ticked hides the button and ticking one row shows it
                // again.
                mSubmitButton.setText(getString(R.string.inspection_batch));
                boolean buttonVisible = false;
                for (InspectionHeader header : mInspectionForm.getHeaders()) {
                    if (header.isSelected()) {
                        buttonVisible = true;
                        break;
                    }
                }
                mSubmitButton.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);
            }
            // "Sign & Submit" Button
            else if (mInspectionForm.getDateSubmitted() == null){
                // Dimmed to 0.4 until every detail in every section has a value, using the same
                // test as areAllDetailsCompleted.
                mSubmitButton.setAlpha(areAllDetailsCompleted() ? 1.0f : 0.4f);
                mSubmitButton.setText(getString(R.string.inspection_sign_submit));
                mSubmitButton.setVisibility(View.VISIBLE);
            }
            // "Review Signature" Button
            else{
                // After submission the button always reads review signature at full opacity; the
                // click does something only when a signature image is stored.
                mSubmitButton.setAlpha(1.0f);
                mSubmitButton.setText(getString(R.string.inspection_review_signature));
                mSubmitButton.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e){
            Common.logException(e);
        }
    }

    /**
     * Returns true only if every detail of every section has a non-null, non-empty value. For
     * example, values "1", "" and "0" give false because of the empty one. A missing form or a
     * form with no sections gives true. An exception is logged, and the result found up to that
     * point is returned.
     */
    private boolean areAllDetailsCompleted(){

        boolean allCompleted = true;

        try{
            if (mInspectionForm != null) {
                for (InspectionHeader header : mInspectionForm.getHeaders()) {
                    for (InspectionDetail detail : header.getDetails()) {
                        if (detail.getValue() == null || detail.getValue().length() == 0) {
                            allCompleted = false;
                        }
                    }
                }
            }
        }
        catch (Exception e){
            Common.logException(e);
        }

        return allCompleted;
    }

    /**
     * Entry point for an updated form: a null argument is ignored, otherwise the form replaces the
     * current one, the list, button and heading are redrawn, and the whole form is written to the
     * local tables.
     */
    void onInspectionFormUpdated(InspectionForm inspectionForm){

        if (inspectionForm != null){
            mInspectionForm = inspectionForm;
            mListAdapter.notifyDataSetChanged();
            updateSubmitButton();
            updateTableHeader();
            saveInspectionForm();
        }
    }

    /**
     * Handles the shared submit button in the same order as updateSubmitButton chooses its label:
     * batch confirm in selection mode, otherwise sign and submit before submission, otherwise
     * showing the signature.
     */
    private void onSubmitButtonClicked(){

        // Batch Confirm
        if (mIsInSelectionMode){

            // Scans the details of selected sections. Each non-empty value sets willOverwrite to
            // whether it equals "0", ignoring case, and both loops stop once it is true. So the
            // result is true exactly when any selected non-empty detail is "0". For example,
            // values "1" then "0" stop at the second detail with true.
            boolean willOverwrite = false;
            for (InspectionHeader header : mInspectionForm.getHeaders()) {
                if (header.isSelected()) {
                    for (InspectionDetail detail : header.getDetails()) {
                        if (detail.getValue() != null && detail.getValue().length() > 0) {
                            willOverwrite = detail.getValue().equalsIgnoreCase("0");
                        }
                        if (willOverwrite) {
                            break;
                        }
                    }
                }

                if (willOverwrite) {
                    break;
                }
            }

            // willOverwrite only switches the confirmation text; the same confirm action runs
            // either way.
            String message = getString(R.string.inspection_batch_confirm);
            if (willOverwrite) {
                message = getString(R.string.inspection_batch_confirm_overwrite);
            }

            Common.createWarningDialog(getActivity(), message, "", getString(R.string.yes), getString(android.R.string.cancel),
                    (dialog, which) -> {

                        // On yes, every detail of each selected section is set to "1", replacing
                        // any existing value. onSelectButtonClicked then leaves selection mode,
                        // clearing the selections and redrawing, and the form is saved.
                        for (InspectionHeader header : mInspectionForm.getHeaders()){
                            if (header.isSelected()){
                                for (InspectionDetail detail : header.getDetails()){
                                    detail.setValue("1");
                                }
                            }
                        }

                        onSelectButtonClicked();
                        saveInspectionForm();
                    },
                    (dialog, which) -> {
                        // Cancel only closes the dialog; selection mode and the ticked sections
                        // stay as they were.
                        dialog.dismiss();
                    });
        }
        // Sign & Next
        else if (mInspectionForm.getDateSubmitted() == null){

            // Validation stops at the first problem detail in list order, so the dialog shown
            // depends on which problem comes first. A detail with no value sets missingValue. A
            // detail with value "0" needs both a non-empty note and at least one photo, or it sets
            // missingNote.
            boolean missingValue = false;
            boolean missingNote = false;

            for (InspectionHeader header : mInspectionForm.getHeaders()){
                for (InspectionDetail detail : header.getDetails()){
                    if (detail.getValue() == null || detail.getValue().length() == 0){
                        missingValue = true;
                        break;
                    }
                    else if (detail.getValue() != null && detail.getValue().equalsIgnoreCase("0") &&
                            (detail.getNote() == null || detail.getNote().length() == 0 ||
                                    detail.getPhotos() == null || detail.getPhotos().size() == 0)){
                        missingNote = true;
                        break;
                    }
                }

                if (missingNote || missingValue){
                    break;
                }
            }

            if (missingValue){
                Common.createInformationDialog(getActivity(), getString(R.string.inspection_submit_unreviewed_items_title),
                        getString(R.string.inspection_submit_unreviewed_items_message));
            }
            else if (missingNote){
                Common.createInformationDialog(getActivity(), getString(R.string.inspection_submit_missing_note_title),
                        getString(R.string.inspection_submit_missing_note_message));
            }
            else {
                // The form carries the signature narrative into the terms screen. The screen is
                // added on the back stack above this one, so back returns here with the list still
                // in place.
                mInspectionForm.setCustomNarrative(mSignatureCustomNarrative);
                InspectionTermsFragment termsFragment = InspectionTermsFragment.newInstance(mInspectionForm);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.container_activity_blank_content, termsFragment, "fragment_inspection_terms");
                fragmentTransaction.addToBackStack("fragment_inspection_terms");
                fragmentTransaction.commit();
            }
        }
        // View Signature
        else if (mInspectionForm.getSignatureImage() != null && mInspectionForm.getSignatureImage().length() > 0){

            // The stored signature is an encoded image string, so it is wrapped as a single
            // non-new Photo with no URL and shown in the photo viewer at index 0.
            Photo signature = new Photo();
            signature.setCaption(getString(R.string.signature));
            signature.setPhotoUrl(null);
            signature.setEncodedPhotoString(mInspectionForm.getSignatureImage());
            signature.setIsNew(false);

            ArrayList<Photo> photos = new ArrayList<>();
            photos.add(signature);

            PhotoFragment photoFragment = PhotoFragment.newInstance(photos, 0);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container_activity_blank_content, photoFragment, "bulletin_board_photo_fragment");
            fragmentTransaction.addToBackStack("bulletin_board_photo_fragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * Toggles selection mode, but only before submission. Every section's selected flag is cleared
     * on both entry and exit, so no selection carries over. The button and list are then redrawn.
     * Errors are only logged.
     */
    private void onSelectButtonClicked(){

        try {
            if (mInspectionForm.getDateSubmitted() == null) {

                // Clear selected headers
                for (InspectionHeader header : mInspectionForm.getHeaders()) {
                    header.setSelected(false);
                }

                mIsInSelectionMode = !mIsInSelectionMode;
                updateSubmitButton();
                mListAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception e){
            Common.logException(e);
        }
    }

    /**
     * Loads the locally stored form for this resident, keyed by the profile's cross-reference id
     * parsed as a long. Only when the stored form id is positive does it fill in the sections by
     * form id, the details by section id and the photos by detail id. Each list is cleared before
     * it is refilled, so repeated loads do not duplicate entries. It runs on the main thread,
     * called from the info task's onPostExecute.
     */
    private void getSavedInspectionForm(){

        ResidentProfile profile = Common.getResidentProfile(getActivity());
        InspectionTable table = new InspectionTable(getActivity());

        table.open();
        mInspectionForm = table.getForm(Long.parseLong(profile.getPmUserExResXRefId()));
        table.close();

        if (mInspectionForm != null && mInspectionForm.getFormId() > 0) {

            InspectionHeaderTable headerTable = new InspectionHeaderTable(getActivity());
            headerTable.open();
            mInspectionForm.getHeaders().clear();
            mInspectionForm.getHeaders().addAll(headerTable.getHeaders(mInspectionForm.getFormId()));
            headerTable.close();

            for (InspectionHeader header : mInspectionForm.getHeaders()) {

                InspectionDetailTable detailTable = new InspectionDetailTable(getActivity());
                detailTable.open();
                header.getDetails().clear();
                header.getDetails().addAll(detailTable.getDetails(header.getHeaderId()));
                detailTable.close();

                for (InspectionDetail detail : header.getDetails()) {

                    InspectionPhotoTable photoTable = new InspectionPhotoTable(getActivity());
                    photoTable.open();
                    detail.getPhotos().clear();
                    detail.getPhotos().addAll(photoTable.getPhotos(detail.getDetailId()));
                    photoTable.close();
                }
            }
        }
    }

    /**
     * Writes the current form to the local tables in the same hierarchy getSavedInspectionForm
     * reads. The form row goes in under the resident's key, then the sections under the form id
     * read after insertForm returns, then the details per section, then the photos per detail.
     * Each table is opened and closed around its own write.
     */
    private void saveInspectionForm(){

        ResidentProfile profile = Common.getResidentProfile(getActivity());
        InspectionTable table = new InspectionTable(getActivity());

        table.open();
        table.insertForm(Long.parseLong(profile.getPmUserExResXRefId()), mInspectionForm);
        table.close();

        if (mInspectionForm != null && mInspectionForm.getHeaders() != null) {

            InspectionHeaderTable headerTable = new InspectionHeaderTable(getActivity());
            headerTable.open();
            headerTable.insertHeaders(mInspectionForm.getFormId(), mInspectionForm.getHeaders());
            headerTable.close();

            for (InspectionHeader header : mInspectionForm.getHeaders()) {

                InspectionDetailTable detailTable = new InspectionDetailTable(getActivity());
                detailTable.open();
                detailTable.insertDetails(header.getHeaderId(), header.getDetails());
                detailTable.close();

                for (InspectionDetail detail : header.getDetails()) {

                    InspectionPhotoTable photoTable = new InspectionPhotoTable(getActivity());
                    photoTable.open();
                    photoTable.insertPhotos(detail.getDetailId(), detail.getPhotos());
                    photoTable.close();
                }
            }
        }
    }

    /**
     * First step of every load: asks the server which inspection applies and what it is in, then
     * picks the submitted, saved, template or empty path.
     */
    private class InspectionInfoGetTask extends AsyncTask<Void, Void, Void>{

        private final InspectionInfoGetWs mWebService = new InspectionInfoGetWs();

        /**
         * Clears the screen and shows the full-screen spinner, except during pull-to-refresh,
         * where the refresh spinner already shows progress.
         */
        protected void onPreExecute() {

            try {
                if (getView() == null){
                    return;
                }

                if (!mRefreshLayout.isRefreshing()) {
                    mContentSection.setVisibility(View.GONE);
                    mEmptyLabel.setVisibility(View.GONE);
                    mErrorLabel.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Errors become state on the web service object, followed by cancel(true), so onCancelled
         * runs instead of onPostExecute. A resident exception keeps its message. A certificate
         * exception sets CERTIFICATE_ERROR. Anything else is only logged.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try{
                mWebService.getInspectionFormInfo(getActivity());
            }
            catch (RentCafeResidentException rce){
                mWebService.setErrorMessage(rce.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException rci){
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception e){
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        /**
         * A timeout logs the user out, an error message goes to onAsyncTaskFailed, and otherwise
         * the reply decides which path loads the form.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            try {
                if (getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {

                    // The narratives are kept even when empty; the home one controls whether the
                    // bottom bar shows its dialog or is hidden.
                    mSignatureCustomNarrative = mWebService.getSignatureCustomNarrative();
                    mHomeCustomNarrative = mWebService.getHomeCustomNarrative();
                    if (mHomeCustomNarrative != null && mHomeCustomNarrative.length() > 0){
                        mBottomMenuBar.setNarrativeText(mHomeCustomNarrative);
                        mBottomMenuBar.showNarrativeDialog();
                    }
                    else{
                        mBottomMenuBar.setVisibility(View.GONE);
                    }

                    mInspectionType = mWebService.getFormType();

                    // A submitted form, for the property or the company, takes precedence over a
                    // set-up one; an Unknown type falls through to the empty state whatever the
                    // other flags say.
                    if (mInspectionType != Common.InspectionType.Unknown && (mWebService.hasSubmittedProperty()  || mWebService.hasSubmittedCompany())) {

                        if (mSubmittedGetTask != null){
                            mSubmittedGetTask.cancel(true);
                        }

                        mSubmittedGetTask = new InspectionSubmittedGetTask();
                        mSubmittedGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else if (mInspectionType != Common.InspectionType.Unknown && (mWebService.hasPropertySetup() || mWebService.hasCompanySetup())) {

                        // A saved form with at least one section is shown without any further
                        // request, and refresh is disabled so a pull cannot reload over it;
                        // otherwise the template is downloaded.
                        getSavedInspectionForm();

                        if (mInspectionForm != null && mInspectionForm.getHeaders().size() != 0) {
                            mContentSection.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.GONE);
                            mErrorLabel.setVisibility(View.GONE);
                            mEmptyLabel.setVisibility(View.GONE);
                            mRefreshLayout.setEnabled(false);

                            mListAdapter.notifyDataSetChanged();
                            updateTableHeader();
                            updateSubmitButton();
                        }
                        else {

                            if (mTemplateGetTask != null){
                                mTemplateGetTask.cancel(true);
                            }

                            mTemplateGetTask = new InspectionTemplateGetTask();
                            mTemplateGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    else {
                        // No usable form: only the empty label stays visible.
                        mContentSection.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.GONE);
                        mErrorLabel.setVisibility(View.GONE);
                        mEmptyLabel.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch (Exception e){
                // Any exception while applying the reply is logged and shown as the general error.
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * A certificate error offers a dialog whose action starts a fresh info task, since an
         * AsyncTask instance can run only once. Any other cancellation shows the general error,
         * which onAsyncTaskFailed skips when the view is gone.
         */
        @Override
        protected void onCancelled() {

            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mInfoGetTask = new InspectionInfoGetTask();
                        mInfoGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads a blank form template when nothing usable is stored locally, shows it, and saves
     * it at once so later loads come from the local tables.
     */
    private class InspectionTemplateGetTask extends AsyncTask<Void, Void, Void>{

        private final InspectionTemplateGetWs mWebService = new InspectionTemplateGetWs();

        protected void onPreExecute() {
            try {
                if (getView() == null){
                    return;
                }

                if (!mRefreshLayout.isRefreshing()) {
                    mContentSection.setVisibility(View.GONE);
                    mEmptyLabel.setVisibility(View.GONE);
                    mErrorLabel.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Same error handling as the info task: state is stored on the web service object, then
         * the task cancels itself.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try{
                mWebService.getInspectionTemplate(getActivity());
            }
            catch (RentCafeResidentException rce){
                mWebService.setErrorMessage(rce.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException rci){
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception e){
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        /**
         * The spinner and error label are cleared before the outcome is checked, since this is the
         * last step of the template path.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            try {
                if (getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mErrorLabel.setVisibility(View.GONE);

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    // The template arrives without a type, so the type from the info reply is
                    // stamped on before the heading is built.
                    mInspectionForm = mWebService.getInspectionForm();
                    mInspectionForm.setType(mInspectionType);
                    // The form counts as having content only when it has at least one section;
                    // otherwise the empty label is shown in its place.
                    boolean hasContent = !(mInspectionForm == null || mInspectionForm.getHeaders() == null || mInspectionForm.getHeaders().size() == 0);
                    mContentSection.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                    mEmptyLabel.setVisibility(hasContent ? View.GONE : View.VISIBLE);
                    mErrorLabel.setVisibility(View.GONE);

                    updateTableHeader();
                    updateSubmitButton();
                    // Saved before the list is redrawn, so the next launch takes the saved-form
                    // path instead of downloading again.
                    saveInspectionForm();
                    mListAdapter.notifyDataSetChanged();
                    mRefreshLayout.setEnabled(false);
                }

                // Redraws the list whichever branch ran above.
                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
            }
            catch (Exception e){
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Certificate errors can retry through a fresh template task; other cancellations show the
         * general error.
         */
        @Override
        protected void onCancelled() {

            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mTemplateGetTask = new InspectionTemplateGetTask();
                        mTemplateGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the already submitted form for mInspectionType, shows and saves it, then downloads
     * each detail's photos by id; the spinner stays up until the last download finishes.
     */
    private class InspectionSubmittedGetTask extends AsyncTask<Void, Void, Void>{

        private final InspectionGetWs mWebService = new InspectionGetWs();

        protected void onPreExecute() {

            try {
                if (getView() == null){
                    return;
                }

                if (!mRefreshLayout.isRefreshing()) {
                    mContentSection.setVisibility(View.GONE);
                    mEmptyLabel.setVisibility(View.GONE);
                    mErrorLabel.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Errors are stored on the web service object and the task cancels itself, as in the other
         * tasks.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try{
                mWebService.getSubmittedInspection(getActivity(), mInspectionType);
            }
            catch (RentCafeResidentException rce){
                mWebService.setErrorMessage(rce.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException rci){
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception e){
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        /**
         * Both error branches hide the spinner here, because the success path may keep it showing
         * while attachments load.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            try {
                if (getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                mErrorLabel.setVisibility(View.GONE);

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    mProgressBar.setVisibility(View.GONE);
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    mProgressBar.setVisibility(View.GONE);
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    // The submitted form is stamped with the type from the info reply, as the
                    // template path does.
                    mInspectionForm = mWebService.getInspectionForm();
                    mInspectionForm.setType(mInspectionType);
                    boolean hasContent = !(mInspectionForm == null || mInspectionForm.getHeaders() == null || mInspectionForm.getHeaders().size() == 0);
                    mContentSection.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                    mEmptyLabel.setVisibility(hasContent ? View.GONE : View.VISIBLE);
                    mErrorLabel.setVisibility(View.GONE);

                    mListAdapter.notifyDataSetChanged();
                    updateTableHeader();
                    updateSubmitButton();
                    saveInspectionForm();

                    // Starts one download per positive numeric photo id after trimming; the form
                    // id passed is 0 and the signature flag false. For example, ids " 12", "" and
                    // "0" start one task, for 12. A non-numeric id throws in parseLong and ends in
                    // the general error below.
                    mAttachmentGetTasks.clear();
                    for (InspectionHeader header : mInspectionForm.getHeaders()) {
                        for (InspectionDetail detail : header.getDetails()) {
                            for (String id : detail.getPhotoIds()){
                                id = id.trim();
                                if (id != null && id.length() > 0 && Long.parseLong(id) > 0) {
                                    InspectionAttachmentGetTask task = new InspectionAttachmentGetTask(id, 0, detail.getDetailId(), false);
                                    mAttachmentGetTasks.add(task);
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    }

                    // With no attachments to fetch, the spinner is hidden now; otherwise the last
                    // attachment task hides it.
                    if (mAttachmentGetTasks.size() == 0){
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception e){
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Certificate errors can retry through a fresh submitted-form task; other cancellations
         * show the general error.
         */
        @Override
        protected void onCancelled() {

            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mSubmittedGetTask = new InspectionSubmittedGetTask();
                        mSubmittedGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads one attachment and appends it to the photos of the detail whose id matches; the
     * constructor records the id, form id, detail id and signature flag.
     */
    private class InspectionAttachmentGetTask extends AsyncTask<Void, Void, Void>{

        private final InspectionAttachmentGetWs mWebService = new InspectionAttachmentGetWs();
        private final String mAttachmentId;
        private final long mFormId;
        private final long mDetailId;
        private final boolean mIsSignature;

        InspectionAttachmentGetTask(String attachmentId, long formId, long detailId, boolean isSignature){
            mAttachmentId = attachmentId;
            mFormId = formId;
            mDetailId = detailId;
            mIsSignature = isSignature;
        }

        /**
         * The id is parsed here, inside the guarded block, so a bad id is logged and cancels the
         * task like any other failure.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try{
                long attachmentId = Long.parseLong(mAttachmentId);
                mWebService.getInspectionAttachment(getActivity(), attachmentId);
            }
            catch (RentCafeResidentException rce){
                mWebService.setErrorMessage(rce.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException rci){
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception e){
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        /**
         * On success the attachment goes to the first detail with a matching id; the task then
         * leaves the pending list.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            try {
                if (getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {

                    // The search stops at the first match in section order; if no detail matches,
                    // the attachment is dropped but the task still counts as done.
                    boolean found = false;

                    for (InspectionHeader header : mInspectionForm.getHeaders()){
                        for (InspectionDetail detail : header.getDetails()){
                            if (detail.getDetailId() == mDetailId){
                                found = true;
                                detail.getPhotos().add(mWebService.getAttachmentData());
                                break;
                            }
                        }

                        if (found){
                            break;
                        }
                    }

                    // Each finished task removes itself. With three downloads, the third removal
                    // leaves the list empty, so only that one hides the spinner, shows the content
                    // and redraws the rows.
                    mAttachmentGetTasks.remove(this);
                    if (mAttachmentGetTasks.size() == 0){
                        mProgressBar.setVisibility(View.GONE);
                        mContentSection.setVisibility(View.VISIBLE);
                        mEmptyLabel.setVisibility(View.GONE);
                        mErrorLabel.setVisibility(View.GONE);
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            }
            catch (Exception e){
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Unlike the other tasks there is no certificate retry; every cancellation, including one
         * from onStop, shows the general error.
         */
        @Override
        protected void onCancelled() {

            try {
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds one row per inspection section of mInspectionForm, showing progress, a
     * start/resume/completed action, and a check mark in selection mode.
     */
    private class InspectionListAdapter extends RecyclerView.Adapter<InspectionListAdapter.InspectionHeaderViewHolder> {

        @Override
        public int getItemCount() {
            return mInspectionForm.getHeaders().size();
        }

        @Override
        public InspectionHeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_inspection_header, parent, false);
            return new InspectionHeaderViewHolder(layout);
        }

        /**
         * A detail counts as done when its value is non-empty. The label is Start when none are
         * done and the section has details, Resume when some are done, and Completed when all are.
         * For example, 2 of 5 gives Resume with progress 2 of 5. A section with no details has 0
         * of 0, which matches Completed.
         */
        @Override
        public void onBindViewHolder(InspectionHeaderViewHolder holder, final int position) {
            final InspectionHeader header = mInspectionForm.getHeaders().get(position);
            int completionCount = 0;
            for (InspectionDetail detail : header.getDetails()){
                if (detail.getValue() != null && detail.getValue().length() > 0){
                    completionCount++;
                }
            }

            String actionTitle = "";
            int actionColor = 0;
            if (completionCount == 0 && header.getDetails() != null && header.getDetails().size() > 0){
                actionTitle = getString(R.string.start);
                actionColor = ContextCompat.getColor(getActivity(), R.color.background_dark_content);
            }
            else if (completionCount > 0 && completionCount < header.getDetails().size()){
                actionTitle = getString(R.string.resume);
                actionColor = ContextCompat.getColor(getActivity(), R.color.tertiary);
            }
            else if (completionCount == header.getDetails().size()){
                actionTitle = getString(R.string.completed);
                actionColor = ContextCompat.getColor(getActivity(), R.color.green);
            }

            holder.getActionButton().setText(actionTitle);
            holder.updateActionButtonColor(actionColor);
            // Rows are numbered from 1, and Locale.US keeps the number format fixed whatever the
            // device locale.
            holder.getTitleView().setText(String.format(Locale.US, "%d. %s", position + 1, header.getHeaderTitle()));
            holder.getDetailView().setText(getString(R.string.inspection_progress, completionCount, header.getDetails().size()));
            // The check mark is visible only in selection mode, and its drawable follows the
            // section's selected flag each time the row is bound.
            holder.getSelectImageView().setVisibility(mIsInSelectionMode ? View.VISIBLE : View.GONE);
            holder.getSelectImageView().setImageDrawable(header.isSelected() ? ContextCompat.getDrawable(getContext(), R.drawable.ic_confirm_big) : null);

            // The listener captures this bind's section and position; rows are rebound on
            // notifyDataSetChanged, which refreshes both.
            holder.getContentView().setOnClickListener(v -> {

                if (mIsInSelectionMode){
                    // In selection mode the row restyles itself in place rather than rebinding.
                    // Selected rows get a tinted check and width argument 0, unselected rows none
                    // and 1, matching the holder's initial 1. The submit button is recomputed so
                    // batch confirm appears or hides.
                    header.setSelected(!header.isSelected());
                    holder.getSelectImageView().setImageDrawable(header.isSelected() ? ContextCompat.getDrawable(getContext(), R.drawable.ic_confirm_big) : null);
                    holder.getSelectImageView().setColorFilter(header.isSelected() ? ContextCompat.getColor(getActivity(), R.color.c_light_x3) : 0);
                    Common.updateDrawableBorderColor(holder.getSelectImageView(), header.isSelected() ? 0 : 1, ContextCompat.getColor(getActivity(), R.color.c_light_x3));
                    updateSubmitButton();
                }
                else{
                    // Outside selection mode the section's detail screen is opened for this
                    // position with this fragment as its target, added on the back stack above the
                    // list.
                    InspectionDetailFragment detailFragment = InspectionDetailFragment.newInstance(mInspectionForm, position);
                    detailFragment.setTargetFragment(InspectionHomeFragment.this, 0);

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.container_activity_blank_content, detailFragment, "fragment_inspection_detail");
                    fragmentTransaction.addToBackStack("fragment_inspection_detail");
                    fragmentTransaction.commit();
                }
            });
        }

        /**
         * Holds the views of one section row; the constructor looks them up once and applies their
         * starting colours, and binding later overrides the action button colour.
         */
        class InspectionHeaderViewHolder extends RecyclerView.ViewHolder{

            private View mContentView;
            private TextView mTitle;
            private TextView mDetail;
            private TextView mActionButton;
            private ImageView mSelectImageView;

            View getContentView(){
                return mContentView;
            }

            ImageView getSelectImageView(){
                return mSelectImageView;
            }

            TextView getActionButton(){
                return mActionButton;
            }

            TextView getTitleView(){
                return mTitle;
            }

            TextView getDetailView(){
                return mDetail;
            }

            /**
             * Recolours the action button's background drawable to match the row's completion
             * state.
             */
            void updateActionButtonColor(int color){
                Common.updateDrawableBackgroundColor(mActionButton, color);
            }

            InspectionHeaderViewHolder(@NonNull View itemView) {
                super(itemView);

                mContentView = itemView;
                mTitle = itemView.findViewById(R.id.lbl_list_item_inspection_header_title);
                mDetail = itemView.findViewById(R.id.lbl_list_item_inspection_header_detail);
                // As with the submit button, content descriptions are set only when Common.IS_QA
                // is on.
                if (Common.IS_QA){
                    mTitle.setContentDescription(getString(R.string.acc_id_general_list_cell_title));
                    mDetail.setContentDescription(getString(R.string.acc_id_general_list_cell_detail));
                }

                mActionButton = itemView.findViewById(R.id.btn_list_item_inspection_header_action);
                Common.updateDrawableBackgroundColor(mActionButton, ContextCompat.getColor(getActivity(), R.color.background_dark_clickable));

                mSelectImageView = itemView.findViewById(R.id.btn_list_item_inspection_header_select);
                // Starts every row with an unselected border, using the same colour and argument 1
                // that the click handler restores when a section is unselected.
                Common.updateDrawableBorderColor(mSelectImageView, 1, ContextCompat.getColor(getActivity(), R.color.c_light_x3));
            }
        }
    }
}
