/*
 * Hands out the CXF-based ISoapServiceUtil, creating a new instance on each call.
 */
package at.mimetor.poslib.soap.utils.service;

public final class SoapServiceUtilFactory {

  private SoapServiceUtilFactory() {
    
  }
  
  public static ISoapServiceUtil getDefault() {
    return CXFSoapServiceUtil.create();
  }
  
}
