/*
 * Loads the custom pages configured for the resident and keeps the usable ones.
 * getCustomPages(Activity) clears the list, posts a GetCustomPages request with the stored
 * credentials and parses the XML reply with this object as the SAX handler. Each CustomPage
 * element creates a page, and its child elements fill the caption, URL-decoded data and link,
 * deep-link flag and hmy. The page is added when its element closes, but only if it has content.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CustomPagesWs extends WebServiceUtil {
    private CustomPage mCustomPage;
    private final ArrayList<CustomPage> mCustomPages = new ArrayList<>();

    public ArrayList<CustomPage> getCustomPages() {
        return mCustomPages;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Start tags are matched case-sensitively here, while end tags below are matched ignoring
        // case.
        if (localName.equals("CustomPages")) {
            mCustomPages.clear();
        } else if (localName.equals("CustomPage")) {
            mCustomPage = new CustomPage();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("CustomPage")) { // Add the page only if it has a caption and data, or a url
            if (mCustomPage != null) {
                // && binds tighter than ||, so a page is kept if both caption and data are
                // non-empty, or if the url is non-empty. A page with a caption only is dropped.
                if ((mCustomPage.getCaption() != null && mCustomPage.getCaption().length() > 0) && (mCustomPage.getData() != null && mCustomPage.getData().length() > 0) || (mCustomPage.getUrl() != null && mCustomPage.getUrl().length() > 0)) {
                    mCustomPages.add(mCustomPage);
                }
            }
        } else if (localName.equalsIgnoreCase("Caption")) {
            if (mCustomPage != null) {
                mCustomPage.setCaption(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Data")) {
            // A decoding failure is logged and the data is left unset, which can make the page
            // fail the check on close.
            try {
                if (mCustomPage != null) {
                    mCustomPage.setData(URLDecoder.decode(mCurrentValue, "UTF-8"));
                }
            } catch (final Exception e) {
                Common.logException(e);
            }
        } else if (localName.equalsIgnoreCase("Url")) {
            try {
                if (mCustomPage != null) {
                    mCustomPage.setUrl(URLDecoder.decode(mCurrentValue, "UTF-8"));
                }
            } catch (final Exception e) {
                Common.logException(e);
            }
        } else if (localName.equalsIgnoreCase("IsDeepLink")) {
            if (mCustomPage != null) {
                // Only "1", in any case, sets the deep-link flag; "true" leaves it false.
                mCustomPage.setIsDeepLink(mCurrentValue.equalsIgnoreCase("1"));
            }
        } else if (localName.equalsIgnoreCase("hmy")) {
            if (mCustomPage != null) {
                // Nothing catches an error here, so text that is not a number throws
                // NumberFormatException out of the parse.
                mCustomPage.setHmy(Long.parseLong(mCurrentValue));
            }
        }
    }

    public void getCustomPages(final Activity activity) throws Exception {
        mCustomPages.clear();
        final List<NameValuePair> data = new ArrayList<>();
        data.add(new NameValuePair("requestType", "GetCustomPages"));
        final String strXml = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, data));
        if (strXml.length() > 0) {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(strXml)), this);
        }
    }
}
