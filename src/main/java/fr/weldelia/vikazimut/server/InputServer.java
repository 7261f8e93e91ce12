/*
 * Contract for fetching the available map list asynchronously, with the outcome reported through a
 * listener.
 */
package fr.weldelia.vikazimut.server;

public interface InputServer
{
    void downloadAvailableMapList(InputServerListener listener, int requestCode);
}
