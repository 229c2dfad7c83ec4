/*
 * Can be constructed only inside the package, through the byte constructor.
 */
package com.selrofen.app;

public final class NonInstantiableB
{
	private NonInstantiableB() {
	}

	NonInstantiableB(byte marker) {
		this();
	}
}
