package at.mimetor.poslib.soap.utils.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.headers.Header;
import org.w3c.dom.Element;

final class CXFSoapServiceUtil implements ISoapServiceUtil {

  private CXFSoapServiceUtil() {}
  
  public static final CXFSoapServiceUtil create() {
    return new CXFSoapServiceUtil();
  }
  
  @Override
  public final Map<String, String> getHeaders(MessageContext context) {
    return getHeaders(null, context);
  }

  @Override
  public final Map<String, String> getHeaders(String namespaceURI, MessageContext context) {
    return getHeaders(namespaceURI, null, context);
  }
  
  private final Map<String, String> getHeaders(String namespaceURI, String localPart, MessageContext context) {
    Object headersObj = context.get(Header.HEADER_LIST);
    
    Map<String, String> headers = new HashMap<String, String>();
    
    if(!(headersObj instanceof Collection)) {
      return headers;
    }
    
    Collection<?> hCol = (Collection<?>)  headersObj;
    Iterator<?> it = hCol.iterator();
    while(it.hasNext()) {
      Object hVal = it.next();
      if(hVal instanceof Header) {
        Header sHead = (Header) hVal;
        
        if(namespaceURI != null && !namespaceURI.equals( sHead.getName().getNamespaceURI() )) {
          continue;
        }
        
        if(localPart != null && !localPart.equals( sHead.getName().getLocalPart() )) {
          continue;
        }
        
        Object valueObj = sHead.getObject();
        
        String value;
        if(valueObj instanceof Element) {
          value = ((Element)valueObj).getTextContent();
        } else {
          value = valueObj.toString();
        }
        
        headers.put( sHead.getName().getLocalPart(), value );
      }
    }
 
    return headers;
  }
  
  @Override
  public String getHeader(QName qname, MessageContext context) {
    assert qname.getNamespaceURI() != null;
    assert qname.getLocalPart() != null;
    
    Map<String, String> headers = getHeaders(qname.getNamespaceURI(), qname.getLocalPart(), context);
    return headers.get( qname.getLocalPart() );
  }

  @Override
  public final String getTransactionID(MessageContext context) {
    Map<String, String> headers = this.getHeaders("at.mimetor.poslib", "transactionID", context);
    return headers.get("transactionID");
  }

  @Override
  public final String getParentTransactionID(MessageContext context) {
    Map<String, String> headers = this.getHeaders("at.mimetor.poslib", "parentTransactionID", context);
    return headers.get("parentTransactionID"); 
  }

  @Override
  public final TransactionIDs getTransactionIDs(MessageContext context) {

    Map<String, String> headers = this.getHeaders("at.mimetor.poslib", null, context);
    return new TransactionIDs(headers.get("parentTransactionID"), headers.get("transactionID"));
  }

}
