/*
 * Models one lease proposal as a serializable value object. It holds dates, term limits and the
 * chosen term, status, rent amounts, tier and discount, its charges and rentable types,
 * lease-signing and give-notice display values, and a renewal type. Lists start empty, strings
 * empty and dates null. clone() copies the scalar values and builds new list objects for charges
 * and rentable types, but the elements inside those lists stay shared with the source.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class LeaseProposal implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mProposalId = 0;
    private Calendar mStartDate = null;
    private Calendar mEndDate = null;
    /**
     * The term fields are plain ints and nothing here checks that minTerm <= selectedTerm <=
     * maxTerm or where approvedMinTerm falls, so callers must keep any such order themselves.
     */
    private int mMinTerm = 0;
    private int mMaxTerm = 0;
    private int mSelectedTerm = 0;
    private int mApprovedMinTerm = 0;
    private boolean mIsInactive = false;
    private int mStatus = 0;
    private String mStatusDescription = "";
    private int mPortalSelection = 0;
    /**
     * The money amounts are independent doubles; nothing here relates rent, tenantRent, special,
     * other and discount or adds them into a total.
     */
    private double mRent = 0;
    private double mTenantRent = 0;
    private double mSpecial = 0;
    private double mOther = 0;
    private long mTier = 0;
    private double mDiscount = 0;

    /**
     * Starts as an empty list, but setLeaseCharges stores whatever reference it is given,
     * including null, so getLeaseCharges can return null after a setter call.
     */
    private ArrayList<LeaseCharge> mLeaseCharges = new ArrayList<>();
    /**
     * Follows the same rule as the charges: the setter stores the given reference, which may be
     * null.
     */
    private ArrayList<LeaseRentableType> mRentableTypes = new ArrayList<>();

    private boolean mHasLeaseDocToSign = false;
    private String mLeaseSigningUrl = "";

    private boolean mIsBestRent = false;

    private String mGiveNoticeMessage = "";
    private boolean mShowGiveNotice = false;
    private String mGiveNoticeButtonLabel = "";

    private boolean mIsUsingYSign3 = false;

    /**
     * Stays None until setLeaseRenewalType is called.
     */
    private Common.LeaseRenewalType mLeaseRenewalType = Common.LeaseRenewalType.None;

    public long getProposalId() { return mProposalId; }
    public void setProposalId(long proposalId) { mProposalId = proposalId; }

    public Calendar getStartDate() { return mStartDate; }
    public void setStartDate(Calendar startDate) { mStartDate = startDate; }

    public Calendar getEndDate() { return mEndDate; }
    public void setEndDate(Calendar endDate) { mEndDate = endDate; }

    public int getMinTerm() { return mMinTerm; }
    public void setMinTerm(int minTerm) { mMinTerm = minTerm; }

    public int getMaxTerm() { return mMaxTerm; }
    public void setMaxTerm(int maxTerm) { mMaxTerm = maxTerm; }

    public int getSelectedTerm() { return mSelectedTerm; }
    public void setSelectedTerm(int selectedTerm) { mSelectedTerm = selectedTerm; }

    public int getApprovedMinTerm() { return mApprovedMinTerm; }
    public void setApprovedMinTerm(int approvedMinTerm) { mApprovedMinTerm = approvedMinTerm; }

    public boolean isInactive() { return mIsInactive; }
    public void setInactive(boolean inactive) { mIsInactive = inactive; }

    public int getStatus() { return mStatus; }
    public void setStatus(int status) { mStatus = status; }

    public String getStatusDescription() { return mStatusDescription; }
    public void setStatusDescription(String statusDescription) { mStatusDescription = statusDescription; }

    public int getPortalSelection() { return mPortalSelection; }
    public void setPortalSelection(int portalSelection) { mPortalSelection = portalSelection; }

    public double getRent() { return mRent; }
    public void setRent(double rent) { mRent = rent; }

    public double getTenantRent() { return mTenantRent; }
    public void setTenantRent(double tenantRent) { mTenantRent = tenantRent; }

    public double getSpecial() { return mSpecial; }
    public void setSpecial(double special) { mSpecial = special; }

    public double getOther() { return mOther; }
    public void setOther(double other) { mOther = other; }

    public long getTier() { return mTier; }
    public void setTier(long tier) { mTier = tier; }

    public double getDiscount() { return mDiscount; }
    public void setDiscount(double discount) { mDiscount = discount; }

    /**
     * Returns the stored list itself, so adding to or removing from it changes this proposal
     * directly.
     */
    public ArrayList<LeaseCharge> getLeaseCharges() { return mLeaseCharges; }
    public void setLeaseCharges(ArrayList<LeaseCharge> leaseCharges) { mLeaseCharges = leaseCharges; }

    public ArrayList<LeaseRentableType> getRentableTypes() { return mRentableTypes; }
    public void setRentableTypes(ArrayList<LeaseRentableType> rentableTypes) { mRentableTypes = rentableTypes; }

    public boolean hasLeaseDocToSign() { return mHasLeaseDocToSign; }
    public void setHasLeaseDocToSign(boolean hasLeaseDocToSign) { mHasLeaseDocToSign = hasLeaseDocToSign; }

    public String getLeaseSigningUrl() { return mLeaseSigningUrl; }
    public void setLeaseSigningUrl(String leaseSigningUrl) { mLeaseSigningUrl = leaseSigningUrl; }

    public boolean isBestRent() { return mIsBestRent; }
    public void setBestRent(boolean bestRent) { mIsBestRent = bestRent; }

    public Common.LeaseRenewalType getLeaseRenewalType() { return mLeaseRenewalType; }
    public void setLeaseRenewalType(Common.LeaseRenewalType leaseRenewalType) { mLeaseRenewalType = leaseRenewalType; }

    public boolean isUsingYSign3() { return mIsUsingYSign3; }
    public void setUsingYSign3(boolean usingYSign3) { mIsUsingYSign3 = usingYSign3; }

    public String getGiveNoticeMessage() { return mGiveNoticeMessage; }
    public void setGiveNoticeMessage(String giveNoticeMessage) { mGiveNoticeMessage = giveNoticeMessage; }

    public boolean showGiveNotice() { return mShowGiveNotice; }
    public void setShowGiveNotice(boolean showGiveNotice) { mShowGiveNotice = showGiveNotice; }

    public String getGiveNoticeButtonLabel() { return mGiveNoticeButtonLabel; }
    public void setGiveNoticeButtonLabel(String label) { mGiveNoticeButtonLabel = label; }

    /**
     * Scalars are copied by value; the start and end Calendars are the same objects in both, so
     * changing a date in place on either side shows up in the other.
     */
    public LeaseProposal clone()  {
        LeaseProposal clone = new LeaseProposal();

        clone.setProposalId(mProposalId);
        clone.setStartDate(mStartDate);
        clone.setEndDate(mEndDate);
        clone.setMinTerm(mMinTerm);
        clone.setMaxTerm(mMaxTerm);
        clone.setSelectedTerm(mSelectedTerm);
        clone.setApprovedMinTerm(mApprovedMinTerm);
        clone.setInactive(mIsInactive);
        clone.setStatus(mStatus);
        clone.setStatusDescription(mStatusDescription);
        clone.setPortalSelection(mPortalSelection);
        clone.setRent(mRent);
        clone.setTenantRent(mTenantRent);
        clone.setSpecial(mSpecial);
        clone.setOther(mOther);
        clone.setTier(mTier);
        clone.setDiscount(mDiscount);

        // A new ArrayList holding the same elements means adding or removing charges on the clone
        // leaves the source's list alone. The LeaseCharge objects themselves are shared, so
        // editing a charge's amount on either side shows up in both. A null list stays null
        // instead of causing an exception.
        clone.setLeaseCharges(mLeaseCharges != null ? new ArrayList<>(mLeaseCharges) : null);

        // Copied the same way: the list is new, but each rentable type object is shared with the
        // source, and null stays null.
        clone.setRentableTypes(mRentableTypes != null ? new ArrayList<>(mRentableTypes) : null);

        clone.setHasLeaseDocToSign(mHasLeaseDocToSign);
        clone.setLeaseSigningUrl(mLeaseSigningUrl);

        clone.setBestRent(mIsBestRent);
        clone.setUsingYSign3(mIsUsingYSign3);

        clone.setLeaseRenewalType(mLeaseRenewalType);

        clone.setGiveNoticeButtonLabel(mGiveNoticeButtonLabel);
        clone.setShowGiveNotice(mShowGiveNotice);
        clone.setGiveNoticeMessage(mGiveNoticeMessage);

        return clone;
    }
}
