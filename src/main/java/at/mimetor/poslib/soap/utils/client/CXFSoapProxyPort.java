/*
 * Builds CXF JAX-WS client proxies for a service interface and applies a SoapProxyConfig to them:
 * endpoint, schema validation, timeouts, HTTP chunking, MTOM, WS-Security UsernameToken with a
 * digest password, and TLS key and trust material. createPort goes through a JaxWsProxyFactoryBean
 * and, when a config is given, passes the new proxy to setupPort. setupPort reaches the proxy's
 * CXF Client, HTTPConduit and HTTPClientPolicy and changes them in place. The SOAP header methods
 * keep a list of Header objects in the proxy's request context under Header.HEADER_LIST, so later
 * calls see and change what earlier calls stored. The instance itself holds no state; all settings
 * live on each proxy.
 */
package at.mimetor.poslib.soap.utils.client;

import at.mimetor.poslib.simple.utils.exception.PoslibRuntimeException;
import at.mimetor.poslib.simple.utils.x509.X509TrustManagerWrapper;
import at.mimetor.poslib.soap.utils.SoapConstants;

import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.headers.Header;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * An implementation of {@link ISoapProxyPort} that uses the {@link JaxWsProxyFactoryBean} from the CXF-framework.
 *
 *
 */
final class CXFSoapProxyPort implements ISoapProxyPort {

    /**
     * WSS4J out-interceptor property keys, put into outProps only when a user is configured.
     */
    private static final String CXF_PROP_ACTION = "action";
    private static final String CXF_PROP_PWD_TYPE = "passwordType";
    private static final String CXF_PROP_USER = "user";
    private static final String CXF_PROP_PWD_CALLBACK = "passwordCallbackRef";

    /**
     * Selects UsernameToken authentication with the password sent as a digest rather than as plain
     * text.
     */
    private static final String CXF_VAL_ACTION = "UsernameToken";
    private static final String CXF_VAL_PWD_TYPE = "PasswordDigest";
    
    /**
     * Request-context key for the JDK's internal JAX-WS HTTP client chunk size, set alongside
     * CXF's own policy chunk length.
     */
    private static final String HTTP_CLIENT_STREAMING_CHUNK_SIZE = "com.sun.xml.internal.ws.transport.http.client.streaming.chunk.size";

    @Override
    public final <T> T createPort(final Class<T> serviceClass) {
        // A null config means setupPort is skipped and the proxy keeps whatever the factory
        // derives from the service class.
        return createPort(serviceClass, null);
    }

    @Override
    public final <T> T createPort(final Class<T> serviceClass, final SoapProxyConfig config) {
        // A null soapVersion leaves the factory's binding id at its default.
        return createPort(serviceClass, config, null);
    }

    @Override
    public final <T> T createPort(final Class<T> serviceClass, final SoapProxyConfig config, final String soapVersion) {
        final JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(serviceClass);

        if (soapVersion != null) {
            // Only overrides the binding when one is given, e.g. ISoapProxyPort.SOAP_12.
            factory.setBindingId(soapVersion);
        }

        T proxy;
        if (config != null) {
            // Address and WSDL location must be on the factory before create(), because the
            // factory reads them while building the proxy; setupPort sets the endpoint again in
            // the request context.
            if (config.getEndpoint() != null) {
                factory.setAddress(config.getEndpoint());
            }

            if (config.getWsdlLocation() != null) {
                factory.setWsdlLocation(config.getWsdlLocation().toString());
            }

            proxy = create(factory);
            // setupPort returns the same object it receives, so this reassignment keeps the proxy
            // just created.
            proxy = setupPort(proxy, config);
        } else {
            proxy = create(factory);
        }

        return proxy;
    }

    /**
     * Helper function to create the BindingProvider-object
     * 
     * @param factory
     *            The factory containing addition information like endpoint, wsdlLocation...
     * @return The created BindingProvider (JaxWsClientProxy is hidden)
     */
    @SuppressWarnings("unchecked")
    private static final <T> T create(final JaxWsProxyFactoryBean factory) {
        // Unchecked cast of the Object returned by factory.create(); the proxy implements both the
        // service interface and BindingProvider, which setupPort relies on.
        return (T) factory.create();
    }

    /**
     * Configures basic timeouts for connections
     * 
     * @param config
     * @param policy
     */
    private static void setupTimeouts(final SoapProxyConfig config, final HTTPClientPolicy policy) {
        // A null timeout leaves the policy's default untouched; values are milliseconds, so 5000
        // means five seconds.
        if (config.getConnectionTimeout() != null) {
            policy.setConnectionTimeout(config.getConnectionTimeout());
        }
        if (config.getReceiveTimeout() != null) {
            policy.setReceiveTimeout(config.getReceiveTimeout());
        }
    }

    /**
     * Configures MTOM and chunkinSize of HTTP-connections
     * 
     * @param port
     * @param config
     * @param outProps
     * @param policy
     * @return
     */
    private static WSS4JOutInterceptor setupWSSecMTOMChunking(BindingProvider port, final SoapProxyConfig config, Map<String, Object> outProps,
            final HTTPClientPolicy policy) {
        // setup HTTP chunking (also necessary for MTOM)
        if (config.isUseMtom() || config.getHttpChunkSize() != null) {
            // Chunking is turned on when MTOM is used or a chunk size is set; MTOM with no size
            // gives 8192 bytes, while a configured size of 4096 gives 4096 for both the request
            // context and the policy.
            policy.setAllowChunking(true);

            int chunkSize = config.getHttpChunkSize() == null ? 8192 : config.getHttpChunkSize();
            port.getRequestContext().put(HTTP_CLIENT_STREAMING_CHUNK_SIZE, chunkSize);
            policy.setChunkLength(chunkSize);
        }
        // The threshold is applied whether or not chunking was enabled above.
        if (config.getHttpChunkThreshold() != null) {
            policy.setChunkingThreshold(config.getHttpChunkThreshold());
        }

        // Created on every call, but setupPort only attaches it when a user is configured.
        final WSS4JOutInterceptor out = new MyWSS4JOutInterceptor(outProps, config.isUseMtom());
        if (config.isUseMtom()) {
            // Cast assumes the proxy uses a SOAP binding.
            SOAPBinding binding = (SOAPBinding) port.getBinding();
            binding.setMTOMEnabled(true);

            // if MTOM is being used also enable it here... alternative property in client is: "mtom-enabled"
            out.setAllowMTOM(true);
        }

        return out;
    }

    @Override
    public final <T> T setupPort(final T proxy, final SoapProxyConfig config) {
        // Asserts only run with -ea; without them a null config fails with NullPointerException on
        // getEndpoint, and a non-BindingProvider proxy fails with ClassCastException.
        assert config != null;
        assert proxy != null;
        assert proxy instanceof BindingProvider;

        final BindingProvider port = (BindingProvider) proxy;

        // Sets the address in the request context as well, which also covers proxies created
        // elsewhere and passed straight to setupPort.
        if (config.getEndpoint() != null) {
            port.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, config.getEndpoint());
        }

        if (config.isUseSchemaValidation()) {
            port.getRequestContext().put("schema-validation-enabled", Boolean.TRUE);
        }

        final Map<String, Object> outProps = new HashMap<String, Object>();
        // With no user, outProps stays empty and no security header is produced. The password is
        // read from config now, so later changes to config do not reach this proxy.
        if (config.getUser() != null) {
            outProps.put(CXF_PROP_ACTION, CXF_VAL_ACTION);
            outProps.put(CXF_PROP_PWD_TYPE, CXF_VAL_PWD_TYPE);
            outProps.put(CXF_PROP_USER, config.getUser());
            outProps.put(CXF_PROP_PWD_CALLBACK, new MyCallbackHandler(config.getPass()));
        }

        // The policy fetched here is the conduit's live object, so the setter calls in
        // setupTimeouts and setupWSSecMTOMChunking act on this client directly; the cast assumes
        // an HTTP transport.
        final Client client = ClientProxy.getClient(port);
        final HTTPConduit httpConduit = (HTTPConduit) client.getConduit();
        final HTTPClientPolicy policy = httpConduit.getClient();

        // configure timeouts
        setupTimeouts(config, policy);

        // WSSec, MTOM and HTTP-Chunking
        final WSS4JOutInterceptor out = setupWSSecMTOMChunking(port, config, outProps, policy);

        // setup TLS
        if (config.isUseTLS()) {
            // A fresh parameter set is built on each call; any failure surfaces as
            // PoslibRuntimeException.
            httpConduit.setTlsClientParameters(getTLSClientParams(config));
        }

        if (config.getUser() != null) {
            // Registered only after the policy, MTOM and TLS are set up.
            client.getOutInterceptors().add(out);
        }
        return proxy;
    }

    @Override
    public <T> void setSoapHeaders(final T proxy, final Map<String, String> headers) {
        setSoapHeaders(proxy, SoapConstants.POSLIB_NAMESPACE_URI, headers);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void setSoapHeaders(final T proxy, final String namespaceURI, final Map<String, String> headers) {
        // Replaces the entire header list: an empty map yields an empty list, which drops headers
        // added earlier. Header order follows the map's iteration order.
        assert proxy instanceof BindingProvider;
        assert headers != null;

        final BindingProvider port = (BindingProvider) proxy;

        try {
            final List<Header> result = new ArrayList<>();
            // One String data binding is shared by all headers in the list.
            final JAXBDataBinding bind = new JAXBDataBinding(String.class);
            for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
                final Map.Entry<String, String> e = it.next();
                result.add(new Header(new QName(namespaceURI, e.getKey()), e.getValue(), bind));
            }

            port.getRequestContext().put(Header.HEADER_LIST, result);
        } catch (JAXBException e) {
            throw new PoslibRuntimeException(e);
        }
    }

    @Override
    public <T> void addSoapHeader(final T proxy, final String localPart, final String value) {
        addSoapHeader(proxy, SoapConstants.POSLIB_NAMESPACE_URI, localPart, value);
    }

    @Override
    public <T> void addSoapHeader(final T proxy, final String namespaceURI, final String localPart, final String value) {
        addSoapHeader(proxy, new QName(namespaceURI, localPart), value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void addSoapHeader(final T proxy, final QName qname, final String value) {
        assert proxy instanceof BindingProvider;

        final BindingProvider port = (BindingProvider) proxy;
        // Null when no header has been stored yet on this proxy.
        List<Header> headers = CastUtils.cast((List<?>) port.getRequestContext().get(Header.HEADER_LIST));

        try {
            // The first header creates the list and stores it; later calls change that same list
            // in place, since the request context holds the reference.
            if (headers == null) {
                headers = new ArrayList<>();
                headers.add(new Header(qname, value, new JAXBDataBinding(String.class)));
                port.getRequestContext().put(Header.HEADER_LIST, headers);
                return;
            }

            // Match is by QName equality, i.e. namespace plus local part; only the first match is
            // updated, keeping its binding.
            for (final Header header : headers) {
                if (qname.equals(header.getName())) {
                    header.setObject(value);
                    return;
                }
            }

            // Appending to the stored list is enough, no new put is needed.
            headers.add(new Header(qname, value, new JAXBDataBinding(String.class)));
        } catch (JAXBException e) {
            throw new PoslibRuntimeException(e);
        }
    }

    private CXFSoapProxyPort() {
    }

    /**
     * Each call returns a new instance; they behave identically because the class carries no
     * fields.
     */
    public static CXFSoapProxyPort create() {
        return new CXFSoapProxyPort();
    }

    /**
     * Supplies the configured password to WSS4J when it builds the UsernameToken.
     */
    private static final class MyCallbackHandler implements CallbackHandler {

        private final String password;

        /**
         * @param password
         */
        MyCallbackHandler(final String password) {
            this.password = password;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.security.auth.callback.CallbackHandler#handle(javax.security.auth.callback.Callback[])
         */
        @Override
        public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            assert callbacks != null && callbacks.length != 0;

            // Only the first WSPasswordCallback receives the password. If none is present, the
            // first callback is reported as unsupported; with assertions off, an empty array fails
            // at callbacks[0] with ArrayIndexOutOfBoundsException.
            for (int i = 0; i < callbacks.length; i++) {
                if (callbacks[i] instanceof WSPasswordCallback) {
                    final WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];
                    pc.setPassword(password);
                    return;
                }
            }
            throw new UnsupportedCallbackException(callbacks[0]);
        }

    }

    /**
     * Wrapper to Services endpoint with other trustmanager (see {@link X509TrustManagerWrapper}
     * 
     * @param tm
     * @return
     */
    private static final TrustManager[] wrapTrustManagers(final TrustManager[] tm) {
        // Result has the same length and order as the input; only X509TrustManager entries are
        // wrapped, others are passed through unchanged.
        final TrustManager[] wrapped = new TrustManager[tm.length];
        for (int i = 0; i < tm.length; i++) {
            if (tm[i] instanceof X509TrustManager) {
                wrapped[i] = new X509TrustManagerWrapper((X509TrustManager) tm[i]);
            } else {
                wrapped[i] = tm[i];
            }
        }
        return wrapped;
    }

    /**
     * Overide to switch MTOM on/off
     * 
     */
    private static final class MyWSS4JOutInterceptor extends WSS4JOutInterceptor {

        /**
         * Decides whether each outgoing message is flagged for MTOM before security processing.
         */
        private final boolean useMtom;

        /**
         * @param outProps
         */
        MyWSS4JOutInterceptor(final Map<String, Object> outProps, final boolean useMtom) {
            super(outProps);
            this.useMtom = useMtom;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor#handleMessage(org.apache.cxf.binding.soap.SoapMessage)
         */
        @Override
        public void handleMessage(final SoapMessage mc) {
            if (useMtom) {
                // Set before super.handleMessage so the WSS4J processing sees the flag.
                mc.put("mtom-enabled", Boolean.TRUE);
            }
            super.handleMessage(mc);
        }

        @Override
        public void setAllowMTOM(boolean allowMTOM) {
            super.setAllowMTOM(allowMTOM);
        }

    }

    /**
     * Helper function to build the TLS parameters, wrapping the trustmanager if configured in config
     * 
     * @param config
     * @return
     */
    private static final TLSClientParameters getTLSClientParams(final SoapProxyConfig config) {
        try {
            TLSClientParameters tlsParams = new TLSClientParameters();
            // Turns off HttpsURLConnection defaults for hostname verifier and socket factory, so
            // the CN-check flag and the managers set below govern the connection.
            tlsParams.setUseHttpsURLConnectionDefaultHostnameVerifier(false);
            tlsParams.setUseHttpsURLConnectionDefaultSslSocketFactory(false);

            // A null store type makes getInstance throw, which ends in the catch; KeyStore.load
            // with a null stream creates an empty store instead of failing.
            KeyStore rootca = KeyStore.getInstance(config.getTrustStoreType());
            rootca.load(config.getTrustStoreContent(), config.getTrustStorePass());

            KeyStore mycert = KeyStore.getInstance(config.getKeyStoreType());
            mycert.load(config.getKeyStoreContent(), config.getKeyStorePass());

            // true skips the check that the server certificate's CommonName matches the host.
            tlsParams.setDisableCNCheck(config.isDisableCNCheck());

            tlsParams.setSecureSocketProtocol("TLS");

            // Trust managers come from the JVM's default algorithm, initialised with the loaded
            // trust store.
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(rootca);
            TrustManager[] tm = trustFactory.getTrustManagers();
            if (config.isUseTrustManagerWrapper()) {
                tlsParams.setTrustManagers(wrapTrustManagers(tm));
            } else {
                tlsParams.setTrustManagers(tm);
            }

            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key store password is also used to unlock private keys, so each key must share
            // the store's password.
            keyFactory.init(mycert, config.getKeyStorePass());
            KeyManager[] km = keyFactory.getKeyManagers();
            tlsParams.setKeyManagers(km);

            return tlsParams;
        } catch (Exception e) {
            // Every exception, checked or not, is wrapped so callers see a single runtime failure
            // type.
            throw new PoslibRuntimeException("FATAL: could not setup CXF-TLS", e);
        }
    }
}
