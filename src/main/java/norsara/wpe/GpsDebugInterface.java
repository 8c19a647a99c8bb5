/*
 * Lets an implementer report a debug level and a class name.
 */
package norsara.wpe;

interface GpsDebugInterface {
    int gpsDebugLevel();
    String gpsDebugClass();
}
