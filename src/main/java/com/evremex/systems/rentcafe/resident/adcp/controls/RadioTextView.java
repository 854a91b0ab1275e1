/*
 * Inflates a row with a title, an optional subtitle, a radio button and a status image, and
 * exposes setters for text, checked state, background and clicks. Text colors are applied once, at
 * inflation. setAllOnClickListeners gives the row and its radio button one listener, so a tap on
 * either reaches the same handler.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;

/**
 * Simple control that consists of a TextView + RadioButton.
 *
 * Provides *setAllOnClickListeners* to affect the whole view and the RadioButton at the same time.
 */
public class RadioTextView extends LinearLayout {
	protected TextView mText;
	protected TextView mSubtitle;
	protected RadioButton mRadioButton;
	protected ImageView mStatusImageView;

	public RadioTextView(Context context) {
		this(context, null);
	}

	public RadioTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RadioTextView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		initializeLayout(context);
		initializeAttributes(attrs);
	}

	protected void initializeLayout(Context context) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.view_radio_text, this);
		this.setOrientation(HORIZONTAL);

		mText = this.findViewById(R.id.lbl_radio_text_view);
		mText.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));

		mSubtitle = this.findViewById(R.id.lbl_radio_subtitle_view);
		mSubtitle.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));

		mRadioButton = this.findViewById(R.id.rbtn_radio_text_view);

		mStatusImageView = this.findViewById(R.id.img_radio_text_view);
	}

	protected void initializeAttributes(AttributeSet attrs) {
		TypedArray styleAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);
		styleAttrs.recycle();
	}

	public String getText() {
		return mText.getText().toString();
	}

	public void setText(String text) {
		// Null is shown as an empty label instead of being passed to the TextView.
		if (text == null) {
			text = "";
		}

		mText.setText(text);
	}

	public void setSubtitle(String text) {
		// A null subtitle hides the view entirely rather than leaving a blank line; any non-null
		// value, even an empty one, shows it.
		mSubtitle.setVisibility(text == null ? GONE : VISIBLE);
		mSubtitle.setText(text == null ? "" : text);
	}

	public void setChecked(boolean isChecked) {
		// Setting selected and activated along with checked lets drawables or colors keyed to any
		// of those states follow the checked state.
		mRadioButton.setChecked(isChecked);
		mRadioButton.setSelected(isChecked);
		mRadioButton.setActivated(isChecked);
	}

	public void setBackground(int resId) {
		setBackground(ContextCompat.getDrawable(getContext(), resId));
	}

	public void setBackground(int color1, int color2) {
		int[] colors = new int[2];
		colors[0] = color1;
		colors[1] = color2;

		// Diagonal gradient from color1 at the top-left to color2 at the bottom-right, with
		// corners rounded by 10 pixels.
		GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
		background.setCornerRadius(10.0f);
		setBackground(background);
	}

	public TextView getTextView() {
		return mText;
	}

	public void setAllOnClickListeners(View.OnClickListener listener) {
		this.setOnClickListener(listener);
		// The radio button is clickable itself and takes taps that land on it, so it needs the
		// listener too for those taps to reach the handler.
		mRadioButton.setOnClickListener(listener);
	}
}
