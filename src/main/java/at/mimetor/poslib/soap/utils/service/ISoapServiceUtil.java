/*
 * Contract for reading SOAP headers from a JAX-WS MessageContext, implemented by
 * CXFSoapServiceUtil and handed out by SoapServiceUtilFactory.
 */
package at.mimetor.poslib.soap.utils.service;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;

public interface ISoapServiceUtil {

  public Map<String, String> getHeaders(MessageContext context);
  
  public Map<String, String> getHeaders(String namespaceURI, MessageContext context);
  
  public String getHeader(QName qname, MessageContext context);
  
  public String getTransactionID(MessageContext context);
  
  public String getParentTransactionID(MessageContext context);
  
  public TransactionIDs getTransactionIDs(MessageContext context);
  
  /**
   * Holds the parent and current transaction IDs, both fixed at construction. Either may be null
   * when its header is absent. Because the constructor is package-private, only code in this
   * package can create instances.
   */
  public class TransactionIDs {
    private final String parentTransactionId;
    private final String transactionId;
    
    TransactionIDs(String parentTransactionId, String transactionId) {
      super();
      this.parentTransactionId = parentTransactionId;
      this.transactionId = transactionId;
    }
    
    public String getParentTransactionId() {
      return parentTransactionId;
    }
    public String getTransactionId() {
      return transactionId;
    }
  }
}
