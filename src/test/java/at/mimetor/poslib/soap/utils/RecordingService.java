package at.mimetor.poslib.soap.utils;

import at.mimetor.poslib.soap.utils.client.ISoapProxyPort;
import at.mimetor.poslib.soap.utils.client.SoapProxyPortFactory;
import at.mimetor.poslib.soap.utils.example.TransactionService;
import at.mimetor.poslib.soap.utils.example.TransactionServiceImpl;
import at.mimetor.poslib.soap.utils.service.CXFPoslibSoapHeaderInterceptor;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.message.Message;

/**
 * Test helper: the example's service, published on 127.0.0.1, that keeps the message context of its last call.
 */
@WebService(endpointInterface = "at.mimetor.poslib.soap.utils.example.TransactionService",
        targetNamespace = "http://example.utils.soap.poslib.mimetor.at/", serviceName = "TransactionServiceService")
public class RecordingService extends TransactionServiceImpl {

    /**
     * One port factory shared by this helper and, through static imports, by every test class.
     */
    static final ISoapProxyPort PORTS = SoapProxyPortFactory.getDefault();

    /**
     * Written on the server's request thread and read on the test thread, hence volatile. It is
     * shared by every endpoint published in the JVM, so it only means something right after a
     * test's own call.
     */
    static volatile MessageContext last;

    @Override
    public String describeTransaction() {
        // The context field is injected into the inherited protected field per request, so it is
        // captured here before the parent builds the answer from the same context.
        last = context.getMessageContext();
        return super.describeTransaction();
    }

    /**
     * Publishes the service with the poslib header interceptor and the given ones in front of the service.
     */
    @SafeVarargs
    static EndpointImpl publish(String scheme, int port, String binding, Interceptor<? extends Message>... in) {
        // A null binding lets JAX-WS use its default SOAP 1.1 over HTTP binding, while
        // SOAP12HTTP_BINDING gives a SOAP 1.2 endpoint.
        EndpointImpl endpoint = (EndpointImpl) Endpoint.create(binding, new RecordingService());
        // The poslib interceptor is always added first, and extra ones such as WSS4J run after it
        // in list order.
        endpoint.getInInterceptors().add(new CXFPoslibSoapHeaderInterceptor());
        for (Interceptor<? extends Message> interceptor : in) {
            endpoint.getInInterceptors().add(interceptor);
        }
        endpoint.publish(scheme + "://127.0.0.1:" + port + "/transaction");
        return endpoint;
    }

    /**
     * Port 0 lets the operating system pick an unused port; the socket is closed on return so
     * publish can bind that port.
     */
    static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** The HTTP header of the last request, its values joined. */
    @SuppressWarnings("unchecked")
    static String httpHeader(String name) {
        // Repeated values of one header come back as a single comma-joined string, for example
        // "a,b", and an absent header gives null.
        List<String> values = ((Map<String, List<String>>) last.get(MessageContext.HTTP_REQUEST_HEADERS)).get(name);
        return values == null ? null : String.join(",", values);
    }

    static TransactionService client(EndpointImpl endpoint) {
        return PORTS.createPort(TransactionService.class, PORTS.createConfig().setEndpoint(endpoint.getAddress()));
    }
}
