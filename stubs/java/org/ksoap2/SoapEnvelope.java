/*
 * Stand-in for the ksoap2-android SOAP library, which no registry serves.
 * Only what common/DbsWebserver and service/DbsWebserver use.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
