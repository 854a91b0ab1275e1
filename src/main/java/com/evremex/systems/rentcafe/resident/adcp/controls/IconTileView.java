/*
 * Inflates a tile layout with a title, a subtitle and an icon. It offers setters for their text, a
 * white-tinted icon and a two-colour gradient background. Styled attributes are obtained and
 * recycled without any being read.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.adcp.R;

public class IconTileView extends LinearLayout {
    protected ImageView mImage;
    protected TextView mText;
    protected TextView mSubText;

    public IconTileView(Context context) {
        this(context, null, 0);
    }

    public IconTileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflate parent view

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_item_payment_account_tile, this);

        mText = findViewById(R.id.lbl_list_item_payment_account_tile_title);
        mSubText = findViewById(R.id.lbl_list_item_payment_account_tile_subtitle);
        mImage = findViewById(R.id.image_list_item_payment_account_tile);

        // Read attributes
        TypedArray styled = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);
        styled.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // When inflated from XML, this runs after the constructor and replaces any background
        // given in the layout attributes with the rounded solid drawable. A later setBackground
        // call can still override it.
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_button_rounded_solid));
    }

    public TextView getHeader() {
        return mText;
    }

    public TextView getSubHeader() {
        return mSubText;
    }

    public void setHeaderText(String text) {
        // Text is passed straight through, with no null-to-empty conversion.
        mText.setText(text);
    }

    public void setSubHeaderText(String text) {
        mSubText.setText(text);
    }

    public void setIcon(int resourceId) {
        mImage.setImageDrawable(ContextCompat.getDrawable(getContext(), resourceId));
        // Every icon set here is tinted white, replacing any earlier filter.
        mImage.setColorFilter(Color.WHITE);
    }

    public void setBackground(int backgroundColorTop, int backgroundColorBottom) {
        int[] colors = {backgroundColorTop, backgroundColorBottom};
        // Draws from the top colour at the top-left to the bottom colour at the bottom-right, with
        // corners rounded by 10 pixels.
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        background.setCornerRadius(10.0f);
        setBackground(background);
    }
}
