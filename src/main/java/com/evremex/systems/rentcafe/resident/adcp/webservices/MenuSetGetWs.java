/*
 * Fetches the resident's menu set from the web service and builds it from the XML reply with a SAX
 * parse. getMenuSet posts a GetMenuSet request carrying the device language, then passes the
 * response to this object, whose startElement and endElement callbacks build the result.
 * startElement opens new objects for MenuSet, MenuSection and MenuItem tags. endElement fills the
 * open item from leaf tags and files each finished item into its section and the tile list. The
 * lists exist only after a MenuSet tag has been parsed, so the getters return null until then.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.MenuItemData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MenuSetGetWs extends WebServiceUtil {
    /**
     * Top-level menu entries, one per closed MenuSection. A new list is created each time a
     * MenuSet tag opens, so it stays null if the reply had no MenuSet.
     */
    private ArrayList<MenuItemData> mMenuItems;
    /**
     * Items flagged as tiles, collected in parse order in addition to their place in the menu
     * tree.
     */
    private ArrayList<MenuItemData> mTiles;
    /**
     * Section being built between MenuSection tags; set back to null once it is filed into
     * mMenuItems.
     */
    private MenuItemData mCurrentHeader;
    private MenuItemData mCurrentItem;
    private boolean mUseDefaultMenuSet = false;

    public MenuSetGetWs() {

    }

    public ArrayList<MenuItemData> getMenuItems() {
        return mMenuItems;
    }

    public ArrayList<MenuItemData> getTileSet() {
        return mTiles;
    }

    public boolean useDefaultMenuSet() {
        return mUseDefaultMenuSet;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {

        super.startElement(namespaceURI, localName, qName, atts);

        if (localName.equalsIgnoreCase("MenuSet")) {
            mMenuItems = new ArrayList<MenuItemData>();
            mTiles = new ArrayList<MenuItemData>();
            mCurrentHeader = null;
            mCurrentItem = null;
        } else if (localName.equalsIgnoreCase("MenuSection")) {
            mCurrentHeader = new MenuItemData();
        } else if (localName.equalsIgnoreCase("MenuItem")) {
            mCurrentItem = new MenuItemData();
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        super.endElement(namespaceURI, localName, qName);

        if (localName.equalsIgnoreCase("MenuSection")) {
            if (mCurrentHeader != null && mMenuItems != null) {
                mMenuItems.add(mCurrentHeader);
                mCurrentHeader = null;
            }
        } else if (localName.equalsIgnoreCase("MenuItem")) {
            // A finished item is kept only while a section is open; otherwise the reset below
            // drops it. If the section's Hmy is zero or less, the item replaces the section object
            // itself, so later items go into that item's sub-items. For example, items 10, 11 and
            // 12 in a section whose header reports 0 give header 10 with sub-items 11 and 12.
            if (mMenuItems != null && mCurrentItem != null) {
                if (mCurrentHeader != null) {
                    if (mCurrentHeader.getHmy() <= 0) {
                        mCurrentHeader = mCurrentItem;
                    } else {
                        mCurrentHeader.getSubItems().add(mCurrentItem);
                    }
                    // Tiles are recorded here only for items filed inside a section.
                    if (mCurrentItem.isTile()) {
                        mTiles.add(mCurrentItem);
                    }
                }
                mCurrentItem = null;
            }
        } else if (localName.equalsIgnoreCase("Hmy")) {
            // The leaf tags below write into the open MenuItem. Non-numeric text makes these
            // parses throw NumberFormatException, which ends the SAX parse and propagates out of
            // getMenuSet.
            mCurrentItem.setHmy(Long.parseLong(mCurrentValue));
        } else if (localName.equalsIgnoreCase("Caption")) {
            mCurrentItem.setCaption(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Key")) {
            mCurrentItem.setKey(mCurrentValue);
        } else if (localName.equalsIgnoreCase("iOrder")) {
            mCurrentItem.setOrder(Integer.parseInt(mCurrentValue));
        } else if (localName.equalsIgnoreCase("iType")) {
            int type = Integer.parseInt(mCurrentValue);

            // Codes 1 to 3 map to the special item types; any other number, such as 0, makes the
            // item Standard.
            if (type == 1) {
                mCurrentItem.setType(MenuItemData.MenuItemType.CustomPage);
            } else if (type == 2) {
                mCurrentItem.setType(MenuItemData.MenuItemType.ItemOfInterest);
            } else if (type == 3) {
                mCurrentItem.setType(MenuItemData.MenuItemType.NewSection);
            } else {
                mCurrentItem.setType(MenuItemData.MenuItemType.Standard);
            }
        } else if (localName.equalsIgnoreCase("hParent")) {
            mCurrentItem.setParentId(Long.parseLong(mCurrentValue));
        } else if (localName.equalsIgnoreCase("hThemeMenuItem")) {
            mCurrentItem.setObjectPointer(Long.parseLong(mCurrentValue));
        } else if (localName.equalsIgnoreCase("IsTile")) {
            // Only the exact value 1 marks a tile; 0 and 2 both give false.
            mCurrentItem.setIsTile(Integer.parseInt(mCurrentValue) == 1 ? true : false);
        } else if (localName.equalsIgnoreCase("bUseDefaultMenuSet")) {
            mUseDefaultMenuSet = Integer.parseInt(mCurrentValue) == 1 ? true : false;
        } else if (localName.equalsIgnoreCase("Icon")) {
            // One icon file name from the server is compared ignoring case and swapped for another
            // before it is stored.
            if (mCurrentValue.compareToIgnoreCase("ic_confirm_dialog_48.png") == 0) {
                mCurrentValue = "ic_confirm_big.png";
            }
            mCurrentItem.setIcon(mCurrentValue);
        }
    }

    public void getMenuSet(Activity context) throws Exception {
        String language = "";

        // The culture parameter carries the default locale's three-letter ISO language code, e.g.
        // "eng" for English, and falls back to an empty string.
        if (Locale.getDefault() != null)
            language = Locale.getDefault().getISO3Language();

        if (language == null)
            language = "";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("requestType", "GetMenuSet"));
        params.add(new NameValuePair("culture", language));

        params = setUsernamePassword(context, params);

        // This same object is passed as the SAX handler, so parsing fills this instance's fields.
        // An empty reply skips parsing and leaves the lists as they were.
        String result = httpPost(context, params);

        if (result.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(result));
            parser.parse(inputSource, this);
        }
    }
}
