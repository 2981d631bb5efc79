/*
 * Runnable demo that publishes TransactionServiceImpl with the poslib header interceptor on a free
 * local port and calls it twice through an ISoapProxyPort client. The first call sends no poslib
 * headers and the second sends a transactionID and a parentTransactionID, and each answer is
 * printed. The CXF bus is shut down at the end.
 */
package at.mimetor.poslib.soap.utils.example;

import at.mimetor.poslib.soap.utils.client.ISoapProxyPort;
import at.mimetor.poslib.soap.utils.client.SoapProxyPortFactory;
import at.mimetor.poslib.soap.utils.service.CXFPoslibSoapHeaderInterceptor;

import java.net.ServerSocket;

import javax.xml.ws.Endpoint;

import org.apache.cxf.jaxws.EndpointImpl;

/**
 * A caller's part: publishes {@link TransactionServiceImpl} on 127.0.0.1 with the poslib header interceptor, then calls
 * it through a port of {@link ISoapProxyPort}, once without and once with poslib transaction headers.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        int port;
        // The socket is opened on port 0 only to learn a free port, and closed again before the
        // endpoint binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String address = "http://127.0.0.1:" + port + "/transaction";

        // Without a binding ID, JAX-WS uses its default SOAP 1.1 over HTTP binding.
        EndpointImpl endpoint = (EndpointImpl) Endpoint.create(new TransactionServiceImpl());
        endpoint.getInInterceptors().add(new CXFPoslibSoapHeaderInterceptor());
        endpoint.publish(address);
        try {
            ISoapProxyPort ports = SoapProxyPortFactory.getDefault();
            TransactionService client = ports.createPort(TransactionService.class, ports.createConfig().setEndpoint(address));
            System.out.println("without headers: " + client.describeTransaction());

            // Headers are added after the first call, so only the second request carries them.
            ports.addSoapHeader(client, "transactionID", "tx-42");
            ports.addSoapHeader(client, "parentTransactionID", "tx-1");
            System.out.println("with headers:    " + client.describeTransaction());
        } finally {
            // Shutting down the bus in finally stops the embedded server even when a call fails,
            // so the JVM can exit.
            endpoint.getBus().shutdown(true);
        }
    }
}
