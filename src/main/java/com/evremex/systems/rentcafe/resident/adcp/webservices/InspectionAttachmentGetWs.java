/*
 * Downloads one inspection attachment by id into a Photo. The image element's text becomes the
 * encoded photo string and fileName becomes the file name. getInspectionAttachment replaces the
 * held Photo with a new one marked not new, then posts with credentials and parses the reply with
 * this object as handler. getAttachmentData returns whatever Photo was filled last.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.Photo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InspectionAttachmentGetWs extends WebServiceUtil {

  private Photo mAttachmentData = new Photo();

  public Photo getAttachmentData() {
    return mAttachmentData;
  }

  @Override
  public void startElement(final String uri, final String localName, final String name, final Attributes attributes) throws SAXException {
    super.startElement(uri, localName, name, attributes);
  }

  @Override
  public void endElement(final String uri, final String localName, final String name) throws SAXException {

    super.endElement(uri, localName, name);

    // Names match ignoring case, so both "image" and "Image" are taken.
    if (localName.equalsIgnoreCase("image")) {
      mAttachmentData.setEncodedPhotoString(mCurrentValue);
    }
    else if (localName.equalsIgnoreCase("fileName")) {
      mAttachmentData.setPhotoFileName(mCurrentValue);
    }
  }

  public void getInspectionAttachment(final Activity pActivity, final long pAttachmentId) throws Exception {

    // A fresh object, not a reset, so a Photo returned by an earlier call is left untouched by
    // this parse.
    mAttachmentData = new Photo();
    mAttachmentData.setIsNew(false);

    List<NameValuePair> nameValuePairs = new ArrayList<WebServiceUtil.NameValuePair>();
    nameValuePairs.add(new NameValuePair("requestType", "GetInspectionAttachment"));
    // The id goes out as its decimal text, for example 42 becomes "42".
    nameValuePairs.add(new NameValuePair("attachmentId", Long.toString(pAttachmentId)));

    // The list is reassigned with whatever setUsernamePassword returns, and that result is what
    // gets posted.
    nameValuePairs = WebServiceUtil.setUsernamePassword(pActivity, nameValuePairs);

    final String xmlString = httpPost(pActivity, nameValuePairs);

    // On an empty reply the Photo keeps only its not-new flag, with no image or file name set.
    if (xmlString.length() > 0) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      SAXParser parser = factory.newSAXParser();
      parser.parse(new InputSource(new StringReader(xmlString)), this);
    }
  }
}
