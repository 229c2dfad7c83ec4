/*
 * Declares a final class with no fields, methods or behavior.
 */
package com.selrofen.app;

final class EnumSwitchMaps {
}
