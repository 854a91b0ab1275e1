/*
 * Lets color strings stored in the app info database replace packaged color resources by name,
 * then applies the resulting colors to views. setColorsFromDatabase fills the name-to-color map,
 * and only does so when a white-label company or property id is positive. getColor turns a
 * resource id into its entry name, parses a matching override once into a cache, and otherwise
 * returns the packaged color. The switch, edit-text and layout styling helpers all get their
 * colors through getColor, so they show overrides only after the map has been filled.
 */
package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.data.AppInfoTable;

import java.lang.reflect.Field;
import java.util.HashMap;

@SuppressWarnings("null")
public class ColorManager {

	/**
	 * Keys are color entry names such as "secondary"; values are strings for Color.parseColor.
	 */
	private HashMap<String, String> mNameToColorMap = new HashMap<>();
	/**
	 * Holds each name's first parsed value, filled lazily by getColor and not refreshed when the
	 * map later changes.
	 */
	private HashMap<String, Integer> mColorCache = new HashMap<>();
	
	private static ColorManager mInstance;
	private ColorManager(){
		
	}
	/**
	 * Creates the single instance on first use; every caller then shares the same maps.
	 */
	public static ColorManager getInstance(){
		if (mInstance == null){
			mInstance = new ColorManager();
		}	
		return mInstance;
	}
	
	/**
	 * The resource name has the form "package:color/name", so stripping the prefix leaves, for
	 * example, "secondary". Framework ids such as android.R.color.white give
	 * "android:color/white", which keeps its full name and never matches a map key. A lookup or
	 * parse exception is printed and falls through to the packaged color.
	 */
	public int getColor(Context context, int   idRes){
		try{
			String prIdentStr = context.getPackageName() + ":color/";
			String tempKey = context.getResources().getResourceName(idRes);
			if(tempKey.contains(prIdentStr) && tempKey.indexOf(prIdentStr) < tempKey.length()){
				tempKey = tempKey.substring(tempKey.indexOf(prIdentStr) + prIdentStr.length());
			}
			if(mNameToColorMap.containsKey(tempKey)){
				if(!mColorCache.containsKey(tempKey)){
					mColorCache.put(tempKey, Color.parseColor(mNameToColorMap.get(tempKey)));
				}
				return mColorCache.get(tempKey);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ContextCompat.getColor(context, idRes);
	}

	/**
	 * The first row matches only when enabled, focused, activated and selected all hold; the empty
	 * row matches every other state.
	 */
	private ColorStateList getEditTextState(Context context){
    	int[][] states = new int[][] {
    		    new int[] { android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_activated, android.R.attr.state_selected},
                new int[] {}
    	};

    	int[] colors = new int[] {
				getColor(context, R.color.secondary),
    	         getColor(context,R.color.c_light_x1),
				getColor(context,R.color.secondary),
				getColor(context,R.color.secondary)
    	};
    	
    	return new ColorStateList(states, colors);
	}
	
	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public void styleTextInputLayout(TextInputLayout textInputLayout, int colorDefaultHint, int colorFocusedHint, int colorText){
		
		Field defaultTextColor = null;
		Field focusedTextColor = null;
		try {
			defaultTextColor = TextInputLayout.class.getDeclaredField("defaultHintTextColor");
		}catch (Exception e) {
			try {
				e.printStackTrace();
			}catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
		}
		try {
			if(defaultTextColor != null) {
				defaultTextColor.setAccessible(true);
				defaultTextColor.set(textInputLayout, new ColorStateList(new int[][]{{0x00000000}}, new int[]{colorDefaultHint}));
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		try {
			try {
				focusedTextColor = TextInputLayout.class.getDeclaredField("focusedTextColor");
			}catch (Exception e1){
				try {
					e1.printStackTrace();
				}catch (Exception e2){
					e2.printStackTrace();
				}
			}
			if(focusedTextColor != null) {
				focusedTextColor.setAccessible(true);
				focusedTextColor.set(textInputLayout, new ColorStateList(new int[][]{{0x00000000}}, new int[]{colorFocusedHint}));
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		try {
			// getEditText can return null; the resulting exception is caught and printed.
			textInputLayout.getEditText().setTextColor(colorText);
			ViewCompat.setBackgroundTintList(textInputLayout.getEditText(), getEditTextState(textInputLayout.getContext()));
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * SwitchCompat is itself a TextView, so it must be checked first to get tints rather than a
	 * text recolor. Nested groups are styled recursively.
	 */
	public void styleAllElementsInLayout(Context context, View view){
		if(!(view instanceof ViewGroup)){
			return;
		}
		ViewGroup parent = (ViewGroup)view;
		int count = parent.getChildCount();
		for(int i = 0; i < count; i++){
			View temp = parent.getChildAt(i);			
			if(temp instanceof SwitchCompat){
				SwitchCompat tempSwitch = (SwitchCompat)temp;
				tempSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(context));
				tempSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(context));
			}else if(temp instanceof TextView){
				TextView temptext = (TextView)temp;
				// Returns 0 when the current color matches no overridable name, and the text is
				// left unchanged.
				int resId = getStyledResourceIdFromColorValue(context, temptext.getCurrentTextColor());
				if(resId != 0){
					temptext.setTextColor(getColor(context, resId));
				}
			}else if(temp instanceof ViewGroup){
				styleAllElementsInLayout(context, temp);
			} 
		}
	}
	
	/**
	 * Compares against the packaged color of each overridden name, not the override. If several
	 * names share that value, the last one in the map's iteration order wins.
	 */
	private int getStyledResourceIdFromColorValue(Context context, int color){
		String[] names = new HashMap<>(mNameToColorMap).keySet().toArray(new String[mNameToColorMap.size()]);
		int styledResId = 0;
		for(int i = 0; i < names.length; i++){
			int colorId = context.getResources().getIdentifier(names[i], "color", context.getPackageName());
			if(colorId != 0 && color == ContextCompat.getColor(context, colorId)){
				styledResId = colorId;
			}
		}
		return styledResId;
	}
	
	/**
	 * The first matching row wins. Unchecked gives white, so the disabled row is reached only by
	 * checked switches.
	 */
	public ColorStateList getSwitchButtonState(Context context){
    	int[][] states = new int[][] {
    		    new int[] { -android.R.attr.state_checked},
    		    new int[] { -android.R.attr.state_enabled},
        	    new int[] {  android.R.attr.state_checked},
    		    new int[] {}
    	};

    	int[] colors = new int[] {
    	         getColor(context, android.R.color.white),
    	         getColor(context, R.color.secondary),
    	         getColor(context,R.color.secondary),
    	         getColor(context, android.R.color.white)
    	};
    	
    	return new ColorStateList(states, colors);
	}
	
	public ColorStateList getSwitchButtonTrackState(Context context){

		// Masks off alpha and keeps six hex digits; for example, 0xFF1E88E5 gives "1E88E5".
		// Prefixing "#33" or "#66" sets alpha to 51 or 102 out of 255.
		String str = String.format("%06X", 0xFFFFFF & ColorManager.getInstance().getColor(context, R.color.secondary));
		String color50 = "#66" + str;
		String color100 = "#33" + str;
    	// Disabled tracks get the fainter alpha of 51; checked and all other tracks get 102.
    	int[][] states = new int[][] {
    		    new int[] { -android.R.attr.state_enabled},
    		    new int[] {  android.R.attr.state_checked},
    		    new int[] {},
    	};

    	int[] colors = new int[] {
    			Color.parseColor(color100),
    			Color.parseColor(color50),
    			Color.parseColor(color50),
    	};
    	
    	return new ColorStateList(states, colors);
	}	
	
	/**
	 * Call this before styling so that getColor sees the overrides. Null or empty values leave the
	 * packaged color in place.
	 */
	public void setColorsFromDatabase(Context context){
		AppInfoTable table = new AppInfoTable(context);
		table.open();
		String primaryNewColor = table.getPrimaryColor();
		String secondaryNewColor = table.getSecondaryColor();
		String tertiaryNewColor = table.getAccentColor();
		table.close();
		if(Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0){
			if(primaryNewColor != null && primaryNewColor.length() > 0){
				// The database primary color is stored under "secondary", and its secondary color
				// under "primary".
				mNameToColorMap.put("secondary", primaryNewColor);
			}
			if(secondaryNewColor != null && secondaryNewColor.length() > 0){
				mNameToColorMap.put("primary", secondaryNewColor);
			}
			if(tertiaryNewColor != null && tertiaryNewColor.length() > 0){
				mNameToColorMap.put("tertiary", tertiaryNewColor);
			}
		}
	}
	
	/**
	 * The drawable returned comes from ContextCompat.getDrawable. Exceptions and errors raised in
	 * the white-label branch are printed without stopping that return.
	 */
	public Drawable getDrawable(Context context, int   idRes){
		if(Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0){
			try{
				AppInfoTable table = new AppInfoTable(context);
				table.open();
				String prIdentStr = context.getPackageName() + ":drawable/";
				String tempKey = context.getResources().getResourceName(idRes);
				tempKey = tempKey.substring(tempKey.indexOf(prIdentStr) + prIdentStr.length());
				if(tempKey.equalsIgnoreCase("img_background") || tempKey.equalsIgnoreCase("background_home")){
					
				}else if(tempKey.equalsIgnoreCase("ic_logo")){
					
				}
				table.close();
			}catch(Exception e){
				e.printStackTrace();
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
		
		return ContextCompat.getDrawable(context, idRes);
	}	
}
