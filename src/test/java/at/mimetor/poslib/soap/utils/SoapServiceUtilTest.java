/*
 * Checks the service-side utilities together with the poslib header interceptor, on one published
 * endpoint. Clients send chosen SOAP headers through PORTS, and the tests read them back from
 * RecordingService.last with the ISoapServiceUtil lookups. A hand-made context without any headers
 * checks what the lookups return when nothing is there.
 */
package at.mimetor.poslib.soap.utils;

import static at.mimetor.poslib.soap.utils.RecordingService.PORTS;
import static at.mimetor.poslib.soap.utils.RecordingService.client;
import static at.mimetor.poslib.soap.utils.RecordingService.freePort;
import static at.mimetor.poslib.soap.utils.RecordingService.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.mimetor.poslib.soap.utils.example.TransactionService;
import at.mimetor.poslib.soap.utils.service.ISoapServiceUtil;
import at.mimetor.poslib.soap.utils.service.ISoapServiceUtil.TransactionIDs;
import at.mimetor.poslib.soap.utils.service.SoapServiceUtilFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.jaxws.context.WrappedMessageContext;
import org.apache.cxf.message.MessageImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SoapServiceUtilTest {

    private static final ISoapServiceUtil UTIL = SoapServiceUtilFactory.getDefault();

    private static EndpointImpl endpoint;

    @BeforeClass
    public static void publishService() throws Exception {
        endpoint = publish("http", freePort(), null);
    }

    @AfterClass
    public static void stopService() {
        endpoint.stop();
    }

    @Test
    public void interceptorAddsTransactionIDOnlyWhenMissing() {
        TransactionService port = client(endpoint);
        String answer = port.describeTransaction();
        // With no transactionID sent, the server side still sees one, which the next assert proves
        // is a canonical UUID string.
        String generated = UTIL.getTransactionID(RecordingService.last);
        // UUID.fromString followed by toString gives back the same text only for the lower-case
        // hyphenated form, so this check rejects other formats.
        assertEquals(generated, UUID.fromString(generated).toString());
        assertEquals("transactionID=" + generated + ", parentTransactionID=null", answer);

        PORTS.addSoapHeader(port, "transactionID", "tx-given");
        assertEquals("transactionID=tx-given, parentTransactionID=null", port.describeTransaction());
        // Exactly one header arrives, so the interceptor adds nothing when the client already sent
        // a transactionID, and no parent ID is made up.
        assertEquals(1, UTIL.getHeaders(RecordingService.last).size());
    }

    @Test
    public void utilReadsWhatTheClientSent() {
        TransactionService port = client(endpoint);
        PORTS.addSoapHeader(port, "transactionID", "tx-1");
        PORTS.addSoapHeader(port, "parentTransactionID", "tx-0");
        PORTS.addSoapHeader(port, "urn:shop", "till", "till-1");
        port.describeTransaction();
        MessageContext context = RecordingService.last;

        Map<String, String> poslib = new HashMap<>();
        poslib.put("transactionID", "tx-1");
        poslib.put("parentTransactionID", "tx-0");
        // Name-only headers land in the poslib namespace: filtering by it returns the two IDs but
        // not the urn:shop header.
        assertEquals(poslib, UTIL.getHeaders(SoapConstants.POSLIB_NAMESPACE_URI, context));
        poslib.put("till", "till-1");
        // Without a namespace, headers from every namespace are merged by local name.
        assertEquals(poslib, UTIL.getHeaders(context));
        assertEquals("till-1", UTIL.getHeader(new QName("urn:shop", "till"), context));
        // A lookup by QName needs both the namespace and the local name to match, so till under
        // the poslib namespace is not found.
        assertNull(UTIL.getHeader(new QName(SoapConstants.POSLIB_NAMESPACE_URI, "till"), context));
        assertEquals("tx-1", UTIL.getTransactionID(context));
        assertEquals("tx-0", UTIL.getParentTransactionID(context));
        TransactionIDs ids = UTIL.getTransactionIDs(context);
        assertEquals("tx-1", ids.getTransactionId());
        assertEquals("tx-0", ids.getParentTransactionId());
    }

    @Test
    public void contextWithoutHeaderListGivesNothing() {
        // A bare message has no SOAP header list at all, unlike a real request.
        MessageContext context = new WrappedMessageContext(new MessageImpl());
        assertTrue(UTIL.getHeaders(context).isEmpty());
        assertNull(UTIL.getTransactionID(context));
        assertNull(UTIL.getParentTransactionID(context));
        // getTransactionIDs still returns an object in this case, with null IDs inside it rather
        // than null itself.
        assertNull(UTIL.getTransactionIDs(context).getTransactionId());
    }
}
