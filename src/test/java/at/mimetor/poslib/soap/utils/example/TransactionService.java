package at.mimetor.poslib.soap.utils.example;

import javax.jws.WebService;

/**
 * The service interface of the example: a caller's own JAX-WS port type.
 */
@WebService
public interface TransactionService {

    /**
     * @return the poslib transaction IDs that the service saw in the request's SOAP headers
     */
    String describeTransaction();
}
