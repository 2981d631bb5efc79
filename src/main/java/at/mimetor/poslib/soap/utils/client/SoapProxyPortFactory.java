package at.mimetor.poslib.soap.utils.client;

/**
 * The factory
 *
 */
public final class SoapProxyPortFactory {

    /**
     * Not instantiable.
     */
    private SoapProxyPortFactory() {
    }

    /**
     * 
     * @return the default implementation using CXF
     */

    public static ISoapProxyPort getDefault() {
        // Each call returns a new CXF-backed instance.
        return CXFSoapProxyPort.create();
    }

}
