/*
 * A form field that shows a chosen value and, when tapped, opens a full-screen dialog listing
 * string options in a RecyclerView. The dialog can also show a search filter, a footnote, positive
 * and destructive buttons and an embedded custom view. Options come either from plain strings or
 * from IconActionViewObject items, whose subtitles and status images then feed each row.
 * Selections are kept as indices into mOptions, while the adapter draws mFilteredOptions and maps
 * each row back to its full index. Each showOptionsDialog call builds a new dialog, so
 * configuration setters only take effect on the next opening.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IconActionDropDown extends IconActionView {

    Context mContext;
    Dialog mDialog;
    ImageView mIconDropDown;
    private String mFootnoteText;
    private OnOptionSelectedListener mOptionSelectedListener;
    /**
     * mOptions is the master list; mFilteredOptions is the subset the dialog rows show; mObjects,
     * when filled by setObjects, lines up index for index with mOptions; mSelected holds indices
     * into mOptions, not row positions.
     */
    final ArrayList<String> mOptions = new ArrayList<>();
    final ArrayList<String> mFilteredOptions = new ArrayList<>();
    final ArrayList<IconActionViewObject> mObjects = new ArrayList<>();
    final ArrayList<Integer> mSelected = new ArrayList<>();
    /**
     * Keys are the mOptions index an option had when added through addOption(String, String);
     * onBindViewHolder reads them by row position in QA builds.
     */
    final HashMap<Integer, String> mAccessibilityIds = new HashMap<>();
    private boolean mDismissOnSelect = true;
    /**
     * Both buttons default to GONE and are only shown when a matching click listener is also set,
     * whatever visibility is stored here.
     */
    private int mPositiveButtonVisibility = View.GONE;
    private int mDestructiveButtonVisibility = View.GONE;
    private View.OnClickListener mPositiveButtonOnClickListener = null;
    private View.OnClickListener mDestructiveButtonOnClickListener = null;
    private boolean mShowSearchBar = false;
    private View mCustomViewContainer = null;
    boolean mAddBlankOption;
    private boolean mIsMultiSelect;

    public IconActionDropDown(@NonNull Context context) {
        this(context, null);
    }

    public IconActionDropDown(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * setTitle("") goes through this class's override, so it also updates the content description
     * when not in a QA build.
     */
    public IconActionDropDown(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setTitle("");
        mIsMultiSelect = false;
        mAddBlankOption = false;
    }

    @Override
    public void initializeLayout(Context context) {
        super.initializeLayout(context);

        // LayoutParams sizes are raw pixels, so the arrow is 60 by 45 px regardless of screen
        // density.
        LinearLayout.LayoutParams arrowLayoutParams = new LinearLayout.LayoutParams(60, 45);
        arrowLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        mIconDropDown = new ImageView(context);
        mIconDropDown.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_down));
        mIconDropDown.setColorFilter(ColorManager.getInstance().getColor(context, R.color.c_light_x2),
                PorterDuff.Mode.SRC_IN);
        mIconDropDown.setLayoutParams(arrowLayoutParams);

        // The arrow is appended to the base control container, and the base image is hidden so the
        // arrow takes its place.
        LinearLayout controlContainer = findViewById(R.id.container_icon_action_view_control);
        controlContainer.setClickable(false);
        controlContainer.addView(mIconDropDown);
        mImage.setVisibility(View.GONE);

        // The inner text field is disabled and hidden from accessibility, so a screen reader
        // treats the whole control as one button. Its text layout and edit text stay clickable so
        // that taps landing on them still open the dialog.
        mText.setFocusable(false);
        mText.setFocusableInTouchMode(false);
        mText.setEnabled(false);
        mText.setClickable(false);
        mText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mText.getTextLayout().setFocusable(false);
        mText.getTextLayout().setFocusableInTouchMode(false);
        mText.getTextLayout().setEnabled(true);
        mText.getTextLayout().setClickable(true);
        mText.getTextLayout().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mText.getTextLayout().setOnClickListener(v -> {
            if (isEnabled()) {
                showOptionsDialog();
            }
        });
        // TYPE_NULL keeps the soft keyboard from opening when the read-only edit text is touched.
        mText.getEditText().setInputType(InputType.TYPE_NULL);
        mText.getEditText().setFocusable(false);
        mText.getEditText().setFocusableInTouchMode(false);
        mText.getEditText().setEnabled(true);
        mText.getEditText().setClickable(true);
        mText.getEditText().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mText.getEditText().setOnClickListener(v -> {
            if (isEnabled()) {
                showOptionsDialog();
            }
        });

        setFocusable(true);
        setFocusableInTouchMode(true);
        // This setEnabled call runs after mIconDropDown exists, which the override below needs
        // because it changes the arrow's visibility.
        setEnabled(true);
        setClickable(true);
        setOnClickListener(v -> {
            if (isEnabled()) {
                showOptionsDialog();
            }
        });
        // In QA builds the content description is left to the overridden setContentDescription,
        // which routes it to the edit text instead.
        if (!Common.IS_QA) {
            setContentDescription(mText.getEditText().getText().toString());
        }
        // Accessibility services are told this is a Button whose description is the title,
        // independent of any content description set elsewhere.
        setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(v, info);
                info.setClassName(Button.class.getName());
                info.setContentDescription(getTitle());
            }
        });
    }

    @Override
    public void setTitle(String value) {
        super.setTitle(value);
        if (!Common.IS_QA) {
            setContentDescription(value);
        }
    }

    /**
     * Replaces every list and clears the selection; null or an empty list leaves the control with
     * no options. mObjects is emptied, so rows get no subtitle or status image.
     */
    public void setOptions(List<String> options) {
        mObjects.clear();
        mOptions.clear();
        mFilteredOptions.clear();
        mAccessibilityIds.clear();
        if (options != null && options.size() > 0) {
            mOptions.addAll(options);
            mFilteredOptions.addAll(mOptions);
        }
        clearSelected();
    }

    /**
     * Each object's title becomes the option text at the same index, which is how onBindViewHolder
     * later finds that object's subtitle and status image. Null or empty input leaves everything
     * empty, and any previous selection is cleared.
     */
    public void setObjects(ArrayList<? extends IconActionViewObject> objects) {
        mObjects.clear();
        mOptions.clear();
        mFilteredOptions.clear();
        mAccessibilityIds.clear();
        if (objects != null && objects.size() > 0) {
            mObjects.addAll(objects);
            for (IconActionViewObject object : objects) {
                mOptions.add(object.getActionViewTitle(mContext));
            }
            mFilteredOptions.addAll(mOptions);
        }
        clearSelected();
    }

    @Override
    public void setEnabled(boolean val) {
        super.setEnabled(val);
        // The arrow is hidden while disabled; the click listeners also check isEnabled, so a
        // disabled control never opens the dialog.
        mIconDropDown.setVisibility(val ? VISIBLE : GONE);
    }

    public ArrayList<String> getOptions() {
        // Returns the live list, so changes made by the caller change the options directly.
        return mOptions;
    }

    public void addOption(String value) {
        mOptions.add(value);
        mFilteredOptions.add(value);
    }

    public void addOption(String value, String accessibilityId) {
        mOptions.add(value);
        mFilteredOptions.add(value);
        // The id is keyed by the new option's index: after two options, a third one added here
        // gets key 2.
        mAccessibilityIds.put(mOptions.size() - 1, accessibilityId);
    }

    /**
     * Returns the option at the first stored index, or "" when nothing is selected or the list is
     * empty. In multi-select mode this is the earliest index still toggled on.
     */
    public String getSelectedOption() {
        if (mSelected.size() > 0 && mOptions.size() > 0) {
            if (mSelected.get(0) >= 0) {
                return mOptions.get(mSelected.get(0));
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Multi-select toggles the index; remove(Integer.valueOf) removes by value rather than by
     * position. For example, with [3, 5] stored, selectOption(3) leaves [5]. Single-select keeps
     * at most one entry and overwrites slot 0.
     */
    public void selectOption(int index) {
        if (mIsMultiSelect) {
            if (mSelected.contains(index)) {
                mSelected.remove(Integer.valueOf(index));
            } else {
                mSelected.add(index);
            }
        } else {
            if (mSelected.size() == 0) {
                mSelected.add(index);
            } else {
                mSelected.set(0, index);
            }
        }
    }

    /**
     * Unknown strings are ignored. For duplicate strings indexOf selects the first occurrence. The
     * shown text becomes the tapped option even when multi-select has just toggled it off.
     */
    public void selectOption(String option) {
        if (mOptions.contains(option)) {
            selectOption(mOptions.indexOf(option));
            setValue(option);
            setText(option);
        }
    }

    public void setDismissOnSelect(boolean dismissOnSelect) {
        mDismissOnSelect = dismissOnSelect;
    }

    public void setPositiveButtonVisibility(int visibility) {
        // Any value other than the three View visibility constants is ignored and the previous
        // setting kept.
        if (visibility == View.VISIBLE || visibility == View.INVISIBLE || visibility == View.GONE) {
            mPositiveButtonVisibility = visibility;
        }
    }

    public void setDestructiveButtonVisibility(int visibility) {
        if (visibility == View.VISIBLE || visibility == View.INVISIBLE || visibility == View.GONE) {
            mDestructiveButtonVisibility = visibility;
        }
    }

    public void setPositiveButtonOnClickListener(View.OnClickListener listener) {
        mPositiveButtonOnClickListener = listener;
    }

    public void setDestructiveButtonOnClickListener(View.OnClickListener listener) {
        mDestructiveButtonOnClickListener = listener;
    }

    public void setFootnote(String text) {
        mFootnoteText = text;
    }

    public void setShowSearchBar(boolean value) {
        mShowSearchBar = value;
    }

    public void setCustomViewContainer(View view) {
        mCustomViewContainer = view;
    }

    public void setIsMultiSelect(boolean value) {
        mIsMultiSelect = value;
    }

    public void clearSelected() {
        // Reapplying the current title refreshes the content description before the value and
        // shown text are blanked.
        setTitle(getTitle());
        mSelected.clear();
        setValue("");
        setText("");
    }

    public void showOptionsDialog() {
        // Any open dialog is closed first so that only one is ever shown per control.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = new Dialog(mContext, R.style.PaymentConfirmationDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_drop_down_select);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);

        if (mDialog.getWindow() != null) {
            // The window is stretched to full screen, and the layout's overlay section covers the
            // area around the content.
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        TextView btnFootnote = (TextView) mDialog.findViewById(R.id.btn_dialog_drop_down_options_footnote);
        btnFootnote.setText(mFootnoteText);
        btnFootnote.setVisibility(mFootnoteText != null && mFootnoteText.length() > 0 ? VISIBLE : GONE);
        // LinkMovementMethod makes links inside the footnote text clickable.
        btnFootnote.setMovementMethod(LinkMovementMethod.getInstance());

        Button btnPositive = (Button) mDialog.findViewById(R.id.btn_dialog_drop_down_options_positive);
        btnPositive.setVisibility(mPositiveButtonOnClickListener != null ? mPositiveButtonVisibility : View.GONE);
        btnPositive.setOnClickListener(mPositiveButtonOnClickListener);

        Button btnDestructive = (Button) mDialog.findViewById(R.id.btn_dialog_drop_down_options_destructive);
        btnDestructive.setVisibility(mDestructiveButtonOnClickListener != null ? mDestructiveButtonVisibility : View.GONE);
        btnDestructive.setOnClickListener(mDestructiveButtonOnClickListener);

        RecyclerView recyclerView = (RecyclerView) mDialog.findViewById(R.id.recycler_dialog_drop_down_options);

        TextView drawerCategory = (TextView) mDialog.findViewById(R.id.lbl_dialog_drop_down_select_drawer_category);
        drawerCategory.setFocusable(true);
        drawerCategory.setText(getTitle());

        ImageView drawerImage = (ImageView) mDialog.findViewById(R.id.img_dialog_drop_down_select_drawer);
        drawerImage.setContentDescription(mContext.getString(Common.IS_QA ? R.string.acc_id_drop_down_close : R.string.action_close));
        // The close image and the background overlay both dismiss the dialog, on top of the back
        // button and outside touches.
        drawerImage.setOnClickListener(v -> mDialog.dismiss());
        drawerImage.setColorFilter(ColorManager.getInstance().getColor(mContext, R.color.c_light_x1),
                PorterDuff.Mode.SRC_IN);

        RelativeLayout dialogBackground = mDialog.findViewById(R.id.section_dialog_drop_down_select_overlay);
        dialogBackground.setOnClickListener(v -> mDialog.dismiss());

        // The filter is reset to the full list because the search view is new and empty, so an
        // earlier query must not carry over.
        mFilteredOptions.clear();
        mFilteredOptions.addAll(mOptions);
        final ViewAdapter adapter = new ViewAdapter();
        adapter.setRecycler(recyclerView);
        recyclerView.setAdapter(adapter);

        SearchView searchView = mDialog.findViewById(R.id.search_dialog_drop_down_select);
        searchView.setVisibility(mShowSearchBar ? VISIBLE : GONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.filter(newText);
                return true;
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

        LinearLayout customContainer = mDialog.findViewById(R.id.container_dialog_drop_down_custom_views);
        customContainer.setVisibility(mCustomViewContainer != null ? VISIBLE : GONE);
        if (mCustomViewContainer != null) {
            // A view can have only one parent, so the custom view is detached from its previous
            // container, such as the last dialog's, before being added; otherwise addView would
            // throw.
            if (mCustomViewContainer.getParent() instanceof ViewGroup) {
                ((ViewGroup) mCustomViewContainer.getParent()).removeView(mCustomViewContainer);
            }
            customContainer.addView(mCustomViewContainer);
        }

        mDialog.show();
        // Focus moves to the title only after show(), and the announcement names that title for
        // screen reader users.
        drawerCategory.requestFocus();
        Common.announceAccessibility(getContext(), getContext().getString(R.string.showing_selection_view, drawerCategory.getText().toString()));
    }

    public void hideOptionsDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    // View Adapter Class
    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.Holder> {

        RecyclerView recyclerView = null;

        void setRecycler(RecyclerView recycler) {
            recyclerView = recycler;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewAdapter.Holder(new RadioTextView(mContext));
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewAdapter.Holder holder, final int position) {
            final RadioTextView view = holder.view;
            // The row's text is mapped back to its master index; for example, with mOptions
            // ["Red", "Blue"] and the filter "bl", row 0 shows "Blue" and fullIndex is 1.
            // Duplicate strings map to their first index.
            final String option = mFilteredOptions.get(position);
            final int fullIndex = mOptions.indexOf(option);

            // Set properties of the view
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int padding = (int) getResources().getDimension(R.dimen.tile_home_padding);
            params.setMargins(padding, 0, padding, padding);

            if (Common.IS_QA) {
                if (mAccessibilityIds.containsKey(position)) {
                    view.getTextView().setContentDescription(mAccessibilityIds.get(position));
                } else {
                    view.getTextView().setContentDescription(String.format(getContext().getString(R.string.acc_id_selection), position));
                }
            } else {
                view.mRadioButton.setContentDescription(mFilteredOptions.get(position));
            }
            String optionSub = null;
            int optionSR = 0;
            // Objects are only consulted when setObjects filled them; options from setOptions or
            // addOption have no matching object and get no subtitle or status image.
            if (fullIndex >= 0 && mObjects.size() > fullIndex) {
                optionSub = mObjects.get(fullIndex).getActionViewSubtitle();
                optionSR = mObjects.get(fullIndex).getActionViewStatusImageResource();
            }
            view.setLayoutParams(params);
            view.setText(mFilteredOptions.get(position));
            view.mSubtitle.setVisibility(optionSub != null && optionSub.length() > 0 ? VISIBLE : GONE);
            view.setSubtitle(optionSub);
            view.mStatusImageView.setVisibility(optionSR > 0 ? VISIBLE : GONE);
            view.mStatusImageView.setImageResource(optionSR);
            ImageViewCompat.setImageTintList(view.mStatusImageView, ColorStateList.valueOf(ColorManager.getInstance().getColor(getContext(), R.color.primary)));
            // A positive status image resource replaces the radio button in that row.
            view.mRadioButton.setVisibility(optionSR > 0 ? GONE : VISIBLE);
            view.setBackground(R.drawable.background_border_solid_gray);
            // The check state comes from mSelected using the master index, so it stays correct
            // while a filter is active.
            view.setChecked(mSelected.contains(fullIndex));
            view.setPadding(padding, padding, padding, padding);

            // Set the view's click listeners (if any)
            view.setAllOnClickListeners(v1 -> {
                // select this option
                selectOption(option);
                // The listener receives the master index rather than the row position.
                setText(option);
                if (mOptionSelectedListener != null) {
                    mOptionSelectedListener.OnSelected(v1, option, fullIndex);
                }
                // update the list to deselect the previously selected option and select this one
                for (int idx = 0; idx < mFilteredOptions.size(); idx++) {
                    // Every visible row is rebound so that a previously checked option shows as
                    // unchecked.
                    notifyItemChanged(idx);
                }
                // close the dialog after selecting a new option
                if (mDismissOnSelect) {
                    // close after a 200 ms delay
                    Handler handler = new Handler();
                    // The 200 ms delay lets the new check state show before closing. Reading
                    // mDialog when the delay ends dismisses whichever dialog is current at that
                    // moment.
                    handler.postDelayed(() -> {
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                    }, 200);
                }

                view.invalidate();
            });
        }

        // Return the size of your list
        @Override
        public int getItemCount() {
            return mFilteredOptions.size();
        }

        /**
         * Matching is a case-insensitive substring test using the default locale, so "bl" keeps
         * "Blue". A null or empty query restores every option.
         */
        void filter(String text) {
            mFilteredOptions.clear();
            if (text != null && !text.isEmpty()) {
                for (String option : mOptions) {
                    if (option.toLowerCase().contains(text.toLowerCase())) {
                        mFilteredOptions.add(option);
                    }
                }
            } else {
                mFilteredOptions.addAll(mOptions);
            }
            notifyDataSetChanged();
        }

        // Subclass of a RecyclerView ViewHolder that item in the selection list
        public class Holder extends RecyclerView.ViewHolder {
            // Each data item is composed by a custom RadioTextView
            public RadioTextView view;
            Holder(RadioTextView v) {
                super(v);
                view = v;
            }
        }
    }

    public interface OnOptionSelectedListener {
        void OnSelected(View view, String option, int index);
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener onOptionSelectedListener) {
        mOptionSelectedListener = onOptionSelectedListener;
    }

    /**
     * Forwards to the listener using the same argument order the row click uses; nothing in this
     * class calls it.
     */
    public void onOptionSelected(int index, String option, View view) {
        if (mOptionSelectedListener != null) {
            mOptionSelectedListener.OnSelected(view, option, index);
        }
    }

    /**
     * super is never called, so outside QA builds this override discards the value, and the
     * accessibility delegate supplies the title instead. In QA builds the value goes to the inner
     * edit text; mText is null-checked because this can run before the layout is built.
     */
    @Override
    public void setContentDescription(CharSequence value) {
        if (Common.IS_QA && mText != null) {
            mText.getEditText().setContentDescription(value);
        }
    }

}
