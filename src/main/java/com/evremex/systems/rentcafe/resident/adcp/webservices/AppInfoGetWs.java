/*
 * Fetches app branding settings from a web service chosen by the device's country, and can then
 * download the referenced images to local files. getAppInfo posts a GetAppInfo request and parses
 * the XML reply with this object as the SAX handler. endElement stores the colours, image paths,
 * last-updated value and update flag. downloadImages reads the three image paths set by that
 * parse, so it fetches nothing until getAppInfo has filled them; each image is re-encoded as PNG,
 * kept in memory and written to a fixed file name.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AppInfoGetWs extends WebServiceUtil
{
    private String mPrimaryColor;
    private String mSecondaryColor;
    private String mAccentColor;
    private String mHomeImageUrl;
    private String mLoginImageUrl;
    private String mLogoImageUrl;
    private String mLastUpdated;
    /**
     * Set at the start of both getAppInfo and downloadImages, and used to look up the server URL.
     */
    private Context mContext;

    /**
     * PNG bytes produced by downloadImage, or null when no path was given or the download failed.
     */
    private byte[] mHomeImageData;
    private byte[] mLoginImageData;
    private byte[] mLogoImageData;

    /**
     * Absolute paths of the saved files, or null when the image was skipped or the write failed.
     */
    private String mHomeImageFilePath;
    private String mLoginImageFilePath;
    private String mLogoImageFilePath;

    /**
     * True only when the reply held a NeedsUpdate value of exactly 1; stays false if that element
     * never appears.
     */
    private boolean isUpdated = false;

    public boolean isUpdated() {
        return isUpdated;
    }

    public String getPrimaryColor()
    {
        return mPrimaryColor;
    }

    public String getSecondaryColor()
    {
        return mSecondaryColor;
    }

    public String getAccentColor()
    {
        return mAccentColor;
    }

    public String getHomeImageUrl()
    {
        return mHomeImageUrl;
    }

    public String getLoginImageUrl()
    {
        return mLoginImageUrl;
    }

    public String getLogoImageUrl()
    {
        return mLogoImageUrl;
    }

    public String getLastUpdated()
    {
        return mLastUpdated;
    }

    public byte[] getHomeImageData() {
        return mHomeImageData;
    }

    public byte[] getLogoImageData() {
        return mLogoImageData;
    }

    public byte[] getLoginImageData() {
        return mLoginImageData;
    }

    public String getHomeImageFilePath() {
        return mHomeImageFilePath;
    }

    public String getLogoImageFilePath() {
        return mLogoImageFilePath;
    }

    public String getLoginImageFilePath() {
        return mLoginImageFilePath;
    }

    public void endElement(final String namespaceURI,
                           final String localName,
                           final String qName)
    throws SAXException
    {
        super.endElement(namespaceURI, localName, qName);

        // Element names are compared without regard to case, and each match overwrites its field,
        // so a repeated element keeps its last value.
        if (localName.equalsIgnoreCase("NeedsUpdate"))
        {
            // A value of 1 gives true; any other integer, such as 0 or 2, gives false.
            this.isUpdated = Integer.parseInt(mCurrentValue) == 1;
        }
        else if (localName.equalsIgnoreCase("PrimaryColor"))
        {
            mPrimaryColor = mCurrentValue;
        }
        else if (localName.equalsIgnoreCase("SecondaryColor"))
        {
            mSecondaryColor = mCurrentValue;
        }
        else if (localName.equalsIgnoreCase("AccentColor"))
        {
            mAccentColor = mCurrentValue;
        }
        else if (localName.equalsIgnoreCase("HomeImageUrl"))
        {
            mHomeImageUrl = mCurrentValue;
        }
        else if (localName.equalsIgnoreCase("LoginImageUrl"))
        {
            mLoginImageUrl = mCurrentValue;
        }
        else if (localName.equalsIgnoreCase("LogoImageUrl"))
        {
            mLogoImageUrl = mCurrentValue;
        }
        else if (localName.equalsIgnoreCase("LastUpdated"))
        {
            mLastUpdated = mCurrentValue;
        }
    }

    public void getAppInfo(final Context context) throws Exception
    {
        mContext = context;

        final List<WebServiceUtil.NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "GetAppInfo"));

        // The first country in this chain that Common.isLocatedInCountry accepts wins, checked in
        // the order Australia, Canada, India, Ireland, Mexico, Netherlands, UAE, UK; when none
        // matches, the US server is used.
        Common.WebServiceServerCountry serverLocation = Common.WebServiceServerCountry.US;

        if (Common.isLocatedInCountry(Common.WebServiceServerCountry.AUSTRALIA))
        {
            serverLocation = Common.WebServiceServerCountry.AUSTRALIA;
        }
        else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.CANADA))
        {
            serverLocation = Common.WebServiceServerCountry.CANADA;
        }
        else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.INDIA))
        {
            serverLocation = Common.WebServiceServerCountry.INDIA;
        }
        else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.IRELAND))
        {
            serverLocation = Common.WebServiceServerCountry.IRELAND;
        }
        else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.MEXICO))
        {
            serverLocation = Common.WebServiceServerCountry.MEXICO;
        }
        else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.NETHERLANDS))
        {
            serverLocation = Common.WebServiceServerCountry.NETHERLANDS;
        }
        else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.UAE))
        {
            serverLocation = Common.WebServiceServerCountry.UAE;
        }
        else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.UK))
        {
            serverLocation = Common.WebServiceServerCountry.UK;
        }

        // No username or password is added to this request, and the service URL is passed to
        // httpPost explicitly.
        String serviceURL = Common.getWebServiceServerUrl(mContext, serverLocation);

        final String xmlOutput = httpPost(context, serviceURL, nameValuePairs, true);

        // An empty reply skips parsing and leaves every field at its previous value, which is null
        // on a fresh object.
        if (xmlOutput.length() > 0)
        {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);

            final SAXParser xmlParser = factory.newSAXParser();

            xmlParser.parse(new InputSource(new StringReader(xmlOutput)), AppInfoGetWs.this);
        }
    }

    public void downloadImages(Context context)
    {
        mContext = context;

        // Same country chain as in getAppInfo, so the images come from the server that supplied
        // their paths.
        Common.WebServiceServerCountry serverLocation = Common.WebServiceServerCountry.US;

        if (Common.isLocatedInCountry(Common.WebServiceServerCountry.AUSTRALIA))
        {
            serverLocation = Common.WebServiceServerCountry.AUSTRALIA;
        }
        else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.CANADA))
        {
            serverLocation = Common.WebServiceServerCountry.CANADA;
        }
        else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.INDIA))
        {
            serverLocation = Common.WebServiceServerCountry.INDIA;
        }
        else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.IRELAND))
        {
            serverLocation = Common.WebServiceServerCountry.IRELAND;
        }
        else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.MEXICO))
        {
            serverLocation = Common.WebServiceServerCountry.MEXICO;
        }
        else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.NETHERLANDS))
        {
            serverLocation = Common.WebServiceServerCountry.NETHERLANDS;
        }
        else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.UAE))
        {
            serverLocation = Common.WebServiceServerCountry.UAE;
        }
        else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.UK))
        {
            serverLocation = Common.WebServiceServerCountry.UK;
        }

        final String serviceURL = Common.getWebServiceServerUrl(mContext, serverLocation);
        // Cuts the service URL just before the character in front of the page name. If the page
        // name starts at index 30, index is 29, and substring keeps characters 0 to 28, dropping
        // that separator. The stored image paths are appended directly to this base.
        final int index = serviceURL.indexOf("mobileresidentws.aspx") - 1;
        final String baseUrl = serviceURL.substring(0, index);

        // Each image is fetched only when its path is set and non-empty; otherwise its data and
        // file path fields keep their previous values.
        if (mHomeImageUrl != null && mHomeImageUrl.length() > 0)
        {
            mHomeImageData = downloadImage(baseUrl + mHomeImageUrl);
            // If downloadImage returned null, the write inside saveFileToPath throws, the catch
            // prints it, and the path comes back null.
            mHomeImageFilePath = saveFileToPath(context, "homeBlob", mHomeImageData);
        }

        if (mLoginImageUrl != null && mLoginImageUrl.length() > 0)
        {
            mLoginImageData = downloadImage(baseUrl + mLoginImageUrl);
            mLoginImageFilePath = saveFileToPath(context, "loginBlob", mLoginImageData);
        }

        if (mLogoImageUrl != null && mLogoImageUrl.length() > 0)
        {
            mLogoImageData = downloadImage(baseUrl + mLogoImageUrl);
            mLogoImageFilePath = saveFileToPath(context, "logoBlob", mLogoImageData);
        }
    }

    /**
     * Fetches the URL's content as a stream, decodes it to a Bitmap and re-encodes it as PNG, so
     * the stored bytes are PNG whatever format the server sent. Any exception, including a failed
     * connection, is printed and gives a null result.
     */
    private byte[] downloadImage(String imageUrl)
    {
        byte[] writeBlob = null;
        try {
            // The cast assumes URL.getContent returns an InputStream. If decodeStream cannot
            // decode the data it returns null, and the compress call then throws into the catch.
            Bitmap bitmap = BitmapFactory.decodeStream((InputStream) new URL(imageUrl).getContent());

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            writeBlob = bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return writeBlob;
    }

    /**
     * Writes the bytes to a file named by path inside a downloadResources folder in the app's
     * internal files directory. Returns the file's absolute path, or null if any step throws.
     */
    private String saveFileToPath(final Context context, final String path, final byte[] data)
    {
        String resourceFolder = "downloadResources";
        File resourcePath = new File(context.getFilesDir(), resourceFolder);

        if(!resourcePath.exists()) {
            // The folder is created on first use; if mkdir fails, opening the file below throws,
            // and the catch turns that into a null result.
            resourcePath.mkdir();
        }

        try {
            File imagePath = new File(resourcePath, path);
            // Append is false, so each save replaces the earlier file of the same name; with the
            // fixed names homeBlob, loginBlob and logoBlob, only the latest download of each image
            // is kept.
            BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(imagePath.getAbsolutePath(), false));
            output.write(data);
            output.flush();
            output.close();

            return imagePath.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
