/*
 * Uploads one inspection attachment (a move-in or move-out image or signature) and reads an
 * ImageId back from the reply. saveInspectionAttachment builds the request pairs, maps the
 * attachment type to the code the service expects, adds credentials and posts. The XML reply is
 * parsed with this object as the SAX handler, and its endElement stores ImageId into mImageId for
 * getImageId.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InspectionAttachmentSaveWs extends WebServiceUtil {  

  /**
   * A value of 0 means no id was read. It is reset at the start of each save and also used when
   * the ImageId text is not a valid long.
   */
  private long mImageId = 0;

  public long getImageId() {
    return mImageId;
  }

  @Override
  public void startElement(final String uri, final String localName, final String name, final Attributes attributes) throws SAXException {
    super.startElement(uri, localName, name, attributes);
  }

  @Override
  public void endElement(final String uri, final String localName, final String name) throws SAXException {

    super.endElement(uri, localName, name);
    
    if (localName.equalsIgnoreCase("ImageId")) {
      try {
        mImageId = Long.parseLong(mCurrentValue);
      } catch (Exception ex) {
        mImageId = 0;
      }
    }
  }
  
  public void saveInspectionAttachment(final Activity pActivity, final String pImage, final String pFileName,
      final String pFileExt, final Common.InspectionAttachmentType pAttchmentObjectType, final long pInspectionDetailId)
      throws Exception {

    mImageId = 0;

    // Each enum case maps to a fixed code string; a value without a case sends the empty string.
    // Below, a null image, file name or extension is sent as an empty string.
    String attachmentObjetType = "";

    switch (pAttchmentObjectType) {
      case MoveInImage:
        attachmentObjetType = "1337";
        break;
      case MoveInSignature:
        attachmentObjetType = "1338";
        break;
      case MoveOutImage:
        attachmentObjetType = "1339";
        break;
      case MoveOutSignature:
        attachmentObjetType = "1340";
        break;
    }

    List<NameValuePair> nameValuePairs = new ArrayList<WebServiceUtil.NameValuePair>();
    nameValuePairs.add(new NameValuePair("requestType", "UploadInspectionAttachment"));
    nameValuePairs.add(new NameValuePair("image", (pImage == null ? "" : pImage)));
    nameValuePairs.add(new NameValuePair("fileName", (pFileName == null ? "" : pFileName)));
    nameValuePairs.add(new NameValuePair("fileExt", (pFileExt == null ? "" : pFileExt)));
    nameValuePairs.add(new NameValuePair("attachmentObjectType", attachmentObjetType));
    nameValuePairs.add(new NameValuePair("inspectionDetailId", Long.toString(pInspectionDetailId)));

    nameValuePairs = WebServiceUtil.setUsernamePassword(pActivity, nameValuePairs);

    final String xmlString = httpPost(pActivity, nameValuePairs);

    if (xmlString.length() > 0) {
      // A reply containing the text Successful is never parsed, so in that case getImageId keeps
      // returning the 0 set at the start of this method.
      if (!xmlString.contains("Successful")) { // Parse only if it's not successful
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        parser.parse(new InputSource(new StringReader(xmlString)), this);
      }
    }
  }  
}
