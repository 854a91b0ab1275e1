/*
 * Loads a resident's smart home setup from the web service and turns the XML reply into lists of
 * locks, thermostats and generic devices, plus an FAQ link. getSmartHomeInfo empties the lists,
 * posts a GetSmartHomeInfo request and runs the SAX parser with this object as the handler.
 * startElement opens a new object when a Lock, Thermostat or GenericDevice element begins.
 * endElement fills that object from the inherited mCurrentValue and adds it to its list when its
 * element closes.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostat;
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

public class SmartHomeInfoGetWs extends WebServiceUtil {
 
	/**
	 * These lists are filled while parsing and handed out as they are by the getters.
	 * getSmartHomeInfo clears them first, so a caller holding one sees it emptied and then
	 * refilled.
	 */
	private final ArrayList<SmartHomeLock>mLocks = new ArrayList<>();
	private final ArrayList<SmartHomeThermostat>mThermostats = new ArrayList<>();
	private final ArrayList<SmartHomeDevice>mGenericDevices = new ArrayList<>();
	/**
	 * Each holds the element being parsed for its type. It is null outside that element:
	 * startElement sets it and the matching closing tag resets it.
	 */
	private SmartHomeLock mLock;
	private SmartHomeThermostat mThermostat;
	private SmartHomeDevice mGenericDevice;
	private String mFaqUrl;

	public ArrayList<SmartHomeLock> getLocks() {
		return mLocks;
	}

	public ArrayList<SmartHomeThermostat> getThermostats() {
		return mThermostats;
	}

	public ArrayList<SmartHomeDevice> getGenericDevices() {
		return mGenericDevices;
	}

	public String getFaqUrl() {
		// mFaqUrl stays null until a FaqUrl element has been parsed, so callers get an empty
		// string instead of null.
		return mFaqUrl == null ? "" : mFaqUrl;
	}

	@Override
	public void startElement(String uri, String localName, String name,
							 Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		// Tag names are compared without regard to case, so "lock" and "LOCK" both start a new
		// lock. Any other tag creates nothing.
		if (localName.equalsIgnoreCase("Lock"))
			mLock = new SmartHomeLock();
		else if (localName.equalsIgnoreCase("Thermostat"))
			mThermostat = new SmartHomeThermostat();
		else if (localName.equalsIgnoreCase("GenericDevice"))
			mGenericDevice = new SmartHomeDevice();
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

		// UserId is copied to every object that is currently open. Each object is nulled at its
		// closing tag, so a UserId inside a Lock element reaches only that lock unless elements
		// are nested.
		if(localName.equalsIgnoreCase("UserId")) {
			if (mLock != null)
				mLock.setUserId(mCurrentValue);
			if (mThermostat != null)
				mThermostat.setUserId(mCurrentValue);
			if (mGenericDevice != null)
				mGenericDevice.setUserId(mCurrentValue);

		} else if (localName.equalsIgnoreCase("LockId")) {
			mLock.setLockId(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("LockGateway")) {
			mLock.setLockGateway(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("LockVoyagerId"))
			mLock.setLockVoyagerId(mCurrentValue);
		else if (localName.equalsIgnoreCase("Lock")) {
			// Adding the finished lock and then nulling the reference keeps later UserId tags from
			// changing a lock that is already stored.
			if (mLock != null) mLocks.add(mLock);
			mLock = null;
		}
		else if (localName.equalsIgnoreCase("ThermostatId")) {
			mThermostat.setThermostatId(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("ThermostatGateway")) {
			mThermostat.setThermostatGateway(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("ThermostatVoyagerId"))
			mThermostat.setThermostatVoyagerId(mCurrentValue);
		else if (localName.equalsIgnoreCase("Thermostat")) {
			if (mThermostat != null) mThermostats.add(mThermostat);
			mThermostat = null;	
		}
		else if (localName.equalsIgnoreCase("DeviceType")) {
			// A value matching none of these five names leaves the device type as the new
			// SmartHomeDevice set it.
			if (mCurrentValue.equalsIgnoreCase("ContactSensor"))
			mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.ContactSensor);
		else if (mCurrentValue.equalsIgnoreCase("Dimmer"))
			mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.Dimmer);
		else if (mCurrentValue.equalsIgnoreCase("Switch"))
			mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.Switch);
		else if (mCurrentValue.equalsIgnoreCase("MotionSensor"))
			mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.MotionSensor);
		else if (mCurrentValue.equalsIgnoreCase("WaterSensor"))
			mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.WaterSensor);
		}
		else if (localName.equalsIgnoreCase("DeviceId"))
			mGenericDevice.setDeviceId(mCurrentValue);
		else if (localName.equalsIgnoreCase("DeviceName"))
			mGenericDevice.setDeviceName(mCurrentValue);
		else if (localName.equalsIgnoreCase("DeviceGateway"))
			mGenericDevice.setGatewayId(mCurrentValue);
		else if (localName.equalsIgnoreCase("DeviceVoyagerId"))
			mGenericDevice.setDeviceVoyagerId(mCurrentValue);
		else if (localName.equalsIgnoreCase("GenericDevice")) {
			if (mGenericDevice != null) mGenericDevices.add(mGenericDevice);
			mGenericDevice = null;
		}
		else if (localName.equalsIgnoreCase("FaqUrl")) {
			try {
				// The value is percent-decoded as UTF-8 and then turned from HTML into plain text,
				// so "a%20b" becomes "a b". If this throws, the stack trace is printed and mFaqUrl
				// keeps its earlier value.
				mFaqUrl = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	public void getSmartHomeInfo(Activity activity) throws Exception {
		mLocks.clear();
		mThermostats.clear();
		mGenericDevices.clear();
		
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new NameValuePair("requestType", "GetSmartHomeInfo"));

		String str = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, parameters));
		
		// An empty reply skips parsing, so the lists stay empty after the clears above.
		if (str.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which every tag comparison in
			// this class uses.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			InputSource is = new InputSource(new StringReader(str));
			sp.parse(is, this);
		}	
	}
}
