/*
 * Can be constructed only inside the package, through the byte constructor.
 */
package com.selrofen.app;

public final class NonInstantiableA
{
	private NonInstantiableA() {
	}

	NonInstantiableA(byte marker) {
		this();
	}
}
