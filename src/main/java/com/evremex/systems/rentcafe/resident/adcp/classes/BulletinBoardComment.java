package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

/**
 * BulletinBoardComment class.
 */
public class BulletinBoardComment implements Serializable {
    /**
     * The serialized form stays compatible only while this value is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This id is a long, while BulletinBoardPost stores its post id as an int.
     */
    private long mPostId = 0;
    private Common.BulletinBoardStatus mStatus = Common.BulletinBoardStatus.APPROVED;
    private String mMessage = "";
    private long mCommenterPmUserExId = 0L;
    private String mCommenterFirstName = "";
    private String mCommenterLastName = "";
    private Calendar mCreatedDate = null;

    /**
     * Gets the bulletin board post Id.
     *
     * @return the bulletin board postId
     */
    public long getPostId() {
        return mPostId;
    }

    /**
     * Sets the bulletin board post Id.
     *
     * @param postId bulletin board Id
     */
    public void setPostId(final long postId) {
        mPostId = postId;
    }

    /**
     * Gets the comment status.
     *
     * @return The comment status
     */
    public Common.BulletinBoardStatus getStatus() {
        return mStatus;
    }

    /**
     * Sets the comment status.
     *
     * @param status comment status
     */
    public void setStatus(final Common.BulletinBoardStatus status) {
        mStatus = status;
    }

    /**
     * Gets the comment message.
     *
     * @return The comment message
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Sets the comment message.
     *
     * @param message comment message
     */
    public void setMessage(final String message) {
        mMessage = message;
    }

    /**
     * Gets the commenter's PmUserExId.
     *
     * @return The commenter's PmUserExId
     */
    public long getCommenterPmUserExId() {
        return mCommenterPmUserExId;
    }

    /**
     * Sets the commenter's PmUserExId.
     *
     * @param commenterPmUserExId commenter's PmUserExId
     */
    public void setCommenterPmUserExId(final long commenterPmUserExId) {
        mCommenterPmUserExId = commenterPmUserExId;
    }

    /**
     * Sets the commenter's first name.
     *
     * @param commenterFirstName commenter's first name
     */
    public void setCommenterFirstName(final String commenterFirstName) {
        mCommenterFirstName = commenterFirstName;
    }

    /**
     * Sets the commenter's last name.
     *
     * @param commenterLastName commenter's last name
     */
    public void setCommenterLastName(final String commenterLastName) {
        mCommenterLastName = commenterLastName;
    }

    /**
     * Gets the commenter's first and last name.
     *
     * @return The commenter's first and last name
     */
    public String getCommenterName() {
        // The first and last names have setters but no separate getters, so they are only read
        // back through this combined form.
        StringBuilder sb = new StringBuilder();
        if (mCommenterFirstName != null && mCommenterFirstName.length() > 0) {
            sb.append(mCommenterFirstName);
        }
        // A separating space is added only when a first name was appended, so a blank first name
        // gives just the last name.
        if (sb.length() > 0) {
            sb.append(" ");
        }
        // The last name is appended as stored. With an empty first name and an empty last name the
        // result is "".
        sb.append(mCommenterLastName);
        return sb.toString();
    }

    /**
     * Gets the comment created date.
     *
     * @return The created date of the comment
     */
    public Calendar getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * Sets the comment created date.
     *
     * @param createdDate created date of the comment
     */
    public void setCreatedDate(final Calendar createdDate) {
        mCreatedDate = createdDate;
    }
}
