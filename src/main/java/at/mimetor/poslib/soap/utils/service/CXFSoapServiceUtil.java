/*
 * Reads SOAP header values from a JAX-WS MessageContext as strings keyed by local name. Each
 * public lookup runs through the private three-argument getHeaders. That method takes the
 * Collection stored under Header.HEADER_LIST, keeps Header entries that pass the optional
 * namespace and local-part filters, and maps each one to its text. The single-value methods then
 * pick one key out of that map.
 */
package at.mimetor.poslib.soap.utils.service;

import at.mimetor.poslib.soap.utils.SoapConstants;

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
  
  /**
   * A null namespaceURI or localPart turns that filter off. Keys are local parts only, so
   * same-named headers from different namespaces collide and the later one wins: with no namespace
   * filter, a:id=1 followed by b:id=2 yields id=2.
   */
  private final Map<String, String> getHeaders(String namespaceURI, String localPart, MessageContext context) {
    Object headersObj = context.get(Header.HEADER_LIST);
    
    Map<String, String> headers = new HashMap<String, String>();
    
    // A missing entry or a non-Collection value gives an empty map, not null.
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
        // DOM element values contribute their text content. Other objects, such as the String set
        // by CXFPoslibSoapHeaderInterceptor, use toString.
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
    Map<String, String> headers = this.getHeaders(SoapConstants.POSLIB_NAMESPACE_URI, SoapConstants.POSLIB_TRANSACTION_ID_LOCALPART, context);
    return headers.get(SoapConstants.POSLIB_TRANSACTION_ID_LOCALPART);
  }

  @Override
  public final String getParentTransactionID(MessageContext context) {
    Map<String, String> headers = this.getHeaders(SoapConstants.POSLIB_NAMESPACE_URI, SoapConstants.POSLIB_PARENT_TRANSACTION_ID_LOCALPART, context);
    return headers.get(SoapConstants.POSLIB_PARENT_TRANSACTION_ID_LOCALPART); 
  }

  @Override
  public final TransactionIDs getTransactionIDs(MessageContext context) {

    // One pass with only the namespace filter collects both IDs. Either ID is null when its header
    // is absent.
    Map<String, String> headers = this.getHeaders(SoapConstants.POSLIB_NAMESPACE_URI, null, context);
    return new TransactionIDs(headers.get(SoapConstants.POSLIB_PARENT_TRANSACTION_ID_LOCALPART), headers.get(SoapConstants.POSLIB_TRANSACTION_ID_LOCALPART));
  }

}
