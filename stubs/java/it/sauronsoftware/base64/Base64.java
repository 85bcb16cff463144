/*
 * Stand-in for the sauronsoftware Java Base64 library, which no registry serves.
 * Only the member the app calls; it hands on to the JDK's Base64.
 */
package it.sauronsoftware.base64;

public class Base64 {

	public static byte[] decode(byte[] bytes) {
		return java.util.Base64.getMimeDecoder().decode(bytes);
	}
}
