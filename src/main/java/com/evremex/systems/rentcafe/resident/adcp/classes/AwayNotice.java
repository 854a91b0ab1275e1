/*
 * Holds a resident's away notice: start and end dates, contact name, email, phone, a forwarding
 * address, notes and a list of services that can be selected. Three inner classes model a service
 * (id, name, selected flag), a country (numeric id and code) and a state (id and code). Because
 * they are non-static, each instance of them belongs to an enclosing AwayNotice. clone deep-copies
 * the service, country and state lists through each inner clone but shares dates and the state and
 * country objects. getStates builds its choices from the current country's code, and equals
 * accepts a state or country given either as an object or as a name or id.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class AwayNotice
{
    /**
     * A service that can be ticked on the notice. Equality covers id, name and the selected flag,
     * so two entries for the same service differ if only one is selected.
     */
    public class AwayNoticeService
    {
	    private int mServiceId = 0;
	    private String mServiceName = "";
	    private boolean mIsSelected = false;
	    
	    public int getServiceId()
	    {
	    	return mServiceId;
	    }
	    
	    public void setServiceId(int serviceId)
	    {
	    	mServiceId = serviceId;
	    }
	    
	    public String getServiceName()
	    {
	    	return mServiceName;
	    }
	    
	    public void setServiceName(String serviceName)
	    {
	    	mServiceName = serviceName;
	    }
	    
	    public boolean isSelected()
	    {
	    	return mIsSelected;
	    }
	    
	    public void setIsSelected(boolean isSelected)
	    {
	    	mIsSelected = isSelected;
	    }
	    
		/**
		 * Copies field by field. Since this is an inner class, the copy is created against the
		 * same enclosing AwayNotice as this instance, not against whichever notice later holds it.
		 */
		public AwayNoticeService clone()
		{
			AwayNoticeService newAwayNoticeService = new AwayNoticeService();
			
			newAwayNoticeService.setServiceId(mServiceId);
			newAwayNoticeService.setServiceName(mServiceName);
			newAwayNoticeService.setIsSelected(mIsSelected);
			
			return newAwayNoticeService;
		}
		
		/**
		 * Two services are equal when both names are null or the other's name equals this one's. A
		 * null name on only one side makes them unequal.
		 */
		@Override
		public boolean equals(Object objAwayNoticeService)
		{
			boolean retVal = true;
			
			if (this != objAwayNoticeService)
			{
				if (objAwayNoticeService == null || ! (objAwayNoticeService instanceof AwayNoticeService))
				{
					retVal = false;
				}
				else
				{
					AwayNoticeService otherAwayNoticeService = (AwayNoticeService)objAwayNoticeService;
					
					// Any single mismatch is enough to return false. For example, id 3 "Mail"
					// selected against id 3 "Mail" unselected gives false.
					if (mServiceId != otherAwayNoticeService.getServiceId() ||
							mIsSelected != otherAwayNoticeService.isSelected() ||
							(! ((mServiceName == null && otherAwayNoticeService.getServiceName() == null) || 
									(otherAwayNoticeService.getServiceName() != null && otherAwayNoticeService.getServiceName().equals(mServiceName)))))
					{
						retVal = false;
					}
				}
			}
			
			return retVal;
		}
    }
	
    /**
     * A country option pairing a numeric id with a code. getStates checks the code for "uk".
     */
    public class AwayNoticeCountry
    {
    	private int mCountryId = 0;
    	private String mCode = "";
    	
    	public int getCountryId()
    	{
    		return mCountryId;
    	}
    	
    	public void setCountryId(int countryId)
    	{
    		mCountryId = countryId;
    	}
    	
    	public String getCode()
    	{
    		return mCode;
    	}
    	
    	public void setCode(String code)
    	{
    		mCode = code;
    	}
    	
    	public AwayNoticeCountry clone()
    	{
    		AwayNoticeCountry newAwayNoticeCountry = new AwayNoticeCountry();
    		
    		newAwayNoticeCountry.setCountryId(mCountryId);
    		newAwayNoticeCountry.setCode(mCode);
    		
    		return newAwayNoticeCountry;
    	}
    }
	
    /**
     * A state option whose id is a string. The options built by getStates set id and code to the
     * same text.
     */
    public class AwayNoticeState
    {
    	private String mStateId = "";
    	private String mCode = "";
    	
    	public String getStateId()
    	{
    		return mStateId;
    	}
    	
    	public void setStateId(String stateId)
    	{
    		mStateId = stateId;
    	}
    	
    	public String getCode()
    	{
    		return mCode;
    	}
    	
    	public void setCode(String code)
    	{
    		mCode = code;
    	}
    	
    	public AwayNoticeState clone()
    	{
    		AwayNoticeState newAwayNoticeState = new AwayNoticeState();
    		
    		newAwayNoticeState.setStateId(mStateId);
    		newAwayNoticeState.setCode(mCode);
    		
    		return newAwayNoticeState;
    	}
    }
    
	private int mAwayNoticeId = 0;
    private Calendar mStartDate = null;
    private Calendar mEndDate = null;
    private String mName = "";
    private String mEmail = "";
    private String mPhone = "";
    private String mAddress1 = "";
    private String mAddress2 = "";
    private String mAddress3 = "";
    private String mCity = "";
    /**
     * A state can be held as an option object here or as free text in mStateName. equals accepts a
     * match between the two forms.
     */
    private AwayNoticeState mState = null;
    private String mStateName = "";
    private String mZipCode = "";
    /**
     * A country can be held as an object here or as mCountryId. equals requires equal ids and uses
     * the object to bridge one side's object with the other's id.
     */
    private AwayNoticeCountry mCountry = null;
    private int mCountryId = 0;
    private String mNotes = "";
    
    /**
     * clone copies each element, and equals compares elements pairwise in list order.
     */
    private ArrayList<AwayNoticeService> mServices = new ArrayList<AwayNoticeService>();
	
	private ArrayList<AwayNoticeCountry> mCountries = new ArrayList<AwayNoticeCountry>();
    
    private ArrayList<AwayNoticeState> mStates = new ArrayList<AwayNoticeState>();

	public int getAwayNoticeId() 
	{
		return mAwayNoticeId;
	}
	
	public void setAwayNoticeId(int awayNoticeId) 
	{
		mAwayNoticeId = awayNoticeId;
	}
	
	/**
	 * Returns the held Calendar itself, so a caller changing it changes this notice, and any clone
	 * that shares it.
	 */
	public Calendar getStartDate() 
	{
		return mStartDate;
	}
	
	public void setStartDate(Calendar startDate) 
	{
		mStartDate = startDate;
	}
	
	public Calendar getEndDate() 
	{
		return mEndDate;
	}
	
	public void setEndDate(Calendar endDate) 
	{
		mEndDate = endDate;
	}
	
	public String getName() 
	{
		return mName;
	}
	
	public void setName(String name) 
	{
		mName = name;
	}
	
	public String getEmail() 
	{
		return mEmail;
	}
	
	public void setEmail(String email) 
	{
		mEmail = email;
	}
	
	public String getPhone() 
	{
		return mPhone;
	}
	
	public void setPhone(String phone) 
	{
		mPhone = phone;
	}
	
	public String getAddress1() 
	{
		return mAddress1;
	}
	
	public void setAddress1(String address1) 
	{
		mAddress1 = address1;
	}
	
	public String getAddress2() 
	{
		return mAddress2;
	}
	
	public void setAddress2(String address2) 
	{
		mAddress2 = address2;
	}
	
	public String getAddress3() 
	{
		return mAddress3;
	}
	
	public void setAddress3(String address3) 
	{
		mAddress3 = address3;
	}
	
	public String getCity() 
	{
		return mCity;
	}
	
	public void setCity(String city) 
	{
		mCity = city;
	}
	
	public AwayNoticeState getState() 
	{
		return mState;
	}
	
	public void setState(AwayNoticeState state) 
	{
		mState = state;
	}
	
	public String getStateName() 
	{
		return mStateName;
	}
	
	public void setStateName(String stateName) 
	{
		mStateName = stateName;
	}
	
	public String getZipCode() 
	{
		return mZipCode;
	}
	
	public void setZipCode(String zipCode) 
	{
		mZipCode = zipCode;
	}
	
	public AwayNoticeCountry getCountry() 
	{
		return mCountry;
	}
	
	public void setCountry(AwayNoticeCountry country) 
	{
		mCountry = country;
	}
		
	public int getCountryId() 
	{
		return mCountryId;
	}
	
	public void setCountryId(int countryId) 
	{
		mCountryId = countryId;
	}
	
	public String getNotes() 
	{
		return mNotes;
	}
	
	public void setNotes(String notes) 
	{
		mNotes = notes;
	}
	
	/**
	 * Returns the live list, so callers that add or remove entries change this notice directly.
	 */
	public ArrayList<AwayNoticeService> getServices() 
	{
		return mServices;
	}
	
	public void setServices(ArrayList<AwayNoticeService> services) 
	{
		mServices = services;
	}
	
	/**
	 * Builds a fresh list on every call, chosen only by the current country's code. The stored
	 * states field plays no part in the result.
	 */
	public ArrayList<AwayNoticeState> getStates() 
	{
		ArrayList<AwayNoticeState> retStates = new ArrayList<AwayNoticeState>();
		
		// The code comparison ignores case, so "UK" and "uk" both select the first list. A null
		// country falls through to the second list.
		if (mCountry != null && mCountry.getCode().equalsIgnoreCase("uk"))
		{
			String states = "^Aberconwy and Colwyn^Aberdeen City^Aberdeenshire^Anglesey^Angus^Antrim^Argyll and Bute^Armagh^Avon^Ayrshire^Bath and NE Somerset^Bedfordshire^Belfast^Berkshire^Berwickshire^BFPO^Blaenau Gwent^Buckinghamshire^Caernarfonshire^Caerphilly^Caithness^Cambridgeshire^Cardiff^Cardiganshire^Carmarthenshire^Ceredigion^Channel Islands^Cheshire^City of Bristol^Clackmannanshire^Clwyd^Conwy^Cornwall/Scilly^Cumbria^Denbighshire^Derbyshire^Derry/Londonderry^Devon^Dorset^Down^Dumfries and Galloway^Dunbartonshire^Dundee^Durham^Dyfed^East Ayrshire^East Dunbartonshire^East Lothian^East Renfrewshire^East Riding Yorkshire^East Sussex^Edinburgh^England^Essex^Falkirk^Fermanagh^Fife^Flintshire^Glasgow^Gloucestershire^Greater London^Greater Manchester^Gwent^Gwynedd^Hampshire^Hartlepool^Hereford and Worcester^Hertfordshire^Highlands^Inverclyde^Inverness-Shire^Isle of Man^Isle of Wight^Kent^Kincardinshire^Kingston Upon Hull^Kinross-Shire^Kirklees^Lanarkshire^Lancashire^Leicestershire^Lincolnshire^Londonderry^Merseyside^Merthyr Tydfil^Mid Glamorgan^Mid Lothian^Middlesex^Monmouthshire^Moray^Neath & Port Talbot^Newport^Norfolk^North Ayrshire^North East Lincolnshire^North Lanarkshire^North Lincolnshire^North Somerset^North Yorkshire^Northamptonshire^Northern Ireland^Northumberland^Nottinghamshire^Orkney and Shetland Isles^Oxfordshire^Pembrokeshire^Perth and Kinross^Powys^Redcar and Cleveland^Renfrewshire^Rhonda Cynon Taff^Rutland^Scottish Borders^Shetland^Shropshire^Somerset^South Ayrshire^South Glamorgan^South Gloucesteshire^South Lanarkshire^South Yorkshire^Staffordshire^Stirling^Stockton On Tees^Suffolk^Surrey^Swansea^Torfaen^Tyne and Wear^Tyrone^Vale Of Glamorgan^Wales^Warwickshire^West Berkshire^West Dunbartonshire^West Glamorgan^West Lothian^West Midlands^West Sussex^West Yorkshire^Western Isles^Wiltshire^Wirral^Worcestershire^Wrexham^York";
			
			// split keeps the empty string before the opening caret, so the first option built has
			// an empty id and code. For example, "^A^B" splits into "", "A" and "B". Trailing
			// empties would be dropped, but the string does not end with a caret.
			ArrayList<String> statesList = new ArrayList<String>(Arrays.asList(states.split("\\^")));
			
			for (String state : statesList)
			{
				AwayNoticeState newAwayNoticeState = new AwayNoticeState();
				
				newAwayNoticeState.setStateId(state);
				newAwayNoticeState.setCode(state);
				
				retStates.add(newAwayNoticeState);
			}
		}
		else
		{
			// The three pieces are concatenated into one caret-delimited string with the same
			// leading caret. As a result, this list also starts with an empty option.
			String states = "^AL^AK^AZ^AR^CA^CO^CT^DE^DC^FL^GA^HI^ID^IL^IN^IA^KS^KY^LA^ME^MD^MA^MI^MN^MS^MO" +
							   "^MT^NE^NV^NH^NJ^NM^NY^NC^ND^OH^OK^OR^PA^RI^SC^SD^TN^TX^UT^VT^VA^WA^WV" +
							   "^WI^WY^AB^BC^MB^NB^NL^NT^NS^ON^PE^QC^SK^YT";
			
			ArrayList<String> statesList = new ArrayList<String>(Arrays.asList(states.split("\\^")));
			
			for (String state : statesList)
			{
				AwayNoticeState newAwayNoticeState = new AwayNoticeState();
				
				newAwayNoticeState.setStateId(state);
				newAwayNoticeState.setCode(state);
				
				retStates.add(newAwayNoticeState);
			}
		}
		
		return retStates;
	}
	
	/**
	 * Only clone reads the list stored here. getStates ignores it.
	 */
	public void setStates(ArrayList<AwayNoticeState> states) 
	{
		mStates = states;
	}
	
	public ArrayList<AwayNoticeCountry> getCountries() 
	{
		return mCountries;
	}
	
	/**
	 * Private, so only clone uses it, to install the copied country list on the new notice.
	 */
	private void setCountries(ArrayList<AwayNoticeCountry> countries) 
	{
		mCountries = countries;
	}
	
	/**
	 * Ints and strings are copied as values. The Calendars and the mState and mCountry objects are
	 * shared, so moving a date through one notice's Calendar moves it in the other too.
	 */
	public AwayNotice clone()
	{
		AwayNotice newAwayNotice = new AwayNotice();
		
		newAwayNotice.setAwayNoticeId(mAwayNoticeId);
		newAwayNotice.setStartDate(mStartDate);
		newAwayNotice.setEndDate(mEndDate);
		newAwayNotice.setName(mName);
		newAwayNotice.setEmail(mEmail);
		newAwayNotice.setPhone(mPhone);
		newAwayNotice.setAddress1(mAddress1);
		newAwayNotice.setAddress2(mAddress2);
		newAwayNotice.setAddress3(mAddress3);
		newAwayNotice.setCity(mCity);
		newAwayNotice.setState(mState);
		newAwayNotice.setStateName(mStateName);
		newAwayNotice.setZipCode(mZipCode);
		newAwayNotice.setCountry(mCountry);
		newAwayNotice.setCountryId(mCountryId);
		newAwayNotice.setNotes(mNotes);
		
		// Presized to the source list. Each element is copied with its own clone, so ticking a
		// service on the copy leaves the original untouched.
		ArrayList<AwayNoticeService> clonedServices = new ArrayList<AwayNotice.AwayNoticeService>(mServices.size());
		
		for (AwayNoticeService currentService : mServices)
		{
			clonedServices.add(currentService.clone());
		}
		
		newAwayNotice.setServices(clonedServices);
		
		ArrayList<AwayNoticeCountry> clonedCountries = new ArrayList<AwayNotice.AwayNoticeCountry>(mCountries.size());
		
		for (AwayNoticeCountry country : mCountries)
		{
			clonedCountries.add(country.clone());
		}
		
		newAwayNotice.setCountries(clonedCountries);
		
		// Copies the stored states field, not the list that getStates would build.
		ArrayList<AwayNoticeState> clonedStates = new ArrayList<AwayNotice.AwayNoticeState>(mStates.size());
		
		for (AwayNoticeState state : mStates)
		{
			clonedStates.add(state.clone());
		}
		
		newAwayNotice.setStates(clonedStates);
		
		
		return newAwayNotice;
	}
	
	/**
	 * retVal starts true, so comparing a notice with itself skips every check. A null or a
	 * non-AwayNotice argument gives false.
	 */
	@Override
	public boolean equals(Object objAwayNotice)
	{
		boolean retVal = true;
		
		if (this != objAwayNotice)
		{
			if (objAwayNotice == null || !(objAwayNotice instanceof AwayNotice))
			{
				retVal = false;
			}
			else
			{
				AwayNotice otherAwayNotice = (AwayNotice) objAwayNotice;
				
				// Compares id, country id, dates, the text fields and only the size of the
				// services lists. A null field matches only a null field. State, state name and
				// country objects are left to the checks below.
				retVal = (otherAwayNotice.getAwayNoticeId() == mAwayNoticeId) &&
						(otherAwayNotice.getCountryId() == mCountryId) &&
						(((otherAwayNotice.getStartDate() == null && mStartDate == null) ||
								(otherAwayNotice.getStartDate() != null && otherAwayNotice.getStartDate().equals(mStartDate))) &&
						((otherAwayNotice.getEndDate() == null && mEndDate == null) ||
								(otherAwayNotice.getEndDate() != null && otherAwayNotice.getEndDate().equals(mEndDate))) &&
						((otherAwayNotice.getName() == null && mName == null) ||
								(otherAwayNotice.getName() != null && otherAwayNotice.getName().equals(mName))) &&
						((otherAwayNotice.getEmail() == null && mEmail == null) ||
								(otherAwayNotice.getEmail() != null && otherAwayNotice.getEmail().equals(mEmail))) &&
						((otherAwayNotice.getPhone() == null && mPhone == null) ||
								(otherAwayNotice.getPhone() != null && otherAwayNotice.getPhone().equals(mPhone))) &&
						((otherAwayNotice.getAddress1() == null && mAddress1 == null) ||
								(otherAwayNotice.getAddress1() != null && otherAwayNotice.getAddress1().equals(mAddress1))) &&
						((otherAwayNotice.getAddress2() == null && mAddress2 == null) ||
								(otherAwayNotice.getAddress2() != null && otherAwayNotice.getAddress2().equals(mAddress2))) &&
						((otherAwayNotice.getAddress3() == null && mAddress3 == null) ||
								(otherAwayNotice.getAddress3() != null && otherAwayNotice.getAddress3().equals(mAddress3))) &&
						((otherAwayNotice.getCity() == null && mCity == null) ||
								(otherAwayNotice.getCity() != null && otherAwayNotice.getCity().equals(mCity))) &&
								((otherAwayNotice.getZipCode() == null && mZipCode == null) ||
										(otherAwayNotice.getZipCode() != null && otherAwayNotice.getZipCode().equals(mZipCode))) &&
						((otherAwayNotice.getNotes() == null && mNotes == null) ||
								(otherAwayNotice.getNotes() != null && otherAwayNotice.getNotes().equals(mNotes))) &&
						((otherAwayNotice.getServices() == null && mServices == null) ||
								(otherAwayNotice.getServices() != null && mServices != null && otherAwayNotice.getServices().size() == mServices.size())));
				
				// State Check
				boolean hasMatchingStates = otherAwayNotice.getState() == null && (mStateName == null || mStateName.length() == 0) ||
						(mState == null && (otherAwayNotice.getStateName() == null || otherAwayNotice.getStateName().length() == 0)) ||
						(otherAwayNotice.getState() != null && otherAwayNotice.getState().getCode().equals(mStateName)) ||
						(mState != null && mState.getCode().equals(otherAwayNotice.getStateName())) ||
						(mState != null && otherAwayNotice.getState() != null && mState.getCode().equals(otherAwayNotice.getState().getCode()));
				
				// The state check above passes if the other has no state object and this has an
				// empty name, or the reverse. It also passes if a state object's code equals the
				// other side's name or object code. For example, this with mStateName "TX" and
				// other with an object coded "TX" matches.
				boolean hasNameMatchingCountries = true;
				
				// Country objects are consulted only when the other side has one or this side has
				// a nonzero id. Otherwise the ids compared earlier decide. For example, this with
				// id 2 and other with an object whose id is 2 passes the second branch.
				if (otherAwayNotice.getCountry() != null || mCountryId != 0) // Compare either if there is an object or an id
				{
					// Neither this object nor the other's id is present, so there is nothing to
					// contradict the ids already found equal.
					if (mCountry == null && otherAwayNotice.getCountryId() == 0)
					{
						// Nothing on this side to compare against
					}
					else if (otherAwayNotice.getCountry() != null && otherAwayNotice.getCountry().getCountryId() == mCountryId)
					{
						// Already true
					}
					else if (mCountry != null && mCountry.getCountryId() == otherAwayNotice.getCountryId())
					{
						// Already true
					}
					else
					{
						// Reached when neither side's object id lines up with the other's id. For
						// example, this with id 2 and an object id 3, against another whose object
						// id is 4.
						hasNameMatchingCountries = false;
					}
				}
				
				// Format into single boolean
				retVal = retVal & (hasMatchingStates && hasNameMatchingCountries);
				
				// Only reached with retVal true, which means the service counts already matched,
				// so indexing the other list with i stays in range.
				if (retVal && (otherAwayNotice.getServices() != null && mServices != null))
				{
					// Compare each service
					for (int i = 0; i < mServices.size(); i++)
					{
						// Elements are compared in position order, so the same services listed in
						// a different order are unequal. A null entry on this side also gives
						// false.
						retVal = retVal & (mServices.get(i) != null && mServices.get(i).equals(otherAwayNotice.getServices().get(i)));

					}
				}
			}
		}
		
		// False if any single check above failed.
		return retVal;
	}
}
