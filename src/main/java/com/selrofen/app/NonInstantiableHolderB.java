/*
 * Holds one shared NonInstantiableB, created when this class is initialized.
 */
package com.selrofen.app;

final class NonInstantiableHolderB
{
	public static final NonInstantiableB instance = new NonInstantiableB((byte) 0);
}
