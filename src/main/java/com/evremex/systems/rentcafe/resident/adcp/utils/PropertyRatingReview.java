/*
 * Decides when to offer the app rating prompt and builds, in code, the chains of dialogs that
 * follow it. showRateUsDialog reads a has-rated flag and a next-show time from the
 * SharedPreferences file named after the package, pushes the next-show time sixty days ahead, and
 * routes Yes to showRatingDialog and No to showFeedbackDialog, whose text SendFeedbackTask sends.
 * Separately, showPropertyReviewCategoryDialog collects one-to-five star ratings per category from
 * the resident profile and hands that map to showPropertyReviewDialog. That dialog gathers the
 * written review and posts it with the ratings from a background task. The five prompt and form
 * dialogs all get accessibility content descriptions when Common.IS_QA is set.
 */
package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.webservices.FeedbackSendWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PropertyReviewSaveWs;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * <p>
 *     This class manages the logic behind when to show the dialog.  It checks to see if:
 *     <ul>
 *         <li>The next show date is less than or equal than the current date</li>
 *         <li>The "has rated" flag is turned off</li>
 *     </ul>
 * </p>
 */
public class PropertyRatingReview {
    /**
     * Days added to the current time to get the next allowed automatic prompt. Both
     * showRateUsDialog and showRatingDialog write now plus this value, so each time either dialog
     * is built the prompt is pushed back sixty days.
     */
    private static final int RATE_US_WAIT_DAYS = 60;

    /**
     * Shows the first "do you like the app" prompt unless the gate blocks it. manuallyInvoked
     * bypasses the gate entirely, so a manual call always shows the dialog, restarts the sixty-day
     * wait and clears the has-rated flag.
     */
    public static void showRateUsDialog(final Activity context, final boolean manuallyInvoked) {
        // Mode 0 is MODE_PRIVATE. This package-named file is the same one showRatingDialog writes,
        // so the two keys read here are shared state between the two methods.
        final SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), 0);
        final boolean hasRated = pref.getBoolean(context.getString(R.string.pref_key_has_rated), false);

        // The calendar starts at the current instant. It is compared with the stored time below
        // and later reused, after the add, as the next show time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());

        boolean showNextFlag = true;

        try {
            // A stored value of 0 means no next-show time was ever saved. That case leaves
            // showNextFlag true, so the prompt is allowed on first use.
            final long showNextMillis = pref.getLong(context.getString(R.string.pref_key_show_next), 0);
            Date showNextDate = null;

            if (showNextMillis != 0) {
                showNextDate = new Date(showNextMillis);
            }

            // Only a stored time strictly after now suppresses the prompt; a time equal to or
            // before now counts as due. Example: a value saved ten days ahead sets showNextFlag to
            // false, while one saved yesterday leaves it true.
            if (showNextDate != null && showNextDate.after(calendar.getTime())) {
                showNextFlag = false;
            }
        } catch (Exception ex) {
            // If reading the preference fails, for instance because the key holds a non-long
            // value, the exception is logged and showNextFlag stays true. The prompt is then shown
            // rather than skipped.
            Common.logException(ex);
        }

        // Don't show!
        if (!manuallyInvoked && (hasRated || !showNextFlag)) {
            // An automatic call returns here when the user already rated or the next-show time is
            // still in the future. Nothing is written in that case, so the stored schedule stays
            // untouched.
            return;
        }

        // Adding to DAY_OF_MONTH rolls over month and year boundaries. A prompt shown on the last
        // day of a month still gets a next time sixty calendar days later.
        calendar.add(Calendar.DAY_OF_MONTH, RATE_US_WAIT_DAYS);

        final SharedPreferences.Editor editor = pref.edit();
        // The new time is written before the dialog appears. Dismissing the dialog with Back or an
        // outside tap therefore still defers the next automatic prompt by sixty days.
        editor.putLong(context.getString(R.string.pref_key_show_next), calendar.getTimeInMillis());
        // has-rated is reset to false here. Only the Yes button in showRatingDialog sets it to
        // true.
        editor.putBoolean(context.getString(R.string.pref_key_has_rated), false);
        editor.apply();

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RateUsDialogTheme);
        builder.setTitle(context.getString(R.string.feedback_title));
        // Yes leads to the store rating dialog and No to the free-text feedback dialog. Both
        // callbacks receive the same activity.
        builder.setPositiveButton(context.getString(R.string.feedback_yes), (dialogInterface, i) -> showRatingDialog(context));
        builder.setNegativeButton(context.getString(R.string.feedback_no), (dialogInterface, i) -> showFeedbackDialog(context));

        final AlertDialog dialog = builder.create();
        // getButton returns buttons only after show has created the dialog's views, so the QA
        // labels below must follow this call.
        dialog.show();

        try {
            if (Common.IS_QA) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(context.getString(R.string.acc_id_completion_positive_button));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription(context.getString(R.string.acc_id_completion_negative_button));

                // getIdentifier returns 0 when the platform has no view id named alertTitle. The
                // greater-than-zero check guards against that before the title view is touched.
                final int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");

                if (titleId > 0) {
                    dialog.findViewById(titleId).setContentDescription(context.getString(R.string.acc_id_dialog_title));
                }
            }
        } catch (final Exception ex) {
            // A failure while labelling views for QA is only printed. The dialog is already on
            // screen and stays usable.
            ex.printStackTrace();
        }
    }

    /**
     * Builds a dialog with an explanatory label above a single text field. Submit hands the typed
     * text to SendFeedbackTask, and Cancel closes the dialog without sending. The whole build sits
     * in one try, so any failure is logged instead of reaching the caller.
     */
    private static void showFeedbackDialog(final Activity context) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RateUsDialogTheme);
            builder.setTitle(context.getString(R.string.feedback_message_title));

            final EditText feedbackEditText = new EditText(context);
            final TextView messageTextView = new TextView(context);

            final LinearLayout editTextContainer = new LinearLayout(context);
            editTextContainer.setOrientation(LinearLayout.VERTICAL);

            // The field and the label use separate parameter objects. The field gets margins on
            // all four sides, while the label has no bottom margin so it sits close to the field.
            final LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            editTextLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
            editTextLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
            editTextLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
            editTextLayoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);

            final LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textViewLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
            textViewLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
            textViewLayoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);

            messageTextView.setLayoutParams(textViewLayoutParams);
            messageTextView.setText(context.getString(R.string.feedback_message_message));
            // COMPLEX_UNIT_PX is used because getDimension already returns the size converted to
            // pixels; passing it as sp would scale it a second time.
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.txt_size_small));
            messageTextView.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
            editTextContainer.addView(messageTextView);

            feedbackEditText.setLayoutParams(editTextLayoutParams);
            feedbackEditText.setHint(context.getString(R.string.feedback_message_hint));
            feedbackEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.txt_size_default));
            feedbackEditText.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light_x1));
            feedbackEditText.setHintTextColor(ColorManager.getInstance().getColor(context, R.color.c_light));
            feedbackEditText.setBackgroundColor(ColorManager.getInstance().getColor(context, R.color.background_dark_clickable));
            editTextContainer.addView(feedbackEditText);
            builder.setView(editTextContainer);

            // The text is read when Submit is tapped, not when the dialog is built, so it holds
            // whatever the user typed. An empty field is still sent, as an empty string.
            builder.setPositiveButton(context.getString(R.string.feedback_submit), (dialog, which) -> {
                try {
                    final SendFeedbackTask task = new SendFeedbackTask(context, feedbackEditText.getText().toString());
                    // THREAD_POOL_EXECUTOR lets the send run in parallel with other AsyncTasks
                    // instead of queueing behind them on the default serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (final Exception ex) {
                    Common.logException(ex);
                }
            });

            builder.setNegativeButton(context.getString(android.R.string.cancel), (dialog, which) -> dialog.cancel());

            final AlertDialog dialog = builder.create();
            dialog.show();

            if (Common.IS_QA) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(context.getString(R.string.acc_id_completion_positive_button));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription(context.getString(R.string.acc_id_completion_negative_button));

                final int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");

                if (titleId > 0) {
                    dialog.findViewById(titleId).setContentDescription(context.getString(R.string.acc_id_dialog_title));
                }
            }
        } catch (final Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Asks whether the user will rate the app. Yes starts the in-app review flow and falls back to
     * the store listing when the flow cannot be obtained; Not now just closes the dialog.
     */
    private static void showRatingDialog(final Activity context) {
        // One editor serves two writes. The schedule write below is applied immediately, and the
        // has-rated write in the Yes callback is applied later, when that button is tapped.
        final SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), 0).edit();

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RateUsDialogTheme);
        builder.setTitle(context.getString(R.string.feedback_rate_us_title));
        builder.setMessage(context.getString(R.string.feedback_rate_us_message));

        builder.setPositiveButton(context.getString(R.string.yes), (dialog, which) -> {
            ReviewManager manager = ReviewManagerFactory.create(context);
            // requestReviewFlow runs asynchronously. The listener launches the in-app flow if the
            // request succeeded and opens the store page if it did not.
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(taskReview -> {
                if (taskReview.isSuccessful()) {
                    ReviewInfo reviewInfo = taskReview.getResult();
                    Task<Void> flow = manager.launchReviewFlow(context, reviewInfo);
                    // The thank-you snackbar appears when the flow completes; the listener does
                    // not inspect taskFlow's result. It is anchored to the activity's content view
                    // so it shows over the current screen.
                    flow.addOnCompleteListener(taskFlow ->
                            Snackbar.make(context.getWindow().getDecorView().findViewById(android.R.id.content), context.getString(R.string.thank_you), Snackbar.LENGTH_LONG).show());
                } else {
                    try {
                        // The market scheme opens the store app. When no activity can handle it,
                        // startActivity throws, and the catch retries with the web address of the
                        // same listing.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (final Exception ex) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                }
            });
            // has-rated becomes true as soon as Yes is tapped, before the asynchronous review
            // request finishes. Automatic prompts therefore stop whatever the user then does in
            // the store.
            editor.putBoolean(context.getString(R.string.pref_key_has_rated), true);
            editor.apply();
        });

        builder.setNegativeButton(context.getString(R.string.feedback_rate_us_not_now), (dialog, which) -> dialog.cancel());

        // Like showRateUsDialog, this pushes the next automatic prompt sixty days out and clears
        // has-rated when the dialog is built. Choosing Not now leaves the user unrated but
        // deferred.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.add(Calendar.DAY_OF_MONTH, RATE_US_WAIT_DAYS);
        editor.putLong(context.getString(R.string.pref_key_show_next), calendar.getTimeInMillis());
        editor.putBoolean(context.getString(R.string.pref_key_has_rated), false);
        editor.apply();

        final AlertDialog dialog = builder.create();
        dialog.show();

        try {
            if (Common.IS_QA) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(context.getString(R.string.acc_id_completion_positive_button));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription(context.getString(R.string.acc_id_completion_negative_button));

                final int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");

                if (titleId > 0) {
                    dialog.findViewById(titleId).setContentDescription(context.getString(R.string.acc_id_dialog_title));
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the property review category dialog.
     *
     * @param context The activity that is calling this method.
     */
    public static void showPropertyReviewCategoryDialog(final Activity context) {
        // Exits without showing anything when there is no profile, property reviews are switched
        // off, or the category list is null or empty. showPropertyReviewDialog repeats the same
        // check because it fetches the profile again.
        final ResidentProfile profile = Common.getResidentProfile(context);

        if (profile == null || !profile.showPropertyReview() || profile.getPropertyReviewCategories() == null || profile.getPropertyReviewCategories().size() == 0) {
            return;
        }

        // The small margin spaces individual rows; the larger one pads the whole category column
        // inside the scroll view.
        final int marginSmall = context.getResources().getDimensionPixelSize(R.dimen.margin);
        final int marginLarge = context.getResources().getDimensionPixelSize(R.dimen.margin_extra);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RateUsDialogTheme);
        builder.setTitle(context.getString(R.string.property_review_category_title));

        // The content sits in a ScrollView so a long category list stays reachable on small
        // screens. The Next handler also uses it to scroll down to the error text.
        final ScrollView scrollView = new ScrollView(context);
        final LinearLayout categoryContainer = new LinearLayout(context);
        categoryContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        categoryContainer.setOrientation(LinearLayout.VERTICAL);
        categoryContainer.setPadding(marginLarge, marginLarge, marginLarge, marginLarge);
        scrollView.addView(categoryContainer);

        final LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sectionParams.setMargins(marginSmall, marginSmall, marginSmall, marginSmall);

        final TextView messageHeader = new TextView(context);
        messageHeader.setLayoutParams(sectionParams);
        messageHeader.setText(context.getString(R.string.property_review_category_message));
        messageHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.txt_size_small));
        messageHeader.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
        categoryContainer.addView(messageHeader);

        final LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        errorParams.setMargins(marginSmall, marginSmall, marginSmall, marginSmall);

        // The error label is created empty and added only after all category rows, so its message
        // appears at the bottom of the list.
        final TextView error = new TextView(context);
        error.setLayoutParams(errorParams);
        error.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.txt_size_small));
        error.setTextColor(Color.RED);

        // Maps each category name to the star count last tapped in its row; categories never
        // tapped have no entry. Because the key is the name, two categories with the same text
        // share one entry, and the later tap wins.
        final HashMap<String, Integer> ratings = new HashMap<>();

        // For each category, a centred label and a horizontal row of five stars are added. Each
        // star's listener closes over that row's five views and the category name, so rows never
        // affect each other.
        for (final String category : profile.getPropertyReviewCategories()) {
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(marginSmall, 0, marginSmall, marginSmall);
            final TextView categoryTextView = new TextView(context);
            categoryTextView.setLayoutParams(params);
            categoryTextView.setText(category);
            categoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.txt_size_small));
            categoryTextView.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
            categoryTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            categoryContainer.addView(categoryTextView);

            final LinearLayout.LayoutParams starLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            starLayoutParams.setMargins(marginSmall, 0, marginSmall, marginSmall);

            final LinearLayout starLayout = new LinearLayout(context);
            starLayout.setOrientation(LinearLayout.HORIZONTAL);
            starLayout.setLayoutParams(starLayoutParams);
            categoryContainer.addView(starLayout);

            // Width 0 with weight 1 splits the row equally among the five stars, each taking a
            // fifth of the width left after margins. The elevation dimension serves as a gap to
            // each star's right.
            final LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            starParams.weight = 1;
            starParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.elevation);

            final ImageView star1 = new ImageView(context);
            star1.setLayoutParams(starParams);
            star1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            star1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            // Every star starts with the unfilled drawable tinted in one colour. Taps change only
            // the drawable and the selected state, and reapply the same tint.
            star1.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            star1.setContentDescription(context.getString(R.string.property_review_one_star));
            starLayout.addView(star1);

            final ImageView star2 = new ImageView(context);
            star2.setLayoutParams(starParams);
            star2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            star2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            star2.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            star2.setContentDescription(context.getString(R.string.property_review_two_star));
            starLayout.addView(star2);

            final ImageView star3 = new ImageView(context);
            star3.setLayoutParams(starParams);
            star3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            star3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            star3.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            star3.setContentDescription(context.getString(R.string.property_review_three_star));
            starLayout.addView(star3);

            final ImageView star4 = new ImageView(context);
            star4.setLayoutParams(starParams);
            star4.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            star4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            star4.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            star4.setContentDescription(context.getString(R.string.property_review_four_star));
            starLayout.addView(star4);

            final ImageView star5 = new ImageView(context);
            star5.setLayoutParams(starParams);
            star5.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            star5.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            star5.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            star5.setContentDescription(context.getString(R.string.property_review_five_star));
            starLayout.addView(star5);

            // Tapping star N fills stars one through N, empties the rest, marks the same stars
            // selected, records N for this category and clears any error. Example: tapping the
            // third star stores 3 and shows three filled and two empty stars; tapping the first
            // star afterwards lowers the value to 1.
            star1.setOnClickListener(v -> {
                star1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
                star3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
                star4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
                star5.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
                star1.setSelected(true);
                star2.setSelected(false);
                star3.setSelected(false);
                star4.setSelected(false);
                star5.setSelected(false);
                star1.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star2.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star3.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star4.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star5.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                // Overwrites any earlier value for this category, so only the latest tap counts.
                ratings.put(category, 1);
                // Clearing the error on any tap removes the rate-at-least-one message as soon as
                // the user acts on it.
                error.setText("");
            });

            // Same as star one with the fill extended to star two; the stored rating is 2.
            star2.setOnClickListener(v -> {
                star1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
                star4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
                star5.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
                star1.setSelected(true);
                star2.setSelected(true);
                star3.setSelected(false);
                star4.setSelected(false);
                star5.setSelected(false);
                star1.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star2.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star3.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star4.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star5.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratings.put(category, 2);
                error.setText("");
            });

            star3.setOnClickListener(v -> {
                star1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
                star5.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
                star1.setSelected(true);
                star2.setSelected(true);
                star3.setSelected(true);
                star4.setSelected(false);
                star5.setSelected(false);
                star1.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star2.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star3.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star4.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star5.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratings.put(category, 3);
                error.setText("");
            });

            star4.setOnClickListener(v -> {
                star1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star5.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
                star1.setSelected(true);
                star2.setSelected(true);
                star3.setSelected(true);
                star4.setSelected(true);
                star5.setSelected(false);
                star1.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star2.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star3.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star4.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star5.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratings.put(category, 4);
                error.setText("");
            });

            // The top star fills all five and stores 5, the highest value this map ever holds.
            star5.setOnClickListener(v -> {
                star1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star5.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
                star1.setSelected(true);
                star2.setSelected(true);
                star3.setSelected(true);
                star4.setSelected(true);
                star5.setSelected(true);
                star1.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star2.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star3.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star4.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star5.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratings.put(category, 5);
                error.setText("");
            });
        }

        // Added after the loop so the error line is the last child of the column.
        categoryContainer.addView(error);

        builder.setView(scrollView);

        // A null listener is passed so the button exists, and the real click handler is attached
        // in the show listener below. Replacing the handler there keeps the dialog open when no
        // rating was given, which a builder listener would not do, because it closes the dialog
        // after every click.
        builder.setPositiveButton(context.getString(R.string.next), null);

        builder.setNegativeButton(context.getString(android.R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());

        final AlertDialog categoryDialog = builder.create();

        // getButton returns the button only once the dialog is showing, which is why the handler
        // is installed from the show listener.
        categoryDialog.setOnShowListener(dialogInterface -> {
            categoryDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                boolean hasAtLeastOneVote = false;

                // Every value put into the map is between 1 and 5, so any entry passes the check.
                // The loop finds nothing only when no star at all was tapped. Example: a single
                // tap storing 3 for one category passes, while an empty map shows the error.
                for (final String category : ratings.keySet()) {
                    if (ratings.get(category) > 0) {
                        hasAtLeastOneVote = true;
                        break;
                    }
                }

                if (hasAtLeastOneVote) {
                    categoryDialog.dismiss();
                    // The same map instance is passed on, so the ratings submitted later are
                    // exactly the ones collected here.
                    showPropertyReviewDialog(context, ratings);
                } else {
                    // Scrolls to the bottom so the error label, the last child, is visible even
                    // when the list is longer than the screen.
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    error.setText(context.getString(R.string.property_review_category_error_message));
                }
            });
        });

        categoryDialog.show();

        try {
            if (Common.IS_QA) {
                categoryDialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(context.getString(R.string.acc_id_completion_positive_button));
                categoryDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription(context.getString(R.string.acc_id_completion_negative_button));

                final int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");

                if (titleId > 0) {
                    categoryDialog.findViewById(titleId).setContentDescription(context.getString(R.string.acc_id_dialog_title));
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Second step of the review: collects a title, name, email and message, then posts them with
     * categoryRatings from a background task. The dialog stays open until title and message pass
     * validation. If the save fails, it is shown again with its fields intact.
     */
    private static void showPropertyReviewDialog(final Activity context, final HashMap<String, Integer> categoryRatings) {
        final ResidentProfile profile = Common.getResidentProfile(context);

        if (profile == null || !profile.showPropertyReview() || profile.getPropertyReviewCategories() == null || profile.getPropertyReviewCategories().size() == 0) {
            return;
        }

        final int marginSmall = context.getResources().getDimensionPixelSize(R.dimen.margin);
        context.getResources().getDimensionPixelSize(R.dimen.margin_extra);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RateUsDialogTheme);
        builder.setTitle(context.getString(R.string.property_review_title));

        final ScrollView scrollView = new ScrollView(context);
        final LinearLayout reviewContainer = new LinearLayout(context);
        reviewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        reviewContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(reviewContainer);

        // All four fields share one parameter object, which gives each the same side and top
        // margins and no bottom margin. The hint labels below the name and email fields carry
        // their own bottom margin instead.
        final LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.setMargins(marginSmall, marginSmall, marginSmall, 0);
        final FormEditText titleEditText = new FormEditText(context);
        titleEditText.setLayoutParams(editTextParams);
        titleEditText.setTitle(context.getString(R.string.property_review_message_title));
        titleEditText.setHintColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
        titleEditText.getEditText().setMaxLines(1);
        titleEditText.getEditText().setMinLines(1);
        titleEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        titleEditText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        titleEditText.setValidationMode(7);
        // The rule treats a title of only spaces as empty. It sets the field's error text when the
        // title is invalid, clears it to an empty string when it is valid, and returns the result
        // used by validate below.
        titleEditText.addValidationRule(formControl -> {
            final boolean isValid = titleEditText != null && titleEditText.getValue() != null && titleEditText.getValue().trim().length() > 0;
            titleEditText.getTextLayout().setError(isValid ? "" : context.getString(R.string.property_review_message_title_invalid));
            return isValid;
        });
        reviewContainer.addView(titleEditText);

        final FormEditText nameEditText = new FormEditText(context);
        nameEditText.setLayoutParams(editTextParams);
        nameEditText.setTitle(context.getString(R.string.property_review_message_name));
        // The name and email fields are prefilled, from the profile's full name and from the
        // stored username. Neither has a validation rule added, so either can be submitted blank.
        nameEditText.setValue(profile.getFullName());
        nameEditText.setHintColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
        nameEditText.getEditText().setMaxLines(1);
        nameEditText.getEditText().setMinLines(1);
        nameEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        nameEditText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        nameEditText.setValidationMode(0);
        reviewContainer.addView(nameEditText);

        final LinearLayout.LayoutParams hintTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hintTextParams.setMargins(marginSmall, 0, marginSmall, marginSmall);

        final TextView nameHint = new TextView(context);
        nameHint.setLayoutParams(hintTextParams);
        nameHint.setText(context.getString(R.string.property_review_message_name_hint));
        nameHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.txt_size_small));
        nameHint.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light));
        nameHint.setGravity(Gravity.START);
        reviewContainer.addView(nameHint);

        // These preferences come from the file named by pref_key, not from the package-named file
        // the rating prompt uses.
        final SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.pref_key), 0);

        final FormEditText emailEditText = new FormEditText(context);
        emailEditText.setLayoutParams(editTextParams);
        emailEditText.setTitle(context.getString(R.string.property_review_message_email));
        emailEditText.setValue(preferences.getString(context.getString(R.string.pref_key_username), ""));
        emailEditText.setHintColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
        emailEditText.getEditText().setMaxLines(1);
        emailEditText.getEditText().setMinLines(1);
        emailEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailEditText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        emailEditText.setValidationMode(0);
        reviewContainer.addView(emailEditText);

        final TextView emailHint = new TextView(context);
        emailHint.setLayoutParams(hintTextParams);
        emailHint.setText(context.getString(R.string.property_review_message_email_hint));
        emailHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.txt_size_small));
        emailHint.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light));
        emailHint.setGravity(Gravity.START);
        reviewContainer.addView(emailHint);

        final FormEditText messageEditText = new FormEditText(context);
        messageEditText.setLayoutParams(editTextParams);
        messageEditText.setTitle(context.getString(R.string.property_review_message_message));
        messageEditText.setHintColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
        // The message field shows five to ten lines and offers Done on the keyboard. The
        // single-line fields above use Next to move focus forward.
        messageEditText.getEditText().setMaxLines(10);
        messageEditText.getEditText().setMinLines(5);
        messageEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        messageEditText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        messageEditText.setValidationMode(7);
        messageEditText.addValidationRule(formControl -> {
            final boolean isValid = messageEditText != null && messageEditText.getValue() != null && messageEditText.getValue().trim().length() > 0;
            messageEditText.getTextLayout().setError(isValid ? "" : context.getString(R.string.property_review_message_message_invalid));
            return isValid;
        });
        reviewContainer.addView(messageEditText);

        builder.setView(scrollView);

        builder.setPositiveButton(context.getString(R.string.submit), null);

        builder.setNegativeButton(context.getString(android.R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());

        final AlertDialog reviewDialog = builder.create();

        reviewDialog.setOnShowListener(dialogInterface -> {
            reviewDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // All four values are read and trimmed at the moment Submit is tapped, so
                // surrounding spaces are not sent.
                final String title = titleEditText.getEditText().getText().toString().trim();
                final String message = messageEditText.getEditText().getText().toString().trim();
                final String email = emailEditText.getEditText().getText().toString().trim();
                final String name = nameEditText.getEditText().getText().toString().trim();

                // The && short-circuits: if the title fails, the message rule does not run, and
                // its error text stays as it was.
                if (titleEditText.validate() && messageEditText.validate()) {
                    // The dialog is dismissed rather than rebuilt. The failure path in
                    // onPostExecute can then show it again with the typed text still in its
                    // fields.
                    reviewDialog.dismiss();

                    final AsyncTask<Void, Void, Void> submitReviewTask = new AsyncTask<Void, Void, Void>() {
                        private final PropertyReviewSaveWs mWebService = new PropertyReviewSaveWs();
                        // The progress dialog is created together with the task and made
                        // non-cancelable in onPreExecute, so the user waits for the request to
                        // finish.
                        private final ProgressDialog mProgressDialog = new ProgressDialog(context);
                        private boolean mFailed = false;
                        private String mErrorMessage = null;

                        @Override
                        protected void onPreExecute() {
                            mProgressDialog.setMessage(context.getString(R.string.loading));
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.show();
                        }

                        @Override
                        protected Void doInBackground(final Void... params) {
                            try {
                                mWebService.savePropertyReview(context, title, name, email, message, categoryRatings);
                                // Failure is judged from the service's error message: a non-empty
                                // message counts as failure even when nothing was thrown. An
                                // exception also sets failure, and its own message is kept.
                                mFailed = mWebService.getErrorMessage().length() > 0;
                                mErrorMessage = mWebService.getErrorMessage();
                            } catch (final Exception ex) {
                                mFailed = true;
                                mErrorMessage = ex.getMessage();
                                Common.logException(ex);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(final Void value) {
                            try {
                                mProgressDialog.dismiss();

                                if (mFailed) {
                                    // An exception's message can be null. In that case no toast
                                    // appears, but the review dialog is still reopened.
                                    if (mErrorMessage != null) {
                                        Toast.makeText(context, mErrorMessage, Toast.LENGTH_LONG).show();
                                    }

                                    // Reopening the dismissed dialog lets the user retry. The show
                                    // listener runs again and reinstalls the Submit handler on the
                                    // button.
                                    reviewDialog.show();
                                } else {
                                    // On success only a confirmation toast is shown; the review
                                    // dialog stays closed.
                                    Toast.makeText(context, context.getString(R.string.feedback_rate_us_confirm), Toast.LENGTH_LONG).show();
                                }
                            } catch (final Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };

                    submitReviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        });

        reviewDialog.show();

        try {
            if (Common.IS_QA) {
                reviewDialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(context.getString(R.string.acc_id_completion_positive_button));
                reviewDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription(context.getString(R.string.acc_id_completion_negative_button));

                final int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");

                if (titleId > 0) {
                    reviewDialog.findViewById(titleId).setContentDescription(context.getString(R.string.acc_id_dialog_title));
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This async task manages sending a feedback message, and shows a thank-you toast when it is done.
     */
    private static class SendFeedbackTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task owns its own web service object and holds the activity and the message
         * captured at Submit. An AsyncTask can run only once, so showFeedbackDialog creates a new
         * task for every send.
         */
        private final FeedbackSendWs mWebService = new FeedbackSendWs();
        private final Activity mContext;
        private final String mFeedbackMessage;

        SendFeedbackTask(final Activity context, final String feedbackMessage) {
            mContext = context;
            mFeedbackMessage = feedbackMessage;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // Both catch branches below only report the exception, and doInBackground returns
                // null either way.
                mWebService.sendFeedback(mContext, mFeedbackMessage);
            } catch (final RentCafeResidentException ex) {
                ex.printStackTrace();
            } catch (final Exception ex) {
                Common.logException(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void value) {
            try {
                // onPostExecute runs on the main thread after doInBackground returns. It shows the
                // thank-you toast whatever happened there, including when the send threw.
                Toast.makeText(mContext, mContext.getString(R.string.feedback_thank_you), Toast.LENGTH_SHORT).show();
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
