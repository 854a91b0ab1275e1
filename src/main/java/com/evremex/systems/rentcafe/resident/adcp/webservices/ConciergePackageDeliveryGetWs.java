/*
 * Fetches the resident's package pick-ups and drop-offs with one POST request and builds Package
 * objects from the XML reply through SAX callbacks. conciergePackageDeliveryGet sends the request
 * and hands the reply to this same object, so startElement and endElement run during that call and
 * fill mPackages and mCustomNarrative. startElement opens a new list at PickUpsAndDropOffs and a
 * new Package at each PickUpsAndDropOff; endElement copies each child element's text into the
 * current Package and appends the Package when its element closes. Afterwards the two getters sort
 * the shared list and split it by the inbound flag.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.Package;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergePackageDeliveryGetWs extends WebServiceUtil {
	/**
	 * Holds every parsed entry, inbound and outbound alike; it is replaced by a fresh list when a
	 * PickUpsAndDropOffs element opens, so a reply without that element leaves the earlier list in
	 * place.
	 */
	private ArrayList<Package> mPackages = new ArrayList<>();
	/**
	 * The entry being filled between the opening and closing PickUpsAndDropOff tags; every child
	 * element writes into whichever instance this points at.
	 */
	private Package mPackage;
	private String mCustomNarrative = "";

	/**
	 * Sorts mPackages itself in place rather than a copy, then returns a new list holding only the
	 * inbound entries in that order.
	 */
	public ArrayList<Package> getPackagePickUps() {
		// Newest first; packages without a date come before dated ones
		Collections.sort(mPackages, (package1, package2) -> {
            if (package1.getPackageDate() == null && package2.getPackageDate() == null) return 0;
            if (package1.getPackageDate() == null) return -1;
            if (package2.getPackageDate() == null) return 1;

            // Arguments are reversed so a later date sorts first: of entries at 9:00 and 10:00,
            // the 10:00 one comes out ahead.
            return package2.getPackageDate().compareTo(package1.getPackageDate());

        });
		ArrayList<Package> packagePickUps = new ArrayList<>();
		for (Package p : mPackages) {
			if (p.isInbound()) {
				packagePickUps.add(p);
			}
		}
		return packagePickUps;
	}

	/**
	 * Same in-place newest-first sort as getPackagePickUps, then keeps only the entries whose
	 * inbound flag is false.
	 */
	public ArrayList<Package> getPackageDropOffs() {
		Collections.sort(mPackages, (package1, package2) -> {
            if (package1.getPackageDate() == null && package2.getPackageDate() == null) return 0;
            if (package1.getPackageDate() == null) return -1;
            if (package2.getPackageDate() == null) return 1;

            return package2.getPackageDate().compareTo(package1.getPackageDate());

        });
		ArrayList<Package> packageDropOffs = new ArrayList<>();
		for (Package p : mPackages) {
			if (!p.isInbound()) {
				packageDropOffs.add(p);
			}
		}
		return packageDropOffs;
	}
	
	public String getCustomNarrative() {
		return mCustomNarrative;
	}

	/**
	 * Cuts fractional seconds down to three digits so the .SSS pattern can read them:
	 * "12:30:45.1234567+0000" becomes "12:30:45.123+0000"; a fraction of three digits or fewer
	 * does not match and is returned unchanged.
	 */
	private static String toMillisFraction(final String value) {
		if (value == null) return null;
		return value.replaceFirst("(\\.\\d{3})\\d+", "$1");
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName,
			final Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("PickUpsAndDropOffs")) {
			mPackages = new ArrayList<Package>();
		} else if (localName.equalsIgnoreCase("PickUpsAndDropOff")) {
			mPackage = new Package();
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName)
		throws SAXException {
		// The inherited endElement runs first; each branch below then reads the element's text
		// from mCurrentValue.
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("PropertyCode")) {
			mPackage.setPropertyCode(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("PropertyId")) {
			try {
				// Empty, null or non-integer text makes Integer.parseInt throw
				// NumberFormatException and stores 0; UnitId, TenantId, PkgId, pkgDaysOnHand and
				// pkgQty follow the same rule.
				mPackage.setPropertyId(Integer.parseInt(this.mCurrentValue));
			} catch (NumberFormatException e) {
				mPackage.setPropertyId(0);
			}
		} else if (localName.equalsIgnoreCase("UnitCode")) {
			mPackage.setUnitCode(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("UnitId")) {
			try {
				mPackage.setUnitId(Integer.parseInt(this.mCurrentValue));
			} catch (NumberFormatException e) {
				mPackage.setUnitId(0);
			}
		} else if (localName.equalsIgnoreCase("TenantId")) {
			try {
				mPackage.setTenantId(Integer.parseInt(this.mCurrentValue));
			} catch (NumberFormatException e) {
				mPackage.setTenantId(0);
			}
		} else if (localName.equalsIgnoreCase("PkgId")) {
			try {
				mPackage.setPackageId(Integer.parseInt(this.mCurrentValue));
			} catch (NumberFormatException e) {
				mPackage.setPackageId(0);
			}
		} else if (localName.equalsIgnoreCase("TenantName")) {
			mPackage.setTenantName(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("PkgSource")) {
			mPackage.setSource(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("PkgType")) {
			mPackage.setType(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("PkgDt")) {
			// Tries a timestamp without fractional seconds first; if that yields null, the text is
			// retried with its fraction trimmed to milliseconds, and a second failure stores null,
			// which the getters sort ahead of dated entries.
			Calendar cal = Formatter.fromStringToCalendar(this.mCurrentValue,
					"yyyy-MM-dd'T'HH:mm:ssZ", null);
			if (cal == null) {
				cal = Formatter.fromStringToCalendar(toMillisFraction(this.mCurrentValue), "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
						null);
			}
			mPackage.setPackageDate(cal);
		} else if (localName.equalsIgnoreCase("pkgDaysOnHand")) {
			try {
				mPackage.setDaysOnHand(Integer.parseInt(this.mCurrentValue));
			} catch (NumberFormatException e) {
				mPackage.setDaysOnHand(0);
			}
		} else if (localName.equalsIgnoreCase("pkgPriority")) {
			mPackage.setPriority(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("PkgLoc")) {
			mPackage.setLocation(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("pkgQty")) {
			try {
				mPackage.setQuantity(Integer.parseInt(this.mCurrentValue));
			} catch (NumberFormatException e) {
				mPackage.setQuantity(0);
			}
		} else if (localName.equalsIgnoreCase("inbound")) {
			boolean isInbound = false;
			try {
				// Any non-zero integer counts as inbound: "1" or "2" gives true and "0" gives
				// false; unparseable text is logged and leaves false, which makes the entry a
				// drop-off.
				isInbound = Integer.parseInt(this.mCurrentValue) != 0;
			} catch (Exception e) {
				Common.logException(e);
			}
			mPackage.setIsInbound(isInbound);
		} else if (localName.equalsIgnoreCase("Status")) {
			mPackage.setStatus(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("BarcodeTrackingURL")) {
			mPackage.setBarcodeTrackingURL(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("Barcode")) {
			mPackage.setBarcode(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("PickUpsAndDropOff")) {
			mPackages.add(mPackage);
		} else if (localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				// URL-decodes as UTF-8 before the HTML is rendered to text, so "a+b%21" first
				// becomes "a b!"; a failure in either step leaves an empty string.
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch(Exception e) {
				mCustomNarrative = "";
			}

		} else if (localName.equalsIgnoreCase("IsPkgAuthForContactlessPickup")) {
			mPackage.setAuthorizedForPickup(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("ContactlessPickupAuthByName")) {
			mPackage.setAuthorizedForPickupBy(mCurrentValue);
		} else if (localName.equalsIgnoreCase("dtAuthContactlessPickup")) {
			Calendar cal = Formatter.fromStringToCalendar(this.mCurrentValue, "yyyy-MM-dd'T'HH:mm:ssZ", null);

			if (cal == null)
				cal = Formatter.fromStringToCalendar(toMillisFraction(this.mCurrentValue), "yyyy-MM-dd'T'HH:mm:ss.SSSZ", null);

			mPackage.setAuthorizedForPickupDate(cal);
		} else if (localName.equalsIgnoreCase("PkgPickupBy")) {
			mPackage.setPickedUpBy(mCurrentValue);
		}
	}
	
	/**
	 * Blocks on the HTTP POST and, when the reply is non-empty, parses it with this object as the
	 * handler; the getters only return data after this has run.
	 */
	public void conciergePackageDeliveryGet(final Activity activity)
	throws Exception {
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new NameValuePair("requestType", "GetPickUpsAndDropOffs"));

		final String strResponse = httpPost(activity, setUsernamePassword(activity, nameValuePairs));

		// An empty reply skips parsing, so mPackages and mCustomNarrative keep whatever an earlier
		// call left.
		if (strResponse.length() > 0) {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser supply localName, which every name check in the
			// callbacks uses.
			factory.setNamespaceAware(true);

			final SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(strResponse)), this);
		}
	}
}
