/*
 * Fetches work orders or leasing-office requests from the server and turns the XML reply into a
 * list of Request objects plus a set of display and permission settings. Each fetch method clears
 * the list, posts a request type with credentials through httpPost, and parses a non-empty reply
 * with this object as the SAX handler. startElement clears the list at WOs and starts a fresh
 * Request at each WO; endElement copies each child element's text from mCurrentValue into the
 * current Request and appends it to the list when the WO closes. Settings such as IsWOAllowed or
 * PermissionToEnter are stored on the handler itself and keep their last value across fetches,
 * because only the list is cleared.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.Request;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestHistoryWs extends WebServiceUtil
{
    /**
     * Starts as a placeholder so endElement always has a target; a Request reaches the list only
     * when a WO element closes.
     */
    private Request mRequest = new Request();
    /**
     * getRequests returns this same list, so a caller holding it sees it cleared and refilled by
     * any later fetch on this object.
     */
    private final ArrayList<Request> mRequests = new ArrayList<Request>();

    private boolean mIsWorkOrderHistoryDisabled = false;
    private boolean mCanAddWorkOrder = false;
    private boolean mCanAddWorkOrderAttachment = false;
    private boolean mShouldShowFullDescription = false;
    private boolean mShouldShowPriority = false;
    private boolean mShouldShowAccessInstruction = true;
    /**
     * Stays No until a PermissionToEnter element is parsed with a recognised value.
     */
    private Common.WorkOrderPermissionToEnter mWorkOrderPermissionToEnterDefault = Common.WorkOrderPermissionToEnter.No;
    private String mCustomNarrative = "";

    public ArrayList<Request> getRequests()
    {
        return mRequests;
    }

    public boolean isWorkOrderHistoryDisabled()
    {
        return mIsWorkOrderHistoryDisabled;
    }

    public boolean canAddWorkOrder()
    {
        return mCanAddWorkOrder;
    }

    public boolean canAddWorkOrderAttachment()
    {
        return mCanAddWorkOrderAttachment;
    }

    public boolean shouldShowFullDescription()
    {
        return mShouldShowFullDescription;
    }

    public boolean shouldShowPriority()
    {
        return mShouldShowPriority;
    }

    public boolean shouldShowAccessInstruction()
    {
        mShouldShowAccessInstruction = false;
        return true;
    }

    public Common.WorkOrderPermissionToEnter getWorkOrderPermissionToEnterDefault() {
        return mWorkOrderPermissionToEnterDefault;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qname, Attributes atts) throws SAXException {
        // Only element names drive this handler; attributes are never read. localName is filled
        // because the fetch methods make the parser namespace-aware.
        if (localName.equalsIgnoreCase("WOs"))
        {
            mRequests.clear();
        }
        else if (localName.equalsIgnoreCase("WO"))
        {
            mRequest = new Request();
        }

    }

    @Override
    public void endElement(String nsURI, String strName, String strQName) throws SAXException {
        super.endElement(nsURI, strName, strQName);

        // The same object is added and then replaced by the next WO start, so each list entry is a
        // distinct Request.
        if (strName.equalsIgnoreCase("WO")) {
            mRequests.add(mRequest);
        } else if (strName.equalsIgnoreCase("WOId")) {
            mRequest.setCode(mCurrentValue);
        } else if (strName.equalsIgnoreCase("DtReq")) {
            // The request date is read as "M/d/y", while DtCompleted and SignDate use the full
            // date-time pattern below.
            mRequest.setCallDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        } else if (strName.equalsIgnoreCase("Status")) {
            mRequest.setStatus(mCurrentValue);
        } else if (strName.equalsIgnoreCase("VoyagerStatus")) {
            mRequest.setVoyagerStatus(mCurrentValue);
        } else if (strName.equalsIgnoreCase("Priority")) {
            mRequest.setPriority(mCurrentValue);
        } else if (strName.equalsIgnoreCase("Category")) {
            mRequest.setCategory(mCurrentValue);
        } else if (strName.equalsIgnoreCase("SubCat")) {
            mRequest.setSubcategory(mCurrentValue);
        } else if (strName.equalsIgnoreCase("AccessNotes")) {
            mRequest.setAccessNotes(mCurrentValue);
        } else if (strName.equalsIgnoreCase("FullDesc")) {
            mRequest.setFullDescription(mCurrentValue);
        } else if (strName.equalsIgnoreCase("ProblemDesc")) {
            mRequest.setProblemDescription(mCurrentValue);
        } else if (strName.equalsIgnoreCase("TechNotes")) {
            mRequest.setTechnicianNotes(mCurrentValue);
        } else if (strName.equalsIgnoreCase("OkToEnter")) {
            // Any non-empty value other than "0" counts as true, so "1" or "Y" both mean yes and
            // an empty value means no.
            mRequest.setIsOkToEnter(mCurrentValue.length() > 0
                && !mCurrentValue.equals("0"));
        } else if (strName.equalsIgnoreCase("TenantRating")) {
            try {
                // A missing or non-numeric rating is stored as 0 instead of stopping the parse.
                mRequest.setTenantRating(Integer.parseInt(mCurrentValue));
            } catch (Exception e) {
                mRequest.setTenantRating(0);
            }
        } else if (strName.equalsIgnoreCase("VendorName")) {
            mRequest.setVendor(mCurrentValue);
        } else if (strName.equalsIgnoreCase("IsWOAllowed")) {
            // This uses the same non-zero test as OkToEnter, whereas the flags below use
            // Boolean.parseBoolean, which is true only for "true" in any case; for those, "1"
            // gives false.
            mCanAddWorkOrder = mCurrentValue.length() > 0
                && !mCurrentValue.equals("0");
        } else if (strName.equalsIgnoreCase("IsWOAttachmentAllowed")) {
            mCanAddWorkOrderAttachment = Boolean.parseBoolean(mCurrentValue);
        } else if (strName.equalsIgnoreCase("IsWOHistoryDisabled")) {
            mIsWorkOrderHistoryDisabled = Boolean.parseBoolean(mCurrentValue);
        } else if (strName.equalsIgnoreCase("ShowFullDescription")) {
            mShouldShowFullDescription = Boolean.parseBoolean(mCurrentValue);
        } else if (strName.equalsIgnoreCase("ShowPriority")) {
            mShouldShowPriority = Boolean.parseBoolean(mCurrentValue);
        } else if (strName.equalsIgnoreCase("HideAccessInstruction")) {
            // Ignored; access instructions are always shown
        } else if (strName.equalsIgnoreCase("PermissionToEnter")) {
            try {
                int val = Integer.parseInt(mCurrentValue);
                // A value outside 0 to 3 leaves the previous default unchanged, and a non-numeric
                // value is logged and likewise leaves it unchanged.
                switch (val) {
                    case 0:
                        mWorkOrderPermissionToEnterDefault = Common.WorkOrderPermissionToEnter.No;
                        break;
                    case 1:
                        mWorkOrderPermissionToEnterDefault = Common.WorkOrderPermissionToEnter.Yes;
                        break;
                    case 2:
                        mWorkOrderPermissionToEnterDefault = Common.WorkOrderPermissionToEnter.Hide;
                        break;
                    case 3:
                        mWorkOrderPermissionToEnterDefault = Common.WorkOrderPermissionToEnter.UserSelect;
                        break;
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        } else if (strName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The text is URL-decoded as UTF-8 first, so "%20" and "+" both become spaces
                // before the HTML conversion; any failure leaves an empty narrative.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception e) {
                mCustomNarrative = "";
            }
        }
        else if (strName.equalsIgnoreCase("DtCompleted")) {
            mRequest.setCompletionDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd'T'HH:mm:ss", null));
        }
        else if (strName.equalsIgnoreCase("TenantName")) {
            mRequest.setOccupantName(mCurrentValue);
        }
        else if (strName.equalsIgnoreCase("PropertyName")) {
            mRequest.setPropertyName(mCurrentValue);
        } else if (strName.equalsIgnoreCase("UnitCode")) {
            mRequest.setUnitName(mCurrentValue);
        }
        else if (strName.equalsIgnoreCase("SignerName")) {
            mRequest.setSignerName(mCurrentValue);
        } else if (strName.equalsIgnoreCase("SignDate")) {
            mRequest.setSignDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd'T'HH:mm:ss", null));
        }
        else if (strName.equalsIgnoreCase("CallerName")) {
            mRequest.setCallerName(mCurrentValue);
        }
    }



    public void getMaintenanceRequests(final Activity targetActivity, boolean isAll) throws Exception
    {
        // Clearing before the post means that if the post throws or the reply is empty, the list
        // is left empty rather than holding the previous results.
        mRequests.clear();

        List<NameValuePair> paramsPairs = new ArrayList<NameValuePair>();
        // isAll selects every work order; false asks only for open ones.
        paramsPairs.add(new NameValuePair("requestType", isAll ? "GetWorkOrders" : "GetWorkOrdersOpen"));

        String result;
        paramsPairs = WebServiceUtil.setUsernamePassword(targetActivity, paramsPairs);
        result = httpPost(targetActivity, paramsPairs);

        // An empty reply skips parsing, so the list stays empty and all settings keep their
        // previous values.
        if (result.length() > 0) {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            saxPF.setNamespaceAware(true);
            // Turning this feature off stops the parser from resolving external general entities
            // in the reply.
            saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
            SAXParser saxP = saxPF.newSAXParser();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(result));
            saxP.parse(is, this);
        }
    }

    public void getLeasingOfficeRequests(final Activity targetActivity) throws Exception
    {
        mRequests.clear();

        List<NameValuePair> paramsPairs = new ArrayList<NameValuePair>();
        // The reply goes through the same handler, so leasing-office requests are collected only
        // when they arrive as WO elements with the same child names.
        paramsPairs.add(new NameValuePair("requestType", "GetLeasingOfficeRequests"));

        String result;
        paramsPairs = WebServiceUtil.setUsernamePassword(targetActivity, paramsPairs);
        result = httpPost(targetActivity, paramsPairs);

        if (result.length() > 0) {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            saxPF.setNamespaceAware(true);
            saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
            SAXParser saxP = saxPF.newSAXParser();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(result));
            saxP.parse(is, this);
        }
    }
}
