package at.mimetor.poslib.soap.utils.client;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * <p>
 * The <i>Port</i> can be seen as the specific WSDL-portType within the generated JAVA-interface. Stubs or proxies are
 * created with these ports containing lots of different methods to actually perform the real requests to the soap
 * service. In order to use an implementation you should call one of the override methods of {@link #createPort}.
 * <ul>
 * <li>Without configuration object (only using the WSDL...)</li>
 * <li>With custom configuration object (maybe for test or development purposes)</li>
 * <li>Using a configuration object with custom SOAP version</li>
 * </ul>
 * </p>
 * <p>
 * For TLS/SSL support you can either use JVM-wide SSL-settings or programmatically use the {@link SoapProxyConfig} to
 * setup SSL/TLS. If programmatically setting up TLS you can additionally decide if you want to wrap the trustmanager in
 * a custom implementation.
 * </p>
 * <p>
 * While calling {@link #createPort(Class, SoapProxyConfig)} you can define if WS-Security UsernameToken authentication
 * should be enabled for every single port.
 * </p>
 *
 */
public interface ISoapProxyPort {

    /**
     * SOAP 1.2 description parameter for {@code transport} attribute within {@code binding} soap:binding tag
     */
    String SOAP_12 = "http://schemas.xmlsoap.org/wsdl/soap12/";

    /**
     * Fetch a master configuration that can be used to setup creation of a soap-port proxy
     * 
     * @return {@link SoapProxyConfig}
     */
    default SoapProxyConfig createConfig() {
        // This returns a fresh config each time. The constructor is private, so code outside this
        // interface obtains configs only here.
        return new SoapProxyConfig();
    }

    /**
     * <p>
     * Create a SOAP port that can be used to call soap services without further configuration or endpoint override
     * specifications.
     * </p>
     * <p>
     * This kind of port creation should be the best case and should be preferred by default.
     * </p>
     * 
     * @param serviceClass
     *            The JAVA class which was created using WSDL2JAVA-tools. Any interface should suffice.
     * @return the port/proxy that can be used to perform calls.
     */
    <T> T createPort(final Class<T> serviceClass);

    /**
     * <p>
     * Tries to create and setup the specified port/proxy using the settings obtained by the parameterized configuration
     * {@link SoapProxyConfig}.
     * </p>
     * 
     * @param serviceClass
     *            The JAVA class which was created using WSDL2JAVA-tools. Any interface should suffice.
     * @param config
     *            a specific configuration/setup instruction for this proxy-port
     * @return the port/proxy that can be used to perform calls.
     */
    public <T> T createPort(final Class<T> serviceClass, final SoapProxyConfig config);

    /**
     * Tries to create and setup the specified port/proxy using the settings obtained by the parameterized configuration
     * {@link SoapProxyConfig} and using the given overridden soapVersion ({@link #SOAP_12} might also be referenced
     * {@link SOAPBinding#SOAP12HTTP_MTOM_BINDING} and {@link SOAPBinding#SOAP12HTTP_BINDING}).
     * 
     * @param serviceClass
     *            The JAVA class which was created using WSDL2JAVA-tools. Any interface should suffice.
     * @param config
     *            a specific configuration/setup instruction for this proxy-port
     * @param soapVersion
     *            The internal soap version that should be used (default is {@link SOAPBinding#SOAP11HTTP_BINDING} from
     *            {@link SOAPBinding}).
     * @return the port/proxy that can be used to perform calls.
     */
    public <T> T createPort(final Class<T> serviceClass, final SoapProxyConfig config, final String soapVersion);

    /**
     * Takes an already created soap-proxy-port-object and sets up the given config to this port
     * 
     * @param proxy
     *            The soap-proxy-port prepared to be changed based on the config
     * @param config
     *            a specific configuration/setup instruction for this proxy-port
     */
    public <T> T setupPort(T proxy, final SoapProxyConfig config);

    /**
     * A shortcut to {@link #setSoapHeaders(Object, String, Map)} using the default poslib namespace.
     * 
     * @param proxy
     * @param headers
     */
    public <T> void setSoapHeaders(T proxy, Map<String, String> headers);

    /**
     * Replaces all SOAP headers of the proxy with the given ones using a parameterized namespace. NOTE that this is
     * only needed if the header elements MUST use a specific, custom namespace.<br />
     * 
     * @param proxy
     * @param namespaceURI
     * @param headers
     */
    public <T> void setSoapHeaders(T proxy, String namespaceURI, Map<String, String> headers);

    /**
     * A shortcut to {@link #addSoapHeader(Object, QName, String)} using the default poslib namespace. If a header with
     * the name of "localPart" already exists the value will be overridden. If the header name didn't exist yet it will
     * be added.<br />
     * 
     * @param proxy
     * @param localPart
     * @param value
     */
    public <T> void addSoapHeader(T proxy, String localPart, String value);

    /**
     * A shortcut to {@link #addSoapHeader(Object, QName, String)} using the a parameterized namespace. NOTE that this
     * is only needed if the header elements MUST use a specific, custom namespace.<br />
     * If a header with the name of "localPart" already exists the value will be overridden. If the header name didn't
     * exist yet it will be added.
     * 
     * @param proxy
     * @param namespaceURI
     * @param localPart
     * @param value
     */
    public <T> void addSoapHeader(T proxy, String namespaceURI, String localPart, String value);

    /**
     * Add a SOAP header element with the defined value.<br />
     * If a header with the name of "qname" already exists the value will be overridden. If the header name didn't exist
     * yet it will be added.
     * 
     * @param proxy
     * @param qname
     * @param value
     */
    public <T> void addSoapHeader(T proxy, QName qname, String value);

    /**
     * <p>
     * The config object offers the following settings:
     * <ul>
     * <li>CXF specific SSL/TLS configurations ({@link #isUseTLS()}, {@link #isDisableCNCheck()},
     * {@link #isUseTrustManagerWrapper()})</li>
     * <li>CXF specific SSL/TLS trust-/keystore configurations ({@link #getTrustStoreType()}, {@link #getTrustStorePass()},
     * {@link #getKeyStoreType()}, {@link #getKeyStorePass()})</li>
     * <li>CXF specific endpoint configuration to override WSDL-defined endpoint</li>
     * <li>CXF specific WSSecurity credentials user/pass</li>
     * <li>CXF specific configuration paramaters WSDL ({@link #getWsdlLocation()})</li>
     * <li>CXF specific HTTP connection performance settings like timeouts and chunking ({@link #getConnectionTimeout()},
     * {@link #getReceiveTimeout()}, {@link #getHttpChunkSize()},{@link #getHttpChunkThreshold()})</li>
     * </ul>
     * </p>
     * 
     * <p>
     * The following configurations are enabled by default:
     * <ul>
     * <li>No TLS support ({@link #isUseTLS()} returns false)</li>
     * <li>CommonName-check while using TLS handshakes is performed ({@link #isDisableCNCheck()} returns false)</li>
     * <li>No wrapping of the TLS-trustmanager ({@link #isUseTrustManagerWrapper()} returns false)</li>
     * <li>No configured endpoint ({@link #getEndpoint()} returns <code>null</code>)</li>
     * <li>No configured user-credentials ({@link #getUser()}, {@link #getPass()} returns <code>null</code>)</li>
     * <li>No configured wsdl location ({@link #getWsdlLocation()} returns <code>null</code>)</li>
     * <li>No configured schema validation ({@link #isUseSchemaValidation()} returns <code>false</code>)</li>
     * <li>MTOM is only enabled by configuration parameter ({@link #isUseMtom()})</li>
     * <li>HTTP connnection parameters are left to the HTTP-default for each communication step</li>
     * </ul>
     * </p>
     * 
     * <p>
     * The API-user should always set <code>trustStoreType</code>, <code>trustStoreContent</code>,
     * <code>trustStorePass</code>, <code>keyStoreType</code>, <code>keyStoreContent</code>, <code>keyStorePass</code>,
     * <code>endpoint</code>, <code>wsdlLocation</code>, <code>useMtom</code> respectively this is recommended by the
     * consumer of this API.
     * </p>
     * 
     * 
     */
    public static class SoapProxyConfig {

        /**
         * All three flags default to false. The last two matter only when useTLS is true.
         */
        private boolean useTLS;
        private boolean disableCNCheck;
        private boolean useTrustManagerWrapper;

        private String trustStoreType;
        /**
         * The streams are stored as given and read only when TLS is set up in setupPort.
         */
        private InputStream trustStoreContent;
        /**
         * Passwords are kept as char arrays converted from the strings given to the setters.
         */
        private char[] trustStorePass;

        private String keyStoreType;
        private InputStream keyStoreContent;
        private char[] keyStorePass;

        /**
         * This value overrides the WSDL address both on the factory and in the request context.
         */
        private String endpoint;

        /**
         * A non-null user is what turns on the UsernameToken; pass alone has no effect.
         */
        private String user;
        private String pass;

        /**
         * Null leaves the WSDL location to the service class.
         */
        private URL wsdlLocation;
        private boolean useMtom;

        /**
         * These are boxed so that null can mean "not configured". Chunking turns on with a
         * non-null size or with MTOM.
         */
        private Integer httpChunkSize;
        private Integer httpChunkThreshold;

        /**
         * Null leaves the CXF policy default; otherwise the value is in milliseconds.
         */
        private Long receiveTimeout;
        private Long connectionTimeout;

        private boolean useSchemaValidation;

        /**
         * Private, so instances come only from createConfig.
         */
        private SoapProxyConfig() {
        }

        /**
         * Should payloads be validated against JAXB annotations and XSDs?
         * 
         * @return
         */
        public SoapProxyConfig setUseSchemaValidation(boolean useSchemaValidation) {
            // Every setter returns this so calls can be chained.
            this.useSchemaValidation = useSchemaValidation;
            return this;
        }

        /**
         * Specify for CXF if tls should be activated.
         * 
         * @return
         */
        public SoapProxyConfig setUseTLS(boolean useTLS) {
            this.useTLS = useTLS;
            return this;
        }

        /**
         * Specify if validation of CommonName in certificate should be done or not
         * 
         * @param disableCNCheck
         *            specify if CommonName check of servers certificate should be performed, false means perform check,
         *            true means disabled check
         * @return
         */
        public SoapProxyConfig setDisableCNCheck(boolean disableCNCheck) {
            // True skips the CommonName check of the server certificate. It is read only when
            // useTLS is set.
            this.disableCNCheck = disableCNCheck;
            return this;
        }

        /**
         * Should the X509 trustmanagers be wrapped in a custom implementation?
         * 
         * @param useTrustManagerWrapper
         * @return
         */
        public SoapProxyConfig setUseTrustManagerWrapper(boolean useTrustManagerWrapper) {
            // This has effect only together with useTLS; only X509 trust managers get wrapped.
            this.useTrustManagerWrapper = useTrustManagerWrapper;
            return this;
        }

        /**
         * Set the specification for Trustmanager TLS support
         * 
         * @param trustStoreType
         *            TrustStore support type (e.g. JKS for java keystores)
         * @param trustStoreContent
         *            payload of the trust store
         * @param trustStorePass
         *            password of trust store
         * @return
         */
        public SoapProxyConfig setTrustStore(String trustStoreType, InputStream trustStoreContent,
                String trustStorePass) {
            this.trustStoreType = trustStoreType;
            this.trustStoreContent = trustStoreContent;
            // A null trustStorePass throws a NullPointerException here.
            this.trustStorePass = trustStorePass.toCharArray();
            return this;
        }

        /**
         * Set the specification for Keymanager TLS support
         * 
         * @param keyStoreType
         *            KeyStore support type (e.g. JKS for java keystores)
         * @param keyStoreContent
         *            payload of the key store
         * @param keyStorePass
         *            password of key store
         * @return
         */
        public SoapProxyConfig setKeyStore(String keyStoreType, InputStream keyStoreContent, String keyStorePass) {
            this.keyStoreType = keyStoreType;
            this.keyStoreContent = keyStoreContent;
            // A null keyStorePass throws a NullPointerException here. The same array later also
            // unlocks the keys.
            this.keyStorePass = keyStorePass.toCharArray();
            return this;
        }

        /**
         * Enable the user to override the default-endpoint written in the WSDL with an custom one
         * 
         * @param endpoint
         *            The endpoint that should be used instead of the default WSDL-one
         * @return
         */
        public SoapProxyConfig setEndpoint(String endpoint) {
            // The endpoint is not validated; a bad address fails only on the first call.
            this.endpoint = endpoint;
            return this;
        }

        /**
         * Configure the username for the WS-Security UsernameToken
         * 
         * @param user
         *            WS-Security username
         * @return
         */
        public SoapProxyConfig setUser(String user) {
            // Null disables the UsernameToken for ports set up afterwards.
            this.user = user;
            return this;
        }

        /**
         * Configure the password for the WS-Security UsernameToken
         * 
         * @param pass
         *            WS-Security password
         * @return
         */
        public SoapProxyConfig setPass(String pass) {
            // The value is captured by the callback handler in setupPort, so later changes do not
            // reach ports already set up.
            this.pass = pass;
            return this;
        }

        /**
         * Configure where to fetch the WSDL file from. Note that this URL must be reachable.
         * 
         * @param wsdlLocation
         *            <code>null</code> if WSDL-file should be read from default endpoint
         * @return
         */
        public SoapProxyConfig setWsdlLocation(URL wsdlLocation) {
            this.wsdlLocation = wsdlLocation;
            return this;
        }

        /**
         * Should the MTOM-technology be active?
         * 
         * @param useMtom
         * @return
         */
        public SoapProxyConfig setUseMtom(boolean useMtom) {
            // MTOM also enables HTTP chunking, with a default chunk size of 8192 bytes.
            this.useMtom = useMtom;
            return this;
        }

        /**
         * <b>IN BYTES!</b> specifies the maximum amount of bytes that should be chunked in one chunk while using
         * Chunked Transfer-Encoding while consuming HTTP. Setting this value enables HTTP chunking.
         * 
         * @param httpChunkSize
         * @return
         */
        public SoapProxyConfig setHttpChunkSize(int httpChunkSize) {
            // There is no range check; zero or negative values go to CXF unchanged.
            this.httpChunkSize = httpChunkSize;
            return this;
        }

        /**
         * <b>IN BYTES!</b> specifies the minimum amount of bytes that should be present before using Chunked
         * Transfer-Encoding while consuming HTTP. If chunking is enabled without a configured chunk size a default of
         * 8192bytes chunk-size is used (see {@code httpChunkSize}).
         * 
         * @param httpChunkThreshold
         * @return
         */
        public SoapProxyConfig setHttpChunkThreshold(int httpChunkThreshold) {
            // The threshold is applied even when chunking is not otherwise enabled.
            this.httpChunkThreshold = httpChunkThreshold;
            return this;
        }

        /**
         * In milliseconds specifies how long the client should try to read a socket-stream while waiting for data.
         * 
         * @param receiveTimeout
         * @return
         */
        public SoapProxyConfig setReceiveTimeout(long receiveTimeout) {
            // There is no range check; the value goes to the CXF policy as given.
            this.receiveTimeout = receiveTimeout;
            return this;
        }

        /**
         * Time in milliseconds to be used to try to establish a network connection using TCP/IP
         * 
         * @param connectionTimeout
         * @return
         */
        public SoapProxyConfig setConnectionTimeout(long connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        /**
         * TLS support for CXF?
         */
        public boolean isUseTLS() {
            return useTLS;
        }

        /**
         * <code>true</code> for disabling CommonName check of servers certificate, false if it should be performed
         */
        public boolean isDisableCNCheck() {
            return disableCNCheck;
        }

        /**
         * If TLS support is enabled use a wrapper to override all X509 trustManagers with own wrappers
         */
        public boolean isUseTrustManagerWrapper() {
            return useTrustManagerWrapper;
        }

        public String getTrustStoreType() {
            return trustStoreType;
        }

        public InputStream getTrustStoreContent() {
            return trustStoreContent;
        }

        public char[] getTrustStorePass() {
            // This returns the stored array itself, so changes made by the caller change the
            // config.
            return trustStorePass;
        }

        public String getKeyStoreType() {
            return keyStoreType;
        }

        public InputStream getKeyStoreContent() {
            return keyStoreContent;
        }

        public char[] getKeyStorePass() {
            // This returns the stored array itself; it is used for both loading the store and
            // unlocking the keys.
            return keyStorePass;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public String getUser() {
            return user;
        }

        public String getPass() {
            return pass;
        }

        /**
         * Configure where to fetch the WSDL file from. Note that this URL must be reachable.
         * 
         * @return
         */
        public URL getWsdlLocation() {
            return wsdlLocation;
        }

        /**
         * Should MTOM be activated?
         * 
         * @return
         */
        public boolean isUseMtom() {
            return useMtom;
        }

        /**
         * <b>IN BYTES!</b> specified the maximum amount of bytes that should be chunked in one chunk while using
         * Chunked Transfer-Encoding while consuming HTTP.
         * 
         * @return the configured chunk size or <code>null</code> if not configured
         */
        public Integer getHttpChunkSize() {
            // Null means no size is set. Chunking may still be on through MTOM, using 8192.
            return httpChunkSize;
        }

        /**
         * <b>IN BYTES!</b> specifies the minimum amount of bytes that should be present before using Chunked
         * Transfer-Encoding while consuming HTTP.
         * 
         * @return the configured HTTP-chunking-threshold or <code>null</code> if not configured
         */
        public Integer getHttpChunkThreshold() {
            return httpChunkThreshold;
        }

        /**
         * <code>null</code> (means no timeout on receiving, use defaults) or timespan in milliseconds for read
         * timeouts.
         * 
         * @return
         */
        public Long getReceiveTimeout() {
            return receiveTimeout;
        }

        /**
         * <code>null</code> (means use defaults) or timespan in milliseconds how long to wait for connections
         * establishment (TCP/IP handshake).
         * 
         * @return
         */
        public Long getConnectionTimeout() {
            return connectionTimeout;
        }

        /**
         * @return true if this API should perform certain schema-based checks before marshalling
         */
        public boolean isUseSchemaValidation() {
            return useSchemaValidation;
        }

    }
}
