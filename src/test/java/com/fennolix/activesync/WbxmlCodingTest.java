/*
 * Checks the ActiveSync WBXML coder in both directions against byte streams built by hand in
 * [MS-ASWBXML] layout. The wbxml helper adds the fixed header and turns tokens and inline strings
 * into bytes. Tests either compare those bytes with what the request classes serialize, or feed
 * them to ActiveSyncResponseBase.parseResponse and inspect the typed response and the Folder
 * objects it updates in place. The code page enums are checked by ordinal, because the ordinal is
 * the token value seen in these streams. Request building depends on the device id that setUp
 * gives ActiveSyncRequestBase.
 */
package com.fennolix.activesync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Folder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The client's WBXML coding both ways against the bytes of [MS-ASWBXML], its code pages, and how
 * it takes sync keys and statuses from responses.
 */
@RunWith(RobolectricTestRunner.class)
public class WbxmlCodingTest
{
	@Before
	public void setUp() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// The device id is set on the shadow TelephonyManager before
		// ActiveSyncRequestBase.initDeviceID receives the application context.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		ActiveSyncRequestBase.initDeviceID(app);
	}

	/** WBXML 1.3 bytes: an Integer is a token, a String an inline string (03 ... 00). */
	static byte[] wbxml(Object... parts)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Header bytes: version 3 is WBXML 1.3, then public identifier 1, then charset 0x6A
		// (MIBenum 106, UTF-8), then a string table of length 0. A document without this header,
		// such as "<html/>", parses to null.
		b.write(3);
		b.write(1);
		b.write(0x6A);
		b.write(0);
		// Each Integer goes through write(int), which keeps only the low 8 bits, so tokens and
		// page numbers must lie in 0 to 255. A 0 followed by n switches to code page n, and a 1
		// closes the open element.
		for (Object p : parts)
			if (p instanceof String)
			{
				// A String becomes STR_I (3), its UTF-8 bytes and a 0 terminator, so strings
				// passed here must not contain a NUL character.
				b.write(3);
				b.writeBytes(((String) p).getBytes(StandardCharsets.UTF_8));
				b.write(0);
			}
			else
				b.write((Integer) p);
		return b.toByteArray();
	}

	static Folder folder(String id, String type)
	{
		// FolderID and Name take the same id as ASFolderID, so the code under test finds the
		// folder whichever of these it reads. ASFolderType holds the server's numeric type as
		// text.
		Folder f = new Folder();
		f.ASFolderID = id;
		f.ASFolderType = type;
		f.FolderID = id;
		f.Name = id;
		return f;
	}

	/**
	 * A tag with content is its token plus 0x40. For example, 0x56 below is
	 * FolderHierarchy.FolderSync (0x16, checked in codePagesCarryTheSpecTokens), and the stream
	 * ends with one 1 per open element.
	 */
	@Test
	public void serializerWritesTheSpecBytes()
	{
		// [MS-ASWBXML] example: FolderSync with SyncKey 0.
		assertArrayEquals(new byte[] {3, 1, 0x6A, 0, 0, 7, 0x56, 0x52, 3, '0', 0, 1, 1},
				new ASRequestFolderSync("http://127.0.0.1", null, "user", "").getRequestBody());
		ArrayList<Folder> flds = new ArrayList<Folder>(Arrays.asList(folder("1", "2"), folder("6", "8")));
		// Ping on page 13: the heartbeat "480" comes from the 480 argument, then one entry per
		// Folder with its ASFolderID and a class taken from ASFolderType. Here "2" gives Email and
		// "8" gives Calendar, and the last two 1 tokens close the folder list and Ping.
		assertArrayEquals(wbxml(0, 13, 0x45, 0x48, "480", 1, 0x49,
				0x4A, 0x4B, "1", 1, 0x4C, "Email", 1, 1,
				0x4A, 0x4B, "6", 1, 0x4C, "Calendar", 1, 1, 1, 1),
				new ASRequestPing("http://127.0.0.1", flds, 480, "user", "").getRequestBody());
	}

	@Test
	public void parserReadsTheSpecBytesAcrossPagesAndOpaqueData()
	{
		// The FolderSync key "7" goes to syncKey. Each of the two folder entries becomes a Folder
		// appended to flds, with server type "2" mapped to IPF.Note and "14" mapped to
		// IPF.Contact.
		byte[] folderSync = wbxml(0, 7, 0x56, 0x4C, "1", 1, 0x52, "7", 1, 0x4E, 0x57, "2", 1,
				0x4F, 0x48, "5", 1, 0x49, "0", 1, 0x47, "Inbox", 1, 0x4A, "2", 1, 1,
				0x4F, 0x48, "9", 1, 0x49, "5", 1, 0x47, "Clients", 1, 0x4A, "14", 1, 1, 1, 1);
		ArrayList<Folder> flds = new ArrayList<Folder>();
		ASResponseFolderSync fs = (ASResponseFolderSync) ActiveSyncResponseBase.parseResponse(folderSync,
				ActiveSyncRequestBase.AS_CMD_FOLDERSYNC, flds);
		assertEquals("7", fs.syncKey);
		assertEquals(2, flds.size());
		assertEquals("Inbox", flds.get(0).Name);
		assertEquals("IPF.Note", flds.get(0).FolderType);
		assertEquals("5", flds.get(1).ParentFolderID);
		assertEquals("IPF.Contact", flds.get(1).FolderType);

		// Search (page 15) with GAL properties (page 16); an opaque Alias is skipped whole.
		byte[] search = wbxml(0, 15, 0x45, 0x4C, "1", 1, 0x4D, 0x47, 0x4C, "1", 1,
				0x4E, 0x4F, 0, 16, 0x45, "Grace Hopper", 1, 0x4A, 0xC3, 3, 0x67, 1, 0x68, 1,
				0x4F, "grace@example.com", 1, 0x4E, "+1 555 0100", 1, 0, 15, 1, 1,
				0x50, "1", 1, 1, 1, 1);
		// Opaque token 0xC3 is followed by length 3 and the data bytes 0x67, 1, 0x68. The parser
		// must skip by that length, or the 1 inside the data would close Alias early and shift
		// every later field. The bytes 0, 15 return to the Search page before the closing tokens.
		ASResponseSearch sr = (ASResponseSearch) ActiveSyncResponseBase.parseResponse(search, ActiveSyncRequestBase.AS_CMD_SEARCH, null);
		assertEquals(1, sr.mGalContacts.size());
		Contact c = sr.mGalContacts.get(0);
		assertEquals("Grace Hopper", c.FullName);
		assertEquals("grace@example.com", c.Email1);
		assertEquals("+1 555 0100", c.MPhone);

		// A document that is not WBXML 1.3 / UTF-8 is refused.
		assertEquals(null, ActiveSyncResponseBase.parseResponse("<html/>".getBytes(), ActiveSyncRequestBase.AS_CMD_PING, null));
	}

	@Test
	public void codePagesCarryTheSpecTokens()
	{
		// The ordinal serves as the token, so constants must stay in spec order; inserting or
		// reordering one shifts the token of every constant after it.
		assertEquals(0x05, CodePages.AirSync.Sync.ordinal());
		assertEquals(0x0B, CodePages.AirSync.SyncKey.ordinal());
		assertEquals(0x1C, CodePages.AirSync.Collections.ordinal());
		assertEquals(0x23, CodePages.AirSync.MIMETruncation.ordinal());
		assertEquals(0x3C, CodePages.Contacts.Picture.ordinal());
		assertEquals(0x14, CodePages.Email.Subject.ordinal());
		assertEquals(0x28, CodePages.Calendar.UID.ordinal());
		assertEquals(0x16, CodePages.FolderHierarchy.FolderSync.ordinal());
		assertEquals(0x09, CodePages.Provision.PolicyKey.ordinal());
		assertEquals(0x08, CodePages.Ping.HeartbeatInterval.ordinal());
		assertEquals(0x0B, CodePages.AirSyncBase.Data.ordinal());
		assertEquals(0x09, CodePages.Settings.Oof.ordinal());
	}

	@Test
	public void syncKeysAndStatusesOfASyncResponse()
	{
		Folder inbox = folder("1", "2"), calendar = folder("6", "8");
		inbox.ASSyncKey = "4";
		calendar.ASSyncKey = "9";
		ArrayList<Folder> flds = new ArrayList<Folder>(Arrays.asList(inbox, calendar));
		// Inbox: new key 5, more to come; calendar: status 3 (invalid key), so it starts over at 0.
		byte[] sync = wbxml(0x45, 0x5C, 0x4F, 0x4B, "5", 1, 0x52, "1", 1, 0x4E, "1", 1, 0x14, 1,
				0x4F, 0x4B, "10", 1, 0x52, "6", 1, 0x4E, "3", 1, 1, 1, 1);
		// No page switch appears, so all tokens are read in AirSync page 0: 0x45 is Sync and 0x5C
		// is Collections (0x05 and 0x1C plus 0x40). The bare 0x14 after the inbox status carries
		// no content flag and sets mMoreElements.
		ASResponseSync r = (ASResponseSync) ActiveSyncResponseBase.parseResponse(sync, ActiveSyncRequestBase.AS_CMD_SYNC, flds);
		assertEquals("5", inbox.ASSyncKey);
		// The key "10" sent beside status 3 is not stored; "0" replaces the calendar's "9".
		assertEquals("0", calendar.ASSyncKey);
		assertTrue(r.mMoreElements);

		// Sync/Status 4 (malformed request) is kept for the caller, which stops on it; keys stay.
		r = (ASResponseSync) ActiveSyncResponseBase.parseResponse(wbxml(0x45, 0x4E, "4", 1, 1),
				ActiveSyncRequestBase.AS_CMD_SYNC, flds);
		// A Sync response keeps mStatus as the text from the document, while the Ping response
		// below holds it as an int.
		assertEquals("4", r.mStatus);
		// With only a top-level status and no collections, no folder key changes, and inbox keeps
		// the "5" from the previous parse.
		assertEquals("5", inbox.ASSyncKey);

		// Ping status 2 names the folders that changed; status 5 the heartbeat to use.
		ASResponsePing ping = (ASResponsePing) ActiveSyncResponseBase.parseResponse(
				wbxml(0, 13, 0x45, 0x47, "2", 1, 0x49, 0x4A, "6", 1, 1, 1), ActiveSyncRequestBase.AS_CMD_PING, null);
		assertEquals(2, ping.mStatus);
		// getChangedFolders matches the ids listed in the response, here "6", against the
		// ASFolderID of the folders passed in, so only calendar is returned.
		assertEquals(Arrays.asList(calendar), ping.getChangedFolders(flds));
		ping = (ASResponsePing) ActiveSyncResponseBase.parseResponse(
				wbxml(0, 13, 0x45, 0x47, "5", 1, 0x48, "600", 1, 1), ActiveSyncRequestBase.AS_CMD_PING, null);
		// The heartbeat is parsed into a number from the text "600".
		assertEquals(600, ping.mHeartBeat);
	}
}
