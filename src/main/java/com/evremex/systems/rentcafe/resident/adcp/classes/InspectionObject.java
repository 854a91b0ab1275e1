/*
 * Holds one inspection form entry: identifiers, position, input type, required and NA flags,
 * answer text, note and attached photo IDs. Fields start at zero, empty strings, false or the
 * Header type, so a new instance has no null field until a setter is passed null. clone() builds a
 * copy with its own photo ID list, and equals() compares every field including the photo IDs in
 * order, so a clone equals its source until either one changes.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;

public class InspectionObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mHmy = 0;
    private String mTitle = "";
    private String mDescription = "";
    private long mFormId = 0;
    private long mParentId = 0;
    private int mOrder = 0;
    private String mValue = "";
    private String mNote = "";

    /**
     * The list is final and has no setter, so callers change photo IDs through getPhotoIds(),
     * which returns this same list rather than a copy.
     */
    private final ArrayList<String> mPhotoIds = new ArrayList<>();

    private Common.InspectionInputType mType = Common.InspectionInputType.Header;

    private boolean mIsRequired = false;
    private boolean mHasNA = false;

    public long getHmy() { return mHmy; }
    public void setHmy(long hmy) { mHmy = hmy; }

    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }

    public String getDescription() { return mDescription; }
    public void setDescription(String desc) { mDescription = desc; }

    public long getFormId() { return mFormId; }
    public void setFormId(long formId) { mFormId = formId; }

    public long getParentId() { return mParentId; }
    public void setParentId(long parentId) { mParentId = parentId; }

    public int getOrder() { return mOrder; }
    public void setOrder(int order) { mOrder = order; }

    public String getValue() { return mValue; }
    public void setValue(String value) { mValue = value; }

    public String getNote() { return mNote; }
    public void setNote(String note) { mNote = note; }

    public ArrayList<String> getPhotoIds() { return mPhotoIds; }

    public Common.InspectionInputType getType() { return mType; }
    public void setType(Common.InspectionInputType type) { mType = type; }

    public boolean isRequired() { return mIsRequired; }
    public void setRequired(boolean isRequired) { mIsRequired = isRequired; }

    public boolean hasNA() { return mHasNA; }
    public void setHasNA(boolean hasNA) { mHasNA = hasNA; }

    /**
     * Strings and the enum are shared because they cannot change, while photo IDs go into the
     * clone's own list, so adding a photo to the clone leaves the source's list as it was.
     */
    public InspectionObject clone()  {
        InspectionObject clone = new InspectionObject();

        clone.setHmy(mHmy);
        clone.setTitle(mTitle);
        clone.setDescription(mDescription);
        clone.setFormId(mFormId);
        clone.setParentId(mParentId);
        clone.setOrder(mOrder);
        clone.setValue(mValue);
        clone.setNote(mNote);

        // The new instance's list is already empty, so clear() has no effect here; addAll copies
        // the IDs in their current order.
        clone.getPhotoIds().clear();
        clone.getPhotoIds().addAll(mPhotoIds);

        clone.setType(mType);

        clone.setRequired(mIsRequired);
        clone.setHasNA(mHasNA);

        return clone;
    }

    /**
     * Each string comparison is null-aware: a null title matches only a null title, so "" and null
     * count as different.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj instanceof InspectionObject) {
            InspectionObject inObj = (InspectionObject) obj;

            // Numbers, flags and the enum use ==, which is enough for the enum because each
            // constant is a single instance.
            boolean equalValues = inObj.getHmy() == mHmy &&
                    inObj.getFormId() == mFormId &&
                    inObj.getParentId() == mParentId &&
                    inObj.getOrder() == mOrder &&
                    inObj.getType() == mType &&
                    inObj.isRequired() == mIsRequired &&
                    inObj.hasNA() == mHasNA &&
                    ((inObj.getTitle() == null && mTitle == null) || (inObj.getTitle() != null && inObj.getTitle().equals(mTitle))) &&
                    ((inObj.getDescription() == null && mDescription == null) || (inObj.getDescription() != null && inObj.getDescription().equals(mDescription))) &&
                    ((inObj.getValue() == null && mValue == null) || (inObj.getValue() != null && inObj.getValue().equals(mValue))) &&
                    ((inObj.getNote() == null && mNote == null) || (inObj.getNote() != null && inObj.getNote().equals(mNote)));

            // Photo IDs are checked only after every other field matches; a size difference fails
            // at once, otherwise positions are compared one by one, so [a, b] and [b, a] are not
            // equal.
            if (equalValues) {
                if (inObj.getPhotoIds().size() != mPhotoIds.size()) {
                    return false;
                }
                else {
                    for (int i=0; i < inObj.getPhotoIds().size(); i++) {
                        if (!inObj.getPhotoIds().get(i).equals(mPhotoIds.get(i))) {
                            return false;
                        }
                    }
                }
            }

            // Reaching here with true means every photo ID also matched; false means some other
            // field differed.
            return equalValues;
        }

        return false;
    }
}
