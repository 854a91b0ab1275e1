/*
 * Fetches the bulletin board from the web service and turns the XML reply into post objects plus a
 * category id-to-name map. getBulletinBoard resets all state, sends a GetBulletinBoard request
 * with the stored credentials, and feeds the reply to a SAX parser with this object as the
 * handler. startElement creates or clears the current post, comment, image or category holder.
 * endElement fills that holder from mCurrentValue and, when the holder's own element closes,
 * attaches it to its parent. Results are read afterwards through getPosts and getCategories.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;
import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.classes.BulletinBoardComment;
import com.evremex.systems.rentcafe.resident.adcp.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.adcp.classes.Photo;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BulletinBoardGetWs extends WebServiceUtil {
	private Context mContext;
	/**
	 * The current post, comment and image start as empty objects, so setters never hit null even
	 * before their opening tag; startElement replaces them for each element.
	 */
	private BulletinBoardPost mPost = new BulletinBoardPost();
	private BulletinBoardComment mComment = new BulletinBoardComment();
	private Photo mImage = new Photo();
	
	/**
	 * Id and name of the category being read; reset at each Category start and end so one
	 * category's values never leak into the next.
	 */
	private String mCategoryId = "";
	private String mCategoryName = "";
	
	private final ArrayList<BulletinBoardPost> mPosts = new ArrayList<BulletinBoardPost>();
	private final ArrayList<BulletinBoardComment> mComments = new ArrayList<BulletinBoardComment>();
	private final ArrayList<Photo> mImages = new ArrayList<Photo>();
	/**
	 * Maps category id to name; a repeated id replaces the earlier name.
	 */
	private final HashMap<String,String> mCategories = new HashMap<String,String>();
	
	public BulletinBoardGetWs() {}
	
	public ArrayList<BulletinBoardPost> getPosts() {
		return mPosts;
	}
	
	public HashMap<String,String> getCategories() {
		return mCategories;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, 
			Attributes attributes) throws SAXException 
	{
		// A new BulletinBoard element discards posts left from any earlier parse.
		if (localName.equalsIgnoreCase("BulletinBoard")) {mPosts.clear();}
		else if (localName.equalsIgnoreCase("Post")) {
			mPost = new BulletinBoardPost();
		} else if (localName.equalsIgnoreCase("Comments")) {
			mComments.clear();
		} else if (localName.equalsIgnoreCase("Comment")) {
			mComment = new BulletinBoardComment();
		} else if (localName.equalsIgnoreCase("Image")) {
			mImage = new Photo();
		} else if (localName.equalsIgnoreCase("Images")) {
			mImages.clear();
		} else if (localName.equalsIgnoreCase("Category")) {
			mCategoryId = "";
			mCategoryName = "";
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)throws SAXException 
	{
		super.endElement(uri, localName, qName);
		
		if (localName.equalsIgnoreCase("Post")) {
			if (mPost != null) {mPosts.add(mPost);}
			
		} else if (localName.equalsIgnoreCase("PostId")) {
			// A missing or non-numeric id becomes 0. Comments copy this id when they close, so
			// PostId must appear before the post's comments.
			try {mPost.setPostId(Integer.parseInt(mCurrentValue));} catch (Exception e) {mPost.setPostId(0);}
			
		} else if (localName.equalsIgnoreCase("PostStatus")) {
			try {
				Common.BulletinBoardStatus pbs = Common.BulletinBoardStatus.APPROVED;
				
				// 1, 2 and 3 map to approved, deleted by moderator and pending; any other number,
				// e.g. 7, keeps the APPROVED default, and non-numeric text reaches the catch,
				// which also sets APPROVED.
				switch (Integer.parseInt(mCurrentValue)) {
				case 1: pbs = Common.BulletinBoardStatus.APPROVED; break;
				case 2: pbs = Common.BulletinBoardStatus.DELETED_BY_MODERATOR; break;
				case 3: pbs = Common.BulletinBoardStatus.PENDING_APPROVAL; break;
				}
				
				mPost.setStatus(pbs);
				
			} catch (Exception e) {mPost.setStatus(Common.BulletinBoardStatus.APPROVED);}

		} else if (localName.equalsIgnoreCase("PostMessage")) {
			String s = mCurrentValue;
			
			s = Common.decodeXmlString(s);
			// Collapses doubled single quotes after decoding, so it''s becomes it's.
			s = s.replaceAll("''", "'");
			
			mPost.setMessage(s);
			
		} else if (localName.equalsIgnoreCase("PosterPmUserExId")) {
			try {mPost.setPosterPmUserExId(Long.parseLong(mCurrentValue));} catch (Exception e) {mPost.setPosterPmUserExId((long) 0);}
			
		} else if (localName.equalsIgnoreCase("PosterFirstName")) {
			mPost.setPosterFirstName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("PosterLastName")) {
			mPost.setPosterLastName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("PostCreatedDate")) {
			// Parsed with the pattern M/d/y, month first.
			mPost.setCreatedDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
			
		} else if (localName.equalsIgnoreCase("PostCategoryId")) {
			mPost.setCategoryId(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("PostCategoryName")) {
			mPost.setCategoryName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("Image")) {
			// Added when the Image element closes, after its caption and data have been set on it.
			mImages.add(mImage);
			
		} else if (localName.equalsIgnoreCase("ImageCaption")) {
			mImage.setCaption(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("ImageData")) {
			// Image paths without a scheme get one chosen by the service host
			if (!mCurrentValue.startsWith("http://") && !(mCurrentValue.startsWith("https://"))) {
				if (WebServiceUtil.getUSUrl(mContext).contains("10.1.")) {
					mCurrentValue = String.format("http://%s", mCurrentValue);
				} else {
					mCurrentValue = String.format("https://%s", mCurrentValue);
				}
				
			}
			mImage.setPhotoUrl(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("Images")) {
			// Attaches the images collected since the Images start to the current post.
			mPost.setPhotos(mImages);
			
		} else if (localName.equalsIgnoreCase("Comment")) {
			// Links the comment to the post whose PostId was read most recently.
			mComment.setPostId(mPost.getPostId());
			mComments.add(mComment);
			
		} else if (localName.equalsIgnoreCase("CommentStatus")) {
			try {
				Common.BulletinBoardStatus pbs = Common.BulletinBoardStatus.APPROVED;
				
				// Same mapping as PostStatus: 1, 2 and 3 pick a status, and any other number or a
				// parse failure yields APPROVED.
				switch (Integer.parseInt(mCurrentValue)) {
				case 1: pbs = Common.BulletinBoardStatus.APPROVED; break;
				case 2: pbs = Common.BulletinBoardStatus.DELETED_BY_MODERATOR; break;
				case 3: pbs = Common.BulletinBoardStatus.PENDING_APPROVAL; break;
				}
				
				mComment.setStatus(pbs);
			} catch (Exception e) {mComment.setStatus(Common.BulletinBoardStatus.APPROVED);}
		
		} else if (localName.equalsIgnoreCase("CommentMessage")) {
			// Any failure while decoding leaves an empty message rather than aborting the parse.
			try {
				String s = mCurrentValue;
				
				s = Common.decodeXmlString(s);
				s = s.replaceAll("''", "'");
				
				mComment.setMessage(s);
			} catch (Exception e) {
				mComment.setMessage("");
			}
			
		} else if (localName.equalsIgnoreCase("CommenterPmUserExId")) {
			try {mComment.setCommenterPmUserExId(Long.parseLong(mCurrentValue));} catch (Exception e) {mComment.setCommenterPmUserExId((long) 0);}
			
		} else if (localName.equalsIgnoreCase("CommenterFirstName")) {
			mComment.setCommenterFirstName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("CommenterLastName")) {
			mComment.setCommenterLastName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("CommentCreatedDate")) {
			mComment.setCreatedDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
			
		} else if (localName.equalsIgnoreCase("Comments")) {
			mPost.setComments(mComments);
			
		} else if (localName.equalsIgnoreCase("CategoryId")) {
			mCategoryId = mCurrentValue;
			
		} else if (localName.equalsIgnoreCase("CategoryName")) {
			mCategoryName = mCurrentValue;
			
		} else if (localName.equalsIgnoreCase("Category")) {
			// Stores the category only when both id and name are non-empty; e.g. an id with a
			// blank name is dropped, and both holders are reset either way.
			if (mCategoryId != null && mCategoryId.length() > 0) {
				if (mCategoryName != null && mCategoryName.length() > 0) {
					mCategories.put(mCategoryId, mCategoryName);
				}
			}
			
			mCategoryId = "";
			mCategoryName = "";
		}
	}
	
	public void getBulletinBoard(Activity activity) throws Exception
	{
		// Kept for endElement, which uses it to look up the service URL when completing image
		// paths.
		mContext = activity;
		
		// Clears everything first so a repeated call on the same object does not mix in results
		// from the previous call.
		mPosts.clear();
		mComments.clear();
		mImages.clear();
		mCategories.clear();
		
		mCategoryId = "";
		mCategoryName = "";
		
		List<NameValuePair> mParameters = new ArrayList<NameValuePair>();
		
		mParameters.add(new NameValuePair("requestType", "GetBulletinBoard"));
		
		mParameters = WebServiceUtil.setUsernamePassword(activity, mParameters);
		
		String s = httpPost(activity, mParameters);
		
		// An empty reply skips parsing and leaves the lists and map empty.
		if (s.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			
			SAXParser sp = spf.newSAXParser();
			InputSource is = new InputSource(new StringReader(s));
			
			// The parse is synchronous, so the callbacks above have all run on this thread before
			// the method returns.
			sp.parse(is, BulletinBoardGetWs.this);
		}
	}
	
}
