/*
 * Holds one shared NonInstantiableA, created when this class is initialized.
 */
package com.selrofen.app;

final class NonInstantiableHolderA
{
	public static final NonInstantiableA instance = new NonInstantiableA((byte) 0);
}
