/*
 * Declares availability and enabled-state checks for a service, plus enabling.
 */
package fr.weldelia.vikazimut.device;

public
interface ServiceChecker
{
    boolean isAvailable();
    boolean isEnabled();
    void enable();
}
