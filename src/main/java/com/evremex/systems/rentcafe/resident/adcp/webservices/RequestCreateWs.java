/*
 * Builds the form parameters for creating either a maintenance work order or a leasing-office
 * request from a Request, posts them, and parses the XML reply with this object as its own SAX
 * handler. createRequest adds each optional field only when it has content, then appends
 * credentials through setUsernamePassword and sends everything with httpPost. A non-empty reply is
 * parsed so that endElement can copy the text of an Id element into mCode, which getCode returns
 * afterwards. Call createRequest before getCode; until then getCode yields the empty string, and
 * if several Id elements appear the last one wins.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.Photo;
import com.evremex.systems.rentcafe.resident.adcp.classes.Request;
import com.evremex.systems.rentcafe.resident.adcp.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.adcp.classes.RequestUserDefinedField;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestCreateWs extends WebServiceUtil {

    /**
     * Holds the Id from the most recently parsed reply; it is not reset at the start of
     * createRequest, so an empty reply leaves the previous value in place.
     */
    private String mCode = "";

    public String getCode() {
        return mCode;
    }

    @Override
    public void endElement(String nsURI, String strName, String strQName) throws SAXException {
        super.endElement(nsURI, strName, strQName);

        // The match ignores case, so "ID" or "id" also sets mCode.
        if (strName.equalsIgnoreCase("Id"))
        {
            mCode = mCurrentValue;
        }
    }


    public void createRequest(Activity targetActivity, Request request, Common.RequestType requestType) throws Exception
    {
        List<NameValuePair> paramsPairs = new ArrayList<NameValuePair>();

        // Every request type other than Maintenance falls back to the leasing-office request.
        String requestTypeValue = "CreateLeasingOfficeRequest";
        if (requestType == Common.RequestType.Maintenance)
        {
            requestTypeValue = "CreateWorkOrder";
        }

        paramsPairs.add(new NameValuePair("requestType", requestTypeValue));

        // Both the object and its id must be present; a property or unit with an empty id is left
        // out of the post.
        if (request.getProperty() != null && request.getPropertyId() != null && request.getPropertyId().length() > 0)
        {
            paramsPairs.add(new NameValuePair("PropertyId", request.getPropertyId()));
        }
        if (request.getUnit() != null && request.getUnitId() != null && request.getUnitId().length() > 0)
        {
            paramsPairs.add(new NameValuePair("UnitId", request.getUnitId()));
        }

        if (request.getOccupantId() != null && request.getOccupantId().length() > 0)
        {
            paramsPairs.add(new NameValuePair("OccupantId", request.getOccupantId()));
        }

        // These getters are dereferenced without a null check, so Request must return non-null
        // strings here; empty strings are simply not sent.
        if (request.getStatus().length() > 0) {
            paramsPairs.add(new NameValuePair("STATUS", request.getStatus()));
        }


        if (request.getPriority().length() > 0) {
            paramsPairs.add(new NameValuePair("PRIORITY", request.getPriority()));
        }

        if (request.getCategory().length() > 0) {
            paramsPairs.add(new NameValuePair("CATEGORY", request.getCategory()));
        }


        if (request.getSubcategory().length() > 0) {
            paramsPairs.add(new NameValuePair("SUBCAT", request.getSubcategory()));
        }

        if (request.getAccessNotes().length() > 0) {
            paramsPairs.add(new NameValuePair("ACCESSNOTES", request.getAccessNotes()));
        }


        if (request.getFullDescription().length() > 0) {
            String mFullDesc = request.getFullDescription();
            if (mFullDesc != null) {
                mFullDesc = mFullDesc.trim();
                // Trimming comes first and the angle brackets are stripped after it, so "
                // <b>Leak</b> " becomes "bLeak/b".
                mFullDesc = mFullDesc.replaceAll("<", "");
                mFullDesc = mFullDesc.replaceAll(">", "");
            }
            String mBriefDesc = "";
            // BRIEFDESC is capped at 32 characters, so a 40-character description sends only its
            // first 32, while FULLDESC carries the whole cleaned text.
            if (mFullDesc.length() > 32)
                mBriefDesc = mFullDesc.substring(0, 32);
            else
                mBriefDesc = mFullDesc;

            // When a location list is present, the brief description carries the location instead
            boolean hasLocationList = false;
            if (request.getLocations() != null)
                for (String str : request.getLocations())
                    if (str != null && str.trim().length() > 0) {
                        hasLocationList = true;
                        break;
                    }
            // Any single non-blank entry in the location list is enough to switch the brief
            // description to the location; a null location is first set to "" so the length check
            // cannot fail.
            if (hasLocationList) {
                if (request.getLocation() == null)
                    request.setLocation("");
                mBriefDesc = request.getLocation();
                if (mBriefDesc.length() > 32)
                    mBriefDesc = mBriefDesc.substring(0, 32);
            }

            paramsPairs.add(new NameValuePair("BRIEFDESC", mBriefDesc));
            paramsPairs.add(new NameValuePair("FULLDESC", mFullDesc));
        }

        // Both flags are always sent, as "1" or "0".
        paramsPairs.add(new NameValuePair("OKTOENTER", request.isOkToEnter() ? "1" : "0"));
        paramsPairs.add(new NameValuePair("HasPet", request.hasPet() ? "1" : "0"));

        if (request.getPhotos().size() > 0) {
            // The count covers every photo, but only new photos get a key, and each key is
            // numbered by its position in the full list; with three photos of which only the third
            // is new, WOImageNum is 3 and only WOImage_2 is sent.
            paramsPairs.add(new NameValuePair("WOImageNum", Integer.toString(request.getPhotos().size())));
            for (int i = 0; i < request.getPhotos().size(); i++) {
                Photo photo = request.getPhotos().get(i);
                if (photo.isNew())
                    paramsPairs.add(new NameValuePair("WOImage_" + i, photo.getEncodedPhotoString()));
            }
        }

        if (request.getRecordings().size() > 0)
        {
            // Recordings follow the same rule as photos: the total count is sent, keys use the
            // list position, and only new recordings are included.
            paramsPairs.add(new NameValuePair("WOVoiceNum", Integer.toString(request.getRecordings().size())));
            for (int i = 0; i < request.getRecordings().size(); i++)
            {
                RequestRecording recording = request.getRecordings().get(i);
                if (recording.isNew()) {
                    paramsPairs.add(new NameValuePair("WOVoice_" + i, recording.getEncodedRecordingString()));
                }
            }
        }

        // User defined fields
        if (request.getUserDefinedFields() != null && request.getUserDefinedFields().size() > 0)
        {
            // Every field is sent, with a null id or value becoming an empty string; Locale.US
            // keeps the digits in the key names ASCII.
            paramsPairs.add(new NameValuePair("WOUdfCount", Integer.toString(request.getUserDefinedFields().size())));
            for (int i = 0; i < request.getUserDefinedFields().size(); i++)
            {
                RequestUserDefinedField udf = request.getUserDefinedFields().get(i);
                paramsPairs.add(new NameValuePair(String.format(Locale.US, "WOUdfId%d", i), udf.getFieldId() != null ? udf.getFieldId() : ""));
                paramsPairs.add(new NameValuePair(String.format(Locale.US, "WOUdfValue%d", i), udf.getFieldValue() != null ? udf.getFieldValue() : ""));
            }
        }

        // Credentials are added only after all request fields are in place, just before posting.
        paramsPairs = WebServiceUtil.setUsernamePassword(targetActivity, paramsPairs);
        String result = httpPost(targetActivity, paramsPairs);

        if (result.length() > 0) {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            saxPF.setNamespaceAware(true);
            // Turning this feature off stops the parser from resolving external general entities
            // in the reply.
            saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
            SAXParser saxP = saxPF.newSAXParser();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(result));
            // Passing this object as the handler is what routes each closing tag to endElement
            // above and so fills mCode.
            saxP.parse(is, this);
        }
    }
}
