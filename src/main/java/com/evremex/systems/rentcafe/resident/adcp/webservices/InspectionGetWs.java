/*
 * Downloads a submitted move-in or move-out inspection and rebuilds it as a tree of forms, headers
 * and details. During parsing, each DetailInfo element becomes a flat InspectionObject tagged with
 * the most recently read form id, and a form with that id is created or refreshed in
 * mInspectionForms. When InspectionInfo closes, objects with parent id 0 become headers and all
 * others become details. Details are then attached to their header, headers to their form, and the
 * first form, carrying the signature image, is stored for getInspectionForm. Call
 * getSubmittedInspection first, because it resets the per-request lists.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionHeader;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionObject;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InspectionGetWs extends WebServiceUtil {

  /**
   * Read from the SignatureImage element and copied onto the returned form. It is reset to empty
   * for each request.
   */
  private String mSignatureImage;

  private InspectionForm mForm;

  private final ArrayList<InspectionForm> mInspectionForms = new ArrayList<InspectionForm>();

  /**
   * Flat list of every parsed DetailInfo in document order. It is split into headers and details
   * only when InspectionInfo ends.
   */
  private final ArrayList<InspectionObject> mInspectionObjects = new ArrayList<InspectionObject>();

  private InspectionObject mObject;

  /**
   * Form-level values, from this field through mObjectPointer, are read from their own elements
   * and stay in effect for every following DetailInfo until replaced. getSubmittedInspection does
   * not reset them.
   */
  private long mFormId = 0;

  private String mFormTitle = "";

  private Calendar mDateSubmitted = null;

  private long mObjectType = 0;

  private long mObjectPointer = 0;

  public InspectionForm getInspectionForm() {
    return mForm;
  }

  @Override
  public void startElement(final String uri, final String localName, final String name, final Attributes attributes) throws SAXException {
    
    super.startElement(uri, localName, name, attributes);

    if (localName.equalsIgnoreCase("InspectionInfo")) {
      mInspectionForms.clear();
    }
    else if (localName.equalsIgnoreCase("DetailInfo")) {
      mObject = new InspectionObject();
    }
  }

  @Override
  public void endElement(final String uri, final String localName, final String name) throws SAXException {
    
    super.endElement(uri, localName, name);

    if (localName.equalsIgnoreCase("InspectionInfo")) {
      
      final ArrayList<InspectionHeader> headers = new ArrayList<InspectionHeader>();
      final ArrayList<InspectionDetail> details = new ArrayList<InspectionDetail>();

      // Split headers and details
      for (final InspectionObject object : mInspectionObjects) {
        // Parent id 0 marks a header. For example, objects (hmy 5, parent 0) and (hmy 9, parent 5)
        // become header 5 holding detail 9.
        if (object.getParentId() == 0) { // Header
          final InspectionHeader header = new InspectionHeader();
          header.setHeaderId(object.getHmy());
          header.setHeaderTitle(object.getTitle());
          header.setHeaderDescription(object.getDescription());
          header.setFormId(object.getFormId());
          header.setOrder(object.getOrder());
          header.getDetails().clear();
          headers.add(header);
        }
        else { // Detail
          final InspectionDetail detail = new InspectionDetail();
          detail.setDetailId(object.getHmy());
          detail.setDetailTitle(object.getTitle());
          detail.setDetailDescription(object.getDescription());
          detail.setParentId(object.getParentId());
          detail.setOrder(object.getOrder());
          detail.setValue(object.getValue());
          detail.setNote(object.getNote());
          detail.setType(object.getType());
          detail.getPhotoIds().clear();
          detail.getPhotoIds().addAll(object.getPhotoIds());
          details.add(detail);
        }
      }
      
      // Assign details to header
      for (final InspectionDetail detail : details) {
        // Each detail goes under the first header whose id equals its parent id. A detail whose
        // parent has no matching header is dropped.
        for (final InspectionHeader header : headers) {
          if (detail.getParentId() == header.getHeaderId()) {
            header.getDetails().add(detail);
            break;
          }
        }
      }

      // Assign headers to forms
      for (final InspectionHeader header : headers) {
        // Likewise, a header with no form of the same id is dropped.
        for (final InspectionForm form : mInspectionForms) {
          if (header.getFormId() == form.getFormId()) {
            form.getHeaders().add(header);
            break;
          }
        }
      }
      
      // Return the first form
      mForm = (mInspectionForms == null || mInspectionForms.size() <= 0) ? null : mInspectionForms.get(0);
      // mForm is the first form in list order. A form seen again is moved to the end, so details
      // for forms A, B, A leave the list as [B, A] and B is returned. Only that form receives the
      // signature image.
      if (mForm != null) mForm.setSignatureImage(mSignatureImage);
    }
    else if (localName.equalsIgnoreCase("DetailInfo")) {

      // Looks up the form with the current mFormId. If it exists, it is removed and re-added at
      // the end; otherwise a new form is appended. Either way each form id appears at most once,
      // and its title, date and object fields are overwritten with the latest values.
      int indexToReplace = -1;
      InspectionForm inspectionForm = null;

      for (int i = 0; i < mInspectionForms.size(); i++) {
        // Reuse the form if it already exists
        if (mInspectionForms.get(i).getFormId() == mFormId) {
          inspectionForm = mInspectionForms.get(i);
          indexToReplace = i;
          break;
        }
      }

      if (inspectionForm == null) inspectionForm = new InspectionForm();
      inspectionForm.setFormId(mFormId);
      inspectionForm.setFormTitle(mFormTitle);
      inspectionForm.setDateSubmitted(mDateSubmitted);
      inspectionForm.setObjectType(mObjectType);
      inspectionForm.setObjectPointer(mObjectPointer);
      
      // Replace form
      if (indexToReplace >= 0 && indexToReplace < mInspectionForms.size()) {
        mInspectionForms.remove(indexToReplace);
      }
      
      // Add form
      mInspectionForms.add(inspectionForm);

      // The object takes the form id that is current at its closing tag, replacing any id set
      // earlier by HeaderHmy.
      mObject.setFormId(mFormId);
      mInspectionObjects.add(mObject);
      mObject = null;
    }
    else if (localName.equalsIgnoreCase("ImageList")) {
      try {
        // Photo ids are separated by ^, so "12^34" adds "12" and "34". Errors are printed and
        // ignored.
        if (mObject != null) mObject.getPhotoIds().addAll(Arrays.asList(mCurrentValue.split("\\^")));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    else if (localName.equalsIgnoreCase("HeaderTitle")) {
      mFormTitle = mCurrentValue;
    }
    else if (localName.equalsIgnoreCase("HeaderHmy")) {
      // Unlike ImageList, this parse and the numeric parses below have no try, so non-numeric text
      // throws NumberFormatException out of the parse and out of getSubmittedInspection.
      mFormId = Long.parseLong(mCurrentValue);
      if (mObject != null) {
        mObject.setFormId(mFormId);
      }
    }
    else if (localName.equalsIgnoreCase("ParentId")) {
      if (mObject != null) mObject.setParentId(Long.parseLong(mCurrentValue));
    }
    else if (localName.equalsIgnoreCase("DetailTitle")) {
      if (mObject != null) mObject.setTitle(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("DetailDesc")) {
      if (mObject != null) mObject.setDescription(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("DetailType")) {
      if (mObject != null) {
        int type = Integer.parseInt(mCurrentValue);
        // Any code other than 1, 2 or 3 leaves the object's type unchanged.
        if (type == 1) mObject.setType(Common.InspectionInputType.YesNo);
        else if (type == 2) mObject.setType(Common.InspectionInputType.PassFail);
        else if (type == 3) mObject.setType(Common.InspectionInputType.Header);
      }
    }
    else if (localName.equalsIgnoreCase("DateSubmitted")) {
      mDateSubmitted = Formatter.fromStringToCalendar(mCurrentValue, "M/d/yyyy h:m:s a", null);
    }
    else if (localName.equalsIgnoreCase("Value")) {
      if (mObject != null) mObject.setValue(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("sNotes")) {
      if (mObject != null) mObject.setNote(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("iOrder")) {
      if (mObject != null) mObject.setOrder(Integer.parseInt(mCurrentValue));
    }
    else if (localName.equalsIgnoreCase("DetailTemplate")) {
      // DetailTemplate supplies the object's id. Headers use it as their header id, and details
      // are matched to headers through their parent id.
      if (mObject != null) mObject.setHmy(Long.parseLong(mCurrentValue));
    }
    else if (localName.equalsIgnoreCase("iObjectType")) {
      mObjectType = Long.parseLong(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("hObjectPointer")) {
      mObjectPointer = Long.parseLong(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("SignatureImage")) {
      mSignatureImage = mCurrentValue;
    }
  }

  /**
   * Resets the lists, the signature and the result, so a reply with no forms leaves
   * getInspectionForm returning null. MoveIn is sent as inspectionType 0 and every other type as
   * 1.
   */
  public void getSubmittedInspection(final Activity pActivity, final Common.InspectionType pType) throws Exception {

    mInspectionForms.clear();
    mInspectionObjects.clear();
    mSignatureImage = "";
    mForm = null;

    List<NameValuePair> nameValuePairs = new ArrayList<WebServiceUtil.NameValuePair>();
    nameValuePairs.add(new NameValuePair("requestType", "GetPastInspections"));
    nameValuePairs.add(new NameValuePair("inspectionType", (pType == Common.InspectionType.MoveIn ? "0" : "1")));
    nameValuePairs = WebServiceUtil.setUsernamePassword(pActivity, nameValuePairs);
    
    final String xmlString = httpPost(pActivity, nameValuePairs);
    
    if (xmlString.length() > 0) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      SAXParser parser = factory.newSAXParser();      
      parser.parse(new InputSource(new StringReader(xmlString)), this);
    }
  }  
}
