/*
 * Walks a user through an inspection form one header at a time, listing that header's details in a
 * RecyclerView where each row records a pass/fail/N/A value, a note and up to five photos. All
 * paths work on the shared InspectionForm plus the two indexes mCurrentHeaderIndex and
 * mCurrentDetailIndex, and every edit goes through saveInspectionForm, which hands the form to the
 * target InspectionHomeFragment and refreshes the progress section. Photos come from the camera
 * (request 200, after the CAMERA permission request 1) or a content picker (request 100), are
 * Base64-encoded in AsyncTasks and appended to the detail at mCurrentDetailIndex. On saving state,
 * encoded photos move to temp files so the bundle carries paths, and onResume reads them back. The
 * previous/next buttons validate the current header before moving to another header or closing.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionHeader;
import com.evremex.systems.rentcafe.resident.adcp.classes.Photo;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.FormValidator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the PhotoFragment callback so that a photo viewer opened from a row can hand back its
 * edited photo list through onPhotoDeleted.
 */
public class InspectionDetailFragment extends Fragment implements PhotoFragment.PhotoFragmentCallback {

    static final String FRAGMENT_NAME  = "fragment_inspection_detail";

    /**
     * These keys are shared by newInstance arguments and onSaveInstanceState; the form and header
     * index appear in both, and onCreate reads saved state after the arguments, so a restored
     * value wins.
     */
    private static final String BUNDLE_KEY_INSPECTION_FORM = "bundle_key_inspection_form";
    private static final String BUNDLE_KEY_HEADER_INDEX    = "bundle_key_header_index";
    private static final String BUNDLE_KEY_DETAIL_INDEX    = "bundle_key_detail_index";
    private static final String BUNDLE_KEY_PHOTO_PATH      = "bundle_key_photo_path";

    /**
     * Never null once onCreate finishes, because it falls back to an empty InspectionForm when
     * neither the arguments nor saved state supply one.
     */
    private InspectionForm     mInspectionForm    = null;
    private InspectionListAdapter   mListAdapter  = null;
    /**
     * The header whose details the adapter lists; it is only assigned in onHeaderUpdated, which
     * always leaves it non-null, and until then the adapter reports zero rows.
     */
    private InspectionHeader   mCurrentHeader     = null;
    /**
     * Index into the form's headers; it may arrive out of range, in which case onHeaderUpdated
     * shows header 0 while this index keeps its value.
     */
    private int                mCurrentHeaderIndex = 0;
    /**
     * Row the last photo action came from, -1 until one is chosen; the encode tasks and
     * onPhotoDeleted read it after another activity or fragment returns, so it is also written to
     * saved state.
     */
    private int                mCurrentDetailIndex = -1;
    /**
     * Absolute path of the file the camera app is asked to write; it is read back when request 200
     * returns, so it must survive recreation through saved state.
     */
    private String             mPhotoPath         = null;

    /**
     * Created in onActivityCreated; rows register their note fields with it while binding, and
     * validateDetails runs it.
     */
    private FormValidator      mFormValidator     = null;

    /**
     * Rows are the details of mCurrentHeader, and binding wires each control straight to its
     * InspectionDetail, so edits change the shared form in place rather than a copy.
     */
    private class InspectionListAdapter extends RecyclerView.Adapter<InspectionListAdapter.InspectionDetailViewHolder> {

        @Override
        public InspectionDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // attachToRoot is false because the RecyclerView adds the row view to itself.
            return new InspectionDetailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_inspection_detail, parent, false));
        }

        @Override
        public void onBindViewHolder(final InspectionDetailViewHolder holder, int position) {

            // position indexes the same detail list that getItemCount sizes, so it stays in range
            // while mCurrentHeader is unchanged.
            final InspectionDetail detail = mCurrentHeader.getDetails().get(position);
            if (detail == null)
                return;

            holder.getTitleTextView().setText(detail.getDetailTitle());
            // The expanded flag lives on the detail rather than the holder, so a recycled holder
            // shows each row's own state.
            holder.getDetailView().setVisibility(detail.isExpanded() ? View.VISIBLE : View.GONE);

            // Toggling flips the flag and updates only this holder's views, without notifying the
            // adapter.
            holder.getHeaderView().setOnClickListener(view -> {

                detail.setExpanded(!detail.isExpanded());
                holder.getDetailView().setVisibility(detail.isExpanded() ? View.VISIBLE : View.GONE);
                holder.getExpandImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), (detail.isExpanded() ? R.drawable.ic_action_up : R.drawable.ic_action_down)));
            });

            // Value encoding: "1" is yes/pass, "0" is no/fail, "-1" is N/A, and null or empty
            // means unanswered; at most one of these three flags can be true.
            boolean isYesSelected = (detail.getValue() != null && detail.getValue().equalsIgnoreCase("1"));
            boolean isNoSelected  = (detail.getValue() != null && detail.getValue().equalsIgnoreCase("0"));
            boolean isNASelected  = (detail.getValue() != null && detail.getValue().equalsIgnoreCase("-1"));

            // Any non-empty value shows a status icon, the confirm icon in green when it is "1"
            // and otherwise the cancel icon in red; an unanswered row clears the image, keeps a
            // light tint and passes 1 instead of 0 to updateDrawableBorderColor.
            if (detail.getValue() != null && !detail.getValue().isEmpty()) {

                holder.getStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), (isYesSelected ? R.drawable.ic_confirm_big : R.drawable.ic_cancel_big)));
                holder.getStatusImageView().setColorFilter(ContextCompat.getColor(getActivity(), (isYesSelected ? R.color.green : R.color.red)));
                Common.updateDrawableBorderColor(holder.getStatusImageView(), 0, ContextCompat.getColor(getActivity(), R.color.c_light_x3));

            } else {

                holder.getStatusImageView().setImageDrawable(null);
                holder.getStatusImageView().setColorFilter(0);
                holder.getStatusImageView().setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
                Common.updateDrawableBorderColor(holder.getStatusImageView(), 1, ContextCompat.getColor(getActivity(), R.color.c_light_x3));
            }

            // The arrow icon mirrors the expanded flag, matching what the header click listener
            // sets.
            holder.getExpandImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), (detail.isExpanded() ? R.drawable.ic_action_up : R.drawable.ic_action_down)));
            holder.getExpandImageView().setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x3));

            // YesNo rows label the buttons Yes/No and every other type uses Pass/Fail; the stored
            // values are "1" and "0" either way.
            holder.getPositiveButton().setText(getString((detail.getType() == Common.InspectionInputType.YesNo ? R.string.yes : R.string.pass)));
            Common.updateDrawableBackgroundColor(holder.getPositiveButton(), ContextCompat.getColor(getActivity(), R.color.background_dark_clickable));
            // The selected button is drawn at full opacity and the others at 0.3, the same scheme
            // each click handler applies.
            holder.getPositiveButton().setAlpha(isYesSelected ? 1F : 0.3F);
            // Each choice button only acts while getDateSubmitted is null; it updates this
            // holder's views directly instead of rebinding, then saves.
            holder.getPositiveButton().setOnClickListener(view -> {

                if (mInspectionForm.getDateSubmitted() == null) {

                    Common.hideSoftKeyboard(getActivity());

                    holder.getPositiveButton().setAlpha(1F);
                    holder.getNAButton().setAlpha(0.3F);
                    holder.getNegativeButton().setAlpha(0.3F);

                    // The value is set before saveInspectionForm so the target fragment and the
                    // progress count see the new answer.
                    detail.setValue("1");

                    holder.getStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_confirm_big));
                    holder.getStatusImageView().setColorFilter(ContextCompat.getColor(getActivity(), R.color.green));
                    Common.updateDrawableBorderColor(holder.getStatusImageView(), 0, ContextCompat.getColor(getActivity(), R.color.c_light_x3));

                    // A pass makes the note and photos optional, so the hint and photo title drop
                    // back to the neutral colour.
                    holder.getNoteEditText().getTextLayout().setHint(getString(R.string.inspection_detail_description_optional));
                    holder.getNoteEditText().setHintColor(ContextCompat.getColor(getActivity(), R.color.c_light_x1));

                    holder.getPhotoTitle().setText(getString(R.string.inspection_detail_photo_title_optional));
                    holder.getPhotoTitle().setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x1));

                    saveInspectionForm();
                }
            });

            holder.getNegativeButton().setText(getString((detail.getType() == Common.InspectionInputType.YesNo ? R.string.no : R.string.fail)));
            Common.updateDrawableBackgroundColor(holder.getNegativeButton(), ContextCompat.getColor(getActivity(), R.color.background_dark_clickable));
            holder.getNegativeButton().setAlpha(isNoSelected ? 1F : 0.3F);
            // A fail makes both a note and at least one photo required, so the hint and photo
            // title turn red.
            holder.getNegativeButton().setOnClickListener(view -> {

                if (mInspectionForm.getDateSubmitted() == null) {

                    Common.hideSoftKeyboard(getActivity());

                    holder.getPositiveButton().setAlpha(0.3F);
                    holder.getNAButton().setAlpha(0.3F);
                    holder.getNegativeButton().setAlpha(1F);

                    detail.setValue("0");

                    holder.getStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_cancel_big));
                    holder.getStatusImageView().setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                    Common.updateDrawableBorderColor(holder.getStatusImageView(), 0, ContextCompat.getColor(getActivity(), R.color.c_light_x3));

                    holder.getNoteEditText().getTextLayout().setHint(getString(R.string.inspection_detail_description));
                    holder.getNoteEditText().setHintColor(ContextCompat.getColor(getActivity(), R.color.red));

                    holder.getPhotoTitle().setText(getString(R.string.inspection_detail_photo_title));
                    holder.getPhotoTitle().setTextColor(ContextCompat.getColor(getActivity(), R.color.red));

                    saveInspectionForm();
                }
            });

            holder.getNAButton().setText(getString(R.string.na));
            // The N/A button is only shown for details where hasNA is true, and its click handler
            // checks hasNA again.
            holder.getNAButton().setVisibility(detail.hasNA() ? View.VISIBLE : View.GONE);
            Common.updateDrawableBackgroundColor(holder.getNAButton(), ContextCompat.getColor(getActivity(), R.color.background_dark_clickable));
            holder.getNAButton().setAlpha(isNASelected ? 1F : 0.3F);
            holder.getNAButton().setOnClickListener(view -> {

                if (mInspectionForm.getDateSubmitted() == null && detail.hasNA()) {

                    Common.hideSoftKeyboard(getActivity());

                    holder.getPositiveButton().setAlpha(0.3F);
                    holder.getNegativeButton().setAlpha(0.3F);
                    holder.getNAButton().setAlpha(1F);

                    // "-1" counts as answered in the progress count, and validateDetails only
                    // checks "0" values, so N/A never requires a note or photo.
                    detail.setValue("-1");

                    holder.getStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_confirm_big));
                    holder.getStatusImageView().setColorFilter(ContextCompat.getColor(getActivity(), R.color.green));
                    Common.updateDrawableBorderColor(holder.getStatusImageView(), 0, ContextCompat.getColor(getActivity(), R.color.c_light_x3));

                    holder.getNoteEditText().getTextLayout().setHint(getString(R.string.inspection_detail_description_optional));
                    holder.getNoteEditText().setHintColor(ContextCompat.getColor(getActivity(), R.color.c_light_x1));

                    holder.getPhotoTitle().setText(getString(R.string.inspection_detail_photo_title_optional));
                    holder.getPhotoTitle().setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x1));

                    saveInspectionForm();
                }
            });

            // Only a "0" detail requires note text; its hint is red while that note is empty, e.g.
            // value "0" with note "" gives red, value "0" with note "x" gives the light colour.
            holder.getNoteEditText().getTextLayout().setHint(getString(isNoSelected ? R.string.inspection_detail_description : R.string.inspection_detail_description_optional));
            holder.getNoteEditText().setText(detail.getNote());
            holder.getNoteEditText().setHintColor(ContextCompat.getColor(getActivity(), (isNoSelected && ((detail.getNote() == null || detail.getNote().length() == 0)) ? R.color.red : R.color.c_light_x1)));
            holder.getNoteEditText().setSeparatorVisible(false);
            // The note field is read-only once the form has a submitted date.
            holder.getNoteEditText().setEnabled(mInspectionForm.getDateSubmitted() == null);

            holder.getNoteEditText().setTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {

                    // Saves on every text change while unsubmitted; the requirement is recomputed
                    // from the detail's current value because a button may have changed it after
                    // this row was bound.
                    if (mInspectionForm.getDateSubmitted() == null) {

                        boolean isNoteRequired = (detail.getValue() != null && detail.getValue().equalsIgnoreCase("0"));

                        holder.getNoteEditText().setHintColor(ContextCompat.getColor(getActivity(), (isNoteRequired && ((s.toString() == null || s.toString().length() == 0)) ? R.color.red : R.color.c_light_x1)));
                        detail.setNote(s.toString());

                        saveInspectionForm();
                    }
                }
            });

            // The rule fails only for a "0" detail with an empty note: value "0" with note ""
            // returns false, value "1" with note "" returns true.
            holder.getNoteEditText().addValidationRule(control -> {

                boolean isNoteRequired = (detail.getValue() != null && detail.getValue().equalsIgnoreCase("0"));
                return (!isNoteRequired || (detail.getNote() != null && detail.getNote().length() > 0));
            });

            // Editable forms get validation mode 2 and submitted ones 0; each bind registers the
            // note field with the shared validator.
            holder.getNoteEditText().setValidationMode(mInspectionForm.getDateSubmitted() == null ? 2 : 0);
            mFormValidator.addControl(holder.getNoteEditText());

            holder.getPhotoTitle().setText(getString((isNoSelected ? R.string.inspection_detail_photo_title : R.string.inspection_detail_photo_title_optional)));
            // The photo title turns red only when the detail failed and has no photos yet.
            holder.getPhotoTitle().setTextColor(ContextCompat.getColor(getActivity(), (isNoSelected && detail.getPhotos().size() == 0 ? R.color.red : R.color.c_light_x1)));
            holder.getPhotoTitle().setAllCaps(true);

            // A hidden dropdown is built for each bind and is only ever shown as a dialog from the
            // photo button.
            final IconActionDropDown photoDropDown = new IconActionDropDown(getContext());
            photoDropDown.setVisibility(View.GONE);
            photoDropDown.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album))));
            photoDropDown.setTitle(getString(R.string.photos));

            // Option 0 is the camera and option 1 the album; the row index is recorded first
            // because both results arrive later through onActivityResult, long after this listener
            // returns.
            photoDropDown.setOnOptionSelectedListener((anchor, label, optionIndex) -> {

                mCurrentDetailIndex = position;

                if (optionIndex == 0) {

                    try {

                        // The camera path checks for a camera, then the five-photo limit, then the
                        // permission; a missing permission is requested with code 1, and
                        // onRequestPermissionsResult calls takePhotos when it is granted.
                        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))

                            Snackbar.make(getView(), getString(R.string.camera_unavailable), Snackbar.LENGTH_LONG).show();

                        else {

                            // Five photos per detail is the limit, the same count that hides the
                            // photo button.
                            if (detail.getPhotos().size() >= 5)

                                Snackbar.make(getView(), getString(R.string.wo_photos_max), Snackbar.LENGTH_LONG).show();

                            else {

                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                                    requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);

                                } else {

                                    takePhotos();
                                }
                            }
                        }

                    } catch (Exception ex) {

                        Common.logException(ex);
                        // Any failure on the camera path is logged and shown with code 301.
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
                    }

                } else if (optionIndex == 1){

                    // The album path applies the same five-photo limit, but shows an indefinite
                    // snackbar that the user dismisses with OK.
                    if (detail.getPhotos().size() >= 5) {

                        Snackbar snackbar = Snackbar.make(getView(), getString(R.string.wo_photos_max), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(getString(android.R.string.ok), v -> snackbar.dismiss());
                        snackbar.show();

                    } else {

                        Intent photoIntent = new Intent();
                        photoIntent.setType("image/*");
                        photoIntent.setAction(Intent.ACTION_GET_CONTENT);
                        photoIntent.addCategory(Intent.CATEGORY_OPENABLE);

                        startActivityForResult(Intent.createChooser(photoIntent, getString(R.string.photos)), 100);
                    }
                }
            });

            // Thumbnails from a previous binding are removed first, since holders are recycled
            // between rows.
            holder.getPhotoSection().removeAllViews();

            // Dimensions are returned in pixels and truncated to int; each thumbnail is an
            // imageSize square with a padding margin on every side.
            int imageSize = (int)(getResources().getDimension(R.dimen.button_height_2_extra_large));
            int padding   = (int)(getResources().getDimension(R.dimen.tile_home_padding));

            for (int i = 0; i < detail.getPhotos().size(); i++) {

                final Photo photo = detail.getPhotos().get(i);
                final int photoIndex = i;

                ImageView photoImageView = new ImageView(getActivity());
                photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photoImageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
                ((LinearLayout.LayoutParams)photoImageView.getLayoutParams()).setMargins(padding, padding, padding, padding);

                // A tap records the row, opens PhotoFragment on this detail's list at the tapped
                // index and sets this fragment as its target so onPhotoDeleted receives changes;
                // the back stack entry returns here.
                photoImageView.setOnClickListener(view -> {

                    mCurrentDetailIndex = position;

                    PhotoFragment photoFragment = PhotoFragment.newInstance(detail.getPhotos(), photoIndex);
                    photoFragment.setTargetFragment(InspectionDetailFragment.this, 0);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.container_activity_blank_content, photoFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                });

                try {

                    // A decode failure is only logged, leaving a blank but still clickable
                    // thumbnail in the row.
                    photoImageView.setImageBitmap(Common.decodeBitmap(getActivity(), photo.getEncodedPhotoString(), imageSize, imageSize));

                } catch (Exception ex) {

                    Common.logException(ex);
                }

                holder.getPhotoSection().addView(photoImageView);
            }

            // The photo button is hidden once the form is submitted or the detail holds five
            // photos, and its click handler checks the submitted date again.
            holder.getPhotoButton().setVisibility((mInspectionForm.getDateSubmitted() == null && detail.getPhotos().size() < 5 ? View.VISIBLE : View.GONE));
            holder.getPhotoButton().setOnClickListener(view -> {

                if (mInspectionForm.getDateSubmitted() == null) {

                    Common.hideSoftKeyboard(getActivity());
                    photoDropDown.showOptionsDialog();
                }
            });
        }

        @Override
        public int getItemCount() {

            // Reports zero rows until onHeaderUpdated has set mCurrentHeader.
            return (mCurrentHeader != null ? mCurrentHeader.getDetails().size() : 0);
        }

        /**
         * Looks up every child view once in the constructor so binding only reads fields.
         */
        class InspectionDetailViewHolder extends RecyclerView.ViewHolder {

            private View           mHeaderView;
            private View           mDetailView;
            private TextView       mTitle;
            private ImageView      mStatusImageView;
            private ImageView      mExpandImageView;
            private Button         mPositiveButton;
            private Button         mNegativeButton;
            private Button         mNAButton;
            private FormEditText   mNoteEditText;
            private TextView       mPhotoTitle;
            private Button         mPhotoButton;
            private LinearLayout   mPhotoSection;

            View getHeaderView() {

                return mHeaderView;
            }

            View getDetailView() {

                return mDetailView;
            }

            TextView getTitleTextView() {

                return mTitle;
            }

            ImageView getStatusImageView() { return mStatusImageView; }

            ImageView getExpandImageView() { return mExpandImageView; }

            Button getPositiveButton() {

                return mPositiveButton;
            }

            Button getNegativeButton() {

                return mNegativeButton;
            }

            Button getNAButton() { return mNAButton; }

            FormEditText getNoteEditText() {

                return mNoteEditText;
            }

            TextView getPhotoTitle() {

                return mPhotoTitle;
            }

            Button getPhotoButton() {

                return mPhotoButton;
            }

            LinearLayout getPhotoSection() {

                return mPhotoSection;
            }

            InspectionDetailViewHolder(final View itemView) {

                super(itemView);

                this.mHeaderView   = itemView.findViewById(R.id.section_list_item_inspection_detail_header);
                this.mDetailView   = itemView.findViewById(R.id.section_list_item_inspection_detail_detail);
                this.mTitle        = (TextView)itemView.findViewById(R.id.lbl_list_item_inspection_detail_title);

                this.mStatusImageView = (ImageView) itemView.findViewById(R.id.img_list_item_inspection_detail_status);
                this.mExpandImageView = (ImageView) itemView.findViewById(R.id.img_list_item_inspection_detail_expand);
                this.mPositiveButton  = (Button)itemView.findViewById(R.id.btn_list_item_inspection_detail_positive);
                this.mNegativeButton  = (Button)itemView.findViewById(R.id.btn_list_item_inspection_detail_negative);
                this.mNAButton        = (Button)itemView.findViewById(R.id.btn_list_item_inspection_detail_na);
                this.mNoteEditText    = (FormEditText)itemView.findViewById(R.id.txt_list_item_inspection_detail_note);
                this.mPhotoTitle      = (TextView)itemView.findViewById(R.id.lbl_list_item_inspection_detail_photo_title);
                this.mPhotoButton     = (Button)itemView.findViewById(R.id.btn_list_item_inspection_detail_photos);
                this.mPhotoSection    = (LinearLayout)itemView.findViewById(R.id.container_list_item_inspection_detail_photos);

                // Tints the photo button's compound drawables once per holder; SRC_ATOP keeps each
                // icon's shape and replaces its colour.
                for (Drawable drawable : mPhotoButton.getCompoundDrawablesRelative()) {

                    if (drawable != null) {

                        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }
    }

    /**
     * Encodes the camera's output file off the main thread, with Common scaling it to fit 1024 by
     * 1024, then appends the result as a new photo on the main thread.
     */
    private class RequestPhotoEncodeFromFileTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... files) {

            // The result starts empty; on failure cancel(true) makes AsyncTask call onCancelled
            // instead of onPostExecute, so no photo is added for a failed encode.
            String response = "";

            try {

                if (files.length > 0)

                    response = Common.imageFileToBase64String(files[0], 1024, 1024);

            } catch (Throwable ex) {

                Common.logException(ex);
                cancel(true);
            }

            return response;
        }

        @Override
        protected void onPostExecute(final String response) {

            try {

                InspectionDetail detail = null;

                // The index is bounds-checked because mCurrentDetailIndex can be -1 or point
                // beyond the header now shown.
                if (mCurrentHeader != null && mCurrentDetailIndex >= 0 && mCurrentDetailIndex < mCurrentHeader.getDetails().size())

                    detail = mCurrentHeader.getDetails().get(mCurrentDetailIndex);

                if (detail != null) {

                    Photo newPhoto = new Photo();
                    newPhoto.setIsNew(true);
                    newPhoto.setEncodedPhotoString(response);

                    // The photo is appended, the form saved and only that row refreshed, which
                    // redraws its thumbnails, title colour and photo button.
                    detail.getPhotos().add(newPhoto);
                    saveInspectionForm();

                    mListAdapter.notifyItemChanged(mCurrentDetailIndex);
                }

            } catch (Exception ex) {

                Common.logException(ex);
            }
        }
    }

    /**
     * Same flow as the file task, but for a decoded Bitmap from the picker, and an empty result
     * adds nothing.
     */
    private class RequestPhotoEncodeFromBitmapTask extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected String doInBackground(final Bitmap... bitmaps) {

            String response = "";

            try {

                if (bitmaps != null && bitmaps.length > 0)

                    response = Common.bitmapToBase64String(bitmaps[0], 1024, 1024);

            } catch (Throwable ex) {

                Common.logException(ex);
                cancel(true);
            }

            return response;
        }

        @Override
        protected void onPostExecute(final String response) {

            try {

                if (response != null && response.length() > 0) {

                    InspectionDetail detail = null;

                    if (mCurrentHeader != null && mCurrentDetailIndex >= 0 && mCurrentDetailIndex < mCurrentHeader.getDetails().size())

                        detail = mCurrentHeader.getDetails().get(mCurrentDetailIndex);

                    if (detail != null) {

                        Photo newPhoto = new Photo();
                        newPhoto.setIsNew(true);
                        newPhoto.setEncodedPhotoString(response);

                        detail.getPhotos().add(newPhoto);
                        saveInspectionForm();

                        mListAdapter.notifyItemChanged(mCurrentDetailIndex);
                    }
                }

            } catch (Throwable ex) {

                Common.logException(ex);
            }
        }
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; callers use
     * newInstance so the form travels in the arguments.
     */
    public InspectionDetailFragment() { }

    /**
     * The form is stored as a Serializable argument and startingHeaderIndex is not range-checked
     * here; onHeaderUpdated handles an out-of-range value.
     */
    public static InspectionDetailFragment newInstance(final InspectionForm inspectionForm, final int startingHeaderIndex) {

        InspectionDetailFragment fragment = new InspectionDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_INSPECTION_FORM, inspectionForm);
        args.putInt(BUNDLE_KEY_HEADER_INDEX, startingHeaderIndex);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {

            try {

                // The cast sits in a try so a bad argument is logged and leaves the form null,
                // which the end of onCreate replaces.
                mInspectionForm = (InspectionForm)getArguments().getSerializable(BUNDLE_KEY_INSPECTION_FORM);

            } catch (Exception ex) {

                Common.logException(ex);
            }

            mCurrentHeaderIndex = getArguments().getInt(BUNDLE_KEY_HEADER_INDEX);
        }

        // Saved-state values are read after the arguments and override them; each key is removed
        // once read.
        if (savedInstanceState != null) {

            if (savedInstanceState.getString(BUNDLE_KEY_PHOTO_PATH) != null) {

                try {

                    mPhotoPath = savedInstanceState.getString(BUNDLE_KEY_PHOTO_PATH);
                    savedInstanceState.remove(BUNDLE_KEY_PHOTO_PATH);

                } catch (Exception ex) {

                    Common.logException(ex);
                }
            }

            if (savedInstanceState.getSerializable(BUNDLE_KEY_INSPECTION_FORM) != null) {

                try {
                    mInspectionForm = (InspectionForm) savedInstanceState.getSerializable(BUNDLE_KEY_INSPECTION_FORM);
                    savedInstanceState.remove(BUNDLE_KEY_INSPECTION_FORM);

                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }

            // Falls back to the argument value when the saved bundle lacks the key.
            mCurrentHeaderIndex = savedInstanceState.getInt(BUNDLE_KEY_HEADER_INDEX, mCurrentHeaderIndex);
            mCurrentDetailIndex = savedInstanceState.getInt(BUNDLE_KEY_DETAIL_INDEX, mCurrentDetailIndex);
        }

        if (mInspectionForm == null)

            mInspectionForm = new InspectionForm();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_inspection_detail, container, false);

        // The adapter is created before any photo task or header change can call notify on it.
        mListAdapter = new InspectionListAdapter();

        RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.list_fragment_inspection_detail);

        // A vertical linear list with smooth scrollbar sizing.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.setAdapter(mListAdapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Inspection.name());

        // Binding calls mFormValidator.addControl, so the validator has to exist before the list
        // lays out its first rows.
        mFormValidator = new FormValidator(getActivity().getApplicationContext());
    }

    @Override
    public void onResume() {

        super.onResume();
        // Runs the shared inactivity check each time the screen returns to the front.
        Common.checkUserInactivity(getActivity());

        // Status bar colouring is limited to API 21 and later, where setStatusBarColor exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor((ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
        }

        // onHeaderUpdated picks mCurrentHeader before the header section and navigation are drawn,
        // and restorePhotos runs last so its full list refresh shows reloaded thumbnails.
        onHeaderUpdated();
        updateHeaderSection();
        updatePageNavigation();

        restorePhotos();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancel returns silently; any other non-OK result shows error code 300.
        if (resultCode != Activity.RESULT_OK) {

            // There was an error, inform user if it wasn't triggered by explicitly canceling activity
            if (resultCode != Activity.RESULT_CANCELED && getView() != null)

                Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 300", Snackbar.LENGTH_LONG).show();

            return;
        }

        switch (requestCode) {

            // Picker result: the first decode reads only the image bounds, and because that
            // consumes the stream it is closed and reopened for the real decode.
            case 100: {

                InputStream input = null;

                try {

                    input = getActivity().getContentResolver().openInputStream(data.getData());

                    Bitmap bitmap;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(input, null, options);
                    input.close();
                    input = getActivity().getContentResolver().openInputStream(data.getData());
                    options.inJustDecodeBounds = false;

                    try {

                        // The sample size targets 1024 by 1024 using the bounds from the first
                        // pass; on OutOfMemoryError or any exception the stream is reopened and
                        // decoded again targeting 512 by 512.
                        options.inSampleSize = Common.calculateInSampleSize(options, 1024, 1024);
                        bitmap = BitmapFactory.decodeStream(input, null, options);

                    } catch (OutOfMemoryError | Exception outofmemory) {

                        input.close();
                        input = getActivity().getContentResolver().openInputStream(data.getData());
                        options.inSampleSize = Common.calculateInSampleSize(options, 512, 512);
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeStream(input, null, options);
                    }

                    // The decoded bitmap is encoded in the background and attached to the detail
                    // at mCurrentDetailIndex.
                    new RequestPhotoEncodeFromBitmapTask().execute(bitmap);

                } catch (FileNotFoundException iofex) {

                    if (getView() != null)

                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 304", Snackbar.LENGTH_LONG).show();

                } catch (OutOfMemoryError oomerror) {

                    if (getView() != null)

                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();

                } catch (Exception ex) {

                    Common.logException(ex);

                    if (getView() != null)

                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();

                } finally {

                    // Closes whichever stream was opened last, logging any failure to close.
                    if (input != null) {

                        try {

                            input.close();

                        } catch (Exception ex) {

                            Common.logException(ex);
                        }
                    }
                }

                break;
            }
            // Camera result: the image was written to mPhotoPath by the camera app, so it is
            // encoded from that file.
            case 200: {

                try {

                    new RequestPhotoEncodeFromFileTask().execute(mPhotoPath);

                } catch (OutOfMemoryError oomerror) {

                    Common.logException(oomerror);

                    if (getView() != null)

                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 302", Snackbar.LENGTH_LONG).show();

                } catch (Exception ex) {

                    Common.logException(ex);

                    if (getView() != null)

                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 301", Snackbar.LENGTH_LONG).show();
                }

                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 1 comes only from the camera option; a denial does nothing further.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Received permission result for camera permission.
        if (requestCode == 1) {

            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)

                takePhotos();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        // Each photo holding encoded data is written to a temp file named from the detail id and
        // photo index with no separator, e.g. detail 12, photo 3 gives "123", and its encoded
        // string is cleared so the bundle carries only paths. This changes the live form as well,
        // which is why onResume calls restorePhotos.
        if (mInspectionForm != null) {

            for (InspectionHeader header : mInspectionForm.getHeaders()) {

                for (InspectionDetail detail : header.getDetails()) {

                    for (int i = 0; i < detail.getPhotos().size(); i++) {

                        Photo photo = detail.getPhotos().get(i);
                        if (photo.getEncodedPhotoString() != null && photo.getEncodedPhotoString().length() > 0) {

                            photo.setPhotoFilePath(Common.saveEncodedBitmapToTempFile(getActivity(), photo.getEncodedPhotoString(), String.format(Locale.US, "%d%d", detail.getDetailId(), i)));
                            photo.setEncodedPhotoString("");
                        }
                    }
                }
            }
        }

        // The form, pending camera path and both indexes are saved so onCreate can resume any
        // photo flow in progress.
        outState.putSerializable(BUNDLE_KEY_INSPECTION_FORM, mInspectionForm);
        outState.putString(BUNDLE_KEY_PHOTO_PATH, mPhotoPath);
        outState.putInt(BUNDLE_KEY_HEADER_INDEX, mCurrentHeaderIndex);
        outState.putInt(BUNDLE_KEY_DETAIL_INDEX, mCurrentDetailIndex);

        super.onSaveInstanceState(outState);
    }

    // Listener from PhotoFragment
    @Override
    public void onPhotoDeleted(ArrayList<Photo> photos) {

        // Replaces the detail's whole photo list with PhotoFragment's list, using the row recorded
        // when the thumbnail was tapped, then saves and refreshes that row.
        InspectionDetail detail = null;

        if (mCurrentHeader != null && mCurrentDetailIndex >= 0 && mCurrentDetailIndex < mCurrentHeader.getDetails().size())

            detail = mCurrentHeader.getDetails().get(mCurrentDetailIndex);

        if (detail != null) {

            detail.getPhotos().clear();
            detail.getPhotos().addAll(photos);
            saveInspectionForm();

            mListAdapter.notifyItemChanged(mCurrentDetailIndex);
        }
    }

    /**
     * An out-of-range index shows the first header, e.g. three headers and index 5 show header 0,
     * and an empty form gets a blank header; the activity title follows the chosen header.
     */
    private void onHeaderUpdated() {

        if (mCurrentHeaderIndex >= 0 && mCurrentHeaderIndex < mInspectionForm.getHeaders().size()) {

            mCurrentHeader = mInspectionForm.getHeaders().get(mCurrentHeaderIndex);

        } else {

            if (mInspectionForm.getHeaders().size() > 0)

                mCurrentHeader = mInspectionForm.getHeaders().get(0);
        }

        if (mCurrentHeader == null)

            mCurrentHeader = new InspectionHeader();

        Common.setCustomTitle(getActivity(), mCurrentHeader.getHeaderTitle());
    }

    /**
     * Looks the header up by index directly and falls back to a blank header when out of range;
     * answered details are those with a non-empty value.
     */
    private void updateHeaderSection() {

        if (getView() == null || mInspectionForm == null)

            return;

        try {

            InspectionHeader header = null;

            if (mInspectionForm != null && mInspectionForm.getHeaders() != null && mInspectionForm.getHeaders().size() > 0) {

                if (mCurrentHeaderIndex >= 0 && mCurrentHeaderIndex < mInspectionForm.getHeaders().size()) {

                    header = mInspectionForm.getHeaders().get(mCurrentHeaderIndex);
                }
            }

            if (header == null)

                header = new InspectionHeader();

            ((TextView)getView().findViewById(R.id.lbl_fragment_inspection_detail_header)).setText(header.getHeaderTitle());
            ((TextView)getView().findViewById(R.id.lbl_fragment_inspection_detail_subheader)).setText(getString(mInspectionForm.getDateSubmitted() == null ? R.string.inspection_detail_message : R.string.inspection_detail_message_submitted));

            int counter = 0;

            for (InspectionDetail detail : header.getDetails()) {

                if (detail.getValue() != null && detail.getValue().length() > 0)

                    counter++;
            }

            ((TextView)getView().findViewById(R.id.lbl_fragment_inspection_detail_progress)).setText(getString(R.string.inspection_progress, counter, header.getDetails().size()));

            ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progressbar_fragment_inspection_detail);

            // The progress layer is recoloured only when the drawable is a LayerDrawable with a
            // progress layer.
            if (progressBar.getProgressDrawable() instanceof LayerDrawable) {

                LayerDrawable layerDrawable = (LayerDrawable)progressBar.getProgressDrawable();
                Drawable progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);

                if (progressDrawable != null)

                    progressDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

                progressBar.setProgressDrawable(layerDrawable);
            }

            // Progress is the answered share as a percentage, e.g. 3 of 4 gives 75; with no
            // details 0.0/0.0 is NaN, which casts to 0.
            progressBar.setProgress((int)(((double)counter/(double)header.getDetails().size())*100));

        } catch (Exception ex) {

            Common.logException(ex);
        }
    }

    /**
     * Each side shows the adjacent header's title, or "done" in bold with no arrow when there is
     * none; a side without a neighbour closes the screen after validation.
     */
    private void updatePageNavigation() {

        if (getView() == null || !isAdded() || mInspectionForm == null)

            return;

        try {

            InspectionHeader previousHeader = null;
            InspectionHeader nextHeader = null;

            if ((mCurrentHeaderIndex - 1) >= 0 && (mCurrentHeaderIndex - 1) < mInspectionForm.getHeaders().size())

                previousHeader = mInspectionForm.getHeaders().get(mCurrentHeaderIndex - 1);

            if ((mCurrentHeaderIndex + 1) >= 0 && (mCurrentHeaderIndex + 1) < mInspectionForm.getHeaders().size())

                nextHeader = mInspectionForm.getHeaders().get(mCurrentHeaderIndex + 1);

            TextView previousTitle = (TextView)getView().findViewById(R.id.lbl_fragment_inspection_detail_previous);
            previousTitle.setText(previousHeader != null ? previousHeader.getHeaderTitle() : getString(R.string.done));
            previousTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
            previousTitle.setTypeface(previousHeader != null ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);

            ImageView previousImageView = (ImageView)getView().findViewById(R.id.img_fragment_inspection_detail_previous);
            previousImageView.setVisibility(previousHeader != null ? View.VISIBLE : View.GONE);
            previousImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x3), PorterDuff.Mode.MULTIPLY);

            View previousButton = getView().findViewById(R.id.btn_fragment_inspection_detail_previous);

            // Effectively final copies so the click lambdas can capture the headers found above.
            InspectionHeader finalPreviousHeader = previousHeader;
            previousButton.setOnClickListener(view -> {

                if (finalPreviousHeader != null)

                    onPreviousButtonClicked();

                else

                    onCloseButtonClicked();
            });

            TextView nextTitle = (TextView)getView().findViewById(R.id.lbl_fragment_inspection_detail_next);
            nextTitle.setText(nextHeader != null ? nextHeader.getHeaderTitle() : getString(R.string.done));
            nextTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
            nextTitle.setTypeface(nextHeader != null ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);

            ImageView nextImageView = (ImageView)getView().findViewById(R.id.img_fragment_inspection_detail_next);
            nextImageView.setVisibility(nextHeader != null ? View.VISIBLE : View.GONE);
            nextImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x3), PorterDuff.Mode.MULTIPLY);

            View nextButton = getView().findViewById(R.id.btn_fragment_inspection_detail_next);

            InspectionHeader finalNextHeader = nextHeader;
            nextButton.setOnClickListener(view -> {

                if (finalNextHeader != null)

                    onNextButtonClicked();

                else

                    onCloseButtonClicked();
            });

            // The previous button is hidden only when there is no header on either side, i.e. a
            // single-header form, where the next button alone shows "done".
            previousButton.setVisibility((previousHeader != null || nextHeader != null ? View.VISIBLE : View.GONE));

        } catch (Exception ex) {

            Common.logException(ex);
        }
    }

    /**
     * Only an InspectionHomeFragment target is notified, and it receives the same form object, not
     * a copy; the progress section is recounted after every save.
     */
    private void saveInspectionForm() {

        if (getTargetFragment() != null && getTargetFragment() instanceof InspectionHomeFragment)

            ((InspectionHomeFragment)getTargetFragment()).onInspectionFormUpdated(mInspectionForm);

        updateHeaderSection();
    }

    /**
     * Stops at the first "0" detail with no note, or with a note but no photos, expands it and
     * reports false; e.g. values "1", "0" with a note but no photos, "0" with no note flag index
     * 1.
     */
    private boolean validateDetails() {

        boolean returnValue = true;
        int index = -1;

        if (mCurrentHeader != null) {

            for (int i = 0; i < mCurrentHeader.getDetails().size(); i++) {

                InspectionDetail inspectionDetail = mCurrentHeader.getDetails().get(i);

                if (inspectionDetail.getValue() != null && inspectionDetail.getValue().equalsIgnoreCase("0")) {

                    if (inspectionDetail.getNote() == null || inspectionDetail.getNote().length() == 0) {

                        inspectionDetail.setExpanded(true);
                        returnValue = false;
                        index = i;

                        break;

                    } else {

                        if (inspectionDetail.getPhotos() == null || inspectionDetail.getPhotos().size() == 0) {

                            inspectionDetail.setExpanded(true);
                            returnValue = false;
                            index = i;

                            break;
                        }
                    }
                }
            }
        }

        // mFormValidator.validate() runs on every call, but the boolean returned comes only from
        // the loop above.
        mFormValidator.validate();

        if (!returnValue) {

            Common.createInformationDialog(getActivity(), getString(R.string.missing_required_field), getString(R.string.review_information));

            // Only the flagged row is refreshed, which is enough to show it expanded.
            if (mCurrentHeader != null && index >= 0 && index < mCurrentHeader.getDetails().size()) {

                mListAdapter.notifyItemChanged(index);
            }
        }

        return returnValue;
    }

    /**
     * mPhotoPath is cleared first so a failed file creation cannot leave an older path for request
     * 200 to read.
     */
    private void takePhotos() {

        Intent intent;
        mPhotoPath = "";
        File image = null;

        try {

            // The millisecond timestamp prefixes the name, and createTempFile appends its own
            // unique part before ".jpg" in the app's external pictures folder.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
            String imageName = "ResidentInspection" + "_" + timeStamp + "_";

            image = File.createTempFile(imageName, ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));

        } catch (IOException ioex) {

            ioex.printStackTrace();

            if (getView() != null)

                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();

        } catch (Exception ex) {

            Common.logException(ex);

            if (getView() != null)

                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
        }

        if (image != null) {

            mPhotoPath = image.getAbsolutePath();

            // A FileProvider Uri needs the authority packageName + ".provider" to match a provider
            // declared in the manifest.
            Uri photoUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", image);

            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            // From API 21 the grant flags on the intent reach the camera app; older versions grant
            // the Uri to every activity that can handle the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            } else {

                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {

                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            // The result returns as request code 200 in onActivityResult.
            startActivityForResult(intent, 200);

        } else {

            if (getView() != null)

                Snackbar.make(getView(), getString(R.string.err_msg_general) + " Error Code: 301", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Reloads encoded data from temp files for photos that have a path but no encoded string, the
     * state onSaveInstanceState leaves them in, then refreshes every row.
     */
    private void restorePhotos() {

        try {

            if (mInspectionForm == null)

                return;

            for (InspectionHeader header : mInspectionForm.getHeaders()) {

                for (InspectionDetail detail : header.getDetails()) {

                    for (Photo photo : detail.getPhotos()) {

                        if (photo.getPhotoFilePath() != null && photo.getPhotoFilePath().length() > 0) {

                            if (photo.getEncodedPhotoString() == null || photo.getEncodedPhotoString().length() == 0) {

                                photo.setEncodedPhotoString(Common.readEncodedBitmapFromTempFile(getActivity(), photo.getPhotoFilePath()));
                            }
                        }
                    }
                }
            }

            mListAdapter.notifyDataSetChanged();

        } catch (Exception ex) {

            Common.logException(ex);
        }
    }

    /**
     * Closes only when the current header passes validateDetails; otherwise the flagged row is
     * already expanded and a dialog shown.
     */
    private void onCloseButtonClicked() {

        try {

            Common.hideSoftKeyboard(getActivity());

            if (validateDetails()) {

                if (getFragmentManager() != null)

                    getFragmentManager().popBackStack();
            }

        } catch (Exception ex) {

            Common.logException(ex);
        }
    }

    /**
     * Validates first, then collapses the current header's rows, steps back one header and redraws
     * the list, navigation and progress.
     */
    private void onPreviousButtonClicked() {

        try {

            Common.hideSoftKeyboard(getActivity());

            // The index > 0 guard keeps the index from going negative.
            if (validateDetails() && mCurrentHeaderIndex > 0) {

                if (mCurrentHeader != null) {

                    for (InspectionDetail detail : mCurrentHeader.getDetails()) {

                        detail.setExpanded(false);
                    }
                }

                mCurrentHeaderIndex = mCurrentHeaderIndex - 1;

                onHeaderUpdated();
                mListAdapter.notifyDataSetChanged();
                updatePageNavigation();
                updateHeaderSection();
            }

        } catch (Exception ex) {

            Common.logException(ex);
        }
    }

    /**
     * Mirrors onPreviousButtonClicked, stepping forward only while another header exists after the
     * current one.
     */
    private void onNextButtonClicked() {

        try {

            Common.hideSoftKeyboard(getActivity());

            if (validateDetails() && mCurrentHeaderIndex + 1 < mInspectionForm.getHeaders().size()) {

                if (mCurrentHeader != null) {

                    for (InspectionDetail detail : mCurrentHeader.getDetails()) {

                        detail.setExpanded(false);
                    }
                }

                mCurrentHeaderIndex = mCurrentHeaderIndex + 1;

                onHeaderUpdated();
                mListAdapter.notifyDataSetChanged();
                updatePageNavigation();
                updateHeaderSection();
            }

        } catch (Exception ex) {

            Common.logException(ex);
        }
    }
}
