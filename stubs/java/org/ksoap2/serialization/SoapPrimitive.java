/*
 * Stand-in for ksoap2's SoapPrimitive: a text-only element of a SOAP answer.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String value;

	/**
	 * Namespace and name are dropped here; ksoap2 keeps them.
	 */
	public SoapPrimitive(String namespace, String name, String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
