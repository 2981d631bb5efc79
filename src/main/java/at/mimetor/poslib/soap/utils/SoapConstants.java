package at.mimetor.poslib.soap.utils;

import java.util.UUID;

import javax.xml.namespace.QName;

/**
 * All SOAP relevant constants can be found in this place. Currently only the poslib specific constants will be listed
 * here.
 *
 */
public final class SoapConstants {

    /**
     * This class should never be instantiated (uses only static methods)
     */
    private SoapConstants() {
    }

    /**
     * The generated namespace URI for all poslib relevant SOAP-elements/attributes
     */
    public static final String POSLIB_NAMESPACE_URI = "at.mimetor.poslib";

    /** Local part of the element... used in the correct namespace as SOAP-header-element within the SOAP-envelope */
    public static final String POSLIB_TRANSACTION_ID_LOCALPART = "transactionID";
    
    /** Local part of the attribute... used in the correct namespace as SOAP-header-element within the SOAP-envelope */
    public static final String POSLIB_PARENT_TRANSACTION_ID_LOCALPART = "parentTransactionID";

    /**
     * QName of: {@value POSLIB_TRANSACTION_ID_LOCALPART} that is used as {@link QName} for all transaction
     * identification headers
     */
    public static final QName POSLIB_TRANSACTION_ID_QNAME = new QName(POSLIB_NAMESPACE_URI, POSLIB_TRANSACTION_ID_LOCALPART);

    /**
     * QName of: {@value POSLIB_PARENT_TRANSACTION_ID_LOCALPART} that is used as {@link QName} for all transaction
     * identification headers
     */
    public static final QName POSLIB_PARENT_TRANSACTION_ID_QNAME = new QName(POSLIB_NAMESPACE_URI, POSLIB_PARENT_TRANSACTION_ID_LOCALPART);

    /**
     * Generates a new UUID that can be used as transaction ID
     */
    public static final String generateTransactionID() {
        // Each call returns a new random UUID in its 36-character string form, for example
        // "xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx". Nothing here keeps earlier IDs, so uniqueness
        // rests only on the randomness of UUID.randomUUID().
        return UUID.randomUUID().toString();
    }

}
