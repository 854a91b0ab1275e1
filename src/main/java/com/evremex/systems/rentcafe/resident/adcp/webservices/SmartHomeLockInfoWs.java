package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * @description gets the state and battery status of a smart lock
 * for the lock's user id, gateway and device id
 */
public class SmartHomeLockInfoWs extends WebServiceUtil {
	
	
	private SmartHomeLock mSmartLock;

	//gets smart lock object and clears its loading flag

	public SmartHomeLock getSmartLock() {
		// This is only valid after getLockInfo has set mSmartLock; before that call it is null.
		mSmartLock.setLoading(false);
		return mSmartLock;
	}

	/**
	 * @description gets called when the tag ends
	 * checks to see if the tag that is ending matches
	 * smart lock information tags and if so sets associated
	 * variables with the values passed by the tags
	 */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		
		if (localName.equalsIgnoreCase("LockState")) {
			if (mCurrentValue.equalsIgnoreCase("Locked"))
				mSmartLock.setLockStatus(Common.SmartHomeLockStatus.Locked);
			else if (mCurrentValue.equalsIgnoreCase("Unlocked"))
				mSmartLock.setLockStatus(Common.SmartHomeLockStatus.Unlocked);
			else
				mSmartLock.setLockStatus(Common.SmartHomeLockStatus.Unknown);
		}
		else if (localName.equalsIgnoreCase("LockBatteryStatus")) {
			try {
				// Any value that does not parse as a number falls back to 0.0, so "abc" gives 0.0.
				mSmartLock.setBatteryStatus(Double.parseDouble(mCurrentValue));
			} catch (Exception e) {
				mSmartLock.setBatteryStatus(0.0);
			}			
		}
	} 

	
	public void getLockInfo(Context context, SmartHomeLock lock) throws Exception {
		// The caller's lock object is updated in place. Its user id, gateway and lock id identify
		// the device in the request.
		mSmartLock = lock;
		
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new NameValuePair("UserId", mSmartLock.getUserId()));
		parameters.add(new NameValuePair("GatewayId", mSmartLock.getLockGateway()));
		parameters.add(new NameValuePair("DeviceId", mSmartLock.getLockId()));
		parameters.add(new NameValuePair("requestType", "GetLockInformation"));

		String str = httpPost(context, WebServiceUtil.setUsernamePassword(context, parameters));
		
		// An empty response skips parsing, so the lock's state and battery stay unchanged.
		if (str.length() > 0) {	
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which endElement compares
			// against.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			InputSource is = new InputSource(new StringReader(str));
			sp.parse(is, this);
		}
	}
}
