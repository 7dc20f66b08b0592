package com.zalralix.telephony.uc.glow.im;

import com.dorranor.glowclient.GlowListener;
import com.dorranor.glowclient.GlowServer;
import com.dorranor.glowclient.request.Request;

/**
 * Simple glow request wrapper for storage purposes
 */
public class GlowRequest
{
	/**
	 * Each value selects one request factory call in makeRequest.
	 */
	public static enum RequestType
	{
		GET,
		PUT,
		DELETE,
		HEAD
	}
	
	/**
	 * Category of a request.
	 */
	public static enum RequestCategory
	{
		/**
		 * Default for requests built without a category.
		 */
		UNKNOWN,
		
		/** person is fetching presences of others, or subscribing to others */
		PRESENCE_SUBSCRIPTION,
		
		/** a delivery reciept telling user that something was delivered */
		DELIVERY_RECIEPT,
		
		/** tells the user that someone read their message */
		READ_RECIEPT,
		
		/** shows someone is writing */
		TYPING_NOTIFICATION,
		
		/** updating a room topic */
		TOPIC_UPDATE,
		
		/** requesting to leave a room */
		ROOM_LEAVE,
		
		/** requests for server to give you old messages since last recieved id */
		ROOM_PAGINATION,
		
		/** contact group requests */
		CONTACT_GROUP,
		
		/** presence requests */
		PRESENCE;
	}
	
	/** relative uri to do request at */
	private String mRelativePath;
	
	/** type of request to do */
	private RequestType mType;
	
	/** optional mimetype */
	private String mMimeType;
	
	/** optional data to attach */
	private String mData;
	
	/** category */
	private RequestCategory mCategory = RequestCategory.UNKNOWN;
	
	/**
	 * Creates a glow request
	 * @param relativePath - uri to do request at
	 * @param type - type of request to do
	 * @param mimeType - optional mimetype
	 * @param data - optional string format data to attach
	 * @param category - category that this request falls under
	 */
	public GlowRequest(String relativePath, String mimeType, String data, RequestType type, RequestCategory category)
	{
		// Setters are package-private, so only this package can change a request after
		// construction.
		this.setRelativePath(relativePath);
		this.setMimeType(mimeType);
		this.setData(data);
		this.setType(type);
		this.setCategory(category);
	}
	
	/**
	 * Conveniency method
	 * @param relativePath - uri to do request at
	 * @param mimeType - optional mimetype
	 * @param data - optional string format data to attach
	 */
	public GlowRequest(String relativePath, String mimeType, String data)
	{
		// Defaults to a PUT with category UNKNOWN.
		this(relativePath, mimeType, data, RequestType.PUT, RequestCategory.UNKNOWN);
	}

	/**
	 * Gets the category for this request
	 * @return the current category type
	 */
	public RequestCategory getCategory()
	{
		return mCategory ;
	}

	/**
	 * @return the data
	 */
	public String getData()
	{
		return mData;
	}

	/**
	 * @return the type
	 */
	public RequestType getType()
	{
		return mType;
	}

	/**
	 * @param category the category to set
	 */
	void setCategory(RequestCategory category)
	{
		this.mCategory = category;
	}

	/**
	 * @param type the type to set
	 */
	void setType(RequestType type)
	{
		this.mType = type;
	}

	/**
	 * @param data the data to set
	 */
	void setData(String data)
	{
		this.mData = data;
	}

	/**
	 * @return the mimeType
	 */
	public String getMimeType()
	{
		return mMimeType;
	}

	/**
	 * @param mimeType the mimeType to set
	 */
	void setMimeType(String mimeType)
	{
		this.mMimeType = mimeType;
	}

	/**
	 * @return the relativePath
	 */
	public String getRelativePath()
	{
		return mRelativePath;
	}

	/**
	 * @param relativePath the relativePath to set
	 */
	void setRelativePath(String relativePath)
	{
		this.mRelativePath = relativePath;
	}

	/**
	 * Turns this request into a request object, bound to the glow listener
	 * @param server - the server to register against
	 * @param listener - the listener to bind data to
	 * @return the generated request
	 */
	public Request makeRequest(GlowServer server, GlowListener listener)
	{
	    Request returnValue = null;
	    
	    // Every RequestType has a case. A null mType throws NullPointerException at the switch.
	    // Only PUT sends the data and mime type; GET, DELETE and HEAD ignore them.
	    switch (mType)
	    {
	    case DELETE:
	        returnValue = server.getRequestFactory().createDeleteRequest(getRelativePath(), listener);
	        break;
	    case GET:
	        returnValue = server.getRequestFactory().createGetRequest(getRelativePath(), listener);
	        break;
	    case HEAD:
	        returnValue = server.getRequestFactory().createHeadRequest(getRelativePath(), listener);
	        break;
	    case PUT:
	        returnValue = server.getRequestFactory().createPutRequest(getRelativePath(), getData(), getMimeType(), listener);
	        break;
	    }
	    
	    return returnValue;
	}
}
