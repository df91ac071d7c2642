/*
 * Receives a sensor mode name and the angles as one comma-separated string.
 */
package kr.co.dravibex.sensor;

public abstract interface OrientationListener
{

    public abstract void onOrientation(String sensorMode, String angles);
}
