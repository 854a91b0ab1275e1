/*
 * Describes one menu entry with a caption, key, URL, icon, order, type and tile flag, and it can
 * nest further entries in its sub-item list to form a menu tree. Values are only stored and
 * returned, with no validation.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class MenuItemData implements Serializable
{
	public MenuItemData()
	{
		
	}
	
	/**
	 * The uri argument is stored as the URL. Fields not passed here keep their defaults, so the
	 * type stays null and the item is not a tile.
	 */
	public MenuItemData(long hmy, String caption, String key, String uri)
	{
		mHmy = hmy;
		mCaption = caption;
		mKey = key;
		mUrl = uri;
	}
	
	public enum MenuItemType
	{
		Standard,
		CustomPage,
		ItemOfInterest,
		NewSection
	}

	private String mCaption = "";
	private String mKey = "";
	private String mUrl = "";
	private String mIcon = "";
	private int mOrder = 0;
	private long mObjectPointer = 0;
	private long mParentId = 0;
	private boolean mIsTile;
	/**
	 * Has no default, so getType returns null until setType is called, and callers switching on it
	 * must allow for that.
	 */
	private MenuItemType mType;
	/**
	 * Starts empty. mParentId is a separate number, and no code here keeps it in step with this
	 * list.
	 */
	private ArrayList<MenuItemData> mSubItems = new ArrayList<MenuItemData>();
	private long mHmy;

	public ArrayList<MenuItemData> getSubItems() {
		return mSubItems;
	}

	public void setSubItems(ArrayList<MenuItemData> subItems) {
		this.mSubItems = subItems;
	}
	
	public String getCaption()
	{
		return mCaption;
	}

	public void setCaption(final String caption)
	{
		mCaption = caption;
	}

	public String getKey()
	{
		return mKey;
	}

	public void setKey(final String key)
	{
		mKey = key;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public void setUrl(final String url)
	{
		mUrl = url;
	}

	public long getHmy() {
		return mHmy;
	}

	public void setHmy(final long hmy) {
		mHmy = hmy;
	}
	
	public long getParentId()
	{
		return mParentId;
	}

	public void setParentId(final long parentId)
	{
		mParentId = parentId;
	}
	
	public int getOrder()
	{
		return mOrder;
	}

	public void setOrder(final int order)
	{
		mOrder = order;
	}
	
	public long getObjectPointer()
	{
		return mObjectPointer;
	}

	public void setObjectPointer(final long objectPointer)
	{
		mObjectPointer = objectPointer;
	}
	
	public boolean isTile()
	{
		return mIsTile;
	}
	
	public void setIsTile(final boolean isTile)
	{
		mIsTile = isTile;
	}
	
	public MenuItemType getType()
	{
		return  mType;
	}
	
	public void setType(final MenuItemType type)
	{
		mType = type;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		this.mIcon = icon;
	}

}
