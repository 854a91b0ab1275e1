package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * BulletinBoardPost class.
 */
public class BulletinBoardPost implements Serializable {
    /**
     * The serialized form stays compatible only while this value is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private int mPostId = 0;
    private Common.BulletinBoardStatus mStatus = Common.BulletinBoardStatus.APPROVED;
    private String mMessage = "";
    private long mPosterPmUserExId = 0L;
    private String mPosterFirstName = "";
    private String mPosterLastName = "";
    private Calendar mCreatedDate = null;
    /**
     * The list instances are created once and never replaced. The setters refill them in place, so
     * references from the getters stay valid.
     */
    private ArrayList<Photo> mPhotos = new ArrayList<>();
    private ArrayList<BulletinBoardComment> mComments = new ArrayList<>();
    private String mCategoryId = "";
    private String mCategoryName = "";

    /**
     * Gets the bulletin board post Id.
     *
     * @return the bulletin board postId
     */
    public int getPostId() {
        return mPostId;
    }

    /**
     * Sets the bulletin board post Id.
     *
     * @param postId bulletin board Id
     */
    public void setPostId(final int postId) {
        mPostId = postId;
    }

    /**
     * Gets the post status.
     *
     * @return The post status
     */
    public Common.BulletinBoardStatus getStatus() {
        return mStatus;
    }

    /**
     * Sets the post status.
     *
     * @param status post status
     */
    public void setStatus(final Common.BulletinBoardStatus status) {
        mStatus = status;
    }

    /**
     * Gets the post message.
     *
     * @return The message
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Sets the post message.
     *
     * @param message post message
     */
    public void setMessage(final String message) {
        mMessage = message;
    }

    /**
     * Gets the poster's PmUserExId.
     *
     * @return The PmUserExId
     */
    public long getPosterPmUserExId() {
        return mPosterPmUserExId;
    }

    /**
     * Sets the poster's PmUserExId.
     *
     * @param posterPmUserExId poster's PmUserExId
     */
    public void setPosterPmUserExId(final long posterPmUserExId) {
        mPosterPmUserExId = posterPmUserExId;
    }

    /**
     * Sets the poster first name.
     *
     * @param posterFirstName poster first name
     */
    public void setPosterFirstName(final String posterFirstName) {
        mPosterFirstName = posterFirstName;
    }

    /**
     * Sets the poster last name.
     *
     * @param posterLastName poster last name
     */
    public void setPosterLastName(final String posterLastName) {
        mPosterLastName = posterLastName;
    }

    /**
     * Gets the poster's first and last name.
     *
     * @return The poster's first and last name
     */
    public String getPosterName() {
        // The first and last names have setters but no separate getters, so they are only read
        // back through this combined form.
        StringBuilder sb = new StringBuilder();
        if (mPosterFirstName != null && mPosterFirstName.length() > 0) {
            sb.append(mPosterFirstName);
        }
        // A separating space is added only when a first name was appended. For example, first "A"
        // and last "B" give "A B", and an empty first name with last "B" gives "B".
        if (sb.length() > 0) {
            sb.append(" ");
        }
        sb.append(mPosterLastName);
        return sb.toString();
    }

    /**
     * Gets the post created date.
     *
     * @return The post created date
     */
    public Calendar getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * Sets the post created date.
     *
     * @param createdDate created date of the post
     */
    public void setCreatedDate(final Calendar createdDate) {
        mCreatedDate = createdDate;
    }

    /**
     * Gets the photos.
     *
     * @return the photos
     */
    public ArrayList<Photo> getPhotos() {
        // This returns the live internal list, so changes made by the caller alter this post
        // directly.
        return mPhotos;
    }

    /**
     * Sets the photos.
     *
     * @param photos photos
     */
    public void setPhotos(final ArrayList<Photo> photos) {
        // The list is cleared before copying, so a null or empty argument leaves the post with no
        // photos.
        mPhotos.clear();
        if (photos != null && photos.size() > 0) {
            // Only the elements are copied into the existing list. Later changes to the caller's
            // list do not reach this post, but the Photo objects themselves are shared.
            mPhotos.addAll(photos);
        }
    }

    /**
     * Gets the comments.
     *
     * @return the comments
     */
    public ArrayList<BulletinBoardComment> getComments() {
        // This returns the live internal list, so changes made by the caller alter this post
        // directly.
        return mComments;
    }

    /**
     * Sets the comments.
     *
     * @param comments comments
     */
    public void setComments(final ArrayList<BulletinBoardComment> comments) {
        // The list is cleared before copying, so a null or empty argument leaves no comments. Only
        // the element references are copied, so the comment objects themselves are shared.
        mComments.clear();
        if (comments != null && comments.size() > 0) {
            mComments.addAll(comments);
        }
    }

    /**
     * Gets the category Id.
     *
     * @return the category Id
     */
    public String getCategoryId() {
        return mCategoryId;
    }

    /**
     * Sets the category Id.
     *
     * @param categoryId category Id
     */
    public void setCategoryId(final String categoryId) {
        mCategoryId = categoryId;
    }

    /**
     * Gets the category name.
     *
     * @return the category name
     */
    public String getCategoryName() {
        return mCategoryName;
    }

    /**
     * Sets the category name.
     *
     * @param categoryName category name
     */
    public void setCategoryName(final String categoryName) {
        mCategoryName = categoryName;
    }
}
