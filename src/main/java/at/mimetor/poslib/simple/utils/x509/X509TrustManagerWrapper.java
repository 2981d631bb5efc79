package at.mimetor.poslib.simple.utils.x509;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * An {@link X509TrustManager} that stands in place of another one and hands every check to it, so that trust is still
 * decided by the wrapped trust manager (and its trust store).
 *
 */
public class X509TrustManagerWrapper implements X509TrustManager {

    /**
     * Not null-checked here; a null manager fails with a NullPointerException only at the first
     * check.
     */
    private final X509TrustManager wrapped;

    /**
     * @param wrapped
     *            the trust manager that decides about trust
     */
    public X509TrustManagerWrapper(final X509TrustManager wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        // A CertificateException from the wrapped manager passes through unchanged, so a refused
        // chain still fails the handshake.
        wrapped.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        wrapped.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns the wrapped manager's array as it comes back.
        return wrapped.getAcceptedIssuers();
    }

}
