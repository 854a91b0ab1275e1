/*
 * Draws a row of payment step labels separated by arrow-style icons and marks one step as current.
 * generateLabels rebuilds all child views from labelText. setSelectedIndex then recolors labels
 * and icons and rewrites label text and accessibility descriptions for a chosen index. labelText
 * and the label list must stay the same length, which setLabels keeps by regenerating after each
 * replacement.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;

import java.util.ArrayList;
import java.util.Locale;

public class PaymentStepView extends LinearLayout {
	protected String[] labelText = new String[3];
	protected ArrayList<TextView> mLabels;
	protected ArrayList<ImageView> mIcons;

	public PaymentStepView(Context context) {
		this(context, null);
	}

	public PaymentStepView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PaymentStepView(Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		initializeLayout(context);
		initializeAttributes(attrs);

		// initializeLayout already built the labels from the earlier array; these strings reach
		// the views once setSelectedIndex rewrites each label's text from labelText, or when
		// setLabels rebuilds them.
		labelText = new String[] {
			context.getString(R.string.step_amount),
			context.getString(R.string.step_method),
			context.getString(R.string.step_confirm)
		};
	}

	protected void generateLabels(Context context) {
		mLabels = new ArrayList<>();
		mIcons = new ArrayList<>();

		// Clears earlier labels and icons so repeated calls do not stack extra rows.
		removeAllViews();

		for (String text : labelText) {
			int index = mLabels.size();

			LayoutParams label_lps = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			label_lps.gravity = Gravity.CENTER_VERTICAL;
			// Equal weight splits the leftover width evenly among the labels.
			label_lps.weight = 1f;

			TextView label = new TextView(context);
			label.setText(text);
			label.setLayoutParams(label_lps);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			label.setBackground(null);
			label.setGravity(Gravity.CENTER);

			mLabels.add(label);
			addView(label);

			// Icons go only between labels, so three labels give the order label, icon, label,
			// icon, label.
			if (index < labelText.length - 1) {
				LayoutParams icon_lps = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Fixed size in pixels, overriding the WRAP_CONTENT values above.
				icon_lps.width = 22;
				icon_lps.height = 22;
				icon_lps.gravity = Gravity.CENTER_VERTICAL;

				ImageView icon = new ImageView(context);
				icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_request_recorder_play));
				icon.setColorFilter(Color.WHITE);
				icon.setLayoutParams(icon_lps);

				mIcons.add(icon);
				addView(icon);
			}
		}
	}

	public void setSelectedIndex(int index) {
		// Indices outside zero to label count minus one are ignored, leaving the current styling
		// untouched.
		if (index <= -1 || index > mLabels.size() - 1)
			return;

		for (int i = 0; i < mLabels.size(); i++) {
			SpannableString content = new SpannableString(labelText[i]);

			TextView label = mLabels.get(i);
			label.setSelected(false);
			// Steps up to the index get the base color, and steps after it get the light color;
			// the selected one is overridden to the secondary color below.
			label.setTextColor(ColorManager.getInstance().getColor(getContext(), (i <= index ? R.color.c_text_color_base : R.color.c_light_x1)));

			if (i < mIcons.size()) {
				ImageView icon = mIcons.get(i);
				// Icon i sits after label i, so with index 1 icon 0 gets the base color and icon 1
				// the light one, marking only the arrows before the current step.
				icon.setColorFilter(ColorManager.getInstance().getColor(getContext(), (i >= index ? R.color.c_light_x1 : R.color.c_text_color_base)));
			}

			// Uses the text the label holds before setText below, giving for example "Method, step
			// 2 of 3" with three labels.
			label.setContentDescription(String.format(Locale.US, "%s, step %d of %d", label.getText().toString(), i + 1, mLabels.size()));

			if (i == index) {
				label.setSelected(true);
				label.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

				content.setSpan(new UnderlineSpan(), 0, labelText[i].length(), 33);

				label.setContentDescription(String.format(Locale.US, "%s, current step, step %d of %d", label.getText().toString(), i + 1, mLabels.size()));
			}

			label.setText(content);
		}
	}

	/**
	 * Setup any local variables.
	 *
	 * @param context Parent's context
	 */
	protected void initializeLayout(Context context) {
		generateLabels(context);
	}

	protected void initializeAttributes(AttributeSet attrs) {
		TypedArray styleAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);
		styleAttrs.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setLabels(String[] labels) {
		// Rebuilding drops all selection styling, so setSelectedIndex must be called again
		// afterwards.
		labelText = labels;
		generateLabels(getContext());
	}
}
