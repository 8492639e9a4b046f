/*
 * Turns request objects into a SOAP envelope by reflection, posts it over an HTTP client held in
 * this instance, and turns the response envelope back into objects of nested classes declared on
 * the runtime proxy class. SetWebServiceURL must come before initializeWebServiceConnection,
 * because the client is set up for the host taken from that URL. invokeWS then runs formWSRequest,
 * sendRequest and parseResponse in turn, and parseResponse walks Envelope, then Body, then message
 * elements. The reflection helpers rely on get<Name> and set<Name> accessors, getPropertyNames and
 * getAttributeList lists, and backing fields named with a lower-case first letter plus "field".
 */
package com.fennolix.exchange;

import android.net.Uri;

import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ConnectionUtils;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import jcifs.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the connection, the URL and the optional version header that every invokeWS call shares,
 * so one instance serves one endpoint at a time.
 */
public class WebServiceProxyBase 
{
	public static String WS_PROXY_TAG= "WND-WS";
	/**
	 * Candidate values for setServerVersion; formWSRequest writes whatever string is stored into
	 * the Version attribute exactly as given.
	 */
	public static String VERSION_EXCHANGE2007="Exchange2007";
	public static String VERSION_EXCHANGE2007_SP1="Exchange2007_SP1";
	/**
	 * Null means formWSRequest emits no soap:Header at all.
	 */
	protected String mServerVersion=null;
	
	public void setServerVersion(String version)
	{
		mServerVersion=version;		
	}
	
	public void clearServerVersion()
	{
		mServerVersion=null;
	}
	
	/**
	 * Serves both as the POST target in sendRequest and as the source of the host name passed to
	 * connection setup.
	 */
	protected String mWebServiceURL=null;
	public void SetWebServiceURL(String sURL)
	{
		this.mWebServiceURL=sURL;
	}
	protected String GetWebServiceURL()
	{
		return this.mWebServiceURL;
	}
	protected String GetServerName()
	{
		final Uri u = Uri.parse(this.mWebServiceURL);
		return u.getHost();
	}
	/**
	 * Owned by this instance: null before initialization and after releaseConnection, and invokeWS
	 * refuses to run while it is null.
	 */
	private DefaultHttpClient mWebServiceConnection=null;
	/**
	 * Releases any earlier client first so its connection manager is not left open when the field
	 * is overwritten.
	 */
	public DefaultHttpClient initializeWebServiceConnection(String UserName, String Password, String ClientName, String Domain)
	{
		releaseConnection();
		mWebServiceConnection = ConnectionUtils.initializeWebServiceConnection(UserName, Password, ClientName, Domain, GetServerName());
		return mWebServiceConnection;
	}
	/**
	 * Safe to call repeatedly; nulling the field makes later invokeWS calls fail at once instead
	 * of using a released client.
	 */
	public void releaseConnection()
	{
		if (mWebServiceConnection!=null)
		{
			ConnectionUtils.releaseConnections(mWebServiceConnection.getConnectionManager());
			mWebServiceConnection=null;
		}
	}
	protected HDRExchangeImpersonation ExchangeImpersonation=null;
	protected HDRSerializedSecurityContext SerializedSecurityContext=null;
	protected HDRMailboxCulture MailboxCulture=null;
	protected HDRRequestServerVersionValue RequestServerVersionValue=null;
	protected HDRProxyRequestTypeHeader ProxyRequestTypeHeader=null;
	/**
	 * Compared with XmlPullParser.getName(); the parser factory is namespace-aware, so these are
	 * local names without prefixes such as soap:.
	 */
	static private final String SOAP_TAG_FAULT="Fault";
	static private final String SOAP_TAG_HEADER="Header";
	static private final String SOAP_TAG_BODY="Body";
	static private final String SOAP_TAG_ENVELOPE="Envelope";
	/**
	 * Runs one request/response round trip and returns the parsed message objects. Every failure
	 * inside the try, including an empty response, is rethrown as a WebServiceException whose
	 * message ends with the operation name and whose cause is the original exception.
	 */
	protected Object[] invokeWS(final String opName, final String soapAction, final Object[] requestObjects,
			final Object[] reqHeaders) throws WebServiceException
	{
		// This check sits outside the try, so its exception reaches the caller without the
		// operation suffix or a wrapped cause.
		if(mWebServiceConnection==null)
		{
			WebServiceException wx= new WebServiceException("Connection is not initialized.");
			throw wx;		
		}
		try
		{
			String req=opName;
			// Matching ignores case, e.g. "GetUserOofSettings" becomes the element name
			// "GetUserOofSettingsRequest", while "GetItem" is used unchanged.
			if ((opName.equalsIgnoreCase("getuseroofsettings") || (opName.equalsIgnoreCase("setuseroofsettings")) || opName.equalsIgnoreCase("getuseravailability")))
			{
				//OOF settings and availability operations use the "Request" suffixed element name
				req = req + "Request";
			}
			final String sRequest=this.formWSRequest(req, soapAction, requestObjects, reqHeaders);
		    CallLogger.Log("Requesting :" + opName);
			CallLogger.Log("Request :" + sRequest);
			// Stays null for every other operation, and sendRequest then sends no SoapAction
			// header.
			String sa=null;
			if ((opName.equalsIgnoreCase("getuseroofsettings") || (opName.equalsIgnoreCase("setuseroofsettings"))))
			{
				//only OOF settings operations send the SOAP action header
				sa=soapAction;
			}
			final String sResponse=sendRequest(sRequest, sa);
			String err=null;
			// A null or zero-length body is treated as a failure before parsing is attempted.
			if((sResponse==null)||(sResponse.length()<=0))
			{
				err="No response for the request from web server for request: " + opName;
				CallLogger.Log(err);
				throw new WebServiceException(err);
			}
			// Only the first 1024 characters go to the log, so a large response is logged in part
			// but parsed in full.
			String sLog=sResponse;
			if(sResponse.length()>1024)//keep 1 k
				sLog=sResponse.substring(0, 1024);
			CallLogger.Log(sLog);
			final Object[] res=parseResponse(sResponse);
			return res;
		}
		catch(Exception ex)
		{
			final String err=ex.getMessage() + " for operation: " +  opName;
			WebServiceException wx=null;
			CallLogger.Log(err);
			//throw the exception
		    wx= new WebServiceException(err);
			wx.initCause(ex);
			throw wx;
		}
	}
	/**
	 * Builds the whole envelope as one string. Each request object that implements IWSSerializable
	 * writes itself with the element name "m:" plus opName, and its text is appended only when
	 * serialize returns true and the text is non-empty. A null or empty requestObjects gives an
	 * empty soap:Body, e.g. "GetItem" with no objects yields just the envelope, the optional
	 * header and "<soap:Body></soap:Body>".
	 */
	protected String formWSRequest(final String opName, String soapAction, final Object[] requestObjects, final Object[] reqHeaders)
		throws IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchFieldException
	{
		String sRequest="<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		sRequest=sRequest+"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
		"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
		"xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
		"xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\" " +
		"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";
		// The header goes in only when a version has been set, e.g. "Exchange2007" gives
		// <RequestServerVersion Version="Exchange2007"/>.
		if(mServerVersion!=null)
		{
			//<soap:Header><RequestServerVersion Version="Exchange2007"/></soap:Header>
			sRequest=sRequest + "<soap:Header><RequestServerVersion Version=\"" + mServerVersion + "\"/>";
			sRequest=sRequest + "</soap:Header>";
		}
		sRequest=sRequest + "<soap:Body>";
		// The m prefix maps to the messages namespace declared above, while unprefixed names fall
		// into the default types namespace.
		String ElementName="m:" + opName;
		if(requestObjects!=null && requestObjects.length>0)
		{
			for(int i=0;i<requestObjects.length;i++)
			{
				String xmlparam=null;
				if(IWSSerializable.class.isAssignableFrom(requestObjects[i].getClass()))
				{
					final StringBuilder sXML= new StringBuilder();
					if(((IWSSerializable)requestObjects[i]).serialize(sXML, ElementName, false))
						xmlparam=sXML.toString();
				}				
				if(xmlparam!=null && xmlparam.length()>0)
				{
					sRequest=sRequest+xmlparam;
				}
			}
		}
		
		sRequest=sRequest + "</soap:Body>";
		sRequest=sRequest+"</soap:Envelope>";
		return sRequest;
	}
	/**
	 * Chooses a writer by the value's kind: arrays go to XMLSerializeArrayObject with the field
	 * name and owner, which it needs to find element names. Objects whose class is in the same
	 * package as the runtime proxy class go to XMLSerializeProxyObject, and all others to
	 * XMLSerializeNativeObject.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String XMLSerializeObject(Object obj, String FieldName, Object parentObject, boolean bMessageLevel) throws IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchFieldException
	{
		if (obj.getClass().isArray())
			return XMLSerializeArrayObject(obj, FieldName, parentObject);
		else
		{
			String sProxyPackage=this.getClass().getPackage().getName();
			String sObjPackage=obj.getClass().getPackage().getName();
			if (sObjPackage.equals(sProxyPackage))
				return XMLSerializeProxyObject(obj, bMessageLevel);
			else
				return XMLSerializeNativeObject(obj);

		}
	}

	private String XMLSerializeNativeObject(Object obj)
	{
		return null;
	}
	/**
	 * Enums are written as their constant name. Other objects write one element per name from
	 * getPropertyNames, read through get<Name>, skipping null values and any property whose getter
	 * is missing or throws. Nested values are always written with bMessageLevel false, so only the
	 * top call can write names without the "t:" prefix, e.g. property "ItemId" becomes
	 * <t:ItemId>...</t:ItemId> below the top level.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String XMLSerializeProxyObject(Object obj, boolean bMessageLevel) throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchFieldException
	{

		String sXML="";
		Class obc = obj.getClass();
		if(obc.isEnum())
		{
			sXML=obj.toString();
		}
		else
		{
			String[] FieldNames=getObjectFieldList(obj, obc);
			if ( FieldNames != null)
			{
				for(int i =0; i < FieldNames.length; i++)
				{ 
					String FieldRealName=FieldNames[i];
					String GetMethodName="get" + FieldRealName;
					try
					{
						Method GetMethod=obc.getMethod(GetMethodName, null);
						Object valueObj=GetMethod.invoke(obj, null);

						//write value object with the fieldName
						if (valueObj!=null) {
							if (!bMessageLevel) {
								FieldRealName="t:"+FieldRealName;
							} 
							sXML=sXML+"<" + FieldRealName + serializeAttributes(obj, obc) + ">";
							sXML=sXML+this.XMLSerializeObject(valueObj, FieldRealName, obj, false);
							sXML=sXML+"</" + FieldRealName + ">";
						}
					}
					catch (Exception e){}
				}
			}
		}
		return sXML;
	}
	/**
	 * Returns the names reported by the object's getPropertyNames, or null when it has no such
	 * method or the call fails; callers treat null as having no properties.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String[] getObjectFieldList(Object obj,Class obc) {
		String[] FieldNames=null;
		try
		{
			Method GetPropertyNameMethod=obc.getMethod("getPropertyNames", null);
			Object res=GetPropertyNameMethod.invoke(obj, null);
			FieldNames=(String[])res;
		}
		catch(Exception e)
		{
			//no property Names.
		}
		return FieldNames;
	}
	/**
	 * Wraps each element in a tag whose name comes from the owning object's
	 * getElementNameForArrayType(fieldName, element simple class name). If the owner lacks that
	 * method or it throws, the whole array yields null rather than a partial string, and an empty
	 * array yields "".
	 */
	@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
	private String XMLSerializeArrayObject(Object obj, String FieldName, Object parentObject) throws IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchFieldException
	{
		String sXML="";
		//write each element with the element name the parent declares for its type
		for(int i =0; i < java.lang.reflect.Array.getLength(obj); i++)
		{
			Object memberObj = Array.get(obj, i);
			Class memcls=memberObj.getClass();
			String simpleName = memcls.getSimpleName();
			
			Class obc = parentObject.getClass();
			String ArrayEltName=null;
			try
			{
				Method GetArrEltName=obc.getMethod("getElementNameForArrayType", String.class,String.class);
				Object res=GetArrEltName.invoke(parentObject, FieldName,simpleName);
				ArrayEltName=(String)res;
			}
			catch(Exception e)
			{
				return null;
			}
			sXML=sXML+"<t:" + ArrayEltName + serializeAttributes(memberObj, memcls) + ">";
			sXML=sXML+XMLSerializeObject(memberObj, null, null, false);
			sXML=sXML+"</t:" + ArrayEltName + ">";
		}
		return sXML;
	}
	/**
	 * Returns a string of name="value" pairs, each starting with a space so it can follow a tag
	 * name directly, e.g. an enum-valued attribute Mode holding Full gives " Mode=\"Full\"".
	 * Attributes whose getter is missing, throws or returns null are left out.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String serializeAttributes(Object memberObj, Class memcls) {
		String sXML="";
		String[] AttNames=getObjectAttributeList(memberObj);
		if(AttNames==null)
			return sXML;
		if (AttNames != null)
		{
			for(int i =0; i < AttNames.length; i++)
			{ 
				String AttributeRealName=AttNames[i];
				String GetMethodName="get" + AttributeRealName;
				try
				{
					Method GetMethod=memcls.getMethod(GetMethodName, null);
					Object valueObj=GetMethod.invoke(memberObj, null);

					//write value object with the fieldName
					if (valueObj!=null) {
						sXML=sXML+" " + AttributeRealName + "=\"";
						sXML=sXML+this.XMLSerializeObject(valueObj, null, null, false);
						sXML=sXML+"\"";
					}
				}
				catch (Exception e){}
			}
		}
		return sXML;
	}
	/**
	 * Same contract as getObjectFieldList, but reads the names from getAttributeList.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String[] getObjectAttributeList(Object memberObj) {
		String[] AttNames=null;
		try
		{
			Method GetAttNamesMethod=memberObj.getClass().getMethod("getAttributeList", null);
			Object res=GetAttNamesMethod.invoke(memberObj, null);
			AttNames=(String[])res;
		}
		catch(Exception e)
		{
			//no attribute Names.
		}
		return AttNames;
	}
	/**
	 * Posts the envelope and returns the response body decoded as UTF-8. Errors from execute
	 * propagate as-is, and invokeWS wraps them. Only a failure while reading the body is turned
	 * into a WebServiceException here, with the reported content length in its message.
	 */
	private String sendRequest(final String request, String soapAction) throws ClientProtocolException, IOException, WebServiceException
	{
		final HttpPost ping = new HttpPost(GetWebServiceURL());
		ping.setHeader("ContentType", "text/xml;UTF-8");
		// The SoapAction header is optional; invokeWS passes null except for the two OOF settings
		// operations.
		if(soapAction!=null) 
			ping.setHeader("SoapAction",soapAction);
		ping.setHeader("WWW-Authenticate", "NTLM");    	
		// The prolog declares utf-8, so the body is encoded as such (the default would be ISO-8859-1).
		final StringEntity se= new StringEntity(request, "UTF-8");
		se.setContentType("text/xml;UTF-8");
		ping.setEntity(se);
		ping.setHeader("User-Agent", "MSRPC");

		final HttpResponse response = mWebServiceConnection.execute(ping);
		final HttpEntity entity = response.getEntity();				
		String err=null;
		response.getAllHeaders();

		try
		{						
			final String sResult = EntityUtils.toString(entity, "UTF-8");
			return sResult;
		}
		catch(Exception ex)
		{
			err="Exception converting (" + entity.getContentLength() + ") result into string : " + ex.getMessage();
			CallLogger.Log(err);
			throw new WebServiceException(err);
		}
	}

	/*
	parse response parses to an array of objects that will be a parsed and deserialized object
	of a message
	*/
	private Object[] parseResponse(final String response) throws XmlPullParserException, IOException
	{
		//response parsing. 
		final ArrayList<Object> resultObjects= new ArrayList<Object>();
		// Namespace awareness is what makes getName() return local names such as "Envelope" that
		// match the SOAP_TAG constants.
		final XmlPullParserFactory parserFact = XmlPullParserFactory.newInstance();
		parserFact.setNamespaceAware(true);
		final XmlPullParser xpp=parserFact.newPullParser();
		xpp.setInput(new StringReader(response));
		int eventType=xpp.getEventType();
		// A parser that has just been given its input reports START_DOCUMENT, so this loop is not
		// entered.
		while (eventType != XmlPullParser.START_DOCUMENT) 
		{
			eventType=xpp.getEventType();
		}			
		if(eventType == XmlPullParser.START_DOCUMENT)
		{				
			//process the SOAP message
			processDocument(xpp, resultObjects);
		}

		//return the array of objects
		return resultObjects.toArray();
	}

	/**
	 * Moves to the first start tag and continues only if it is Envelope; any other root leaves the
	 * result list empty.
	 */
	private void processDocument(final XmlPullParser xpp,final ArrayList<Object> resultObjects) throws XmlPullParserException, IOException 
	{
		//namespaces are not parsed; the map stays empty.
		final Hashtable<String, String> namespaceMap=new Hashtable<String, String>();
		//parse elements
		while(xpp.next() != XmlPullParser.START_TAG);
		if(true==xpp.getName().equals(SOAP_TAG_ENVELOPE))//name of the element
		{
			processSOAPEnvelope(xpp,resultObjects, namespaceMap);
		}
	}

	/**
	 * Reads until </Envelope>, skipping a Header element and handing a Body element to
	 * processSOAPBody.
	 */
	private void processSOAPEnvelope(final XmlPullParser xpp, final ArrayList<Object> resultObjects, final Hashtable<String, String> namespaceMap) throws XmlPullParserException, IOException 
	{
		//process either the header or the body
		while((xpp.next() != XmlPullParser.END_TAG) || (true != xpp.getName().equals(SOAP_TAG_ENVELOPE)))
		{
			switch(xpp.getEventType())
			{
			case XmlPullParser.START_TAG:	
				if(xpp.getName().equals(SOAP_TAG_HEADER))
					processSOAPHeaders(xpp,resultObjects, namespaceMap);
				if(xpp.getName().equals(SOAP_TAG_BODY))
					processSOAPBody(xpp,resultObjects, namespaceMap);
			}
		}
	}
	/**
	 * Handles each start tag inside the Body: a Fault is skipped to its end tag and adds nothing,
	 * and any other element becomes a message object. The END_DOCUMENT test stops the loop on
	 * input that ends before </Body>.
	 */
	@SuppressWarnings("unused")
	private void processSOAPBody(final XmlPullParser xpp, final ArrayList<Object> resultObjects, final Hashtable<String, String> namespaceMap) throws XmlPullParserException, IOException
	{			
		//process faults and message objects until the end of the body
			int nextTag = xpp.next();
		while((nextTag != XmlPullParser.END_DOCUMENT) && ((nextTag != XmlPullParser.END_TAG) || (true != xpp.getName().equals(SOAP_TAG_BODY))))
		{			
			if(xpp.getEventType() == XmlPullParser.START_TAG)
			{	
				if(xpp.getName().equals(SOAP_TAG_FAULT))
					processFault(xpp,resultObjects, namespaceMap);
				else
					//process the messages.
					processMessageObject(xpp,resultObjects, namespaceMap);
			}
			// A handler may leave the parser on </Body>; stopping here avoids reading past it.
			if(xpp.getEventType() == XmlPullParser.END_TAG && xpp.getName().equals(SOAP_TAG_BODY))
				break;
			nextTag=xpp.next();
		}
	}
	/**
	 * Maps the element name through getMessageElementType, finds a nested class of that name,
	 * creates it bound to this proxy and lets it deserialize itself from the current start tag.
	 * Deserialize failures are rethrown as XmlPullParserException naming the type.
	 */
	private void processMessageObject(final XmlPullParser xpp, final ArrayList<Object> resultObjects, final Hashtable<String, String> namespaceMap) throws XmlPullParserException, IOException 
	{

		String ObjName=xpp.getName();
		ObjName=getMessageElementType(ObjName);
		Class objClass=getChildClassFor(ObjName);
		Object newObj=instantiateType(objClass);
		//we should be pointing at the start element tag now.
		try
		{
			if(IWSSerializable.class.isAssignableFrom(objClass))
			{
				IWSSerializable wss=(IWSSerializable)newObj;
				wss.deserialize(xpp,xpp.getName());			
			}
		}
		catch(Exception ex)
		{
			String err="Failed to instantiate object named " + ObjName + " : " + ex.getLocalizedMessage();
			final XmlPullParserException ppe= new XmlPullParserException(err);
			throw ppe;
		}
		if(newObj!=null)
			resultObjects.add(newObj);
	}
	/**
	 * Nested proxy classes are built through a declared constructor taking the runtime proxy class
	 * as its one argument, which is the enclosing instance of an inner class. Any reflection
	 * failure is reported as an XmlPullParserException carrying the underlying message.
	 */
	private Object instantiateType(Class objClass) throws XmlPullParserException {
		Object newObj=null;
		String err="";
		try
		{
			//instantiate using constructor
			Constructor cons = objClass.getDeclaredConstructor(new Class[] {getClass()});
			cons.setAccessible(true);
			//the constructor is made accessible explicitly before instantiating
			newObj=cons.newInstance(this);
		}
		catch(Exception ex)
		{
			err=ex.getLocalizedMessage();
		}
		if(newObj==null)
		{
			final XmlPullParserException ppe= new XmlPullParserException("Failed to instantiate object named " + objClass.getName() + " : " + err);
			throw ppe;
		}
		return newObj;
	}
	/**
	 * Builds the value for the current start tag. Its class comes from the parent's backing field
	 * or, for array members, from ArrayParentObj.getElementTypeForArrayName(arrayField,
	 * elementName). Arrays collect one member per child start tag, primitives and enums convert
	 * the element text, other classes go to ParseIntoObject, and proxy classes are created,
	 * attached and filled recursively. In every path the parser ends on this element's end tag, or
	 * on the start tag of an empty element, so the caller's loop can continue.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Object getObjectForNode(XmlPullParser xpp, Object ParentObj,Object ArrayParentObj, String ArrayFieldName, Hashtable namespaceMap) throws XmlPullParserException, SecurityException, NoSuchFieldException, IOException, IllegalAccessException, InstantiationException 
	{
		//get the object type from the parent object  if it is field
		//get the object type from the array type if it is an array.
		Class objClass=null;
		String ObjName=xpp.getName();
		if(ArrayParentObj!=null)
		{
			//Get From the Array parent type as the Object.
			Class obc = ArrayParentObj.getClass();
			Object newObj=null;
			try
			{
				Method GetArrEltName=obc.getMethod("getElementTypeForArrayName", String.class,String.class);
				Object res=GetArrEltName.invoke(ArrayParentObj, ArrayFieldName,ObjName);
				String ArrayType=(String)res;
				objClass=getChildClassFor(ArrayType);
			}
			catch(Exception e)
			{
				return newObj;
			}
		}	
		else
			//Get the object class for the specified fieldName
			objClass=getFieldElementType(ParentObj, ObjName);
		Object newObj=null;

		//check if it is an array. if it is an array we need to get the new class of the child
		//else we can proceed as normal and get the field.
		if(objClass.isArray())
		{
			//get the members and put them into array.
			//get all the child objects of the same name.
			ArrayList arrmembers= new ArrayList();
			while((xpp.next() != XmlPullParser.END_TAG) || (true != xpp.getName().equals(ObjName)))
			{
				int evt=xpp.getEventType();
				if(evt==XmlPullParser.START_TAG)
				{
					Object chobj = getObjectForNode(xpp, null, ParentObj, ObjName,namespaceMap);
					arrmembers.add(chobj);
				}
			}
			Object arr = java.lang.reflect.Array.newInstance(objClass.getComponentType(), arrmembers.size());
			for(int i =0; i < arrmembers.size();i++)
			{
				Array.set(arr,i,arrmembers.get(i));
			}
			newObj=arr;
			//return the created array.
			return newObj;
		}
		else if(objClass.isPrimitive())
		{
			String stext=xpp.nextText();
			//convert to the primitive type.
			newObj=convertObject(stext, objClass);
		}
		else if (objClass.isEnum())
		{
			String stext=xpp.nextText();
			newObj=convertObject(stext,objClass);
		}
		else if(!objClass.getPackage().equals(this.getClass().getPackage()))
		{
			newObj=ParseIntoObject(objClass, xpp.getText());
		}
		else
		{
			try
			{
				//instantiate using constructor
				Constructor cons = objClass.getDeclaredConstructor(new Class[] {getClass()});
				cons.setAccessible(true);
				//the constructor is made accessible explicitly before instantiating
				newObj=cons.newInstance(this);
				if (ParentObj!=null)
					//add this object as the field.
					setFieldValue(ParentObj,newObj,ObjName);
				//check for attributes and set them. //Get the list of attributes that this object has
				String[] AttNames=getObjectAttributeList(newObj);
				if(AttNames!=null)
				{
					for(int i=0;i<AttNames.length;i++)
					{
						String AttName=AttNames[i];
						//get the value and set it if not null
						String satt=xpp.getAttributeValue(null, AttName);
						if(satt!=null)
							setFieldValue(newObj, satt, AttName);
					}
				}
				//deserialize the child fields of the object here.
				String[] FieldNames=getObjectFieldList(newObj, objClass);
				if(FieldNames!=null)
				{
					try
					{
						// For an empty element such as <Foo/> there are no children to read, and
						// its END_TAG event is left for the caller's loop, which only stops on the
						// caller's own end tag.
						if((xpp.getEventType() == XmlPullParser.START_TAG) && (xpp.isEmptyElementTag())&& (xpp.getName().equals(ObjName)))
						{
							return newObj;
						}
						if((xpp.getEventType() == XmlPullParser.END_TAG)&& (xpp.getName().equals(ObjName)))
						{
							return newObj;
						}
						while((xpp.next() != XmlPullParser.END_TAG) || (true != xpp.getName().equals(ObjName)))
						{
							int evt=xpp.getEventType();
							if(evt==XmlPullParser.START_TAG)
							{
								String chObjName=xpp.getName();
								Object chObj = getObjectForNode(xpp, newObj,null, null,namespaceMap);
								if(chObj!=null)
								{
									setFieldValue(newObj,chObj,chObjName);
								}
							}
						}
						return newObj;
					}
					catch(Exception e)
					{
						String err="Failed to instantiate object named " + ObjName + " : " + e.getLocalizedMessage();
						final XmlPullParserException ppe= new XmlPullParserException(err);
						throw ppe;
					}
				}
			}
			catch(Exception e)
			{
				String err=e.getLocalizedMessage();
			}
		}
		//skip to the end element of this node unless the parser is already there.
		if((xpp.getEventType() == XmlPullParser.START_TAG) && (xpp.isEmptyElementTag())&& (xpp.getName().equals(ObjName)))
		{
			return newObj;
		}
		if((xpp.getEventType() == XmlPullParser.END_TAG)&& (xpp.getName().equals(ObjName)))
		{
			return newObj;
		}

		while((xpp.next() != XmlPullParser.END_TAG) || (true != xpp.getName().equals(ObjName)))
		{
		}
		
		return newObj;
	}
		/**
		 * Supports String, returned as is, and Date, parsed by ExchangeDateFormats; any other
		 * class gives null.
		 */
		private Object ParseIntoObject(Class objClass, String text) {
			Object parsed=null;
			if(objClass.equals(String.class))
				parsed=text;
			else if(objClass.equals(Date.class))
				parsed=ExchangeDateFormats.parseDate(text);
			return parsed;
		}
		/**
		 * Calls set<objName> with the type of the backing field found by getFieldElementType,
		 * converting the value first when its class differs. E.g. attribute "Count" as "3" with an
		 * int countfield gives convertObject("3", int.class) = 3, which reflection unboxes for
		 * setCount(int).
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		private void setFieldValue(Object parentObj, Object objChild, String objName) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
		{
			//get a method with the setFieldName and add the object to the parent object
			Class pclass = parentObj.getClass();
			Class fldType=getFieldElementType(parentObj, objName);
			Method setMeth=pclass.getMethod("set"+objName, new Class[] {fldType});
			final Object valTyped;
			if(!fldType.equals(objChild.getClass()))
				valTyped=convertObject(objChild,fldType);
			else
				valTyped=objChild;
			Object res=setMeth.invoke(parentObj, valTyped);
		}
		/**
		 * Branch order matters: a byte-array target is Base64-decoded first, an enum target is
		 * looked up by constant name, and a String target takes toString(). Only then are String
		 * inputs parsed for int, double, Date, float, boolean and short. Any other pair comes back
		 * unchanged, e.g. ("12", long.class) returns the string "12", and ("yes", boolean.class)
		 * gives false because only "true" in any case parses as true.
		 */
		@SuppressWarnings("rawtypes")
		public static Object convertObject(Object objChild, Class<?> type) 
		{
			Object convertedObject=null;
			if(type.isArray() && type.getComponentType().equals(byte.class))
				convertedObject=Base64.decode((String)objChild);
			else if (type.isEnum())
				convertedObject=WebServiceProxyBase.parseEnumeration(type,objChild.toString());
			else if (type.equals(String.class))
				convertedObject=objChild.toString();
			else if (objChild.getClass().equals(String.class))
			{
				if(type.equals(int.class))
					convertedObject= Integer.parseInt(objChild.toString());
				else if(type.equals(double.class))
					convertedObject= Double.parseDouble(objChild.toString());
				else if (type.equals(Date.class))
					convertedObject= ExchangeDateFormats.parseDate(objChild.toString());
				else if(type.equals(byte[].class))
					convertedObject = Base64.decode(objChild.toString());
				else if (type.equals(float.class))
					convertedObject= Float.parseFloat(objChild.toString());
				else if(type.equals(boolean.class))
					convertedObject= Boolean.parseBoolean(objChild.toString());
				else if (type.equals(short.class))
					convertedObject= Short.parseShort(objChild.toString());
				else
					convertedObject=objChild;
			}
			else
				convertedObject=objChild;
			return convertedObject;
		}
		/**
		 * Needs the exact constant name; Enum.valueOf throws IllegalArgumentException when no
		 * constant matches.
		 */
		public static Object parseEnumeration(Class type, String string) {
			return Enum.valueOf(type, string);
		}

	/**
	 * Derives the field name from the element name, e.g. "ItemId" becomes "itemIdfield", and
	 * searches the class and then each superclass, returning null if none declares it. An empty
	 * name makes substring throw.
	 */
	private Class getFieldElementType(Object parentObj, String objName) throws SecurityException, NoSuchFieldException 
	{
		//get the field and return the class.
		Class pclass = parentObj.getClass();
		String fldName=objName.substring(0,1).toLowerCase() + objName.substring(1) + "field";
		Field fld=null;
		do
		{
			try
			{
				fld= pclass.getDeclaredField(fldName);
			}
			catch(Exception ex)
			{
				//no fields in this class.
			}
			pclass=pclass.getSuperclass();
		}while(fld==null && pclass!=null);
		if(fld==null)
			return null;
		return fld.getType();
	}
	
	//looks through the classes defined on the proxy for a name matching the one provided.	
	protected Class getChildClassFor(String objName)
	{	
		try
		{
			Class[] clss=this.getClass().getDeclaredClasses();
			for(int i=0;i<clss.length;i++)
			{
				if(clss[i].getSimpleName().equals(objName))
					return clss[i];
			}
		}
		catch(Exception e)
		{
			//error. could not find the class.
		}
		return null;
	}
	
	/**
	 * Returns null in this class; processMessageObject uses its result as the nested class name to
	 * look up.
	 */
	public String getMessageElementType(String elementName)
   	{
   		return null;
   	}


	
	/**
	 * The loop runs until an end tag named Fault; the fault's content is consumed and not kept, so
	 * it adds nothing to the result list.
	 */
	private void processFault(final XmlPullParser xpp, final ArrayList<Object> resultObjects, final Hashtable namespaceMap) throws XmlPullParserException, IOException 
	{
		//skip to the end of the fault

		while((xpp.next() != XmlPullParser.END_TAG) || (true == xpp.getName().equals(SOAP_TAG_FAULT)==false));
		//end fault reached.

	}

	/**
	 * Same consume-and-discard pattern for the Header element, so no response header content
	 * reaches the caller.
	 */
	private void processSOAPHeaders(final XmlPullParser xpp, final ArrayList<Object> resultObjects, final Hashtable namespaceMap) throws XmlPullParserException, IOException {
		//skip to the end of the headers
		while((xpp.next() != XmlPullParser.END_TAG) || (true == xpp.getName().equals(SOAP_TAG_HEADER)==false));
	}

}
