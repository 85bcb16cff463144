/*
 * Holds a single RecID value and has no other state.
 */
package com.mimetra.data;

public class grideventrecid  {
	public int RecID;

	public grideventrecid() {
	}
}
