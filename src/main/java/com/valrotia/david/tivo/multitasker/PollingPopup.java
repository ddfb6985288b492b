/*
 * Declares no members; it serves only as a type that classes can implement.
 */
package com.valrotia.david.tivo.multitasker;

public interface PollingPopup
{
}
