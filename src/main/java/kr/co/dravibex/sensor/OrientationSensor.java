/*
 * Converts SensorEvents into an azimuth,pitch,roll string and passes it, with the mode name, to an
 * OrientationListener. The constructor resolves the default sensor for the mode but never
 * registers the listener; the public sensor and sensorManager fields are exposed so that other
 * code can do so.
 */
package kr.co.dravibex.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class OrientationSensor implements SensorEventListener
{

    public Sensor sensor;
    public SensorManager sensorManager;
    private OrientationListener dataListener;
    
    private String sensorMode = "ORIENTATION"; //ORIENTATION,ROTATION_VECTOR
    
    private float[] orientationValues = new float[3];
    private float[] rotationMatrix = new float[16];
    
    final class Angles
    {
    	
    	public float azimuth = 0;
    	public float pitch = 0;
    	public float roll = 0;
    	
		@Override
		public String toString() {
			return azimuth + "," + pitch + "," + roll;
		}
    	
    }

    public OrientationSensor(Context context, String sensorMode, OrientationListener listener)
    {
    	this.dataListener = listener;
    	this.sensorMode = sensorMode;
        int sensorType ;
        // Any mode other than "ORIENTATION" selects the rotation vector sensor, yet
        // onSensorChanged computes angles only for "ROTATION_VECTOR", so other mode strings report
        // "0.0,0.0,0.0".
        if(sensorMode.equals("ORIENTATION")) {
        	sensorType = Sensor.TYPE_ORIENTATION; // deprecated
        }else{
        	sensorType = Sensor.TYPE_ROTATION_VECTOR;
        }
        
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // sensor stays null when the device lacks this sensor type.
        if(sensorManager.getDefaultSensor(sensorType) != null)
            sensor = sensorManager.getDefaultSensor(sensorType);
    }

    public final void onAccuracyChanged(Sensor sensor, int accuracy) 
    {
    
    }

    public final void onSensorChanged(SensorEvent event)
    {
    	Angles angles = new Angles();
    	
    	if(sensorMode.equals("ORIENTATION")) {
    		// Legacy values are truncated to whole degrees, divided by their range and cut to two
    		// decimals: values[2]=45.7 gives 45/180 = 0.25, and values[1]=-30.2 gives -0.33, which
    		// is then negated to 0.33.
    		angles.azimuth = (int)((int)event.values[2] /180f* 100 ) / 100f ;
    		angles.pitch = (int)((int)event.values[1]/ 90f * 100) / 100f * -1f;
    		angles.roll = (int)((int)event.values[0]/360f* 100 ) / 100f;
    	}else if (sensorMode.equals("ROTATION_VECTOR")){
    		SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
    		// getOrientation returns radians; adding 360 after the conversion and taking the
    		// remainder maps each angle into [0, 360), so -90 becomes 270.
    		angles.azimuth = (float) (Math.toDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[0])+360)%360;
    		angles.pitch   = (float) (Math.toDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[1])+360)%360;
    		angles.roll    = (float) (Math.toDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[2])+360)%360;
    	}
    	

		if (this.dataListener != null) {
			this.dataListener.onOrientation(sensorMode, angles.toString());
		}
    }

}
