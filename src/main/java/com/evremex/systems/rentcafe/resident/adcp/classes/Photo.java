/*
 * Describes one photo by caption, URL, an encoded string form, local file path and name, and a
 * flag for whether it is new. clone copies all six fields into a fresh Photo, and equals treats
 * two photos as equal only when all six match, with null counting as equal to null.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;

public class Photo implements Serializable
{
  private static final long serialVersionUID = 1L; //Required for Serializable
  
  private String mCaption = "";
  private String mPhotoUrl = "";
  private String mEncodedPhotoString = "";
  private String mPhotoFilePath = "";
  private String mPhotoFileName = "";
  private boolean mIsNew = false;
  
  /**
   * Private, yet equals still reaches it on the other Photo because Java checks access per class,
   * not per instance.
   */
  private String getCaption()
  {
  	return mCaption;
  }
  
  public void setCaption(String caption)
  {
  	this.mCaption = caption;
  }
  
  public String getPhotoUrl()
  {
  	return mPhotoUrl;
  }
  
  public void setPhotoUrl(String url)
  {
  	this.mPhotoUrl = url;
  }
  
  public String getEncodedPhotoString()
  {
  	return mEncodedPhotoString;
  }

  public void setEncodedPhotoString(String encodedPhotoString)
  {
  	mEncodedPhotoString = encodedPhotoString;
  }
  
  public String getPhotoFilePath()
  {
  	return mPhotoFilePath;
  }
  
  public void setPhotoFilePath(String filePath)
  {
  	mPhotoFilePath = filePath;
  }
  
  public String getPhotoFileName()
  {
    return mPhotoFileName;
  }

  public void setPhotoFileName(String mPhotoFileName)
  {
    this.mPhotoFileName = mPhotoFileName;
  }
  
  public boolean isNew()
  {
  	return mIsNew;
  }
  
  public void setIsNew(boolean isNew)
  {
  	mIsNew = isNew;
  }
  
  /**
   * Copies through the setters; the strings are shared, which has no side effects since Java
   * strings are immutable.
   */
  public Photo clone()
  {
  	Photo clone = new Photo();
  	clone.setCaption(mCaption);
  	clone.setPhotoUrl(mPhotoUrl);
  	clone.setEncodedPhotoString(mEncodedPhotoString);
  	clone.setPhotoFilePath(mPhotoFilePath);
  	clone.setIsNew(mIsNew);
  	clone.setPhotoFileName(mPhotoFileName);
  	return clone;
  } 
  
  @Override
  public boolean equals(Object obj)
  {
  	boolean isSame = false;
  	
  	if (this == obj)
  		isSame = true;
  	else
  	{
			// instanceof is false for null, so equals(null) returns false without a separate null
			// check.
			if (obj instanceof Photo)
			{
			  Photo compareTo = (Photo) obj;
			 	// Each text pair matches when both are null or both hold equal text, so null and
			 	// an empty string differ. A saved photo and an otherwise identical new one also
			 	// differ through the mIsNew check.
			 	if (compareTo.isNew() == mIsNew
							&& (compareTo.getCaption() == null && mCaption == null || compareTo.getCaption() != null && compareTo.getCaption().equals(mCaption))
							&& (compareTo.getPhotoUrl() == null && mPhotoUrl == null || compareTo.getPhotoUrl() != null && compareTo.getPhotoUrl().equals(mPhotoUrl))
							&& (compareTo.getEncodedPhotoString() == null && mEncodedPhotoString == null || compareTo.getEncodedPhotoString() != null && compareTo.getEncodedPhotoString().equals(mEncodedPhotoString))
							&& (compareTo.getPhotoFileName() == null && mPhotoFileName == null || compareTo.getPhotoFileName() != null && compareTo.getPhotoFileName().equals(mPhotoFileName))
							&& (compareTo.getPhotoFilePath() == null && mPhotoFilePath == null || compareTo.getPhotoFilePath() != null && compareTo.getPhotoFilePath().equals(mPhotoFilePath)))
						{
			 		isSame = true;
			 	}
			}
  	}
  	
  	return isSame;
  }
}
