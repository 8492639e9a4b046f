/*
 * Checks, without a network, that the WebDAV request classes put the values they are given into
 * their XML bodies and headers, and that the response parsers pull hrefs, keys and URIs out of
 * hand-built multistatus answers. Each body is parsed back through a namespace-aware DOM (xml),
 * and single elements are read by namespace and local name (text), so the assertions do not depend
 * on prefixes or layout. Server answers are built from the MS prefix plus item and attachment
 * fragments, and each test closes the multistatus element itself.
 */
package com.fennolix.exchange.e2003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

/** The WebDAV request bodies and the parsing of the server's answers that the Exchange 2003 jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class WebDavMessagesTest {

    /**
     * Opening of every fake server answer: an XML declaration and an unclosed multistatus element
     * binding prefixes a, c and d to the DAV, replication and httpmail namespaces; callers append
     * responses and must add the closing tag, or parsing fails.
     */
    private static final String MS = "<?xml version=\"1.0\"?><a:multistatus xmlns:a=\"DAV:\" xmlns:c=\"http://schemas.microsoft.com/repl/\""
            + " xmlns:d=\"urn:schemas:httpmail:\">";

    /**
     * Namespace awareness must be on, or getElementsByTagNameNS finds nothing; bytes are UTF-8,
     * which the parser assumes when a body declares no other encoding, so accented text
     * round-trips.
     */
    static Document xml(String body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns the text of the first matching element; when there is none, item(0) is null and the
     * call throws, which fails the test.
     */
    static String text(Document d, String ns, String local) {
        return d.getElementsByTagNameNS(ns, local).item(0).getTextContent();
    }

    @Test
    public void requestsCarryWhatTheServerReads() throws Exception {
        // the replication search of a folder sends the key of the last answer and scans the folder itself
        SearchRequest search = new SearchRequest(new ArrayList<String>(Arrays.asList("http://h/exchange/jdoe/Inbox")),
                new ArrayList<String>(Arrays.asList("DAV:href", "DAV:contentclass")), "\"DAV:isfolder\" = false", true, "1f", "jdoe");
        // Depth is a public field set after construction; the test expects it back as the Depth
        // request header.
        search.Depth = "0";
        Document d = xml(search.getRequestBody());
        // The fifth constructor argument is expected in the body as the replication collblob.
        assertEquals("1f", text(d, "http://schemas.microsoft.com/repl/", "collblob"));
        // Each property is quoted and joined with a comma and space, the single folder becomes a
        // shallow-traversal scope, and the condition follows WHERE unchanged.
        assertEquals("SELECT \"DAV:href\", \"DAV:contentclass\" FROM SCOPE ('SHALLOW TRAVERSAL OF \"http://h/exchange/jdoe/Inbox\"')"
                + " WHERE \"DAV:isfolder\" = false", text(d, "DAV:", "sql"));
        assertEquals("0", search.getRequestHeaders().get("Depth"));

        // the submission URL is a property of the mailbox root
        GetSubmissionURLRequest sub = new GetSubmissionURLRequest();
        assertEquals("PROPFIND", sub.getRequestOperation());
        // Only the presence of the sendmsg element is checked, since a PROPFIND names the
        // properties it wants without values.
        assertEquals(1, xml(sub.getRequestBody()).getElementsByTagNameNS("urn:schemas:httpmail:", "sendmsg").getLength());

        // a move to a folder named with spaces and accents is sent encoded
        MoveMailRequest move = new MoveMailRequest("http://h/exchange/jdoe/\u00c9l\u00e9ments supprim\u00e9s/rid:1");
        assertEquals("MOVE", move.getRequestOperation());
        // Non-ASCII characters are percent-encoded as UTF-8 bytes (É as %C3%89) and the space as
        // %20, while the scheme, slashes and the colon in rid:1 stay as they are.
        assertEquals("http://h/exchange/jdoe/%C3%89l%C3%A9ments%20supprim%C3%A9s/rid:1", move.getRequestHeaders().get("Destination"));

        // what a user types stays text in the XML of a saved contact
        Contact c = new Contact();
        c.FirstName = "J\u00fcrgen";
        c.LastName = "M\u00fcller & <Sons>";
        c.Email1 = "jm@example.com";
        // Parsing the body succeeds only if & and < were escaped; sn must then read back as the
        // raw typed text.
        d = xml(new SaveContactRequest(c, "jdoe").getRequestBody());
        assertEquals("M\u00fcller & <Sons>", text(d, "urn:schemas:contacts:", "sn"));
        // fileas is expected as "LastName, FirstName".
        assertEquals("M\u00fcller & <Sons>, J\u00fcrgen", text(d, "urn:schemas:contacts:", "fileas"));
    }

    /** A new appointment lists its attendees apart from each other, and one without attendees sends none. */
    @Test
    public void eventRequestSeparatesAttendeesAndLeavesOutNone() throws Exception {
        Event evt = new Event();
        evt.StartDateTime = new Date();
        // End is 3,600,000 ms, one hour, after start; only the attendee handling is checked.
        evt.EndDateTime = new Date(evt.StartDateTime.getTime() + 3600000);
        evt.Subject = "Review";
        evt.Attendees = "\"Ann\" <ann@example.com>; \"Bob\" <bob@example.com>";
        Document d = xml(new CreateEventRequest(evt).getRequestBody());
        // The "; " separated input comes out joined by ", ", with the space between display name
        // and angle-bracket address dropped.
        assertEquals("\"Ann\"<ann@example.com>, \"Bob\"<bob@example.com>", text(d, "urn:schemas:mailheader:", "to"));

        evt.Attendees = null;
        String body = new CreateEventRequest(evt).getRequestBody();
        // The word null must not reach the XML; passing body as the message prints it on failure.
        assertFalse(body, body.contains(">null<"));
        // The to element must be left out entirely, not sent empty.
        assertEquals(0, xml(body).getElementsByTagNameNS("urn:schemas:mailheader:", "to").getLength());
    }

    @Test
    public void serverAnswersAreParsed() throws Exception {
        // A collblob of 2a and six responses: five from item with change types new or change and
        // content classes message, calendarmessage, appointment, person and task, plus one delete
        // whose repl-uid is rid:f.
        String body = MS + "<c:repl><c:collblob>2a</c:collblob></c:repl>"
                + item("http://h/exchange/jdoe/Inbox/A.EML", "new", "message")
                + item("http://h/exchange/jdoe/Inbox/B.EML", "change", "calendarmessage")
                + item("http://h/exchange/jdoe/Calendar/C.EML", "new", "appointment")
                + item("http://h/exchange/jdoe/Contacts/D.EML", "new", "person")
                + item("http://h/exchange/jdoe/Tasks/E.EML", "new", "task")
                + "<a:response><a:href>http://h/exchange/jdoe/Inbox/F.EML</a:href><c:repl-uid>rid:f</c:repl-uid><c:changetype>delete</c:changetype>"
                + "<a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop><a:contentclass>urn:content-classes:message</a:contentclass>"
                + "</a:prop></a:propstat></a:response></a:multistatus>";
        // One list for each output parameter of parseReplicationResponse, in its parameter order.
        ArrayList<String> over = new ArrayList<String>(), mail = new ArrayList<String>(), tasks = new ArrayList<String>(),
                notes = new ArrayList<String>(), contacts = new ArrayList<String>(), events = new ArrayList<String>(),
                deleted = new ArrayList<String>();
        Folder inbox = new Folder();
        // The last argument false is the change mode, where changetype is read; the note test also
        // runs it with true.
        assertTrue(new ReplicationSearchResponse().parseReplicationResponse(body, over, mail, tasks, notes, contacts, events, deleted,
                new AccountParameters(), inbox, false));
        // The answer's collblob is stored on the passed Folder as its change key.
        assertEquals("2a", inbox.FolderChangeKey);
        // Both message and calendarmessage land in the mail list, in the order of the answer.
        assertEquals(Arrays.asList("http://h/exchange/jdoe/Inbox/A.EML", "http://h/exchange/jdoe/Inbox/B.EML"), mail);
        assertEquals(Arrays.asList("http://h/exchange/jdoe/Calendar/C.EML"), events);
        assertEquals(Arrays.asList("http://h/exchange/jdoe/Contacts/D.EML"), contacts);
        assertEquals(Arrays.asList("http://h/exchange/jdoe/Tasks/E.EML"), tasks);
        // A deleted item is reported by its repl-uid, whereas the other lists receive hrefs.
        assertEquals(Arrays.asList("rid:f"), deleted);

        // The sendmsg value of the answer is expected back unchanged.
        assertEquals("http://h/exchange/jdoe/##DavMailSubmissionURI##/", new GetSubURIResponse().getURI(MS
                + "<a:response><a:href>http://h/exchange/jdoe</a:href><a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop>"
                + "<d:sendmsg>http://h/exchange/jdoe/##DavMailSubmissionURI##/</d:sendmsg></a:prop></a:propstat></a:response></a:multistatus>"));

        // attachments: "href\tname" lines; the name falls back to the decoded end of the href
        assertEquals("http://h/m/a.txt\ta.txt\nhttp://h/m/Q%201.pdf\tQ 1.pdf", new AttachmentEnumResponse().getAttachmentList(MS
                + attachment("http://h/m/a.txt", "<d:attachmentfilename>a.txt</d:attachmentfilename>")
                + attachment("http://h/m/Q%201.pdf", "") + "</a:multistatus>"));
        // An answer with no response elements gives null rather than an empty string.
        assertNull(new AttachmentEnumResponse().getAttachmentList(MS + "</a:multistatus>"));
    }

    /** A note found by the replication search (a change, or any item in refresh mode) goes to the note list, not to the tasks. */
    @Test
    public void replicationListsNotesApartFromTasks() throws Exception {
        // A new item whose content class is note.
        String change = item("http://h/exchange/jdoe/Notes/N.EML", "new", "note");
        for (boolean refresh : new boolean[] { false, true }) {
            // In refresh mode the changetype element is removed, so the parser has only the
            // content class to go by; the greedy pattern is fine because the fragment holds one
            // such element.
            String body = refresh ? change.replaceAll("<c:changetype>.*</c:changetype>", "") : change;
            // One shared list takes every output that is not checked, so whatever it collects has
            // no effect on the assertions.
            ArrayList<String> tasks = new ArrayList<String>(), notes = new ArrayList<String>(), other = new ArrayList<String>();
            assertTrue(new ReplicationSearchResponse().parseReplicationResponse(MS + body + "</a:multistatus>", other, other, tasks, notes,
                    other, other, other, new AccountParameters(), new Folder(), refresh));
            assertEquals(Arrays.asList("http://h/exchange/jdoe/Notes/N.EML"), notes);
            assertEquals(0, tasks.size());
        }
    }

    /**
     * Builds one response: href, a repl-uid of "rid:" plus the href's hashCode (distinct per href
     * here, and possibly negative), the change type and a content class under
     * urn:content-classes:.
     */
    private static String item(String href, String change, String type) {
        return "<a:response><a:href>" + href + "</a:href><c:repl-uid>rid:" + href.hashCode() + "</c:repl-uid><c:changetype>" + change
                + "</c:changetype><a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop><a:contentclass>urn:content-classes:" + type
                + "</a:contentclass></a:prop></a:propstat></a:response>";
    }

    /**
     * Builds one response with the given prop markup; empty props means no attachmentfilename,
     * which exercises the fallback to the end of the href.
     */
    private static String attachment(String href, String props) {
        return "<a:response><a:href>" + href + "</a:href><a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop>" + props
                + "</a:prop></a:propstat></a:response>";
    }
}
