/*
 * Shows a dialog that collects a one-to-five star rating for each work order request in a list,
 * one request at a time. Each dialog shows the request's problem description above a row of five
 * star images, and tapping a star fills it and every star to its left. When the user presses
 * Submit, a background task sends the rating for the first request in the list, removes that
 * request, and opens the next dialog. After the last request it shows a thank-you toast and runs
 * the optional callback. The caller's list is changed in place, so it is used up as ratings are
 * submitted.
 */
package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.Request;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RequestRatingUpdateWs;

import java.util.ArrayList;

/**
 * Holds only a static entry point and keeps no state between calls, so each dialog gets everything
 * it needs from the list and the callback passed in, and the recursive call for the next request
 * rebuilds the whole view tree.
 */
public class RequestRating
{
    // Display the rating alert dialog
    // Parameters: Context, the objects to rate, and a callback to trigger after rating is submitted
    // Does nothing if the ArrayList is null or empty
    public static void showWORatingDialog (final Context context, final ArrayList<Request> requestsToRate, final Common.WorkOrderRatingCallback woRatingCallback)
    {
        // Validation
        if (requestsToRate == null || requestsToRate.size() == 0)
            return;

        // Get the first (or next) request
        final Request request = requestsToRate.get(0);

        // Build an alert dialog
        final AlertDialog.Builder alertDialogBuilder;

        // The dialog uses the app's own dialog theme rather than the default alert style, so the
        // layout and colors below depend on that style.
        alertDialogBuilder = new AlertDialog.Builder(context, R.style.RateUsDialogTheme);

        // The title is the same for every request in the list, and only the description text below
        // changes between dialogs.
        alertDialogBuilder.setTitle(context.getString(R.string.feedback_rate_us));

        // Create a linear layout
        final LinearLayout linearLayout = new LinearLayout(context);
        // Children are stacked in the order they are added, so the description always sits above
        // the star row.
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // View to hold description
        final LinearLayout.LayoutParams descriptionLayoutParams;
        // The description row fills the dialog's width and has margins on the left, right and top
        // but not the bottom, because the star row's own top margin supplies the gap between them.
        descriptionLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descriptionLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
        descriptionLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
        descriptionLayoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);

        // Add description
        final TextView txtDescription = new TextView(context);
        txtDescription.setLayoutParams(descriptionLayoutParams);
        // The request's problem description is passed as the format argument of the string
        // resource, which tells the user which work order this dialog is rating.
        txtDescription.setText(context.getString(R.string.wo_rating_description, request.getProblemDescription()));
        // getDimension already returns pixels, so the size is applied in pixel units to keep it
        // from being scaled by density a second time.
        txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.txt_size_small));
        txtDescription.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
        linearLayout.addView(txtDescription);

        // View to hold stars
        final LinearLayout.LayoutParams starLayoutParams;
        // The star row gets margins on all four sides, including the bottom, to space it from the
        // dialog buttons.
        starLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        starLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
        starLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
        starLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
        starLayoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);

        //Initialize all stars
        final LinearLayout llStars;
        llStars = new LinearLayout(context);
        llStars.setOrientation(LinearLayout.HORIZONTAL);
        llStars.setLayoutParams(starLayoutParams);
        linearLayout.addView(llStars);

        // Layout params for rating images
        final LinearLayout.LayoutParams ratingImageParams;
        // A width of zero with weight one splits the row's width evenly among the five stars,
        // whatever the screen width is. One params object is shared by all five images, so
        // changing it affects every star.
        ratingImageParams = new LinearLayout.LayoutParams (0, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingImageParams.weight = 1.0f;
        // The right margin uses the elevation dimension as the gap between stars, so the last star
        // also keeps that gap at the row's end.
        ratingImageParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.elevation);

        // Add ratings

        final ImageView oneStar = new ImageView(context);
        // Every star starts as an outlined, unselected image. The selected flag set by the click
        // listeners is the only state read when the rating is submitted, so the image alone does
        // not decide the rating.
        oneStar.setLayoutParams(ratingImageParams);
        oneStar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        oneStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
        oneStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        llStars.addView(oneStar);

        final ImageView twoStar = new ImageView(context);
        twoStar.setLayoutParams(ratingImageParams);
        twoStar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        twoStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
        twoStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        llStars.addView(twoStar);

        final ImageView threeStar = new ImageView(context);
        threeStar.setLayoutParams(ratingImageParams);
        threeStar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        threeStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
        threeStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        llStars.addView(threeStar);

        final ImageView fourStar = new ImageView(context);
        fourStar.setLayoutParams(ratingImageParams);
        fourStar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        fourStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
        fourStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        llStars.addView(fourStar);

        final ImageView fiveStar = new ImageView(context);
        fiveStar.setLayoutParams(ratingImageParams);
        fiveStar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        fiveStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
        fiveStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        llStars.addView(fiveStar);

        // Set click behaviors
        oneStar.setOnClickListener(view ->
        {
            // Tapping star N fills stars one to N, resets the rest to the outline image, and marks
            // exactly stars one to N as selected. Each tap clears any earlier, higher choice; for
            // example, tapping four and then two leaves only stars one and two selected.
            oneStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));

            twoStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            threeStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            fourStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            fiveStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));

            // Selection flags are set for all five stars on every tap, so the selected stars
            // always form a run that starts at star one.
            oneStar.setSelected(true);
            twoStar.setSelected(false);
            threeStar.setSelected(false);
            fourStar.setSelected(false);
            fiveStar.setSelected(false);

            // The tint is reapplied with the same color for every star, so only the drawable shows
            // which stars are filled.
            oneStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            twoStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            threeStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fourStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fiveStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        });

        twoStar.setOnClickListener(view ->
        {
            // This listener fills and selects stars one and two and clears three to five.
            oneStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            twoStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));

            threeStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            fourStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            fiveStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));

            oneStar.setSelected(true);
            twoStar.setSelected(true);
            threeStar.setSelected(false);
            fourStar.setSelected(false);
            fiveStar.setSelected(false);

            oneStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            twoStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            threeStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fourStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fiveStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        });

        threeStar.setOnClickListener(view ->
        {
            // This listener fills and selects stars one to three and clears four and five.
            oneStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            twoStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            threeStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));

            fourStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            fiveStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));

            oneStar.setSelected(true);
            twoStar.setSelected(true);
            threeStar.setSelected(true);
            fourStar.setSelected(false);
            fiveStar.setSelected(false);

            oneStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            twoStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            threeStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fourStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fiveStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        });

        // This listener is kept in a local variable and attached in the next step; it fills and
        // selects stars one to four and clears star five.
        View.OnClickListener fourStarListener = view ->
        {
            oneStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            twoStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            threeStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            fourStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            fiveStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));

            oneStar.setSelected(true);
            twoStar.setSelected(true);
            threeStar.setSelected(true);
            fourStar.setSelected(true);
            fiveStar.setSelected(false);

            oneStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            twoStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            threeStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fourStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fiveStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        };

        fourStar.setOnClickListener(fourStarListener);

        // This listener fills and selects all five stars.
        View.OnClickListener fiveStarListener = view ->
        {
            oneStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            twoStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            threeStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            fourStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            fiveStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));

            oneStar.setSelected(true);
            twoStar.setSelected(true);
            threeStar.setSelected(true);
            fourStar.setSelected(true);
            fiveStar.setSelected(true);

            oneStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            twoStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            threeStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fourStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fiveStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        };

        fiveStar.setOnClickListener(fiveStarListener);


        // The view is attached before the dialog is created so that it appears between the title
        // and the buttons.
        alertDialogBuilder.setView(linearLayout);

        // Set up the alert dialog
        alertDialogBuilder.setPositiveButton(context.getString(R.string.submit), (dialog, which) ->
        {
            // The rating is sent on a pooled background thread so that the web call does not block
            // the UI thread. onPostExecute then runs on the UI thread, where it can show the next
            // dialog or the toast.
            new AsyncTask<Void, Void, Void>()
            {
                // A new web service object is made for each Submit press, and it lives only as
                // long as this task.
                private final RequestRatingUpdateWs mWebService = new RequestRatingUpdateWs();

                @Override
                protected Void doInBackground(final Void... values)
                {
                    try
                    {
                        // The checks run from the highest star down, so the first selected star
                        // found gives the count. For example, after tapping three, stars five and
                        // four are not selected but three is, so the rating is 3. One is the
                        // default because any rated state has star one selected.
                        int rating = 1;

                        // Determine what was selected
                        if (fiveStar.isSelected())
                        {
                            rating = 5;
                        }
                        else if (fourStar.isSelected())
                        {
                            rating = 4;
                        }
                        else if (threeStar.isSelected())
                        {
                            rating = 3;
                        }
                        else if (twoStar.isSelected())
                        {
                            rating = 2;
                        }

                        // Index zero is still the request shown in this dialog, because it is
                        // removed only in onPostExecute, after this method returns.
                        final Request ratedRequest = requestsToRate.get(0);

                        // Every star tap selects star one, so this is true once any star has been
                        // tapped. If Submit is pressed with no star tapped, no rating is sent, yet
                        // the request is still removed and the flow moves on.
                        if (oneStar.isSelected())
                        {
                            mWebService.updateRating(context, ratedRequest, rating);
                        }
                    }
                    catch (Exception e)
                    {
                        // A failed send is only logged. onPostExecute still runs afterwards, so
                        // the request is dropped from the list either way.
                        Common.logException(e);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(final Void result)
                {
                    // Removing the head of the list before recursing is what moves the next
                    // request to index zero. Without it, the same request would be shown again and
                    // again.
                    try
                    {
                        //Remove the request that was just rated from the list
                        requestsToRate.remove(0);

                        //If there are more objects to rate still
                        if (requestsToRate.size() > 0)
                        {
                            //Call back into this for the next item to rate
                            showWORatingDialog(context, requestsToRate, woRatingCallback);
                        }
                        else //We are done rating
                        {
                            // The thank-you toast appears only once, after the last request in the
                            // list has been handled.
                            Toast.makeText(context, context.getString(R.string.feedback_thank_you), Toast.LENGTH_SHORT).show();

                            //Callback
                            if(woRatingCallback != null)
                            {
                                // The callback runs only when the list has been emptied through
                                // Submit. Pressing Cancel on any dialog means it never runs.
                                woRatingCallback.onRatingSubmitted();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Errors here are printed rather than logged through the shared logger
                        // used in doInBackground.
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // Cancelling only closes the dialog. The current and remaining requests stay in the
        // caller's list, and no further dialog is shown.
        alertDialogBuilder.setNegativeButton(context.getString(android.R.string.cancel), (dialog, id) ->
        {
            dialog.cancel();
        });

        // Create and show the dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // The dialog's buttons exist only after the dialog is shown, so the lookups below must
        // come after this call.
        alertDialog.show();

        try
        {
            // Content descriptions are set only in QA builds, which gives the buttons and the
            // title stable labels there.
            if (Common.IS_QA)
            {
                // Set content description
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(context.getString(R.string.acc_id_completion_positive_button));

                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription(context.getString(R.string.acc_id_completion_negative_button));

                // getIdentifier returns zero when the platform has no resource with that name,
                // which is why the title lookup is guarded by the positive id check.
                final int id = context.getResources().getIdentifier("alertTitle", "id", "android");

                if (id > 0)
                {
                    // The title view is looked up in the dialog's own view hierarchy using the
                    // platform id found above.
                    alertDialog.findViewById(id).setContentDescription(context.getString(R.string.acc_id_dialog_title));
                }
            }

        }
        catch (Exception e)
        {
            // Any failure while labeling views is printed and ignored, and the dialog that is
            // already shown stays open.
            e.printStackTrace();
        }
    }
}
