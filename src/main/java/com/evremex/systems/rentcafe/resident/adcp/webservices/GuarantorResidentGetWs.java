/*
 * Posts a GetGuarantorResidents request with the credentials added by
 * WebServiceUtil.setUsernamePassword, then streams the XML reply through this class, which acts as
 * the SAX handler. A GuarantorResident start tag creates a fresh object in mResident, and each
 * recognised child end tag copies mCurrentValue into one of that object's fields. The closing
 * GuarantorResident tag appends the object to mResidents and clears mResident. Callers run
 * getGuarantorResidents and then read the results through getResidents, which returns the same
 * list the parser fills.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GuarantorResidentGetWs extends WebServiceUtil {
  
  /**
   * Resident being filled by the current GuarantorResident element. It is null between elements,
   * so field tags outside a resident are ignored. Fields read before the first GuarantorResident
   * start tag land on this initial instance, which that start tag then replaces.
   */
  private GuarantorResident mResident = new GuarantorResident();

  /**
   * Results of the last parse. getResidents returns this list itself, not a copy, so callers see
   * any later clear or addition.
   */
  private final ArrayList<GuarantorResident> mResidents = new ArrayList<GuarantorResident>();

  public ArrayList<GuarantorResident> getResidents() {
    return mResidents;
  }

  /**
   * Only element boundaries are tracked here. A GuarantorResidents wrapper empties earlier
   * results, and each GuarantorResident opens a new object so fields from the previous resident
   * cannot carry into the next one.
   */
  @Override
  public void startElement(final String uri, final String localName, final String name, final Attributes attributes) throws SAXException {

    if (localName.equalsIgnoreCase("GuarantorResidents")) {
      mResidents.clear();
    }
    else if (localName.equalsIgnoreCase(("GuarantorResident"))) {
      mResident = new GuarantorResident();
    }  
  }

  @Override
  public void endElement(final String uri, final String localName, final String name) throws SAXException {  
    
    // The base handler runs before the branches below, and every branch reads the inherited
    // mCurrentValue.
    super.endElement(uri, localName, name);

    // Closing a resident adds it exactly once. Setting mResident to null turns any stray field
    // tags into no-ops until the next start tag.
    if (localName.equalsIgnoreCase("GuarantorResident")) {
      if (mResident != null) mResidents.add(mResident);
      mResident = null;
    }
    else if (localName.equalsIgnoreCase("FirstName")) {
      if (mResident != null) mResident.setFirstName(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("LastName")) {
      if (mResident != null) mResident.setLastName(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("Email")) {
      if (mResident != null) mResident.setEmail(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("Phone")) {
      if (mResident != null) mResident.setPhone(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("Address")) {
      if (mResident != null) mResident.setAddress(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("City")) {
      if (mResident != null) mResident.setCity(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("State")) {
      if (mResident != null) mResident.setState(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("hExtHmyPerson")) {
      // Numeric ids fall back to 0 when the text is not a whole number, for example "abc" or
      // "12.5" both store 0L, so one bad value does not abort the whole parse. The same pattern
      // repeats for the other id fields below.
      if (mResident != null) {
        try {
          mResident.setExtHmyPerson(Long.parseLong(mCurrentValue));
        } catch (Exception ex) {
          mResident.setExtHmyPerson(0L);
        }
      }
    }
    else if (localName.equalsIgnoreCase("TenantId")) {
      if (mResident != null) {
        try {
          mResident.setTenantId(Long.parseLong(mCurrentValue));
        } catch (Exception ex) {
          mResident.setTenantId(0L);
        }
      }
    }
    else if (localName.equalsIgnoreCase("PropertyId")) {
      if (mResident != null) {
        try {
          mResident.setPropertyId(Long.parseLong(mCurrentValue));
        } catch (Exception ex) {
          mResident.setPropertyId(0L);
        }
      }
    }
    else if (localName.equalsIgnoreCase("UnitId")) {
      if (mResident != null) {
        try {
          mResident.setUnitId(Long.parseLong(mCurrentValue));
        } catch (Exception ex) {
          mResident.setUnitId(0L);
        }
      }
    }
    else if (localName.equalsIgnoreCase("UnitCode")) {
      if (mResident != null) mResident.setUnitCode(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("RoomId")) {
      if (mResident != null) {
        try {
          mResident.setRoomId(Long.parseLong(mCurrentValue));
        } catch (Exception ex) {
          mResident.setRoomId(0L);
        }
      }      
    }
    else if(localName.equalsIgnoreCase("RoomCode")) {
      if (mResident != null) mResident.setRoomCode(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("BedId")) {
      if (mResident != null) {
        try {
          mResident.setBedId(Long.parseLong(mCurrentValue));
        } catch (Exception ex) {
          mResident.setBedId(0L);
        }
      }
    }
    else if (localName.equalsIgnoreCase("BedCode")) {
      if (mResident != null) mResident.setBedCode(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("ResId")) {
      if (mResident != null) {
        try {
          mResident.setResId(Long.parseLong(mCurrentValue));
        } catch (Exception ex) {
          mResident.setResId(0L);
        }
      }
    }
    else if (localName.equalsIgnoreCase("ResCode")) {
      if (mResident != null) mResident.setResCode(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("PrimaryResId")) {
      if (mResident != null) {
        try {
          mResident.setPrimaryResId(Long.parseLong(mCurrentValue));
        } catch (Exception ex) {
          mResident.setPrimaryResId(0L);
        }
      }
    }
    else if (localName.equalsIgnoreCase("PrimaryResCode")) {
      if (mResident != null) mResident.setPrimaryResCode(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("IsPrimaryRes")) {
      // Flags go through Formatter.fromStringToBoolean, which decides which strings count as true.
      if (mResident != null) mResident.setPrimaryResident(Formatter.fromStringToBoolean(mCurrentValue));
    }
    else if (localName.equalsIgnoreCase("IsLessee")) {
      if (mResident != null) mResident.setLessee(Formatter.fromStringToBoolean(mCurrentValue));
    }
    else if (localName.equalsIgnoreCase("LeaseFr")) {
      if (mResident != null) mResident.setLeaseFromDate(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("LeaseTo")) {
      if (mResident != null) mResident.setLeaseToDate(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("DueDay")) {
      if (mResident != null) {
        try {
          // Non-digits are stripped first, so "15th" becomes "15" and stores 15. This overwrites
          // the inherited mCurrentValue. If no digits remain, or the number is beyond int range,
          // parseInt throws, the trace is printed, and the due day keeps its previous value.
          mCurrentValue = mCurrentValue.replaceAll("[^0-9]", "");
          mResident.setDueDay(Integer.parseInt(mCurrentValue));
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    else if (localName.equalsIgnoreCase("MoveInDate")) {
      // Move dates use the pattern M/d/y with a null third argument; how unparseable text is
      // handled is decided by fromStringToCalendar.
      if (mResident != null) mResident.setMoveInDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
    }
    else if (localName.equalsIgnoreCase("MoveOutDate")) {
      if (mResident != null) mResident.setMoveOutDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
    }
    else if (localName.equalsIgnoreCase("PMUserExId")) {
      if (mResident != null) {
        try {
          mResident.setPmUserExId(Long.parseLong(mCurrentValue));
        } catch (Exception ex) {
          mResident.setPmUserExId(0L);
        }
      }
    }
    else if (localName.equalsIgnoreCase("PMUserExResXRefID")) {
      if (mResident != null) {
        try {
          mResident.setPmUserExResXRefId(Long.parseLong(mCurrentValue));
        } catch (Exception ex) {
          mResident.setPmUserExResXRefId(0L);
        }
      }
    }
    else if (localName.equalsIgnoreCase("sTenantStatus")) {
      if (mResident != null) mResident.setTenantStatus(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("Status")) {
      if (mResident != null) mResident.setStatus(mCurrentValue);
    }
  }   

  /**
   * Old results are cleared before posting, so an empty reply leaves an empty list instead of
   * stale residents. Exceptions from the request and the parser propagate to the caller.
   */
  public void getGuarantorResidents(final Activity pActivity) throws Exception {
    
    mResidents.clear();

    List<NameValuePair> nameValuePairs = new ArrayList<WebServiceUtil.NameValuePair>();
    
    nameValuePairs.add(new NameValuePair("requestType", "GetGuarantorResidents"));

    nameValuePairs = WebServiceUtil.setUsernamePassword(pActivity, nameValuePairs);
    
    final String xmlString = httpPost(pActivity, nameValuePairs);
    
    // An empty reply skips parsing entirely. Namespace awareness makes the parser fill localName,
    // which every handler branch compares against.
    if (xmlString.length() > 0) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      SAXParser parser = factory.newSAXParser();     
      parser.parse(new InputSource(new StringReader(xmlString)), this);
    }
  }  
}
