/*
 * Requests the log of one smart lock with a GetSmartLockLog call and parses the XML reply with SAX
 * into three lists: guest access permissions, lock activity events and notifications. startElement
 * opens a fresh guest, activity or notification object when its wrapping element starts.
 * endElement copies child element text into whichever of these objects is open, and appends the
 * object to its list when the wrapping element closes. getLockLog resets all of this state before
 * each request, so the getters give meaningful results only after it returns. The guest list is
 * split on demand into active and inactive views.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockActivity;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockGuest;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockNotification;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmartHomeLockLogGetWs extends WebServiceUtil {

    /**
     * Results of the last parse, cleared at the start of each getLockLog. mActivities and
     * mNotifications are handed out as these same list objects, so a later request empties a list
     * a caller still holds.
     */
    private final ArrayList<SmartHomeLockGuest> mGuests = new ArrayList<>();
    private final ArrayList<SmartHomeLockActivity> mActivities = new ArrayList<>();
    private final ArrayList<SmartHomeLockNotification> mNotifications = new ArrayList<>();

    /**
     * The record currently being filled. Each is non-null only between its wrapping start and end
     * element, which is how endElement decides where a field element belongs.
     */
    private SmartHomeLockGuest mGuest;
    private SmartHomeLockActivity mActivity;
    private SmartHomeLockNotification mNotification;

    public SmartHomeLockLogGetWs() { }

    /**
     * Sorts mGuests in place, then returns a new list of guests whose access flag is true and
     * whose end date is later than the current time. A guest without an end date is never active.
     */
    public ArrayList<SmartHomeLockGuest> getActiveAccessLog() {
        // Alphabetize the list
        Collections.sort(mGuests, (p1, p2) -> {
            // Compares only the first character of each name, upper-cased with the US locale, and
            // a null or empty name becomes "" and sorts before any letter. For example "bob"
            // against "Alice" compares "B" with "A", so Alice comes first, while "Adam" and "anna"
            // tie and keep their prior order because Collections.sort is stable.
            int startPos1 = 0;
            int startPos2 = 0;
            // startPos is 1 only for a non-empty name, so substring(0, startPos) never runs past
            // the end of an empty string.
            if(p1 != null && p1.getName() != null && p1.getName().length() > 0) startPos1 = 1;
            if(p2 != null && p2.getName() != null && p2.getName().length() > 0) startPos2 = 1;

            String str1 = p1 != null && p1.getName() != null ? p1.getName().substring(0, startPos1) : "";
            String str2 = p2 != null && p2.getName() != null ? p2.getName().substring(0, startPos2) : "";
            return str1.toUpperCase(Locale.US).compareTo(str2.toUpperCase(Locale.US));
        });

        ArrayList<SmartHomeLockGuest> activeLog = new ArrayList<>();
        for (SmartHomeLockGuest guest : mGuests) {
            // The current time is read again for each guest, so a guest whose end date passes
            // during the loop can fall on either side.
            if(guest.hasAccess() &&
                    (guest.getEndDate() != null && guest.getEndDate().getTimeInMillis() > Calendar.getInstance().getTimeInMillis())) {
                activeLog.add(guest);
            }
        }
        return activeLog;
    }

    /**
     * Returns the complement of getActiveAccessLog: guests without access, with no end date, or
     * whose end date is not after now. It first sorts mGuests in place the same way.
     */
    public ArrayList<SmartHomeLockGuest> getInactiveAccessLog() {
        // Alphabetize the list
        Collections.sort(mGuests, (p1, p2) -> {
            int startPos1 = 0;
            int startPos2 = 0;
            if(p1 != null && p1.getName() != null && p1.getName().length() > 0) startPos1 = 1;
            if(p2 != null && p2.getName() != null && p2.getName().length() > 0) startPos2 = 1;

            String str1 = p1 != null && p1.getName() != null ? p1.getName().substring(0, startPos1) : "";
            String str2 = p2 != null && p2.getName() != null ? p2.getName().substring(0, startPos2) : "";
            return str1.toUpperCase(Locale.US).compareTo(str2.toUpperCase(Locale.US));
        });

        ArrayList<SmartHomeLockGuest> inactiveLog = new ArrayList<>();
        for (SmartHomeLockGuest guest : mGuests) {
            if(!guest.hasAccess() || (guest.getEndDate() == null ||
                    guest.getEndDate().getTimeInMillis() <= Calendar.getInstance().getTimeInMillis())) {
                // Clears the access flag on the shared guest object itself, so an expired guest
                // reads as having no access from here on. This does not change what
                // getActiveAccessLog returns, since such a guest already fails its date test.
                guest.setHasAccess(false);
                inactiveLog.add(guest);
            }
        }
        return inactiveLog;
    }

    /**
     * Non-Cloud activities, in the order they appeared in the reply.
     */
    public ArrayList<SmartHomeLockActivity> getActivities() {
        return mActivities;
    }

    /**
     * Notifications, in reply order.
     */
    public ArrayList<SmartHomeLockNotification> getNotifications() {
        return mNotifications;
    }

    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attr) throws SAXException {
        // Base handling runs first. A matching start element then replaces any unfinished record
        // of that kind with a new one.
        super.startElement(namespaceURI, localName, qName, attr);

        if(localName.equalsIgnoreCase("AccessPermissionLog")) {
            mGuest = new SmartHomeLockGuest();
        } else if (localName.equalsIgnoreCase("ActivityLog")) {
            mActivity = new SmartHomeLockActivity();
        } else if (localName.equalsIgnoreCase("NotificationLog")) {
            mNotification = new SmartHomeLockNotification();
        }
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        // The base call runs before mCurrentValue is read below. Every branch treats mCurrentValue
        // as the text of the element that just closed.
        super.endElement(namespaceURI, localName, qName);

        // ####### Permissions/Guest Access List #######

        if (localName.equalsIgnoreCase("Name")) {
            if (mGuest != null) {
                mGuest.setName(mCurrentValue);
            }
            if (mNotification != null) {
                mNotification.setPersonName(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("AccessPermissionLog")) {
            // Closing the wrapper commits the guest and clears mGuest, so later Name and other
            // field elements no longer touch it.
            if (mGuest != null) {
                mGuests.add(mGuest);
            }
            mGuest = null;
        } else if (localName.equalsIgnoreCase("hMy")) {
            if (mGuest != null) {
                try {
                    // A missing or non-numeric hMy stores 0 as the guest ID.
                    mGuest.setGuestId(Integer.parseInt(mCurrentValue));
                } catch (Exception e) {
                    mGuest.setGuestId(0);
                }
            }
        } else if (localName.equalsIgnoreCase("Type")) {
            if (mGuest != null) {
                // Matched case-insensitively; a value outside these seven leaves the guest's type
                // as it was.
                if (mCurrentValue.equalsIgnoreCase("Tenant")) {
                    mGuest.setType(Common.SmartHomeLockGuestType.Tenant);
                } else if(mCurrentValue.equalsIgnoreCase("Prospect")) {
                    mGuest.setType(Common.SmartHomeLockGuestType.Prospect);
                } else if(mCurrentValue.equalsIgnoreCase("Vendor")) {
                    mGuest.setType(Common.SmartHomeLockGuestType.Vendor);
                } else if(mCurrentValue.equalsIgnoreCase("Employee")) {
                    mGuest.setType(Common.SmartHomeLockGuestType.Employee);
                } else if(mCurrentValue.equalsIgnoreCase("Visitor")) {
                    mGuest.setType(Common.SmartHomeLockGuestType.Visitor);
                } else if(mCurrentValue.equalsIgnoreCase("Contractor")) {
                    mGuest.setType(Common.SmartHomeLockGuestType.Contractor);
                }  else if(mCurrentValue.equalsIgnoreCase("Roommate")) {
                    mGuest.setType(Common.SmartHomeLockGuestType.Roommate);
                }
            }
        } else if (localName.equalsIgnoreCase("Access")) {
            if (mGuest != null) {
                // Boolean.parseBoolean yields true only for "true" in any case. Any other text,
                // including empty, means no access.
                mGuest.setHasAccess(Boolean.parseBoolean(mCurrentValue));
            }
        } else if (localName.equalsIgnoreCase("PhoneNumber")) {
            if (mGuest != null) {
                mGuest.setPhone(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Email")) {
            if (mGuest != null) {
                mGuest.setEmail(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("dtAccessStart")) {
            if (mGuest != null) {
                // Guest start and end dates use a month/day/year pattern with 24-hour time.
                mGuest.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy HH:mm:ss", null));
            }
        } else if (localName.equalsIgnoreCase("dtAccessEnd")) {
            if (mGuest != null) {
                mGuest.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy HH:mm:ss", null));
            }
        } else if (localName.equalsIgnoreCase("IoTUserID")) {
            if (mGuest != null) {
                mGuest.setUserId(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Action")) {
            if (mGuest != null) {
                mGuest.setAction(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Status")) {
                if (mGuest != null) {
                    mGuest.setStatus(mCurrentValue);
                }
        }

        // ####### Activity Log #######

        else if (localName.equalsIgnoreCase("ActivityLog")) {
            // Activities whose sKey was Cloud are dropped here, so only entries with any other
            // method reach the list.
            if (mActivity != null && mActivity.getMethod() != Common.SmartHomeLockActivityMethod.Cloud) {
                mActivities.add(mActivity);
            }
            mActivity = null;
        } else if (localName.equalsIgnoreCase("sFieldState")) {
            if (mActivity != null) {
                mActivity.setState(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("PersonName")) {
            if (mActivity != null) {
                mActivity.setPerson(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("sKey")) {
            if (mActivity != null) {
                // Any other sKey value leaves the method unchanged.
                if (mCurrentValue.equalsIgnoreCase("Cloud")) {
                    mActivity.setMethod(Common.SmartHomeLockActivityMethod.Cloud);
                } else if (mCurrentValue.equalsIgnoreCase("Manual")) {
                    mActivity.setMethod(Common.SmartHomeLockActivityMethod.Manual);
                } else if (mCurrentValue.equalsIgnoreCase("Keypad")) {
                    mActivity.setMethod(Common.SmartHomeLockActivityMethod.Keypad);
                }
            }
        } else if (localName.equalsIgnoreCase("sTime")) {
            if (mActivity != null) {
                mActivity.setTime(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy HH:mm:ss", null));
            }
        }

        // ####### Notification Log #######

        else if (localName.equalsIgnoreCase("NotificationLog")) {
            if (mNotification != null) {
                mNotifications.add(mNotification);
            }

            mNotification = null;
        } else if (localName.equalsIgnoreCase("SentDate")) {
            if (mNotification != null) {
                mNotification.setSendDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy HH:mm:ss", null));
            }
        } else if (localName.equalsIgnoreCase("IoTAccessType")) {
            if (mNotification != null) {
                int type;
                try {
                    // A missing or non-numeric code falls back to 0, which maps to Unknown, while
                    // codes below 0 or above 19 leave the type unchanged. For example "3" becomes
                    // RegeneratePin.
                    type = Integer.parseInt(mCurrentValue);
                } catch (Exception e) {
                    type = 0;
                }
                if (type == 0) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.Unknown);
                else if (type == 1) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.GrantAccess);
                else if (type == 2) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.RevokeAccess);
                else if (type == 3) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.RegeneratePin);
                else if (type == 4) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.Reminder);
                else if (type == 5) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.Manage);
                else if (type == 6) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.GrantIntimationToTenant);
                else if (type == 7) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.RevokeIntimationToTenant);
                else if (type == 8) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.ResendPin);
                else if (type == 9) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.UpdateUser);
                else if (type == 10) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.AddNewUser);
                else if (type == 11) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.AddKeyholder);
                else if (type == 12) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.UpdateKeyholder);
                else if (type == 13) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.AddReservations);
                else if (type == 14) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.DeleteReservations);
                else if (type == 15) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.RescheduleReservation);
                else if (type == 16) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.ResetKeyholderPin);
                else if (type == 17) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.ResendKeyholderPin);
                else if (type == 18) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.RefreshStatus);
                else if (type == 19) mNotification.setNotificationType(Common.SmartHomeLockNotificationType.GenerateLockboxPin);
            }
        } else if (localName.equalsIgnoreCase("PersonType")) {
            if (mNotification != null) {
                mNotification.setPersonType(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("StartDate")) {
            if (mNotification != null) {
                // Notification access dates use a year-first pattern with a literal T and a zone
                // offset, unlike the other dates in this reply.
                mNotification.setAccessStartDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd'T'HH:mm:ssZ", null));
            }
        } else if (localName.equalsIgnoreCase("EndDate")) {
            if (mNotification != null) {
                mNotification.setAccessEndDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd'T'HH:mm:ssZ", null));
            }
        } else if (localName.equalsIgnoreCase("AgentName")) {
            if (mNotification != null) {
                mNotification.setAgentCode(mCurrentValue);
            }
        }
    }

    public void getLockLog(Activity activity, SmartHomeLock lock) throws Exception {
        // All parse state is reset first, so a reused instance neither mixes in records from an
        // earlier lock nor carries over an unfinished record.
        mGuest = null;
        mActivity = null;
        mNotification = null;
        mGuests.clear();
        mActivities.clear();
        mNotifications.clear();

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("DeviceId", lock.getLockId()));
        nameValuePairs.add(new NameValuePair("requestType", "GetSmartLockLog"));

        String result = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        // An empty reply skips parsing, leaving all three lists empty.
        if (result.length() > 0) {
            SAXParserFactory sp = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser pass localName, which both handler methods
            // compare against.
            sp.setNamespaceAware(true);
            SAXParser parser = sp.newSAXParser();
            // This object is the handler, so startElement and endElement above fill the lists
            // during this call.
            parser.parse(new InputSource(new StringReader(result)), this);
        }
    }
}
