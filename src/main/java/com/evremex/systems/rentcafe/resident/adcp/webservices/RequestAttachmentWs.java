/*
 * Fetches a work order's attachments: its photos, its voice recording count, or one recording by
 * id. getAttachment picks the request type, posts the pairs after
 * WebServiceUtil.setUsernamePassword has processed them, and parses the reply with this object as
 * the SAX handler. endElement builds Photo and RequestRecording objects into lists that this class
 * never clears, so repeated calls on one instance add to earlier results. A photo from a WOImage
 * element is held in mPhoto until a later ShowOnPortal element decides whether it is kept.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.Photo;
import com.evremex.systems.rentcafe.resident.adcp.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestAttachmentWs extends WebServiceUtil {

    public enum RequestAttachmentRequestType {PHOTOS, RECORDING_COUNT, RECORDING_BY_ID}

    /**
     * Sent only for RECORDING_BY_ID. Call setRecordingId before getAttachment for that type,
     * otherwise 0 is sent.
     */
    private long mWorkOrderRecordingId = 0;
    /**
     * Holds a photo from a WOImage element while it waits for its ShowOnPortal element. It is
     * reset to null after each WOImageURL, WOVoice or ShowOnPortal element.
     */
    private Photo mPhoto = null;
    private final ArrayList<Photo> mPhotos = new ArrayList<>();
    private final ArrayList<RequestRecording> mRecordings = new ArrayList<>();
    private int mWorkOrderRecordingCount = 0;

    public RequestAttachmentWs() {
    }

    public void setRecordingId(final long workOrderRecordingId) {
        mWorkOrderRecordingId = workOrderRecordingId;
    }

    public ArrayList<Photo> getPhotos() {
        return mPhotos;
    }

    public ArrayList<RequestRecording> getRecordings() {
        return mRecordings;
    }

    public int getRecordingCount() {
        return mWorkOrderRecordingCount;
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("VoiceCount")) {
            try {
                // A missing or non-numeric VoiceCount gives 0 instead of failing the parse.
                mWorkOrderRecordingCount = Integer.parseInt(mCurrentValue);
            } catch (NumberFormatException e) {
                mWorkOrderRecordingCount = 0;
            }
        } else if (localName.equalsIgnoreCase("WOImage")) {
            // Empty image data creates no photo, so a following ShowOnPortal has nothing to add.
            if (mCurrentValue != null && mCurrentValue.length() > 0) {
                mPhoto = new Photo();
                mPhoto.setIsNew(false);
                mPhoto.setEncodedPhotoString(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("WOImageURL")) {
            if (mCurrentValue != null && mCurrentValue.length() > 0) {
                String photoUrl = "";
                try {
                    // The URL is URL-decoded as UTF-8 and then passed through Common.fromHtml. If
                    // that fails, photoUrl stays empty but the photo is still added.
                    photoUrl = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // URL photos skip the ShowOnPortal check and go into the list at once.
                mPhoto = new Photo();
                mPhoto.setIsNew(false);
                mPhoto.setEncodedPhotoString("");
                mPhoto.setPhotoUrl(photoUrl);
                mPhotos.add(mPhoto);
                mPhoto = null;
            }
        } else if (localName.equalsIgnoreCase("WOVoice")) {
            // Dropping the held photo here means a WOImage followed by a WOVoice, with no
            // ShowOnPortal in between, is discarded.
            mPhoto = null;

            final RequestRecording requestRecording = new RequestRecording();
            requestRecording.setIsNew(false);
            requestRecording.setEncodedRecordingString(mCurrentValue);
            mRecordings.add(requestRecording);
        } else if (localName.equalsIgnoreCase("ShowOnPortal")) {
            boolean showOnPortalBoolean = false;
            int showOnPortalInteger = 0;
            // Both forms are accepted. "true" sets the boolean, then parseInt throws and is
            // caught, so the boolean stays true. "1" leaves the boolean false but gives 1. Text
            // such as "false" or "0" leaves the held photo out.
            try {
                showOnPortalBoolean = Boolean.parseBoolean(mCurrentValue);
                showOnPortalInteger = Integer.parseInt(mCurrentValue);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (showOnPortalBoolean || showOnPortalInteger != 0) {
                if (mPhoto != null) {
                    mPhotos.add(mPhoto);
                }
            }
            // The held photo is cleared whether or not it was kept.
            mPhoto = null;
        }
	}

    public void getAttachment(final Activity activity, final String workOrderCode,
                              final RequestAttachmentRequestType requestAttachmentRequestType) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        String requestType = "";
        switch (requestAttachmentRequestType) {
            case PHOTOS:
                requestType = "GetWOImages";
                break;
            case RECORDING_COUNT:
                requestType = "GetWOVoiceCount";
                break;
            case RECORDING_BY_ID:
                // The voice id pair goes into the list ahead of requestType and WOId, and only for
                // this type.
                nameValuePairs.add(new NameValuePair("WOVoiceId", Long.toString(mWorkOrderRecordingId)));
                requestType = "GetWOVoiceById";
                break;
        }

        nameValuePairs.add(new NameValuePair("requestType", requestType));
        nameValuePairs.add(new NameValuePair("WOId", workOrderCode));

        // Unlike the registration services, no server location is passed here, and the pairs go
        // through setUsernamePassword before the post.
        String xmlString = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, nameValuePairs));
        // An empty reply skips parsing and leaves the lists and count unchanged.
        if(xmlString.length() > 0) {
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            // Namespace awareness fills localName for endElement, and external general and
            // parameter entities are turned off.
            saxFactory.setNamespaceAware(true);
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = saxFactory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(xmlString));
            parser.parse(inputSource, this);
        }
    }
}
