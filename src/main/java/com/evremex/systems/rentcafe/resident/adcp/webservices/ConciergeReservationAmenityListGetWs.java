/*
 * Fetches the reservable amenities of the resident's property with a
 * GetAvailableResourcesByProperty request and builds them from the XML reply.
 * getReservationAmenityList resets the parse state, posts the request and feeds the reply to this
 * object as a SAX handler. startElement opens a new ReservationAmenity for each Resource element
 * and clears lists at Resources and Durations. endElement fills the open amenity from its child
 * elements and adds it to the list when its Resource element closes. A custom narrative and
 * overbooking reasons are collected alongside, and the getters read the results once the call
 * returns.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.ReservationAmenity;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeReservationAmenityListGetWs extends WebServiceUtil {
	/**
	 * Amenity being built between the start and end of a Resource element; child elements write
	 * into it, so they are expected only inside a Resource.
	 */
	private ReservationAmenity mResource = null;
	/**
	 * Finished amenities, in reply order until getAmenities sorts them.
	 */
	private final ArrayList<ReservationAmenity> mResources = new ArrayList<>();
	/**
	 * Each ReasonsForBooking value in reply order; duplicates are kept.
	 */
	private final ArrayList<String> mOverbookReasons = new ArrayList<>();
	private String mCustomNarrative = "";

	public ConciergeReservationAmenityListGetWs() {
		super();
	}

	public ArrayList<ReservationAmenity> getAmenities() {
		// Sorts the stored list in place by amenity name, ignoring case, and returns that same
		// list, so callers share it with this object.
		Collections.sort(mResources, (a, b) -> a.getAmenityName().compareToIgnoreCase(b.getAmenityName()));
		return mResources;
	}

	public String getCustomNarrative() {
		return mCustomNarrative;
	}

  public ArrayList<String> getOverbookReasons() {
    return mOverbookReasons;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
    // A Resources element empties the list, so only amenities from the last Resources block in a
    // reply remain.
    if (localName.equalsIgnoreCase("Resources"))
      mResources.clear();
    else if (localName.equalsIgnoreCase("Resource"))
      mResource = new ReservationAmenity();
    else if (localName.equalsIgnoreCase("Durations")) {
      // Durations are cleared only when an amenity is open; outside a Resource the element is
      // ignored.
      if (mResource != null)
        mResource.getDurations().clear();
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
		// The base handler runs first, and every branch below reads mCurrentValue as the closing
		// element's text.
		super.endElement(uri, localName, qName);
    if (localName.equalsIgnoreCase("ResourceId")) {
      try {
        // A non-numeric id becomes 0.
        mResource.setAmenityId(Integer.parseInt(mCurrentValue));
      } catch (NumberFormatException e) {
        mResource.setAmenityId(0);
      }
    } else if (localName.equalsIgnoreCase("ResourceName"))
      mResource.setAmenityCode(mCurrentValue);
    else if (localName.equalsIgnoreCase("ResourceDescription"))
      mResource.setAmenityName(mCurrentValue);
    else if (localName.equalsIgnoreCase("Duration")) {
      try {
        // Values naming days are converted to minutes: "2 Days" keeps only digits and dots, giving
        // "2", which becomes 2 * 24 * 60 = 2880. Values without "Days" are taken as minutes, so
        // "30" adds 30.
        if (mCurrentValue != null && mCurrentValue.contains("Days")) {
          mCurrentValue = mCurrentValue.replaceAll("[^\\d.]", "");
					int duration = (Integer.parseInt(mCurrentValue) * 24 * 60);
          mResource.getDurations().add(duration);
        }
        else
          mResource.getDurations().add(Integer.parseInt(mCurrentValue));
      } catch (NumberFormatException e) {
				// An unparsable duration is logged and left out of the list; for example, "1.5
				// Days" strips to "1.5", which is not an int.
				Common.logException(e);
			}
    } else if (localName.equalsIgnoreCase("Resource")) {
      // The amenity is kept only when getResourceId is above zero. If it has no description but
      // has a name, the name becomes its display name, so sorting and display have text.
      if (mResource.getResourceId() > 0) {
        if ((mResource.getAmenityName() == null || mResource.getAmenityName().length() == 0) && (mResource.getAmenityCode() != null && mResource.getAmenityCode().length() > 0))
          mResource.setAmenityName(mResource.getAmenityCode());
        mResources.add(mResource);
      }
      // Cleared so no later element writes into a finished amenity.
      mResource = null;
    } else if (localName.equalsIgnoreCase("CustomNarrative"))
			try {
				// The text is URL-decoded as UTF-8 (where '+' becomes a space), passed through
				// Common.fromHtml and kept as a plain string; any failure leaves it empty. Daily
				// info, daily start and end time, and instructions below follow the same steps.
				var string = URLDecoder.decode(mCurrentValue, "UTF-8");
				var spanned = Common.fromHtml(string);
				mCustomNarrative = spanned.toString();
			} catch (Exception e) {
				mCustomNarrative = "";
			}
		else if (localName.equalsIgnoreCase("isDaily"))
			mResource.setIsDaily(Formatter.fromStringToBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("DailyInfo"))
			try {
				var string = URLDecoder.decode(mCurrentValue, "UTF-8");
				var spanned = Common.fromHtml(string);
				mResource.setDailyInfo(spanned.toString());
			} catch (Exception e) {
				mResource.setDailyInfo("");
			}
		else if (localName.equalsIgnoreCase("DailyStartTime"))
			try {
				var string = URLDecoder.decode(mCurrentValue, "UTF-8");
				var spanned = Common.fromHtml(string);
				mResource.setDailyStartTime(spanned.toString());
			} catch (Exception e) {
				mResource.setDailyStartTime("");
			}
		else if (localName.equalsIgnoreCase("DailyEndTime"))
			try {
				var string = URLDecoder.decode(mCurrentValue, "UTF-8");
				var spanned = Common.fromHtml(string);
				mResource.setDailyEndTime(spanned.toString());
			} catch (Exception e) {
				mResource.setDailyEndTime("");
			}
    else if (localName.equalsIgnoreCase("isOverbookable"))
      mResource.setIsOverbookable(mCurrentValue.equalsIgnoreCase("-1") || mCurrentValue.equalsIgnoreCase("1") || mCurrentValue.equalsIgnoreCase("true"));
    else if (localName.equalsIgnoreCase("isWaitlist"))
      mResource.setIsWaitlist(Formatter.fromStringToBoolean(mCurrentValue));
    else if (localName.equalsIgnoreCase("Instructions"))
      try {
        var string = URLDecoder.decode(mCurrentValue, "UTF-8");
        var spanned = Common.fromHtml(string);
        mResource.setInstructions(spanned.toString());
      } catch (Exception e) {
        mResource.setInstructions("");
      }
    else if (localName.equalsIgnoreCase("ReasonsForBooking"))
      mOverbookReasons.add(mCurrentValue);
    else if (localName.equalsIgnoreCase("isGuestBasedPricing"))
      mResource.setIsGuestBasedPricing(Formatter.fromStringToBoolean(mCurrentValue));
  }

	/**
	 * Resets the amenity under construction and both lists, then requests the list. The narrative
	 * is not reset, so it keeps its last value when a reply lacks one. An empty reply skips
	 * parsing and leaves the lists empty.
	 */
	public void getReservationAmenityList(Activity activity) throws Exception {
		mResource = null;
		mResources.clear();
		mOverbookReasons.clear();
		final var params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("requestType", "GetAvailableResourcesByProperty"));
		var xml = httpPost(activity, setUsernamePassword(activity, params));
		if (xml.length() > 0) {
			final var xmlFactory = SAXParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);
			final var sr = new StringReader(xml);
			final var is = new InputSource(sr);
			xmlFactory.newSAXParser().parse(is, this);
		}
	}
}
