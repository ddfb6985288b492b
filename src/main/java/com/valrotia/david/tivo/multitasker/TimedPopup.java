/*
 * Declares the TimedPopup interface, which has no members.
 */
package com.valrotia.david.tivo.multitasker;

public interface TimedPopup 
{
}
