/*
 * Checks the client port factory against live endpoints: a plain SOAP 1.1 one, a SOAP 1.2 one and
 * one guarded by WS-Security UsernameToken. Each test builds ports through PORTS with a config,
 * calls describeTransaction, and then inspects RecordingService.last to see which HTTP and SOAP
 * headers arrived. All endpoints are published once before the tests and stopped after them.
 */
package at.mimetor.poslib.soap.utils;

import static at.mimetor.poslib.soap.utils.RecordingService.PORTS;
import static at.mimetor.poslib.soap.utils.RecordingService.client;
import static at.mimetor.poslib.soap.utils.RecordingService.freePort;
import static at.mimetor.poslib.soap.utils.RecordingService.httpHeader;
import static at.mimetor.poslib.soap.utils.RecordingService.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.mimetor.poslib.soap.utils.client.ISoapProxyPort;
import at.mimetor.poslib.soap.utils.client.ISoapProxyPort.SoapProxyConfig;
import at.mimetor.poslib.soap.utils.example.TransactionService;
import at.mimetor.poslib.soap.utils.service.ISoapServiceUtil;
import at.mimetor.poslib.soap.utils.service.SoapServiceUtilFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SoapProxyPortTest {

    private static final ISoapServiceUtil UTIL = SoapServiceUtilFactory.getDefault();

    private static EndpointImpl plain;
    private static EndpointImpl soap12;
    private static EndpointImpl secured;

    @BeforeClass
    public static void publishServices() throws Exception {
        plain = publish("http", freePort(), null);
        // The client further down has to request SOAP_12 explicitly to talk to this endpoint.
        soap12 = publish("http", freePort(), SOAPBinding.SOAP12HTTP_BINDING);

        // WSS4J settings: each request must carry a UsernameToken with a digest password, and
        // passwordTypeStrict refuses tokens of any other password type.
        Map<String, Object> props = new HashMap<>();
        props.put("action", "UsernameToken");
        props.put("passwordType", "PasswordDigest");
        props.put("passwordTypeStrict", "true");
        // The server's callback hands back the same expected password for every user, so only the
        // digest made with that password matches.
        props.put("passwordCallbackRef", (CallbackHandler) callbacks -> {
            for (Callback callback : callbacks) {
                ((WSPasswordCallback) callback).setPassword("secret");
            }
        });
        secured = publish("http", freePort(), null, new WSS4JInInterceptor(props));
    }

    @AfterClass
    public static void stopServices() {
        plain.stop();
        soap12.stop();
        secured.stop();
    }

    @Test
    public void portIsSetUpLaterOrFromWsdl() throws Exception {
        // A port made without a config and set up afterwards must work like one configured at
        // creation, here with schema validation and a connection timeout.
        TransactionService later = PORTS.setupPort(PORTS.createPort(TransactionService.class),
                PORTS.createConfig().setEndpoint(plain.getAddress()).setUseSchemaValidation(true).setConnectionTimeout(5000));
        assertTrue(later.describeTransaction().startsWith("transactionID="));

        // This port gets its address from the WSDL that CXF serves at the endpoint address plus
        // "?wsdl", with no endpoint set.
        TransactionService fromWsdl = PORTS.createPort(TransactionService.class,
                PORTS.createConfig().setWsdlLocation(new URL(plain.getAddress() + "?wsdl")));
        assertTrue(fromWsdl.describeTransaction().startsWith("transactionID="));
    }

    @Test
    public void receiveTimeoutFailsSlowService() throws Exception {
        // The listening socket is never accepted or answered, so the TCP connection opens but no
        // response arrives and only the 300 ms receive timeout ends the call.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            TransactionService port = PORTS.createPort(TransactionService.class, PORTS.createConfig()
                    .setEndpoint("http://127.0.0.1:" + silent.getLocalPort() + "/slow").setReceiveTimeout(300));
            long start = System.currentTimeMillis();
            try {
                port.describeTransaction();
                fail("a service that does not answer must fail the call");
            } catch (WebServiceException expected) {
                // The generous bound allows for slow machines but still proves the call did not
                // hang without limit.
                assertTrue(System.currentTimeMillis() - start < 10000);
            }
        }
    }

    @Test
    public void soap12PortCallsSoap12Endpoint() {
        TransactionService port = PORTS.createPort(TransactionService.class,
                PORTS.createConfig().setEndpoint(soap12.getAddress()), ISoapProxyPort.SOAP_12);
        assertTrue(port.describeTransaction().startsWith("transactionID="));
        // A SOAP 1.2 request is sent as application/soap+xml, whereas SOAP 1.1 uses text/xml.
        assertTrue(httpHeader("Content-Type").startsWith("application/soap+xml"));
    }

    private static SoapProxyConfig user(String pass) {
        return PORTS.createConfig().setEndpoint(secured.getAddress()).setUser("alice").setPass(pass);
    }

    @Test
    public void usernameTokenPassesOnlyWithRightPassword() {
        assertTrue(PORTS.createPort(TransactionService.class, user("secret")).describeTransaction().startsWith("transactionID="));
        try {
            // The client builds its digest from the wrong password, which does not match the
            // digest made from the server's password, so WSS4J answers with a fault.
            PORTS.createPort(TransactionService.class, user("wrong")).describeTransaction();
            fail("a wrong password must be refused");
        } catch (SOAPFaultException expected) {
            // refused by WSS4J
        }
    }

    @Test
    public void mtomGoesOutChunkedAndPassesWsSecurity() {
        TransactionService port = PORTS.createPort(TransactionService.class,
                user("secret").setUseMtom(true).setHttpChunkSize(256).setHttpChunkThreshold(0));
        assertTrue(port.describeTransaction().startsWith("transactionID="));
        assertTrue(httpHeader("Content-Type").startsWith("multipart/related"));
        assertEquals("chunked", httpHeader("Transfer-Encoding"));
    }

    @Test
    public void headersAreAddedReplacedAndSet() {
        TransactionService port = client(plain);
        // The name-only header and the urn:shop header both show up in getHeaders without a
        // namespace; adding the same QName again replaces till-1 with till-2.
        PORTS.addSoapHeader(port, "transactionID", "tx-1");
        PORTS.addSoapHeader(port, "urn:shop", "till", "till-1");
        PORTS.addSoapHeader(port, new QName("urn:shop", "till"), "till-2");
        port.describeTransaction();
        Map<String, String> expected = new HashMap<>();
        expected.put("transactionID", "tx-1");
        expected.put("till", "till-2");
        assertEquals(expected, UTIL.getHeaders(RecordingService.last));

        // setSoapHeaders replaces all earlier headers, so till disappears, and since a
        // transactionID is present nothing else is added on the server side.
        PORTS.setSoapHeaders(port, Collections.singletonMap("transactionID", "tx-2"));
        port.describeTransaction();
        assertEquals(Collections.singletonMap("transactionID", "tx-2"), UTIL.getHeaders(RecordingService.last));

        // Setting only urn:shop headers drops the poslib transactionID, so the server side fills
        // in a new one that differs from tx-2, while the parent stays null.
        PORTS.setSoapHeaders(port, "urn:shop", Collections.singletonMap("till", "till-3"));
        port.describeTransaction();
        assertEquals(Collections.singletonMap("till", "till-3"), UTIL.getHeaders("urn:shop", RecordingService.last));
        assertNull(UTIL.getParentTransactionID(RecordingService.last));
        assertNotEquals("tx-2", UTIL.getTransactionID(RecordingService.last));
    }
}
