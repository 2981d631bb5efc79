package at.mimetor.poslib.soap.utils.example;

import at.mimetor.poslib.soap.utils.service.ISoapServiceUtil.TransactionIDs;
import at.mimetor.poslib.soap.utils.service.SoapServiceUtilFactory;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

/**
 * The service side of the example: reads the poslib headers of each request with the service utilities.
 */
@WebService(endpointInterface = "at.mimetor.poslib.soap.utils.example.TransactionService")
public class TransactionServiceImpl implements TransactionService {

    /**
     * Injected by JAX-WS; its message context belongs to the request being served.
     */
    @Resource
    protected WebServiceContext context;

    @Override
    public String describeTransaction() {
        // Missing headers give null IDs, which appear as the word null in the answer.
        TransactionIDs ids = SoapServiceUtilFactory.getDefault().getTransactionIDs(context.getMessageContext());
        return "transactionID=" + ids.getTransactionId() + ", parentTransactionID=" + ids.getParentTransactionId();
    }
}
