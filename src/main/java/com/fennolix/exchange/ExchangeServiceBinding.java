/*
 * Builds Exchange Web Services SOAP request bodies from objects and reads response bodies back
 * into objects. Each operation method hands its request to call, which passes it to invokeWS under
 * the operation name and returns the first object read back. On writing, each nested type writes
 * its attributes, then its children, through the static helpers el, opt, att and list; these skip
 * nulls and render values through format. On reading, WSTypeBase.deserialize walks one element and
 * hands each attribute, child and text run to subclass hooks, skipping whatever a hook refuses.
 * For array children, list and make choose the class from the element name.
 */
package com.fennolix.exchange;

import com.fennolix.nitroid.helpers.ExchangeDateFormats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jcifs.util.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Exchange Web Services binding (Exchange 2007 SP1 schema). Request objects write their own SOAP
 * element: message-level children carry the "m:" prefix, everything of the types schema is
 * written unprefixed (the envelope declares the types namespace as default). Responses are read
 * by local element name. String values are written as given: callers that send markup or text
 * that needs it encode it themselves (StoopidHelpers.EncodeXML).
 * Every nested type is an inner class, so it is created with proxy.new X().
 */
public class ExchangeServiceBinding extends WebServiceProxyBase
{
	/**
	 * call appends the operation name to this namespace, so FindItem is invoked with a string
	 * ending in "messages/FindItem".
	 */
	private static final String MESSAGES_NS = "http://schemas.microsoft.com/exchange/services/2006/messages/";

	public ExchangeServiceBinding()
	{
	}

	/**
	 * Each operation method passes its request to call under its own operation name and casts the
	 * result. The cast holds only when the response element maps, through getMessageElementType,
	 * to that response class; a null result passes the cast unchanged.
	 */
	public GetEventsResponseType GetEvents(GetEventsType request) throws WebServiceException { return (GetEventsResponseType)call("GetEvents", request); }
	public SubscribeResponseType Subscribe(SubscribeType request) throws WebServiceException { return (SubscribeResponseType)call("Subscribe", request); }
	public GetItemResponseType GetItem(GetItemType request) throws WebServiceException { return (GetItemResponseType)call("GetItem", request); }
	public FindItemResponseType FindItem(FindItemType request) throws WebServiceException { return (FindItemResponseType)call("FindItem", request); }
	public FindFolderResponseType FindFolder(FindFolderType request) throws WebServiceException { return (FindFolderResponseType)call("FindFolder", request); }
	public GetFolderResponseType GetFolder(GetFolderType request) throws WebServiceException { return (GetFolderResponseType)call("GetFolder", request); }
	public CreateItemResponseType CreateItem(CreateItemType request) throws WebServiceException { return (CreateItemResponseType)call("CreateItem", request); }
	public UpdateItemResponseType UpdateItem(UpdateItemType request) throws WebServiceException { return (UpdateItemResponseType)call("UpdateItem", request); }
	public DeleteItemResponseType DeleteItem(DeleteItemType request) throws WebServiceException { return (DeleteItemResponseType)call("DeleteItem", request); }
	public SendItemResponseType SendItem(SendItemType request) throws WebServiceException { return (SendItemResponseType)call("SendItem", request); }
	public MoveItemResponseType MoveItem(MoveItemType request) throws WebServiceException { return (MoveItemResponseType)call("MoveItem", request); }
	public CreateAttachmentResponseType CreateAttachment(CreateAttachmentType request) throws WebServiceException { return (CreateAttachmentResponseType)call("CreateAttachment", request); }
	public GetAttachmentResponseType GetAttachment(GetAttachmentType request) throws WebServiceException { return (GetAttachmentResponseType)call("GetAttachment", request); }
	public ResolveNamesResponseType ResolveNames(ResolveNamesType request) throws WebServiceException { return (ResolveNamesResponseType)call("ResolveNames", request); }
	/**
	 * The two OOF operations use request and response classes without the Type suffix, matching
	 * the names getMessageElementType returns for their responses.
	 */
	public GetUserOofSettingsResponse GetUserOofSettings(GetUserOofSettingsRequest request) throws WebServiceException { return (GetUserOofSettingsResponse)call("GetUserOofSettings", request); }
	public SetUserOofSettingsResponse SetUserOofSettings(SetUserOofSettingsRequest request) throws WebServiceException { return (SetUserOofSettingsResponse)call("SetUserOofSettings", request); }
	public GetUserAvailabilityResponseType GetUserAvailability(GetUserAvailabilityRequestType request) throws WebServiceException { return (GetUserAvailabilityResponseType)call("GetUserAvailability", request); }

	/** One operation; null when the body held no response element (a SOAP fault). */
	private Object call(String opName, WSTypeBase request) throws WebServiceException
	{
		// The request is the single body argument, and the second argument is MESSAGES_NS with the
		// operation name appended.
		Object[] res = invokeWS(opName, MESSAGES_NS + opName, new Object[] { request }, null);
		// Only the first object read from the body is used; an empty result array gives null
		// rather than an index error.
		return res.length > 0 ? res[0] : null;
	}

	/** Body child "XResponse" is read into XResponseType; the two OOF responses keep their name. */
	@Override
	public String getMessageElementType(String elementName)
	{
		// Names without the Response suffix, such as "Fault" or "Header", map to null.
		if (!elementName.endsWith("Response"))
			return null;
		// Worked examples: "GetItemResponse" becomes "GetItemResponseType" and
		// "GetUserAvailabilityResponse" becomes "GetUserAvailabilityResponseType".
		// "SetUserOofSettingsResponse" comes back unchanged, matching the class
		// SetUserOofSettingsResponse.
		return elementName.endsWith("OofSettingsResponse") ? elementName : elementName + "Type";
	}

	// ---------------------------------------------------------------- writing

	static void el(StringBuilder sb, String name, Object value)
	{
		// Null means "not set": absent strings, dates, enums and objects write no element at all.
		// Primitive arguments arrive boxed and are never null, so an int Timeout of 0 is still
		// written as <Timeout>0</Timeout>.
		if (value == null)
			return;
		// A nested object is written under the caller's name rather than its tag(). So an
		// EmailAddressType inside AttendeeType comes out as <Mailbox>, and an ItemShape as
		// <m:ItemShape>.
		if (value instanceof WSTypeBase)
			((WSTypeBase)value).serialize(sb, name, false);
		else
			sb.append('<').append(name).append('>').append(format(value)).append("</").append(name).append('>');
	}

	/** An object whose element name depends on its type (ids, items, paths, views). */
	static void el(StringBuilder sb, WSTypeBase value)
	{
		// Uses tag(), so a field typed BaseFolderIdType writes <FolderId ...> or
		// <DistinguishedFolderId ...>, depending on the subclass it actually holds.
		if (value != null)
			value.serialize(sb, value.tag(), false);
	}

	/** A value type with a ...Specified flag: written only when the flag is set. */
	static void opt(StringBuilder sb, String name, boolean specified, Object value)
	{
		// Lets false and 0 be sent on purpose. IsRead false with IsReadSpecified true writes
		// <IsRead>false</IsRead>; with the flag left false, nothing is written.
		if (specified)
			el(sb, name, value);
	}

	static void att(StringBuilder sb, String name, Object value)
	{
		// Writes a leading space and name="value", so it must run between the element name and the
		// closing '>', where serialize calls writeAttributes. Booleans and ints are boxed and
		// always written, e.g. SaveItemToFolder false gives SaveItemToFolder="false".
		if (value != null)
			sb.append(' ').append(name).append("=\"").append(format(value)).append('"');
	}

	/** A wrapper element holding each entry as itemName, or by its own element name when null. */
	static void list(StringBuilder sb, String name, Object[] items, String itemName)
	{
		// A null array writes no wrapper at all. An empty array still writes an empty wrapper,
		// e.g. <m:ItemIds></m:ItemIds>.
		if (items == null)
			return;
		sb.append('<').append(name).append('>');
		// Null entries are dropped by el in both branches.
		for (Object item : items)
		{
			// Without itemName, every entry must be a WSTypeBase, or the cast throws
			// ClassCastException. Enum arrays such as EventTypes therefore pass an itemName and
			// come out as <EventType>NewMailEvent</EventType>.
			if (itemName == null)
				el(sb, (WSTypeBase)item);
			else
				el(sb, itemName, item);
		}
		sb.append("</").append(name).append('>');
	}

	static String format(Object value)
	{
		// Only reached with non-null values, because el and att return early on null.
		if (value instanceof Date)
			return ExchangeDateFormats.convertToExchangeDate((Date)value);
		// Byte arrays such as FileAttachmentType.Content are sent as Base64 text.
		if (value instanceof byte[])
			return Base64.encode((byte[])value);
		// Field URI enums write their uri string, not the constant name: calendarOrganizer becomes
		// "calendar:Organizer".
		if (value instanceof UnindexedFieldURIType)
			return ((UnindexedFieldURIType)value).uri;
		if (value instanceof DictionaryURIType)
			return ((DictionaryURIType)value).uri;
		// Everything else uses toString. This covers the plain enums, whose constant names are the
		// XML values, and boxed numbers and booleans: inbox gives "inbox", true gives "true".
		return value.toString();
	}

	// ---------------------------------------------------------------- reading

	static String str(XmlPullParser p) throws Exception { return p.nextText(); }
	/**
	 * Each reader is called with the parser on a child's START_TAG. nextText consumes the text and
	 * leaves the parser on that child's END_TAG, which is where child() must return. Dates are
	 * trimmed first, so surrounding whitespace does not fail the parse.
	 */
	static Date date(XmlPullParser p) throws Exception { return ExchangeDateFormats.parseDate(p.nextText().trim()); }
	/**
	 * parseBoolean gives true only for "true" in any letter case; "false", "1" and an empty
	 * element all read false.
	 */
	static boolean bool(XmlPullParser p) throws Exception { return Boolean.parseBoolean(p.nextText().trim()); }

	static int num(String s)
	{
		// Trims first, so " 25 " gives 25. A null string, empty text or "abc" throws inside the
		// try and gives 0, which callers cannot tell apart from a real 0.
		try { return Integer.parseInt(s.trim()); }
		catch (Exception e) { return 0; }
	}

	/** Values the code never names (other error codes, Warning, NoData ...) read as null. */
	static <E extends Enum<E>> E en(Class<E> type, String s)
	{
		// valueOf matches constant names exactly and is case-sensitive: "Success" reads
		// ResponseClassType.Success, but "success" reads null. A null string also reads null,
		// through the caught NullPointerException.
		try { return Enum.valueOf(type, s.trim()); }
		catch (Exception e) { return null; }
	}

	static <T extends WSTypeBase> T obj(XmlPullParser p, T o) throws Exception
	{
		// The object reads itself under the current element's name, from its attributes through
		// its end tag. Returning the same object lets child() create, parse and assign in one
		// expression.
		o.deserialize(p, p.getName());
		return o;
	}

	static <T> T[] add(T[] a, T item)
	{
		// Copies into an array one slot longer and puts the item last: [a, b] plus c gives [a, b,
		// c]. Every call copies the whole array.
		T[] res = Arrays.copyOf(a, a.length + 1);
		res[a.length] = item;
		return res;
	}

	static void skip(XmlPullParser p) throws Exception
	{
		// Must be called with the parser on a START_TAG. depth counts open elements, that one
		// included, and the method returns with the parser on the matching END_TAG. Entered at X
		// in <X><Y/>t</X>: START Y gives 2, END Y gives 1, the text is ignored, END X gives 0.
		int depth = 1;
		while (depth > 0)
		{
			int ev = p.next();
			if (ev == XmlPullParser.START_TAG)
				depth++;
			else if (ev == XmlPullParser.END_TAG)
				depth--;
			else if (ev == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("Unexpected end of response");
		}
	}

	/** Reads the children of the element the parser stands on, each by its element name. */
	@SuppressWarnings("unchecked")
	<T extends WSTypeBase> T[] list(XmlPullParser p, T[] proto) throws Exception
	{
		// This method is not static because make builds inner classes, which need this binding as
		// their enclosing instance. The proto array supplies the element class at run time, which
		// erased generics cannot, e.g. EmailAddressDictionaryEntryType for new
		// EmailAddressDictionaryEntryType[0].
		Class<?> type = proto.getClass().getComponentType();
		ArrayList<T> res = new ArrayList<T>();
		int ev;
		// obj or skip consumes each child through its own end tag. So the next END_TAG seen here
		// is the wrapper's own, and the parser is left there for the caller.
		while ((ev = p.next()) != XmlPullParser.END_TAG)
		{
			if (ev == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("Unexpected end of response");
			// Text and whitespace between children are ignored.
			if (ev != XmlPullParser.START_TAG)
				continue;
			// A known element whose class does not fit the array is skipped; a Mailbox inside an
			// attendee list makes an EmailAddressType, which is not an AttendeeType. Unknown names
			// fall back to the array's type, so <Entry> elements in EmailAddresses become
			// EmailAddressDictionaryEntryType.
			WSTypeBase o = make(p.getName(), type);
			if (o != null && type.isInstance(o))
				res.add((T)obj(p, o));
			else
				skip(p);
		}
		// With a zero-length proto, toArray allocates a new array of the proto's runtime type. An
		// empty wrapper therefore gives an empty array, not null.
		return res.toArray(proto);
	}

	/** The object for a response element; names the code does not tell apart get the list's base type. */
	WSTypeBase make(String name, Class<?> type)
	{
		// Matches on the element name first, whatever list is being read. So a Message inside an
		// Items list becomes MessageType and still passes list's ItemType check.
		switch (name)
		{
		case "GetEventsResponseMessage": return new GetEventsResponseMessageType();
		case "SubscribeResponseMessage": return new SubscribeResponseMessageType();
		case "GetItemResponseMessage":
		case "CreateItemResponseMessage":
		case "MoveItemResponseMessage": return new ItemInfoResponseMessageType();
		case "UpdateItemResponseMessage": return new UpdateItemResponseMessageType();
		case "FindItemResponseMessage": return new FindItemResponseMessageType();
		case "FindFolderResponseMessage": return new FindFolderResponseMessageType();
		case "GetFolderResponseMessage": return new FolderInfoResponseMessageType();
		case "CreateAttachmentResponseMessage":
		case "GetAttachmentResponseMessage": return new AttachmentInfoResponseMessageType();
		case "ResolveNamesResponseMessage": return new ResolveNamesResponseMessageType();
		case "Message": return new MessageType();
		case "MeetingRequest": return new MeetingRequestMessageType();
		case "MeetingResponse": return new MeetingResponseMessageType();
		case "CalendarItem": return new CalendarItemType();
		case "Contact": return new ContactItemType();
		case "Task": return new TaskType();
		case "FileAttachment": return new FileAttachmentType();
		case "CopiedEvent":
		case "MovedEvent": return new MovedCopiedEventType();
		case "ModifiedEvent": return new ModifiedEventType();
		case "CreatedEvent":
		case "DeletedEvent":
		case "NewMailEvent": return new BaseObjectChangedEventType();
		case "Mailbox": return new EmailAddressType();
		case "Attendee": return new AttendeeType();
		case "Resolution": return new ResolutionType();
		case "FreeBusyResponse": return new FreeBusyResponseType();
		}
		// Unlisted names take the list's base type: DeleteItemResponseMessage in a
		// ResponseMessageType list becomes a plain ResponseMessageType, and CalendarFolder in a
		// folder list a BaseFolderType. Any other type gives null, which list skips.
		if (type == ItemType.class) return new ItemType();
		if (type == ResponseMessageType.class) return new ResponseMessageType();
		if (type == AttachmentType.class) return new AttachmentType();
		if (type == BaseFolderType.class) return new BaseFolderType();
		if (type == BaseNotificationEventType.class) return new BaseNotificationEventType();
		if (type == EmailAddressDictionaryEntryType.class) return new EmailAddressDictionaryEntryType();
		if (type == PhoneNumberDictionaryEntryType.class) return new PhoneNumberDictionaryEntryType();
		if (type == ImAddressDictionaryEntryType.class) return new ImAddressDictionaryEntryType();
		if (type == PhysicalAddressDictionaryEntryType.class) return new PhysicalAddressDictionaryEntryType();
		return null;
	}

	// ---------------------------------------------------------------- common base

	/**
	 * Base of every nested type. ParentTag is the (interned) local name of the element the object
	 * was read from. Subclasses add their attributes and children in schema order.
	 */
	public class WSTypeBase implements IWSSerializable
	{
		/**
		 * Set by deserialize on every read; interning makes equal tag names share one String
		 * instance.
		 */
		public String ParentTag;

		/** Element name where the schema allows several types: the class name without "Type". */
		String tag()
		{
			String n = getClass().getSimpleName();
			// For a nested class, getSimpleName is its own name: "CalendarViewType" becomes
			// "CalendarView", "AndType" becomes "And", and "EmailAddress", having no suffix, stays
			// as it is. Subclasses whose element name differs override this, as ContactItemType
			// does.
			return n.endsWith("Type") ? n.substring(0, n.length() - 4) : n;
		}

		/**
		 * Empty hooks: a subclass overrides only those its element uses. A type without
		 * writeChildren serializes as an empty element, and a type without child() skips every
		 * child on read.
		 */
		void writeAttributes(StringBuilder sb) {}
		void writeChildren(StringBuilder sb) {}
		void attribute(String name, String value) {}
		/** Reads the child the parser stands on through its end tag; false leaves it to be skipped. */
		boolean child(XmlPullParser p, String name) throws Exception { return false; }
		/** The element's own text ("" for an empty element). */
		void text(String value) {}

		/**
		 * bMessageLevel is not read here, and the result is always true. The open tag, attributes,
		 * '>', children and close tag are written in that order, so an object with nothing set
		 * still yields <name></name>.
		 */
		public boolean serialize(StringBuilder sb, String elementName, boolean bMessageLevel)
		{
			sb.append('<').append(elementName);
			writeAttributes(sb);
			sb.append('>');
			writeChildren(sb);
			sb.append("</").append(elementName).append('>');
			return true;
		}

		public void deserialize(XmlPullParser p, String elementName) throws Exception
		{
			// Attributes must be read now, while the parser stands on the START_TAG, because
			// getAttributeCount refers only to the current start tag.
			ParentTag = elementName.intern();
			for (int i = 0; i < p.getAttributeCount(); i++)
				attribute(p.getAttributeName(i), p.getAttributeValue(i));
			// Text runs are collected across the whole element, whitespace between child elements
			// included, and handed to text() once at the end.
			StringBuilder txt = new StringBuilder();
			int ev;
			// Stops at the first END_TAG it meets. That tag is this element's own, because child()
			// or skip() consumes every child start tag through its end tag.
			while ((ev = p.next()) != XmlPullParser.END_TAG)
			{
				if (ev == XmlPullParser.START_TAG)
				{
					// A child() that returns true must leave the parser on that child's END_TAG.
					// Returning false without moving hands the element to skip.
					if (!child(p, p.getName()))
						skip(p);
				}
				else if (ev == XmlPullParser.TEXT)
					txt.append(p.getText());
				else if (ev == XmlPullParser.END_DOCUMENT)
					throw new XmlPullParserException("Unexpected end of response in " + elementName);
			}
			// An empty element gives "", never null, so BodyType.Value reads "" for <Body/>.
			text(txt.toString());
		}
	}

	// ---------------------------------------------------------------- ids, shapes, paths, views

	public class BaseItemIdType extends WSTypeBase {}

	/**
	 * Written as attributes only, under its tag ItemId; a null ChangeKey is left out. Both values
	 * are read back from the attributes.
	 */
	public class ItemIdType extends BaseItemIdType
	{
		public String Id;
		public String ChangeKey;
		void writeAttributes(StringBuilder sb) { att(sb, "Id", Id); att(sb, "ChangeKey", ChangeKey); }
		void attribute(String n, String v) { if (n.equals("Id")) Id = v; else if (n.equals("ChangeKey")) ChangeKey = v; }
	}

	public class BaseFolderIdType extends WSTypeBase {}

	/**
	 * Same shape as ItemIdType, under the tag FolderId. Also used for ParentFolderId and
	 * OldParentFolderId, where the caller supplies the name.
	 */
	public class FolderIdType extends BaseFolderIdType
	{
		public String Id;
		public String ChangeKey;
		void writeAttributes(StringBuilder sb) { att(sb, "Id", Id); att(sb, "ChangeKey", ChangeKey); }
		void attribute(String n, String v) { if (n.equals("Id")) Id = v; else if (n.equals("ChangeKey")) ChangeKey = v; }
	}

	/**
	 * Tag DistinguishedFolderId. The enum constant is the Id text, so inbox writes Id="inbox". It
	 * is only written, never read back.
	 */
	public class DistinguishedFolderIdType extends BaseFolderIdType
	{
		public DistinguishedFolderIdNameType Id;
		void writeAttributes(StringBuilder sb) { att(sb, "Id", Id); }
	}

	/**
	 * Wraps one folder id written by its own tag, e.g. <m:SavedItemFolderId><DistinguishedFolderId
	 * Id="sentitems"></DistinguishedFolderId></m:SavedItemFolderId>.
	 */
	public class TargetFolderIdType extends WSTypeBase
	{
		public BaseFolderIdType Item;
		void writeChildren(StringBuilder sb) { el(sb, Item); }
	}

	/**
	 * GetAttachmentType writes each of these under the item name AttachmentId, because tag() here
	 * would give RequestAttachmentId.
	 */
	public class RequestAttachmentIdType extends WSTypeBase
	{
		public String Id;
		void writeAttributes(StringBuilder sb) { att(sb, "Id", Id); }
		void attribute(String n, String v) { if (n.equals("Id")) Id = v; }
	}

	/**
	 * Read from responses, with the root item's id and change key as extra attributes; other names
	 * go to the Id handling above. Only Id is written back.
	 */
	public class AttachmentIdType extends RequestAttachmentIdType
	{
		public String RootItemId;
		public String RootItemChangeKey;
		void attribute(String n, String v)
		{
			if (n.equals("RootItemId")) RootItemId = v;
			else if (n.equals("RootItemChangeKey")) RootItemChangeKey = v;
			else super.attribute(n, v);
		}
	}

	/**
	 * AdditionalProperties entries are written by their tags, e.g. <FieldURI
	 * FieldURI="calendar:Organizer"></FieldURI> for the paths built by getCalendarAdditionalProps.
	 */
	public class ItemResponseShapeType extends WSTypeBase
	{
		public DefaultShapeNamesType BaseShape;
		public boolean IncludeMimeContent;
		/**
		 * Both value-type options need their Specified flag, so a shape with only BaseShape IdOnly
		 * writes just <BaseShape>IdOnly</BaseShape>.
		 */
		public boolean IncludeMimeContentSpecified;
		public BodyTypeResponseType BodyType;
		public boolean BodyTypeSpecified;
		public BasePathToElementType[] AdditionalProperties;
		void writeChildren(StringBuilder sb)
		{
			el(sb, "BaseShape", BaseShape);
			opt(sb, "IncludeMimeContent", IncludeMimeContentSpecified, IncludeMimeContent);
			opt(sb, "BodyType", BodyTypeSpecified, BodyType);
			list(sb, "AdditionalProperties", AdditionalProperties, null);
		}
	}

	/**
	 * Folder requests send only the base shape.
	 */
	public class FolderResponseShapeType extends WSTypeBase
	{
		public DefaultShapeNamesType BaseShape;
		void writeChildren(StringBuilder sb) { el(sb, "BaseShape", BaseShape); }
	}

	public class BasePathToElementType extends WSTypeBase {}

	public class PathToUnindexedFieldType extends BasePathToElementType
	{
		public UnindexedFieldURIType FieldURI;
		/**
		 * The element name FieldURI is the same as its attribute name. The attribute value goes
		 * through format, so itemSubject writes FieldURI="item:Subject".
		 */
		String tag() { return "FieldURI"; }
		void writeAttributes(StringBuilder sb) { att(sb, "FieldURI", FieldURI); }
	}

	public class PathToIndexedFieldType extends BasePathToElementType
	{
		public DictionaryURIType FieldURI;
		public String FieldIndex;
		String tag() { return "IndexedFieldURI"; }
		/**
		 * Writes e.g. <IndexedFieldURI FieldURI="contacts:PhoneNumber"
		 * FieldIndex="MobilePhone"></IndexedFieldURI>. FieldIndex is sent as given and left out
		 * when null.
		 */
		void writeAttributes(StringBuilder sb) { att(sb, "FieldURI", FieldURI); att(sb, "FieldIndex", FieldIndex); }
	}

	public class BasePagingType extends WSTypeBase
	{
		public int MaxEntriesReturned;
		public boolean MaxEntriesReturnedSpecified;
		/**
		 * MaxEntriesReturned is an int, so only the flag decides whether it is sent. Subclasses
		 * call this first, so it leads their attributes.
		 */
		void writeAttributes(StringBuilder sb) { if (MaxEntriesReturnedSpecified) att(sb, "MaxEntriesReturned", MaxEntriesReturned); }
	}

	public class IndexedPageViewType extends BasePagingType
	{
		public IndexBasePointType BasePoint;
		public int Offset;
		/**
		 * The tag is IndexedPageItemView, not the IndexedPageView the default rule would give.
		 * Offset is boxed and always written: MaxEntriesReturned 50 with its flag, Offset 0 and
		 * Beginning give MaxEntriesReturned="50" Offset="0" BasePoint="Beginning".
		 */
		String tag() { return "IndexedPageItemView"; }
		void writeAttributes(StringBuilder sb) { super.writeAttributes(sb); att(sb, "Offset", Offset); att(sb, "BasePoint", BasePoint); }
	}

	public class CalendarViewType extends BasePagingType
	{
		public Date StartDate;
		public Date EndDate;
		/**
		 * Written under the default tag CalendarView, with both dates rendered by format; a null
		 * date leaves its attribute out.
		 */
		void writeAttributes(StringBuilder sb) { super.writeAttributes(sb); att(sb, "StartDate", StartDate); att(sb, "EndDate", EndDate); }
	}

	public class RestrictionType extends WSTypeBase
	{
		public Object Item;
		/**
		 * Item is declared Object but is cast before writing, so it must be a WSTypeBase such as
		 * ContainsExpressionType, IsGreaterThanOrEqualToType, AndType or OrType. A null Item
		 * writes an empty <m:Restriction></m:Restriction>.
		 */
		void writeChildren(StringBuilder sb) { el(sb, (WSTypeBase)Item); }
	}

	public class IsGreaterThanOrEqualToType extends WSTypeBase
	{
		public BasePathToElementType Item;
		public FieldURIOrConstantType FieldURIOrConstant;
		/**
		 * Writes the path by its tag, then the comparison operand under FieldURIOrConstant; the
		 * default tag gives <IsGreaterThanOrEqualTo>.
		 */
		void writeChildren(StringBuilder sb) { el(sb, Item); el(sb, "FieldURIOrConstant", FieldURIOrConstant); }
	}

	public class FieldURIOrConstantType extends WSTypeBase
	{
		public Object Item;
		/**
		 * Item holds the operand, written by its tag; a ConstantValueType becomes <Constant
		 * Value="..."></Constant>. It is cast the same way as RestrictionType.Item.
		 */
		void writeChildren(StringBuilder sb) { el(sb, (WSTypeBase)Item); }
	}

	public class ConstantValueType extends WSTypeBase
	{
		public String Value;
		String tag() { return "Constant"; }
		/**
		 * The value is an attribute, not element text, and is written as given.
		 */
		void writeAttributes(StringBuilder sb) { att(sb, "Value", Value); }
	}

	/** Contains: the field holds the constant (as a substring, ignoring case, as the modes say). */
	public class ContainsExpressionType extends WSTypeBase
	{
		public BasePathToElementType Item;
		public ConstantValueType Constant;
		public ContainmentModeType ContainmentMode;
		public ContainmentComparisonType ContainmentComparison;
		String tag() { return "Contains"; }
		/**
		 * Mode and comparison are attributes, while the path and constant are child elements; a
		 * null mode or comparison is left out.
		 */
		void writeAttributes(StringBuilder sb) { att(sb, "ContainmentMode", ContainmentMode); att(sb, "ContainmentComparison", ContainmentComparison); }
		void writeChildren(StringBuilder sb) { el(sb, Item); el(sb, Constant); }
	}

	/** And / Or of restrictions, each written by its own element name. */
	public class MultipleOperandBooleanExpressionType extends WSTypeBase
	{
		public WSTypeBase[] Items;
		/**
		 * Items must be non-null, because the loop reads its length; null entries are dropped by
		 * el. Each operand is written by its tag, so nested AndType and OrType give <And> and
		 * <Or>, e.g. <Or><Contains ...></Contains><Contains ...></Contains></Or>.
		 */
		void writeChildren(StringBuilder sb) { for (WSTypeBase it : Items) el(sb, it); }
	}

	public class AndType extends MultipleOperandBooleanExpressionType {}
	public class OrType extends MultipleOperandBooleanExpressionType {}

	// ---------------------------------------------------------------- item parts

	public class BodyType extends WSTypeBase
	{
		public BodyTypeType BodyType1;
		public String Value;
		void writeAttributes(StringBuilder sb) { att(sb, "BodyType", BodyType1); }
		/**
		 * Value is appended as the element content under the caller's name, Body or
		 * NewBodyContent; a null Value gives an empty element.
		 */
		void writeChildren(StringBuilder sb) { if (Value != null) sb.append(Value); }
		void attribute(String n, String v) { if (n.equals("BodyType")) BodyType1 = en(BodyTypeType.class, v); }
		/**
		 * On read, the attribute arrives before text(), and text() gets the whole element text. So
		 * <Body BodyType="HTML"/> gives BodyType1 HTML and Value "".
		 */
		void text(String v) { Value = v; }
	}

	public class EmailAddressType extends WSTypeBase
	{
		public String Name;
		public String EmailAddress;
		/**
		 * Mailbox is the element name used inside recipient lists, so ToRecipients writes
		 * <ToRecipients><Mailbox><Name>..</Name><EmailAddress>..</EmailAddress></Mailbox></ToRecipients>.
		 * A null Name is simply omitted.
		 */
		String tag() { return "Mailbox"; }
		void writeChildren(StringBuilder sb) { el(sb, "Name", Name); el(sb, "EmailAddress", EmailAddress); }
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (n.equals("Name")) Name = str(p);
			else if (n.equals("EmailAddress")) EmailAddress = str(p);
			else return false;
			return true;
		}
	}

	public class SingleRecipientType extends WSTypeBase
	{
		public EmailAddressType Item;
		/**
		 * Holds the sender or organizer read from a Mailbox child; every other child is skipped.
		 * With no writeChildren of its own, it is filled only by reading.
		 */
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (!n.equals("Mailbox")) return false;
			Item = obj(p, new EmailAddressType());
			return true;
		}
	}

	/**
	 * Attendee lists hold these under their tag Attendee. Only the Mailbox child is read; others
	 * are skipped.
	 */
	public class AttendeeType extends WSTypeBase
	{
		public EmailAddressType Mailbox;
		void writeChildren(StringBuilder sb) { el(sb, "Mailbox", Mailbox); }
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (!n.equals("Mailbox")) return false;
			Mailbox = obj(p, new EmailAddressType());
			return true;
		}
	}

	public class AttachmentType extends WSTypeBase
	{
		public AttachmentIdType AttachmentId;
		public String Name;
		public String ContentId;
		public String ContentLocation;
		/**
		 * Only Name, ContentId and ContentLocation are written. AttachmentId is read from
		 * responses but not sent, and a plain AttachmentType would be written under the default
		 * tag Attachment.
		 */
		void writeChildren(StringBuilder sb) { el(sb, "Name", Name); el(sb, "ContentId", ContentId); el(sb, "ContentLocation", ContentLocation); }
		boolean child(XmlPullParser p, String n) throws Exception
		{
			switch (n)
			{
			case "AttachmentId": AttachmentId = obj(p, new AttachmentIdType()); return true;
			case "Name": Name = str(p); return true;
			case "ContentId": ContentId = str(p); return true;
			case "ContentLocation": ContentLocation = str(p); return true;
			default: return false;
			}
		}
	}

	public class FileAttachmentType extends AttachmentType
	{
		public byte[] Content;
		/**
		 * Base fields come first, then Content as Base64 through format, all under the tag
		 * FileAttachment.
		 */
		void writeChildren(StringBuilder sb) { super.writeChildren(sb); el(sb, "Content", Content); }
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (!n.equals("Content")) return super.child(p, n);
			// The text is trimmed before decoding, so whitespace around the Base64 does not reach
			// the decoder.
			Content = Base64.decode(str(p).trim());
			return true;
		}
	}

	/** A dictionary entry, written as &lt;Entry Key="..."&gt;. */
	public class DictionaryEntryType<K extends Enum<K>> extends WSTypeBase
	{
		public K Key;
		/**
		 * keyType is kept because K is erased at run time, and en needs the enum class to parse a
		 * key such as Key="EmailAddress1".
		 */
		private final Class<K> keyType;
		DictionaryEntryType(Class<K> keyType) { this.keyType = keyType; }
		String tag() { return "Entry"; }
		void writeAttributes(StringBuilder sb) { att(sb, "Key", Key); }
		/**
		 * An unknown key string leaves Key null.
		 */
		void attribute(String n, String v) { if (n.equals("Key")) Key = en(keyType, v); }
	}

	/** A dictionary entry whose value is its text. */
	public class StringEntryType<K extends Enum<K>> extends DictionaryEntryType<K>
	{
		/**
		 * Written as the element text and read back as the whole element text, e.g. <Entry
		 * Key="MobilePhone">text</Entry>.
		 */
		public String Value;
		StringEntryType(Class<K> keyType) { super(keyType); }
		void writeChildren(StringBuilder sb) { if (Value != null) sb.append(Value); }
		void text(String v) { Value = v; }
	}

	public class EmailAddressDictionaryEntryType extends StringEntryType<EmailAddressKeyType>
	{
		/**
		 * Each subclass passes its key enum from a no-argument constructor, which is the form make
		 * uses to build it.
		 */
		public EmailAddressDictionaryEntryType() { super(EmailAddressKeyType.class); }
	}

	public class PhoneNumberDictionaryEntryType extends StringEntryType<PhoneNumberKeyType>
	{
		public PhoneNumberDictionaryEntryType() { super(PhoneNumberKeyType.class); }
	}

	public class ImAddressDictionaryEntryType extends StringEntryType<ImAddressKeyType>
	{
		public ImAddressDictionaryEntryType() { super(ImAddressKeyType.class); }
	}

	public class PhysicalAddressDictionaryEntryType extends DictionaryEntryType<PhysicalAddressKeyType>
	{
		public String Street;
		public String City;
		public String State;
		public String CountryOrRegion;
		public String PostalCode;
		public PhysicalAddressDictionaryEntryType() { super(PhysicalAddressKeyType.class); }
		/**
		 * Its content is child elements, not text, so it extends DictionaryEntryType directly. It
		 * is written as <Entry Key="Home"> with the five parts in schema order, each left out when
		 * null.
		 */
		void writeChildren(StringBuilder sb)
		{
			el(sb, "Street", Street);
			el(sb, "City", City);
			el(sb, "State", State);
			el(sb, "CountryOrRegion", CountryOrRegion);
			el(sb, "PostalCode", PostalCode);
		}
		boolean child(XmlPullParser p, String n) throws Exception
		{
			switch (n)
			{
			case "Street": Street = str(p); return true;
			case "City": City = str(p); return true;
			case "State": State = str(p); return true;
			case "CountryOrRegion": CountryOrRegion = str(p); return true;
			case "PostalCode": PostalCode = str(p); return true;
			default: return false;
			}
		}
	}

	public class CompleteNameType extends WSTypeBase
	{
		public String FirstName;
		public String MiddleName;
		public String LastName;
		public String FullName;
		/**
		 * Only read, from a contact's CompleteName; never written.
		 */
		boolean child(XmlPullParser p, String n) throws Exception
		{
			switch (n)
			{
			case "FirstName": FirstName = str(p); return true;
			case "MiddleName": MiddleName = str(p); return true;
			case "LastName": LastName = str(p); return true;
			case "FullName": FullName = str(p); return true;
			default: return false;
			}
		}
	}

	// ---------------------------------------------------------------- items

	public class ItemType extends WSTypeBase
	{
		/**
		 * Fields shared by every item. Subclasses call super.writeChildren first, so these come
		 * before their own, in the schema's base-then-derived order.
		 */
		public ItemIdType ItemId;
		public FolderIdType ParentFolderId;
		public String Subject;
		public SensitivityChoicesType Sensitivity;
		/**
		 * The Specified flags are set whenever the element is read. For writing, only
		 * ReminderIsSetSpecified is checked; the other enums and dates are written whenever
		 * non-null.
		 */
		public boolean SensitivitySpecified;
		public BodyType Body;
		public AttachmentType[] Attachments;
		public Date DateTimeReceived;
		public ImportanceChoicesType Importance;
		public boolean ImportanceSpecified;
		public Date ReminderDueBy;
		public boolean ReminderDueBySpecified;
		public boolean ReminderIsSet;
		public boolean ReminderIsSetSpecified;
		/**
		 * Kept as the raw element text, not as a number.
		 */
		public String ReminderMinutesBeforeStart;
		/**
		 * These, together with ItemId, ParentFolderId, Attachments and DateTimeReceived, are read
		 * from responses but never written by writeChildren.
		 */
		public String DisplayCc;
		public String DisplayTo;

		void writeChildren(StringBuilder sb)
		{
			el(sb, "Subject", Subject);
			el(sb, "Sensitivity", Sensitivity);
			el(sb, "Body", Body);
			el(sb, "Importance", Importance);
			el(sb, "ReminderDueBy", ReminderDueBy);
			opt(sb, "ReminderIsSet", ReminderIsSetSpecified, ReminderIsSet);
			el(sb, "ReminderMinutesBeforeStart", ReminderMinutesBeforeStart);
		}

		boolean child(XmlPullParser p, String n) throws Exception
		{
			switch (n)
			{
			case "ItemId": ItemId = obj(p, new ItemIdType()); return true;
			case "ParentFolderId": ParentFolderId = obj(p, new FolderIdType()); return true;
			case "Subject": Subject = str(p); return true;
			// An unknown Sensitivity string still sets the flag but leaves the value null.
			case "Sensitivity": Sensitivity = en(SensitivityChoicesType.class, str(p)); SensitivitySpecified = true; return true;
			case "Body": Body = obj(p, new BodyType()); return true;
			// list picks FileAttachmentType for FileAttachment elements, and plain AttachmentType
			// for any other name such as ItemAttachment.
			case "Attachments": Attachments = list(p, new AttachmentType[0]); return true;
			case "DateTimeReceived": DateTimeReceived = date(p); return true;
			case "Importance": Importance = en(ImportanceChoicesType.class, str(p)); ImportanceSpecified = true; return true;
			case "ReminderDueBy": ReminderDueBy = date(p); ReminderDueBySpecified = true; return true;
			case "ReminderIsSet": ReminderIsSet = bool(p); ReminderIsSetSpecified = true; return true;
			case "ReminderMinutesBeforeStart": ReminderMinutesBeforeStart = str(p); return true;
			case "DisplayCc": DisplayCc = str(p); return true;
			case "DisplayTo": DisplayTo = str(p); return true;
			default: return false;
			}
		}
	}

	public class MessageType extends ItemType
	{
		public EmailAddressType[] ToRecipients;
		public EmailAddressType[] CcRecipients;
		public EmailAddressType[] BccRecipients;
		public SingleRecipientType From;
		public boolean IsRead;
		public boolean IsReadSpecified;

		/**
		 * Recipient arrays are written by the EmailAddressType tag, giving <Mailbox> entries; From
		 * is only read.
		 */
		void writeChildren(StringBuilder sb)
		{
			super.writeChildren(sb);
			list(sb, "ToRecipients", ToRecipients, null);
			list(sb, "CcRecipients", CcRecipients, null);
			list(sb, "BccRecipients", BccRecipients, null);
			opt(sb, "IsRead", IsReadSpecified, IsRead);
		}

		boolean child(XmlPullParser p, String n) throws Exception
		{
			switch (n)
			{
			case "ToRecipients": ToRecipients = list(p, new EmailAddressType[0]); return true;
			case "CcRecipients": CcRecipients = list(p, new EmailAddressType[0]); return true;
			case "BccRecipients": BccRecipients = list(p, new EmailAddressType[0]); return true;
			case "From": From = obj(p, new SingleRecipientType()); return true;
			case "IsRead": IsRead = bool(p); IsReadSpecified = true; return true;
			default: return super.child(p, n);
			}
		}
	}

	public class MeetingRequestMessageType extends MessageType
	{
		public int AppointmentState;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (!n.equals("AppointmentState")) return super.child(p, n);
			// AppointmentState reads 0 when the text is missing or is not a number.
			AppointmentState = num(str(p));
			return true;
		}
	}

	public class MeetingResponseMessageType extends MessageType
	{
		public ResponseTypeType ResponseType;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (!n.equals("ResponseType")) return super.child(p, n);
			// A value outside ResponseTypeType, such as "Unknown", reads null.
			ResponseType = en(ResponseTypeType.class, str(p));
			return true;
		}
	}

	/** Reply, forward and meeting responses: a message that refers to the item it answers. */
	public class ResponseObjectType extends MessageType
	{
		/**
		 * Written after every MessageType child, as <ReferenceItemId> with the Id and ChangeKey of
		 * the item being answered.
		 */
		public ItemIdType ReferenceItemId;
		void writeChildren(StringBuilder sb) { super.writeChildren(sb); el(sb, "ReferenceItemId", ReferenceItemId); }
	}

	public class SmartResponseType extends ResponseObjectType
	{
		public BodyType NewBodyContent;
		/**
		 * NewBodyContent follows ReferenceItemId as the last child of these replies.
		 */
		void writeChildren(StringBuilder sb) { super.writeChildren(sb); el(sb, "NewBodyContent", NewBodyContent); }
	}

	/**
	 * The element name comes from tag(). Placed in CreateItemType.Items, ReplyToItemType writes
	 * <ReplyToItem>, ReplyAllToItemType <ReplyAllToItem> and ForwardItemType <ForwardItem>.
	 */
	public class ReplyToItemType extends SmartResponseType {}
	public class ReplyAllToItemType extends SmartResponseType {}
	public class ForwardItemType extends SmartResponseType {}
	/**
	 * Same scheme: <AcceptItem>, <DeclineItem> and <TentativelyAcceptItem>, each carrying
	 * ReferenceItemId and whatever MessageType fields are set.
	 */
	public class AcceptItemType extends ResponseObjectType {}
	public class DeclineItemType extends ResponseObjectType {}
	public class TentativelyAcceptItemType extends ResponseObjectType {}

	public class CalendarItemType extends ItemType
	{
		public Date Start;
		public boolean StartSpecified;
		public Date End;
		public boolean EndSpecified;
		public boolean IsAllDayEvent;
		public boolean IsAllDayEventSpecified;
		public LegacyFreeBusyType LegacyFreeBusyStatus;
		public boolean LegacyFreeBusyStatusSpecified;
		public String Location;
		public boolean IsRecurring;
		public CalendarItemTypeType CalendarItemType1;
		public SingleRecipientType Organizer;
		public AttendeeType[] RequiredAttendees;
		public AttendeeType[] OptionalAttendees;
		public AttendeeType[] Resources;

		/**
		 * Start and End are written whenever non-null, while IsAllDayEvent needs its flag.
		 * Organizer and Resources are read but never written.
		 */
		void writeChildren(StringBuilder sb)
		{
			super.writeChildren(sb);
			el(sb, "Start", Start);
			el(sb, "End", End);
			opt(sb, "IsAllDayEvent", IsAllDayEventSpecified, IsAllDayEvent);
			el(sb, "LegacyFreeBusyStatus", LegacyFreeBusyStatus);
			el(sb, "Location", Location);
			list(sb, "RequiredAttendees", RequiredAttendees, null);
			list(sb, "OptionalAttendees", OptionalAttendees, null);
		}

		boolean child(XmlPullParser p, String n) throws Exception
		{
			switch (n)
			{
			case "Start": Start = date(p); StartSpecified = true; return true;
			case "End": End = date(p); EndSpecified = true; return true;
			case "IsAllDayEvent": IsAllDayEvent = bool(p); IsAllDayEventSpecified = true; return true;
			case "LegacyFreeBusyStatus": LegacyFreeBusyStatus = en(LegacyFreeBusyType.class, str(p)); LegacyFreeBusyStatusSpecified = true; return true;
			case "Location": Location = str(p); return true;
			// IsRecurring has no flag, so an absent element means false.
			case "IsRecurring": IsRecurring = bool(p); return true;
			// RecurringMaster is the only constant, so any other value, such as "Single", reads
			// null.
			case "CalendarItemType": CalendarItemType1 = en(CalendarItemTypeType.class, str(p)); return true;
			case "Organizer": Organizer = obj(p, new SingleRecipientType()); return true;
			// Attendee elements become AttendeeType; any other element name in these lists gives
			// null from make and is skipped.
			case "RequiredAttendees": RequiredAttendees = list(p, new AttendeeType[0]); return true;
			case "OptionalAttendees": OptionalAttendees = list(p, new AttendeeType[0]); return true;
			case "Resources": Resources = list(p, new AttendeeType[0]); return true;
			default: return super.child(p, n);
			}
		}
	}

	public class ContactItemType extends ItemType
	{
		public String FileAs;
		public String DisplayName;
		public String GivenName;
		public String MiddleName;
		public CompleteNameType CompleteName;
		public String CompanyName;
		public EmailAddressDictionaryEntryType[] EmailAddresses;
		public PhysicalAddressDictionaryEntryType[] PhysicalAddresses;
		public PhoneNumberDictionaryEntryType[] PhoneNumbers;
		public String AssistantName;
		public Date Birthday;
		public ImAddressDictionaryEntryType[] ImAddresses;
		public String JobTitle;
		public String SpouseName;
		public String Surname;
		public Date WeddingAnniversary;

		/**
		 * Overridden because the default rule would give ContactItem, while the element is
		 * Contact.
		 */
		String tag() { return "Contact"; }

		void writeChildren(StringBuilder sb)
		{
			// ImAddresses, CompleteName and WeddingAnniversary are read but not written. The
			// dictionary lists are written as Entry elements by their entry classes.
			super.writeChildren(sb);
			el(sb, "FileAs", FileAs);
			el(sb, "DisplayName", DisplayName);
			el(sb, "GivenName", GivenName);
			el(sb, "MiddleName", MiddleName);
			el(sb, "CompanyName", CompanyName);
			list(sb, "EmailAddresses", EmailAddresses, null);
			list(sb, "PhysicalAddresses", PhysicalAddresses, null);
			list(sb, "PhoneNumbers", PhoneNumbers, null);
			el(sb, "AssistantName", AssistantName);
			el(sb, "Birthday", Birthday);
			el(sb, "JobTitle", JobTitle);
			el(sb, "SpouseName", SpouseName);
			el(sb, "Surname", Surname);
		}

		boolean child(XmlPullParser p, String n) throws Exception
		{
			switch (n)
			{
			case "FileAs": FileAs = str(p); return true;
			case "DisplayName": DisplayName = str(p); return true;
			case "GivenName": GivenName = str(p); return true;
			case "MiddleName": MiddleName = str(p); return true;
			case "CompleteName": CompleteName = obj(p, new CompleteNameType()); return true;
			case "CompanyName": CompanyName = str(p); return true;
			// Each Entry child becomes the list's entry class through make's fallback on the array
			// type.
			case "EmailAddresses": EmailAddresses = list(p, new EmailAddressDictionaryEntryType[0]); return true;
			case "PhysicalAddresses": PhysicalAddresses = list(p, new PhysicalAddressDictionaryEntryType[0]); return true;
			case "PhoneNumbers": PhoneNumbers = list(p, new PhoneNumberDictionaryEntryType[0]); return true;
			case "AssistantName": AssistantName = str(p); return true;
			case "Birthday": Birthday = date(p); return true;
			case "ImAddresses": ImAddresses = list(p, new ImAddressDictionaryEntryType[0]); return true;
			case "JobTitle": JobTitle = str(p); return true;
			case "SpouseName": SpouseName = str(p); return true;
			case "Surname": Surname = str(p); return true;
			case "WeddingAnniversary": WeddingAnniversary = date(p); return true;
			default: return super.child(p, n);
			}
		}
	}

	public class TaskType extends ItemType
	{
		public Date CompleteDate;
		public boolean CompleteDateSpecified;
		public Date DueDate;
		public boolean DueDateSpecified;
		public boolean IsComplete;
		public Date StartDate;
		public boolean StartDateSpecified;
		public TaskStatusType Status;
		public boolean StatusSpecified;

		void writeChildren(StringBuilder sb)
		{
			// Written under the default tag Task. The dates are written when non-null, Status when
			// non-null, and IsComplete is only read.
			super.writeChildren(sb);
			el(sb, "CompleteDate", CompleteDate);
			el(sb, "DueDate", DueDate);
			el(sb, "StartDate", StartDate);
			el(sb, "Status", Status);
		}

		boolean child(XmlPullParser p, String n) throws Exception
		{
			switch (n)
			{
			case "CompleteDate": CompleteDate = date(p); CompleteDateSpecified = true; return true;
			case "DueDate": DueDate = date(p); DueDateSpecified = true; return true;
			case "IsComplete": IsComplete = bool(p); return true;
			case "StartDate": StartDate = date(p); StartDateSpecified = true; return true;
			case "Status": Status = en(TaskStatusType.class, str(p)); StatusSpecified = true; return true;
			default: return super.child(p, n);
			}
		}
	}

	public class NonEmptyArrayOfAllItemsType extends WSTypeBase
	{
		public ItemType[] Items;
		/**
		 * Each item is written by its tag, e.g. <Message>, <CalendarItem> or <ReplyToItem>; a null
		 * array gives an empty <m:Items></m:Items>.
		 */
		void writeChildren(StringBuilder sb) { if (Items != null) for (ItemType item : Items) el(sb, item); }
	}

	public class ArrayOfRealItemsType extends WSTypeBase
	{
		public ItemType[] Items;
		/**
		 * Overrides deserialize so that list reads the item elements straight from this wrapper.
		 * Attributes are not passed to attribute(), and ParentTag is set here because the base
		 * method does not run.
		 */
		public void deserialize(XmlPullParser p, String elementName) throws Exception { ParentTag = elementName.intern(); Items = list(p, new ItemType[0]); }
	}

	/**
	 * Only read. Every folder element name, such as Folder or CalendarFolder, maps to this class
	 * through make's fallback.
	 */
	public class BaseFolderType extends WSTypeBase
	{
		public FolderIdType FolderId;
		public FolderIdType ParentFolderId;
		public String FolderClass;
		public String DisplayName;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			switch (n)
			{
			case "FolderId": FolderId = obj(p, new FolderIdType()); return true;
			case "ParentFolderId": ParentFolderId = obj(p, new FolderIdType()); return true;
			case "FolderClass": FolderClass = str(p); return true;
			case "DisplayName": DisplayName = str(p); return true;
			default: return false;
			}
		}
	}

	// ---------------------------------------------------------------- item changes

	public class ItemChangeDescriptionType extends WSTypeBase
	{
		public BasePathToElementType Item;
		/**
		 * The path is written by its tag, FieldURI or IndexedFieldURI.
		 */
		void writeChildren(StringBuilder sb) { el(sb, Item); }
	}

	/** The path names the field, Item1 is an item that carries only that field's new value. */
	public class SetItemFieldType extends ItemChangeDescriptionType
	{
		public ItemType Item1;
		/**
		 * Worked example: path calendarLocation with a CalendarItemType holding only Location
		 * writes <SetItemField><FieldURI
		 * FieldURI="calendar:Location"></FieldURI><CalendarItem><Location>Room</Location></CalendarItem></SetItemField>.
		 * Any other non-null field or set flag on Item1 would be written too.
		 */
		void writeChildren(StringBuilder sb) { super.writeChildren(sb); el(sb, Item1); }
	}

	/**
	 * Writes only the path, under the tag DeleteItemField.
	 */
	public class DeleteItemFieldType extends ItemChangeDescriptionType {}

	public class ItemChangeType extends WSTypeBase
	{
		public BaseItemIdType Item;
		public ItemChangeDescriptionType[] Updates;
		/**
		 * Item names the target by its tag, usually ItemId. Updates entries are written by their
		 * tags in array order.
		 */
		void writeChildren(StringBuilder sb) { el(sb, Item); list(sb, "Updates", Updates, null); }
	}

	// ---------------------------------------------------------------- requests

	public class GetEventsType extends WSTypeBase
	{
		public String SubscriptionId;
		public String Watermark;
		/**
		 * SubscribeResponseMessageType and BaseNotificationEventType read values with these same
		 * names.
		 */
		void writeChildren(StringBuilder sb) { el(sb, "m:SubscriptionId", SubscriptionId); el(sb, "m:Watermark", Watermark); }
	}

	public class SubscribeType extends WSTypeBase
	{
		public PullSubscriptionRequestType Item;
		/**
		 * The pull request element is prefixed, but its children, written by
		 * PullSubscriptionRequestType, are types-schema elements and unprefixed.
		 */
		void writeChildren(StringBuilder sb) { el(sb, "m:PullSubscriptionRequest", Item); }
	}

	public class PullSubscriptionRequestType extends WSTypeBase
	{
		public BaseFolderIdType[] FolderIds;
		public NotificationEventTypeType[] EventTypes;
		public String Watermark;
		public int Timeout;
		void writeChildren(StringBuilder sb)
		{
			list(sb, "FolderIds", FolderIds, null);
			// EventTypes holds enums, so it needs the item name; a null array leaves the whole
			// EventTypes element out.
			list(sb, "EventTypes", EventTypes, "EventType");
			el(sb, "Watermark", Watermark);
			// Timeout is an int and is always sent, 0 included.
			el(sb, "Timeout", Timeout);
		}
	}

	public class GetItemType extends WSTypeBase
	{
		public ItemResponseShapeType ItemShape;
		public BaseItemIdType[] ItemIds;
		/**
		 * Item ids are written by their tags, e.g. <ItemId Id="..">.
		 */
		void writeChildren(StringBuilder sb) { el(sb, "m:ItemShape", ItemShape); list(sb, "m:ItemIds", ItemIds, null); }
	}

	public class FindItemType extends WSTypeBase
	{
		public ItemResponseShapeType ItemShape;
		public BasePagingType Item;
		public RestrictionType Restriction;
		public BaseFolderIdType[] ParentFolderIds;
		public ItemQueryTraversalType Traversal;
		/**
		 * Traversal is an attribute of the request element itself, e.g. Traversal="Shallow"; null
		 * leaves it out.
		 */
		void writeAttributes(StringBuilder sb) { att(sb, "Traversal", Traversal); }
		void writeChildren(StringBuilder sb)
		{
			el(sb, "m:ItemShape", ItemShape);
			// The paging view's element name is its tag with the m: prefix, e.g.
			// <m:IndexedPageItemView ...> or <m:CalendarView ...>. A null view writes nothing.
			if (Item != null)
				el(sb, "m:" + Item.tag(), Item);
			el(sb, "m:Restriction", Restriction);
			list(sb, "m:ParentFolderIds", ParentFolderIds, null);
		}
	}

	public class FindFolderType extends WSTypeBase
	{
		public FolderResponseShapeType FolderShape;
		public BaseFolderIdType[] ParentFolderIds;
		public FolderQueryTraversalType Traversal;
		/**
		 * Deep is the only constant, so any non-null Traversal is written as Traversal="Deep".
		 */
		void writeAttributes(StringBuilder sb) { att(sb, "Traversal", Traversal); }
		void writeChildren(StringBuilder sb) { el(sb, "m:FolderShape", FolderShape); list(sb, "m:ParentFolderIds", ParentFolderIds, null); }
	}

	public class GetFolderType extends WSTypeBase
	{
		public FolderResponseShapeType FolderShape;
		public BaseFolderIdType[] FolderIds;
		/**
		 * Folder ids are written by their tags, so a DistinguishedFolderIdType names a well-known
		 * folder, e.g. Id="calendar".
		 */
		void writeChildren(StringBuilder sb) { el(sb, "m:FolderShape", FolderShape); list(sb, "m:FolderIds", FolderIds, null); }
	}

	public class CreateItemType extends WSTypeBase
	{
		public TargetFolderIdType SavedItemFolderId;
		public NonEmptyArrayOfAllItemsType Items;
		public MessageDispositionType MessageDisposition;
		public boolean MessageDispositionSpecified;
		public CalendarItemCreateOrDeleteOperationType SendMeetingInvitations;
		/**
		 * Both attributes are written whenever non-null; MessageDispositionSpecified is not
		 * consulted here.
		 */
		void writeAttributes(StringBuilder sb) { att(sb, "MessageDisposition", MessageDisposition); att(sb, "SendMeetingInvitations", SendMeetingInvitations); }
		/**
		 * SavedItemFolderId comes before Items.
		 */
		void writeChildren(StringBuilder sb) { el(sb, "m:SavedItemFolderId", SavedItemFolderId); el(sb, "m:Items", Items); }
	}

	public class UpdateItemType extends WSTypeBase
	{
		public ItemChangeType[] ItemChanges;
		public ConflictResolutionType ConflictResolution;
		public MessageDispositionType MessageDisposition;
		public boolean MessageDispositionSpecified;
		public CalendarItemUpdateOperationType SendMeetingInvitationsOrCancellations;
		public boolean SendMeetingInvitationsOrCancellationsSpecified;
		void writeAttributes(StringBuilder sb)
		{
			// The three attributes are written whenever non-null; the Specified flags are not
			// consulted.
			att(sb, "ConflictResolution", ConflictResolution);
			att(sb, "MessageDisposition", MessageDisposition);
			att(sb, "SendMeetingInvitationsOrCancellations", SendMeetingInvitationsOrCancellations);
		}
		void writeChildren(StringBuilder sb) { list(sb, "m:ItemChanges", ItemChanges, null); }
	}

	public class DeleteItemType extends WSTypeBase
	{
		public BaseItemIdType[] ItemIds;
		public DisposalType DeleteType;
		public CalendarItemCreateOrDeleteOperationType SendMeetingCancellations;
		public boolean SendMeetingCancellationsSpecified;
		public AffectedTaskOccurrencesType AffectedTaskOccurrences;
		public boolean AffectedTaskOccurrencesSpecified;
		void writeAttributes(StringBuilder sb)
		{
			// Each attribute is left out when null; MoveToDeletedItems and AllOccurrences are the
			// only values these enums hold.
			att(sb, "DeleteType", DeleteType);
			att(sb, "SendMeetingCancellations", SendMeetingCancellations);
			att(sb, "AffectedTaskOccurrences", AffectedTaskOccurrences);
		}
		void writeChildren(StringBuilder sb) { list(sb, "m:ItemIds", ItemIds, null); }
	}

	public class SendItemType extends WSTypeBase
	{
		public BaseItemIdType[] ItemIds;
		public TargetFolderIdType SavedItemFolderId;
		public boolean SaveItemToFolder;
		/**
		 * SaveItemToFolder is a boolean and always written, as "true" or "false".
		 */
		void writeAttributes(StringBuilder sb) { att(sb, "SaveItemToFolder", SaveItemToFolder); }
		/**
		 * m:ItemIds comes before m:SavedItemFolderId; a null folder leaves that element out.
		 */
		void writeChildren(StringBuilder sb) { list(sb, "m:ItemIds", ItemIds, null); el(sb, "m:SavedItemFolderId", SavedItemFolderId); }
	}

	public class MoveItemType extends WSTypeBase
	{
		public TargetFolderIdType ToFolderId;
		public BaseItemIdType[] ItemIds;
		/**
		 * The target folder comes before the ids.
		 */
		void writeChildren(StringBuilder sb) { el(sb, "m:ToFolderId", ToFolderId); list(sb, "m:ItemIds", ItemIds, null); }
	}

	public class CreateAttachmentType extends WSTypeBase
	{
		public ItemIdType ParentItemId;
		public AttachmentType[] Attachments;
		/**
		 * Attachments are written by their tags, e.g. <FileAttachment> with Name and Base64
		 * Content.
		 */
		void writeChildren(StringBuilder sb) { el(sb, "m:ParentItemId", ParentItemId); list(sb, "m:Attachments", Attachments, null); }
	}

	public class GetAttachmentType extends WSTypeBase
	{
		public RequestAttachmentIdType[] AttachmentIds;
		/**
		 * Without the item name, each id would be written as RequestAttachmentId.
		 */
		void writeChildren(StringBuilder sb) { list(sb, "m:AttachmentIds", AttachmentIds, "AttachmentId"); }
	}

	public class ResolveNamesType extends WSTypeBase
	{
		public String UnresolvedEntry;
		public boolean ReturnFullContactData;
		/**
		 * ReturnFullContactData is a boolean and always written, as "true" or "false".
		 */
		void writeAttributes(StringBuilder sb) { att(sb, "ReturnFullContactData", ReturnFullContactData); }
		void writeChildren(StringBuilder sb) { el(sb, "m:UnresolvedEntry", UnresolvedEntry); }
	}

	// ---------------------------------------------------------------- out of office

	public class EmailAddress extends WSTypeBase
	{
		/**
		 * Named without the Type suffix, so its tag is EmailAddress. Written as Mailbox, it gives
		 * <Mailbox><Address>..</Address></Mailbox>.
		 */
		public String Address;
		void writeChildren(StringBuilder sb) { el(sb, "Address", Address); }
	}

	public class GetUserOofSettingsRequest extends WSTypeBase
	{
		public EmailAddress Mailbox;
		/**
		 * Unlike the other requests, these children are written without the m: prefix.
		 */
		void writeChildren(StringBuilder sb) { el(sb, "Mailbox", Mailbox); }
	}

	public class SetUserOofSettingsRequest extends WSTypeBase
	{
		public EmailAddress Mailbox;
		public UserOofSettings UserOofSettings;
		void writeChildren(StringBuilder sb) { el(sb, "Mailbox", Mailbox); el(sb, "UserOofSettings", UserOofSettings); }
	}

	public class UserOofSettings extends WSTypeBase
	{
		/**
		 * Used in both directions: SetUserOofSettingsRequest writes it, and
		 * GetUserOofSettingsResponse reads it from OofSettings.
		 */
		public OofState OofState;
		public ExternalAudience ExternalAudience;
		public Duration Duration;
		public ReplyBody InternalReply;
		public ReplyBody ExternalReply;

		void writeChildren(StringBuilder sb)
		{
			el(sb, "OofState", OofState);
			el(sb, "ExternalAudience", ExternalAudience);
			el(sb, "Duration", Duration);
			el(sb, "InternalReply", InternalReply);
			el(sb, "ExternalReply", ExternalReply);
		}

		boolean child(XmlPullParser p, String n) throws Exception
		{
			switch (n)
			{
			// A state outside the three constants, or in a different letter case, reads null.
			case "OofState": OofState = en(ExchangeServiceBinding.OofState.class, str(p)); return true;
			case "ExternalAudience": ExternalAudience = en(ExchangeServiceBinding.ExternalAudience.class, str(p)); return true;
			case "Duration": Duration = obj(p, new Duration()); return true;
			case "InternalReply": InternalReply = obj(p, new ReplyBody()); return true;
			case "ExternalReply": ExternalReply = obj(p, new ReplyBody()); return true;
			default: return false;
			}
		}
	}

	public class Duration extends WSTypeBase
	{
		/**
		 * Used as the OOF schedule and as the free/busy TimeWindow. Each date is omitted when
		 * null, and read back as a Date.
		 */
		public Date StartTime;
		public Date EndTime;
		void writeChildren(StringBuilder sb) { el(sb, "StartTime", StartTime); el(sb, "EndTime", EndTime); }
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (n.equals("StartTime")) StartTime = date(p);
			else if (n.equals("EndTime")) EndTime = date(p);
			else return false;
			return true;
		}
	}

	public class ReplyBody extends WSTypeBase
	{
		public String Message;
		/**
		 * The message text is written as given.
		 */
		void writeChildren(StringBuilder sb) { el(sb, "Message", Message); }
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (!n.equals("Message")) return false;
			Message = str(p);
			return true;
		}
	}

	public class GetUserOofSettingsResponse extends WSTypeBase
	{
		public UserOofSettings OofSettings;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			// Any child other than OofSettings is skipped.
			if (!n.equals("OofSettings")) return false;
			OofSettings = obj(p, new UserOofSettings());
			return true;
		}
	}

	public class SetUserOofSettingsResponse extends WSTypeBase
	{
		/**
		 * The outcome of setting OOF is only this ResponseMessage, with its ResponseClass and
		 * ResponseCode.
		 */
		public ResponseMessageType ResponseMessage;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (!n.equals("ResponseMessage")) return false;
			ResponseMessage = obj(p, new ResponseMessageType());
			return true;
		}
	}

	// ---------------------------------------------------------------- availability (free/busy)

	public class GetUserAvailabilityRequestType extends WSTypeBase
	{
		public SerializableTimeZone TimeZone;
		public MailboxData[] MailboxDataArray;
		public FreeBusyViewOptionsType FreeBusyViewOptions;
		/**
		 * Only the mailbox array has the m: prefix, and each entry is named MailboxData. TimeZone
		 * and FreeBusyViewOptions are written unprefixed.
		 */
		void writeChildren(StringBuilder sb)
		{
			el(sb, "TimeZone", TimeZone);
			list(sb, "m:MailboxDataArray", MailboxDataArray, "MailboxData");
			el(sb, "FreeBusyViewOptions", FreeBusyViewOptions);
		}
	}

	public class SerializableTimeZone extends WSTypeBase
	{
		public int Bias;
		public SerializableTimeZoneTime StandardTime;
		public SerializableTimeZoneTime DaylightTime;
		/**
		 * Bias is an int and always written, 0 included; either transition time is left out when
		 * null.
		 */
		void writeChildren(StringBuilder sb) { el(sb, "Bias", Bias); el(sb, "StandardTime", StandardTime); el(sb, "DaylightTime", DaylightTime); }
	}

	/** When a time zone's standard or daylight time starts: Time "02:00:00", DayOrder 1-5 of DayOfWeek ("Sunday") in Month. */
	public class SerializableTimeZoneTime extends WSTypeBase
	{
		public int Bias;
		public String Time;
		/**
		 * DayOrder and Month are shorts and go through toString, so 2 and 3 write
		 * <DayOrder>2</DayOrder><Month>3</Month>.
		 */
		public short DayOrder;
		public short Month;
		public String DayOfWeek;
		void writeChildren(StringBuilder sb)
		{
			el(sb, "Bias", Bias);
			el(sb, "Time", Time);
			el(sb, "DayOrder", DayOrder);
			el(sb, "Month", Month);
			el(sb, "DayOfWeek", DayOfWeek);
		}
	}

	public class MailboxData extends WSTypeBase
	{
		public EmailAddress Email;
		public MeetingAttendeeType AttendeeType;
		/**
		 * A null AttendeeType leaves that element out; Required is its only value.
		 */
		void writeChildren(StringBuilder sb) { el(sb, "Email", Email); el(sb, "AttendeeType", AttendeeType); }
	}

	public class FreeBusyViewOptionsType extends WSTypeBase
	{
		public Duration TimeWindow;
		public int MergedFreeBusyIntervalInMinutes;
		public FreeBusyViewType RequestedView;
		void writeChildren(StringBuilder sb)
		{
			el(sb, "TimeWindow", TimeWindow);
			// The interval is an int and always written. With a two-hour TimeWindow and an
			// interval of 30, the MergedFreeBusy string read back has four digits, e.g. "0220".
			el(sb, "MergedFreeBusyIntervalInMinutes", MergedFreeBusyIntervalInMinutes);
			el(sb, "RequestedView", RequestedView);
		}
	}

	/** One FreeBusyResponse for each MailboxData of the request, in its order. */
	public class GetUserAvailabilityResponseType extends WSTypeBase
	{
		public FreeBusyResponseType[] FreeBusyResponseArray;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (!n.equals("FreeBusyResponseArray")) return false;
			// Each FreeBusyResponse element becomes a FreeBusyResponseType through make; any other
			// element name is skipped.
			FreeBusyResponseArray = list(p, new FreeBusyResponseType[0]);
			return true;
		}
	}

	public class FreeBusyResponseType extends WSTypeBase
	{
		public ResponseMessageType ResponseMessage;
		public FreeBusyView FreeBusyView;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			// The two children may come in either order; an absent FreeBusyView stays null.
			if (n.equals("ResponseMessage")) ResponseMessage = obj(p, new ResponseMessageType());
			else if (n.equals("FreeBusyView")) FreeBusyView = obj(p, new FreeBusyView());
			else return false;
			return true;
		}
	}

	/** MergedFreeBusy: one digit per interval from the window's start (0 free, 1 tentative, 2 busy, 3 away, 4 no data). */
	public class FreeBusyView extends WSTypeBase
	{
		public String MergedFreeBusy;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (!n.equals("MergedFreeBusy")) return false;
			MergedFreeBusy = str(p);
			return true;
		}
	}

	// ---------------------------------------------------------------- responses

	public class ResponseMessageType extends WSTypeBase
	{
		public String MessageText;
		public ResponseCodeType ResponseCode;
		public ResponseClassType ResponseClass;
		/**
		 * ResponseClass comes from the attribute and ResponseCode from a child; other attributes
		 * are ignored.
		 */
		void attribute(String n, String v) { if (n.equals("ResponseClass")) ResponseClass = en(ResponseClassType.class, v); }
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (n.equals("MessageText")) MessageText = str(p);
			else if (n.equals("ResponseCode")) ResponseCode = en(ResponseCodeType.class, str(p));
			else return false;
			return true;
		}
	}

	public class ArrayOfResponseMessagesType extends WSTypeBase
	{
		public ResponseMessageType[] Items;
		/**
		 * Overrides deserialize so that make types each response message child by its name:
		 * GetItemResponseMessage gives ItemInfoResponseMessageType. The wrapper's own attributes
		 * are not read.
		 */
		public void deserialize(XmlPullParser p, String elementName) throws Exception { ParentTag = elementName.intern(); Items = list(p, new ResponseMessageType[0]); }
	}

	/**
	 * All operation responses except the OOF and availability ones extend this, and
	 * ResponseMessages is the only child it reads.
	 */
	public class BaseResponseMessageType extends WSTypeBase
	{
		public ArrayOfResponseMessagesType ResponseMessages;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (!n.equals("ResponseMessages")) return false;
			ResponseMessages = obj(p, new ArrayOfResponseMessagesType());
			return true;
		}
	}

	/**
	 * These empty subclasses give each operation its own result class, named by
	 * getMessageElementType; make supplies the message types inside.
	 */
	public class GetEventsResponseType extends BaseResponseMessageType {}
	public class SubscribeResponseType extends BaseResponseMessageType {}
	public class GetItemResponseType extends BaseResponseMessageType {}
	public class FindItemResponseType extends BaseResponseMessageType {}
	public class FindFolderResponseType extends BaseResponseMessageType {}
	public class GetFolderResponseType extends BaseResponseMessageType {}
	public class CreateItemResponseType extends BaseResponseMessageType {}
	public class UpdateItemResponseType extends BaseResponseMessageType {}
	public class DeleteItemResponseType extends BaseResponseMessageType {}
	public class SendItemResponseType extends BaseResponseMessageType {}
	public class MoveItemResponseType extends BaseResponseMessageType {}
	public class CreateAttachmentResponseType extends BaseResponseMessageType {}
	public class GetAttachmentResponseType extends BaseResponseMessageType {}
	public class ResolveNamesResponseType extends BaseResponseMessageType {}

	public class GetEventsResponseMessageType extends ResponseMessageType
	{
		public NotificationType Notification;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			// Notification is handled here, and MessageText and ResponseCode still go to the base.
			if (!n.equals("Notification")) return super.child(p, n);
			Notification = obj(p, new NotificationType());
			return true;
		}
	}

	/** The events in document order. */
	public class NotificationType extends WSTypeBase
	{
		public boolean MoreEvents;
		/**
		 * Starts empty, so add always has an array to grow, and readers see an empty array, not
		 * null, when no event came.
		 */
		public BaseNotificationEventType[] Items = new BaseNotificationEventType[0];
		boolean child(XmlPullParser p, String n) throws Exception
		{
			// Any child ending in Event goes through make with BaseNotificationEventType as the
			// fallback. An event name make does not list, such as StatusEvent, still yields a
			// BaseNotificationEventType with its Watermark.
			if (n.equals("MoreEvents"))
				MoreEvents = bool(p);
			else if (n.endsWith("Event"))
				Items = add(Items, (BaseNotificationEventType)obj(p, make(n, BaseNotificationEventType.class)));
			else
				return false;
			return true;
		}
	}

	public class BaseNotificationEventType extends WSTypeBase
	{
		public String Watermark;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			// Every event class passes unmatched names down to here, so each event's Watermark is
			// read whatever its type.
			if (!n.equals("Watermark")) return false;
			Watermark = str(p);
			return true;
		}
	}

	/** Item holds the ItemIdType or FolderIdType of the changed object. */
	public class BaseObjectChangedEventType extends BaseNotificationEventType
	{
		public Object Item;
		public FolderIdType ParentFolderId;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			switch (n)
			{
			// Item holds whichever of ItemId and FolderId came last, so readers have to test its
			// class.
			case "ItemId": Item = obj(p, new ItemIdType()); return true;
			case "FolderId": Item = obj(p, new FolderIdType()); return true;
			case "ParentFolderId": ParentFolderId = obj(p, new FolderIdType()); return true;
			default: return super.child(p, n);
			}
		}
	}

	/**
	 * Adds no fields; any extra children of a ModifiedEvent are skipped.
	 */
	public class ModifiedEventType extends BaseObjectChangedEventType {}

	/** Item1 holds the old id, OldParentFolderId the folder the object came from. */
	public class MovedCopiedEventType extends BaseObjectChangedEventType
	{
		public Object Item1;
		public FolderIdType OldParentFolderId;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			switch (n)
			{
			// Item1 mirrors Item: an ItemIdType for OldItemId, or a FolderIdType for OldFolderId.
			// The base reads the new id and parent folder.
			case "OldItemId": Item1 = obj(p, new ItemIdType()); return true;
			case "OldFolderId": Item1 = obj(p, new FolderIdType()); return true;
			case "OldParentFolderId": OldParentFolderId = obj(p, new FolderIdType()); return true;
			default: return super.child(p, n);
			}
		}
	}

	public class SubscribeResponseMessageType extends ResponseMessageType
	{
		public String SubscriptionId;
		public String Watermark;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			// Both values are plain strings, of the same names as the GetEventsType fields.
			if (n.equals("SubscriptionId")) SubscriptionId = str(p);
			else if (n.equals("Watermark")) Watermark = str(p);
			else return super.child(p, n);
			return true;
		}
	}

	public class ItemInfoResponseMessageType extends ResponseMessageType
	{
		public ArrayOfRealItemsType Items;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			// Shared by GetItem, CreateItem and MoveItem responses through make. Items is a
			// wrapper whose own Items array holds the typed items.
			if (!n.equals("Items")) return super.child(p, n);
			Items = obj(p, new ArrayOfRealItemsType());
			return true;
		}
	}

	/**
	 * Reads exactly like ItemInfoResponseMessageType, under its own class.
	 */
	public class UpdateItemResponseMessageType extends ItemInfoResponseMessageType {}

	/** Item holds the ArrayOfRealItemsType of the page. */
	public class FindItemParentType extends WSTypeBase
	{
		public Object Item;
		public int IndexedPagingOffset;
		public int TotalItemsInView;
		public boolean IncludesLastItemInRange;
		void attribute(String n, String v)
		{
			// Paging attributes are parsed leniently: a bad number reads 0, and anything but
			// "true" reads false. IndexedPagingOffset="50" TotalItemsInView="120"
			// IncludesLastItemInRange="false" gives 50, 120 and false.
			if (n.equals("IndexedPagingOffset")) IndexedPagingOffset = num(v);
			else if (n.equals("TotalItemsInView")) TotalItemsInView = num(v);
			else if (n.equals("IncludesLastItemInRange")) IncludesLastItemInRange = Boolean.parseBoolean(v.trim());
		}
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (!n.equals("Items")) return false;
			// Item always ends up as an ArrayOfRealItemsType; other children are skipped.
			Item = obj(p, new ArrayOfRealItemsType());
			return true;
		}
	}

	public class FindItemResponseMessageType extends ResponseMessageType
	{
		public FindItemParentType RootFolder;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			// RootFolder carries the page, while MessageText and ResponseCode go to the base.
			if (!n.equals("RootFolder")) return super.child(p, n);
			RootFolder = obj(p, new FindItemParentType());
			return true;
		}
	}

	public class FindFolderParentType extends WSTypeBase
	{
		public BaseFolderType[] Folders;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (!n.equals("Folders")) return false;
			// Every folder element in Folders becomes a BaseFolderType through make's fallback.
			Folders = list(p, new BaseFolderType[0]);
			return true;
		}
	}

	public class FindFolderResponseMessageType extends ResponseMessageType
	{
		public FindFolderParentType RootFolder;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (!n.equals("RootFolder")) return super.child(p, n);
			RootFolder = obj(p, new FindFolderParentType());
			return true;
		}
	}

	public class FolderInfoResponseMessageType extends ResponseMessageType
	{
		public BaseFolderType[] Folders;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			// GetFolder responses carry Folders directly, without FindFolder's RootFolder wrapper.
			if (!n.equals("Folders")) return super.child(p, n);
			Folders = list(p, new BaseFolderType[0]);
			return true;
		}
	}

	public class AttachmentInfoResponseMessageType extends ResponseMessageType
	{
		public AttachmentType[] Attachments;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			// Used for CreateAttachment and GetAttachment responses; a FileAttachment child
			// becomes FileAttachmentType with its Content decoded.
			if (!n.equals("Attachments")) return super.child(p, n);
			Attachments = list(p, new AttachmentType[0]);
			return true;
		}
	}

	public class ResolutionType extends WSTypeBase
	{
		public EmailAddressType Mailbox;
		public ContactItemType Contact;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			// Either part stays null when its element is absent.
			if (n.equals("Mailbox")) Mailbox = obj(p, new EmailAddressType());
			else if (n.equals("Contact")) Contact = obj(p, new ContactItemType());
			else return false;
			return true;
		}
	}

	public class ArrayOfResolutionType extends WSTypeBase
	{
		public ResolutionType[] Resolution;
		/**
		 * Reads each Resolution child directly; the set's own attributes are not read.
		 */
		public void deserialize(XmlPullParser p, String elementName) throws Exception { ParentTag = elementName.intern(); Resolution = list(p, new ResolutionType[0]); }
	}

	public class ResolveNamesResponseMessageType extends ResponseMessageType
	{
		public ArrayOfResolutionType ResolutionSet;
		boolean child(XmlPullParser p, String n) throws Exception
		{
			if (!n.equals("ResolutionSet")) return super.child(p, n);
			ResolutionSet = obj(p, new ArrayOfResolutionType());
			return true;
		}
	}

	// ---------------------------------------------------------------- enumerations (constant = XML value)

	public enum ResponseCodeType { NoError, ErrorInvalidWatermark, ErrorSubscriptionNotFound }
	/**
	 * Constant names are the XML values. en parses them by exact, case-sensitive name, and format
	 * writes them with toString, so renaming a constant changes what is sent and read.
	 */
	public enum ResponseClassType { Success, Error }
	/**
	 * The lower-case constants are written as they are, e.g. Id="msgfolderroot".
	 */
	public enum DistinguishedFolderIdNameType { calendar, contacts, drafts, inbox, msgfolderroot, sentitems, tasks }
	public enum DefaultShapeNamesType { IdOnly, AllProperties }
	public enum BodyTypeResponseType { HTML, Text }
	public enum BodyTypeType { HTML, Text }
	public enum ItemQueryTraversalType { Shallow }
	public enum FolderQueryTraversalType { Deep }
	public enum IndexBasePointType { Beginning }
	public enum ContainmentModeType { Substring }
	public enum ContainmentComparisonType { IgnoreCase }
	public enum CalendarItemTypeType { RecurringMaster }
	public enum ImportanceChoicesType { Low, Normal, High }
	public enum SensitivityChoicesType { Normal, Personal, Private, Confidential }
	public enum LegacyFreeBusyType { Free, Tentative, Busy, OOF }
	public enum FreeBusyViewType { MergedOnly }
	public enum MeetingAttendeeType { Required }
	/**
	 * Read from MeetingResponse; an unlisted value such as Unknown reads null.
	 */
	public enum ResponseTypeType { Organizer, Tentative, Accept, Decline, NoResponseReceived }
	public enum EmailAddressKeyType { EmailAddress1, EmailAddress2, EmailAddress3 }
	public enum PhoneNumberKeyType { AssistantPhone, BusinessFax, BusinessPhone, HomeFax, HomePhone, MobilePhone, OtherFax, PrimaryPhone }
	public enum ImAddressKeyType { ImAddress1, ImAddress2, ImAddress3 }
	public enum PhysicalAddressKeyType { Home, Business, Other }
	/**
	 * Written by name as EventType items in PullSubscriptionRequestType. The same names are the
	 * event element names that make matches.
	 */
	public enum NotificationEventTypeType { CopiedEvent, CreatedEvent, DeletedEvent, ModifiedEvent, MovedEvent, NewMailEvent }
	public enum MessageDispositionType { SaveOnly, SendOnly, SendAndSaveCopy }
	public enum ConflictResolutionType { AutoResolve, AlwaysOverwrite }
	public enum DisposalType { MoveToDeletedItems }
	public enum AffectedTaskOccurrencesType { AllOccurrences }
	public enum CalendarItemCreateOrDeleteOperationType { SendToNone, SendToAllAndSaveCopy }
	public enum CalendarItemUpdateOperationType { SendToAllAndSaveCopy }
	public enum TaskStatusType { InProgress, Completed }
	/**
	 * Used for reading as well as writing, so an OOF state outside these three reads null.
	 */
	public enum OofState { Disabled, Enabled, Scheduled }
	public enum ExternalAudience { None, All }

	/** Field URIs; uri is the XML value. */
	public enum UnindexedFieldURIType
	{
		/**
		 * Each constant carries its XML field URI, and format writes that uri:
		 * itemReminderMinutesBeforeStart writes "item:ReminderMinutesBeforeStart".
		 */
		itemSubject("item:Subject"), itemBody("item:Body"), itemDateTimeReceived("item:DateTimeReceived"),
		itemSensitivity("item:Sensitivity"), itemImportance("item:Importance"), itemReminderDueBy("item:ReminderDueBy"),
		itemReminderIsSet("item:ReminderIsSet"), itemReminderMinutesBeforeStart("item:ReminderMinutesBeforeStart"),
		messageIsRead("message:IsRead"),
		calendarStart("calendar:Start"), calendarEnd("calendar:End"), calendarIsAllDayEvent("calendar:IsAllDayEvent"),
		calendarLegacyFreeBusyStatus("calendar:LegacyFreeBusyStatus"), calendarLocation("calendar:Location"),
		calendarOrganizer("calendar:Organizer"), calendarRequiredAttendees("calendar:RequiredAttendees"),
		calendarOptionalAttendees("calendar:OptionalAttendees"), calendarResources("calendar:Resources"),
		contactsAssistantName("contacts:AssistantName"), contactsBirthday("contacts:Birthday"),
		contactsDisplayName("contacts:DisplayName"), contactsFileAs("contacts:FileAs"), contactsGivenName("contacts:GivenName"),
		contactsJobTitle("contacts:JobTitle"), contactsMiddleName("contacts:MiddleName"), contactsSpouseName("contacts:SpouseName"),
		contactsSurname("contacts:Surname"),
		taskCompleteDate("task:CompleteDate"), taskDueDate("task:DueDate"), taskStartDate("task:StartDate"), taskStatus("task:Status");

		/**
		 * Read by format when a path is written; these paths are never read back.
		 */
		final String uri;
		UnindexedFieldURIType(String uri) { this.uri = uri; }
	}

	/** Dictionary field URIs (used with a FieldIndex); uri is the XML value. */
	public enum DictionaryURIType
	{
		/**
		 * Used in PathToIndexedFieldType.FieldURI. The physical address parts are separate URIs,
		 * each paired with a FieldIndex such as Home.
		 */
		contactsEmailAddress("contacts:EmailAddress"), contactsPhoneNumber("contacts:PhoneNumber"),
		contactsPhysicalAddressStreet("contacts:PhysicalAddress:Street"), contactsPhysicalAddressCity("contacts:PhysicalAddress:City"),
		contactsPhysicalAddressState("contacts:PhysicalAddress:State"),
		contactsPhysicalAddressCountryOrRegion("contacts:PhysicalAddress:CountryOrRegion"),
		contactsPhysicalAddressPostalCode("contacts:PhysicalAddress:PostalCode");

		/**
		 * Read by format when the FieldURI attribute is written.
		 */
		final String uri;
		DictionaryURIType(String uri) { this.uri = uri; }
	}
}
