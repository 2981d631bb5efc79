/*
 * Checks client-side TLS against an HTTPS endpoint whose certificate is self-signed for the name
 * "server". Two PKCS12 stores are made with keytool: the server's own, and an unrelated one used
 * as every client's key store and as a trust store that lacks the server's certificate. The tests
 * vary the trust store, the host name check and the trust manager wrapper, and expect the
 * handshake to pass only when the store trusts the server and the name check is off. TLS without a
 * key store must fail while the port is being set up.
 */
package at.mimetor.poslib.soap.utils;

import static at.mimetor.poslib.soap.utils.RecordingService.PORTS;
import static at.mimetor.poslib.soap.utils.RecordingService.freePort;
import static at.mimetor.poslib.soap.utils.RecordingService.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.mimetor.poslib.simple.utils.exception.PoslibRuntimeException;
import at.mimetor.poslib.simple.utils.x509.X509TrustManagerWrapper;
import at.mimetor.poslib.soap.utils.example.TransactionService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.xml.ws.WebServiceException;

import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TlsTest {

    private static final String PASS = "changeit";

    /**
     * The temporary folder holds the generated key stores and is removed after the class finishes.
     */
    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    private static File server;
    private static File other;
    private static EndpointImpl endpoint;

    /** A PKCS12 key store with one self-signed key pair for the given common name, made by the JDK's keytool. */
    private static File keyStore(String cn) throws Exception {
        File file = new File(DIR.getRoot(), cn + ".p12");
        // The JDK's own keytool binary is run from java.home, so no key material has to be shipped
        // with the tests.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", cn, "-keyalg", "RSA", "-dname", "CN=" + cn, "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", PASS, "-keypass", PASS).inheritIO().start();
        // A non-zero exit code stops the class setup before any store is read.
        assertEquals(0, keytool.waitFor());
        return file;
    }

    @BeforeClass
    public static void publishService() throws Exception {
        server = keyStore("server");
        other = keyStore("other");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(server)) {
            keys.load(in, PASS.toCharArray());
        }
        // The server's key pair is turned into key managers, which the TLS parameters use to
        // present its certificate.
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASS.toCharArray());
        TLSServerParameters tls = new TLSServerParameters();
        tls.setKeyManagers(factory.getKeyManagers());
        int port = freePort();
        // The TLS parameters must be registered for this port on the Jetty engine before
        // publishing; otherwise the https endpoint would have no key to serve.
        BusFactory.getDefaultBus().getExtension(JettyHTTPServerEngineFactory.class).setTLSServerParametersForPort(port, tls);
        endpoint = publish("https", port, null);
    }

    @AfterClass
    public static void stopService() {
        endpoint.stop();
    }

    private static TransactionService port(File trustStore, boolean disableCNCheck, boolean wrap) throws Exception {
        // Every client also presents the other store as its own key store, because this config
        // cannot set up TLS without one.
        return PORTS.createPort(TransactionService.class, PORTS.createConfig().setEndpoint(endpoint.getAddress())
                .setUseTLS(true).setTrustStore("PKCS12", new FileInputStream(trustStore), PASS)
                .setKeyStore("PKCS12", new FileInputStream(other), PASS)
                .setDisableCNCheck(disableCNCheck).setUseTrustManagerWrapper(wrap));
    }

    private static void assertRefused(TransactionService port) {
        try {
            port.describeTransaction();
            fail("the TLS handshake must fail");
        } catch (WebServiceException expected) {
            // refused by the client's trust or host name check
        }
    }

    @Test
    public void trustStoreAndNameCheckDecide() throws Exception {
        assertTrue(port(server, true, false).describeTransaction().startsWith("transactionID="));
        // The other store does not hold the server's self-signed certificate, so trust fails even
        // with the name check off.
        assertRefused(port(other, true, false));
        // the server's certificate names "server", not 127.0.0.1
        assertRefused(port(server, false, false));
    }

    @Test
    public void wrappedTrustManagersStillDecide() throws Exception {
        TransactionService trusted = port(server, true, true);
        assertTrue(trusted.describeTransaction().startsWith("transactionID="));
        // The conduit's trust managers are read back to prove setUseTrustManagerWrapper put a
        // wrapper around each of them.
        TrustManager[] managers = ((HTTPConduit) ClientProxy.getClient(trusted).getConduit()).getTlsClientParameters()
                .getTrustManagers();
        assertTrue(managers.length > 0);
        for (TrustManager manager : managers) {
            assertTrue(manager instanceof X509TrustManagerWrapper);
        }
        // Wrapping does not widen trust: the untrusting store still refuses the server.
        assertRefused(port(other, true, true));
    }

    @Test
    public void tlsWithoutKeyStoreThrows() throws Exception {
        try {
            // The key store is left out on purpose; port setup must throw at once, before any call
            // is made.
            PORTS.createPort(TransactionService.class, PORTS.createConfig().setEndpoint(endpoint.getAddress())
                    .setUseTLS(true).setTrustStore("PKCS12", new FileInputStream(server), PASS));
            fail("TLS without a key store must not be set up");
        } catch (PoslibRuntimeException expected) {
            assertEquals("FATAL: could not setup CXF-TLS", expected.getMessage());
        }
    }
}
