/*
 * Adds a transaction ID SOAP header to CXF messages that lack one, in the UNMARSHAL phase.
 * handleMessage looks for a header named SoapConstants.POSLIB_TRANSACTION_ID_QNAME. Only when no
 * header matches does it append one built by createTransactionIDHeader with a freshly generated
 * ID. Code that later reads the header list, such as CXFSoapServiceUtil, can then find an ID.
 */
package at.mimetor.poslib.soap.utils.service;

import at.mimetor.poslib.soap.utils.SoapConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.headers.Header;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.phase.Phase;

public class CXFPoslibSoapHeaderInterceptor extends AbstractSoapInterceptor {

  public CXFPoslibSoapHeaderInterceptor() {
    super(Phase.UNMARSHAL);
  }
  
  @Override
  public void handleMessage(SoapMessage message) {
    List<Header> headers = message.getHeaders();
    
    // With no header list at all, a new list holding just the generated header is stored on the
    // message under Header.HEADER_LIST.
    if(headers == null) {
      List<Header> nheaders = new ArrayList<Header>(1);
      nheaders.add( createTransactionIDHeader() );
      message.put(Header.HEADER_LIST, nheaders);
      return;
    }
    
    // The loop stops at the first match, and an ID already sent by the caller is kept, not
    // replaced.
    Iterator<Header> it = headers.iterator();
    boolean hasTransactionID = false;
    while(it.hasNext()) {
      Header e = it.next();
      if(SoapConstants.POSLIB_TRANSACTION_ID_QNAME.equals( e.getName() )) {
        hasTransactionID = true;
        break;
      }
    }
    
    if(!hasTransactionID) {
      headers.add( createTransactionIDHeader() );
    }
    
  }
  
  private static final Header createTransactionIDHeader() {
    try {
      
      SoapHeader header = new SoapHeader(
          SoapConstants.POSLIB_TRANSACTION_ID_QNAME, 
          SoapConstants.generateTransactionID(), 
          new JAXBDataBinding(String.class)
      );
      // The generated header is marked as inbound.
      header.setDirection(Header.Direction.DIRECTION_IN);
      return header;
      
    } catch(JAXBException e) {
      // A JAXBException from building the String binding is rethrown as an unchecked CXF Fault, so
      // handleMessage needs no throws clause.
      throw new Fault(e);
    }
  }

}
