/*
 * Inflates a layout with an icon, a header, a subtext and a link label, and fills them from XML
 * attributes at construction time. The subtext, link and icon are hidden when they have nothing to
 * show. The setters store null text as an empty string. The remaining methods expose the child
 * views or set the icon, its tint, visibility and the background.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.adcp.R;

public class IconTextView extends LinearLayout {
    protected ImageView mImage;
    protected TextView mText;
    protected TextView mSubText;
    protected TextView mLinkText;

    public IconTextView(Context context) {
        this(context, null, 0);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflate parent view

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_image_text, this);

        mText = findViewById(R.id.icon_text_view_header_label);
        mSubText = findViewById(R.id.icon_text_view_sub_label);
        mLinkText = findViewById(R.id.icon_text_view_link_label);
        mImage = findViewById(R.id.icon_text_view_image_icon);

        // Read attributes
        TypedArray styled = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);
        // Styled entries are read by index. Index 0 fills the header, 3 the link and 5 the
        // subtext. Index 2 supplies the icon resource, with 1 as its optional tint, and 6 and 4
        // allow the subtext and link to be shown.
        try {

            if (styled.getText(0) != null) {
                setHeaderText(styled.getText(0).toString());
            }

            if (styled.getText(3) != null) {
                setLinkText(styled.getText(3).toString());
            }

            if (styled.getText(5) != null) {
                setSubText(styled.getText(5).toString());
            }

            // A label is shown only when its flag (default true) is set and it has text. For
            // example, with no subtext attribute the subtext stays empty and hidden even though
            // the flag is true.
            boolean showSub = styled.getBoolean(6, true) && getSubText().length() > 0;
            boolean showLink = styled.getBoolean(4, true) && getLinkText().length() > 0;

            mLinkText.setVisibility(showLink ? VISIBLE : GONE);
            mSubText.setVisibility(showSub ? VISIBLE : GONE);

            // -1 marks an absent value: with no icon resource the image is hidden, and with no
            // tint the icon is drawn untinted.
            int resourceId = styled.getResourceId(2, -1);
            if (resourceId != -1) {
                int filterColor = styled.getInteger(1, -1);
                if (filterColor != -1) {
                    setIcon(resourceId, filterColor);
                } else {
                    setIcon(resourceId);
                }
            } else {
                mImage.setVisibility(GONE);
            }
        } catch (Exception e) {
            // An error while applying attributes is printed and the remaining steps are skipped;
            // the array is still recycled below.
            e.printStackTrace(System.err);
        }

        styled.recycle();
    }

    public TextView getHeader() {
        return mText;
    }

    public TextView getSubHeader() {
        return mSubText;
    }

    public void setHeaderText(String text) {
        if (text == null) {
            text = "";
        }

        mText.setText(text);
    }

    public String getSubText() {
        return mSubText.getText().toString();
    }

    public void setSubText(String text) {
        if (text == null) {
            text = "";
        }

        mSubText.setText(text);
    }

    public String getLinkText() {
        return mLinkText.getText().toString();
    }

    public void setLinkText(String text) {
        if (text == null) {
            text = "";
        }

        mLinkText.setText(text);
    }

    public void setLinkTextVisible(int visibility) {
        mLinkText.setVisibility(visibility);
    }

    public void setSubTextVisible(int visibility) {
        mSubText.setVisibility(visibility);
    }

    public void setIcon(int resourceId) {
        // Replaces only the drawable; a colour filter set earlier stays applied.
        mImage.setImageDrawable(ContextCompat.getDrawable(getContext(), resourceId));
    }

    public void setIcon(int resourceId, int tintColor) {
        mImage.setImageDrawable(ContextCompat.getDrawable(getContext(), resourceId));
        mImage.setColorFilter(tintColor);
    }

    public void setIconFilter(int colorFilter) {
        mImage.setColorFilter(colorFilter);
    }

    public void setIconVisibility(int visibility) {
        mImage.setVisibility(visibility);
    }

    public void setBackground(int resourceId) {
        // One int selects a drawable resource; two ints build a gradient instead.
        setBackground(ContextCompat.getDrawable(getContext(), resourceId));
    }

    public void setBackground(int backgroundColorTop, int backgroundColorBottom) {
        // The gradient runs from the top colour at the top-left corner to the bottom colour at the
        // bottom-right, with corners rounded by 10 pixels.
        int[] colors = {backgroundColorTop, backgroundColorBottom};
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        background.setCornerRadius(10.0f);
        setBackground(background);
    }

    public ImageView getImageView() {
        return mImage;
    }
}
