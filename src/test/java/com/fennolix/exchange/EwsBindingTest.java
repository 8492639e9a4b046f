/*
 * Runs ExchangeServiceBinding against a local JDK HttpServer that keeps each request body and
 * answers with a canned SOAP envelope, so a test can check both the XML the binding writes and the
 * objects it parses back. setUp starts the server on a free port and points the binding at it.
 * Each test assigns response before it calls an operation and reads request afterwards. The
 * handler thread and the test share those two fields, so response must be set before the call that
 * needs it. tearDown releases the binding's connection and then stops the server.
 */
package com.fennolix.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fennolix.exchange.ExchangeServiceBinding.*;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The SOAP the binding writes for an operation and what it reads back, through HTTP as the provider calls it. */
public class EwsBindingTest
{
	/**
	 * The SOAP 1.1 envelope namespace and the two EWS namespaces; the canned replies declare them,
	 * and the request assertions expect MESSAGES on prefix m and TYPES as the default namespace.
	 */
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
	static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

	HttpServer server;
	/**
	 * Holds the body of the most recent request, decoded as UTF-8 by the handler.
	 */
	String request;
	/**
	 * Read by the handler on every request, so each test assigns it before the operation it
	 * answers.
	 */
	String response;
	ExchangeServiceBinding proxy;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back through getAddress when
		// the URL is built; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", ex -> {
			request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] data = response.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// A reply holding a Fault element goes out with status 500, as SOAP 1.1 over HTTP
			// sends faults, so the binding's fault path runs; every other reply gets 200. The
			// length is the UTF-8 byte count, not the character count.
			ex.sendResponseHeaders(response.contains("Fault>") ? 500 : 200, data.length);
			ex.getResponseBody().write(data);
			// Closing the exchange ends the response, so the client's read returns.
			ex.close();
		});
		server.start();
		proxy = new ExchangeServiceBinding();
		// The context is registered at the root, so it matches this path as it matches every
		// other.
		proxy.SetWebServiceURL("http://127.0.0.1:" + server.getAddress().getPort() + "/EWS/Exchange.asmx");
		// The handler never looks at headers, so these credentials and the agent name are not
		// checked by these tests.
		proxy.initializeWebServiceConnection("user", "secret", "Windroid", null);
	}

	@After
	public void tearDown()
	{
		proxy.releaseConnection();
		server.stop(0);
	}

	/**
	 * Wraps a body in a full envelope whose header carries a ServerVersionInfo element in the
	 * types namespace, the shape the binding reads from an EWS reply.
	 */
	static String envelope(String body)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Header><h:ServerVersionInfo xmlns:h=\"" + TYPES
				+ "\" MajorVersion=\"8\" MinorVersion=\"1\"/></soap:Header><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	/** A contact change as the provider builds it: one indexed field set, one plain field deleted. */
	@Test
	public void writesUpdateItemAndReadsItsResponse() throws Exception
	{
		// The request types are inner classes of the binding, so each one is created through the
		// proxy instance.
		UpdateItemType uit = proxy.new UpdateItemType();
		uit.ConflictResolution = ConflictResolutionType.AutoResolve;
		ItemChangeType change = proxy.new ItemChangeType();
		ItemIdType id = proxy.new ItemIdType();
		id.Id = "I2";
		id.ChangeKey = "CK1";
		change.Item = id;
		SetItemFieldType set = proxy.new SetItemFieldType();
		// An indexed path names a dictionary field plus one key; FieldIndex takes the enum's
		// string form, so it is written as FieldIndex="BusinessPhone".
		PathToIndexedFieldType phone = proxy.new PathToIndexedFieldType();
		phone.FieldURI = DictionaryURIType.contactsPhoneNumber;
		phone.FieldIndex = PhoneNumberKeyType.BusinessPhone.toString();
		set.Item = phone;
		ContactItemType cit = proxy.new ContactItemType();
		PhoneNumberDictionaryEntryType entry = proxy.new PhoneNumberDictionaryEntryType();
		entry.Key = PhoneNumberKeyType.BusinessPhone;
		entry.Value = "555-0199";
		cit.PhoneNumbers = new PhoneNumberDictionaryEntryType[] { entry };
		// Item holds the field path and Item1 the item carrying the new value, and the binding
		// writes them in that order inside SetItemField.
		set.Item1 = cit;
		// A delete carries only the path of the field to clear, with no item value.
		DeleteItemFieldType del = proxy.new DeleteItemFieldType();
		PathToUnindexedFieldType title = proxy.new PathToUnindexedFieldType();
		title.FieldURI = UnindexedFieldURIType.contactsJobTitle;
		del.Item = title;
		change.Updates = new ItemChangeDescriptionType[] { set, del };
		uit.ItemChanges = new ItemChangeType[] { change };
		// The reply keeps Id I2 but returns ChangeKey CK2, so the later ChangeKey assertion shows
		// the value came from the reply and not from the request's CK1.
		response = envelope("<m:UpdateItemResponse xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\"><m:ResponseMessages>"
				+ "<m:UpdateItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Items><t:Contact>"
				+ "<t:ItemId Id=\"I2\" ChangeKey=\"CK2\"/></t:Contact></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>"
				+ "</m:UpdateItemResponseMessage></m:ResponseMessages></m:UpdateItemResponse>");

		UpdateItemResponseType res = proxy.UpdateItem(uit);

		assertTrue(request, request.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\""));
		// With TYPES as the default namespace, the types elements (ItemChange, ItemId, Updates)
		// come out unprefixed while the operation's own elements carry m:.
		assertTrue(request, request.contains(" xmlns:m=\"" + MESSAGES + "\" xmlns=\"" + TYPES + "\""));
		// endsWith compares the whole body exactly, including explicit end tags on empty elements
		// such as ItemId and IndexedFieldURI.
		assertTrue(request, request.endsWith("<soap:Body><m:UpdateItem ConflictResolution=\"AutoResolve\"><m:ItemChanges><ItemChange>"
				+ "<ItemId Id=\"I2\" ChangeKey=\"CK1\"></ItemId><Updates><SetItemField>"
				+ "<IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" FieldIndex=\"BusinessPhone\"></IndexedFieldURI>"
				+ "<Contact><PhoneNumbers><Entry Key=\"BusinessPhone\">555-0199</Entry></PhoneNumbers></Contact></SetItemField>"
				+ "<DeleteItemField><FieldURI FieldURI=\"contacts:JobTitle\"></FieldURI></DeleteItemField></Updates></ItemChange>"
				+ "</m:ItemChanges></m:UpdateItem></soap:Body></soap:Envelope>"));
		// ResponseMessages.Items is typed by its base class, so the message is cast to the
		// concrete type the parser created.
		UpdateItemResponseMessageType msg = (UpdateItemResponseMessageType) res.ResponseMessages.Items[0];
		assertEquals(ResponseCodeType.NoError, msg.ResponseCode);
		assertEquals("CK2", msg.Items.Items[0].ItemId.ChangeKey);
		// The t:Contact element is parsed into a ContactItemType, not into a generic item.
		assertTrue(msg.Items.Items[0] instanceof ContactItemType);
	}

	/** Pull notifications with other prefixes than the stand-in's; then a fault and an unknown error code. */
	@Test
	public void readsGetEventsFaultsAndUnknownCodes() throws Exception
	{
		GetEventsType get = proxy.new GetEventsType();
		get.SubscriptionId = "S1";
		get.Watermark = "WM0";
		// Unlike the other test's m and t, this reply puts MESSAGES in the default namespace and
		// TYPES on prefix e, so parsing must go by namespace URI and not by prefix.
		response = envelope("<GetEventsResponse xmlns=\"" + MESSAGES + "\" xmlns:e=\"" + TYPES + "\"><ResponseMessages>"
				+ "<GetEventsResponseMessage ResponseClass=\"Success\"><ResponseCode>NoError</ResponseCode><Notification>"
				+ "<e:SubscriptionId>S1</e:SubscriptionId><e:PreviousWatermark>WM0</e:PreviousWatermark><e:MoreEvents>true</e:MoreEvents>"
				+ "<e:NewMailEvent><e:Watermark>WM1</e:Watermark><e:TimeStamp>2024-05-01T10:00:00Z</e:TimeStamp>"
				+ "<e:ItemId Id=\"I1\" ChangeKey=\"CK1\"/><e:ParentFolderId Id=\"F-inbox\" ChangeKey=\"FCK1\"/></e:NewMailEvent>"
				+ "<e:MovedEvent><e:Watermark>WM2</e:Watermark><e:ItemId Id=\"I9\"/><e:ParentFolderId Id=\"F1\"/>"
				+ "<e:OldItemId Id=\"I1\"/><e:OldParentFolderId Id=\"F-inbox\"/></e:MovedEvent>"
				+ "<e:StatusEvent><e:Watermark>WM3</e:Watermark></e:StatusEvent></Notification></GetEventsResponseMessage>"
				+ "</ResponseMessages></GetEventsResponse>");

		GetEventsResponseType res = proxy.GetEvents(get);

		// GetEvents writes both of its fields in the messages namespace on prefix m.
		assertTrue(request, request.contains("<soap:Body><m:GetEvents><m:SubscriptionId>S1</m:SubscriptionId><m:Watermark>WM0</m:Watermark></m:GetEvents></soap:Body>"));
		GetEventsResponseMessageType msg = (GetEventsResponseMessageType) res.ResponseMessages.Items[0];
		assertEquals(ResponseCodeType.NoError, msg.ResponseCode);
		assertTrue(msg.Notification.MoreEvents);
		BaseNotificationEventType[] events = msg.Notification.Items;
		// The three events are NewMail, Moved and Status, kept in document order.
		assertEquals(3, events.length);
		// the provider compares these tags with == against its constants
		assertSame("NewMailEvent", events[0].ParentTag);
		BaseObjectChangedEventType created = (BaseObjectChangedEventType) events[0];
		// The ParentTag of an element nested inside an event is likewise the identical string
		// instance.
		assertSame("ItemId", ((WSTypeBase) created.Item).ParentTag);
		assertEquals("I1", ((ItemIdType) created.Item).Id);
		assertEquals("WM1", created.Watermark);
		// For a moved event, Item is the new ItemId (I9) and Item1 the OldItemId (I1); the two
		// parent folder ids are read into their own fields.
		MovedCopiedEventType moved = (MovedCopiedEventType) events[1];
		assertEquals("I9", ((ItemIdType) moved.Item).Id);
		assertEquals("I1", ((ItemIdType) moved.Item1).Id);
		assertEquals("F-inbox", moved.OldParentFolderId.Id);
		assertEquals("F1", moved.ParentFolderId.Id);
		// A StatusEvent carries only a watermark, which is read through the base event type.
		assertEquals("WM3", events[2].Watermark);

		// This reply is sent with status 500; the assertion expects the binding to return null for
		// it rather than throw.
		response = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>The request is invalid.</faultstring></soap:Fault>");
		assertNull(proxy.GetEvents(get));

		// An Error message puts MessageText before ResponseCode, and both must still be read.
		response = envelope("<m:GetEventsResponse xmlns:m=\"" + MESSAGES + "\"><m:ResponseMessages><m:GetEventsResponseMessage ResponseClass=\"Error\">"
				+ "<m:MessageText>Access is denied.</m:MessageText><m:ResponseCode>ErrorAccessDenied</m:ResponseCode>"
				+ "</m:GetEventsResponseMessage></m:ResponseMessages></m:GetEventsResponse>");
		msg = (GetEventsResponseMessageType) proxy.GetEvents(get).ResponseMessages.Items[0];
		assertEquals(ResponseClassType.Error, msg.ResponseClass);
		// Only a difference from NoError is asserted, so the test holds whatever value the parser
		// maps this code to.
		assertTrue(msg.ResponseCode != ResponseCodeType.NoError);
		assertEquals("Access is denied.", msg.MessageText);
	}
}
