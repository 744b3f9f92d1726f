package com.pelvilor.manythingrecorder.support;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Tracks sensor readings as summed per-axis changes; keeps the last 10 in recentDeltas and samples
 * up to 60 of them into averages.
 */
public class MotionMonitor{
    private static final String tag = MotionMonitor.class.getSimpleName();
    private int readingCount;
    private final int sampleInterval = 300; // The number of readings between samples added to the averages
    public SensorManager sensorManager;
    private Context context;
    public SensorEventListener listener;
    public ArrayList<Double> recentDeltas;
    public ArrayList<Double> averages;
    public boolean running = false;
    private float lastX;
    private float lastY;
    private float lastZ;
    private boolean hasLast = false;

    public void stop(){
        if(running){
            sensorManager.unregisterListener(listener);
            running = false;
        }
    }

    /**
     * Returns 0 when no delta has been recorded yet.
     */
    public double getMaxDelta(){
        double max = 0;
        if(recentDeltas != null && recentDeltas.size() > 0){
            max = Collections.max(recentDeltas);
        }
        return max;
    }

    /**
     * Mean of the sampled values, or 0 when none exist.
     */
    public double getAverage(){
        double ave = 0;
        double total = 0;
        if(averages != null && averages.size() > 0){
            for(double val : averages){
                total+=val;
            }
            ave = total/averages.size();
        }
        return ave;
    }

    public MotionMonitor(Context context){
        this.context = context;
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        recentDeltas = new ArrayList<Double>();
        averages = new ArrayList<Double>();
        // This is the sensor listener class, this is what actually catches sensor events and moves things into the right places
        listener = new SensorEventListener(){
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                float diffX;
                float diffY;
                float diffZ;
                // Each event must carry at least three values.
                float currentX = event.values[0];
                float currentY = event.values[1];
                float currentZ = event.values[2];
                // Determine the last and current deltas for each dimension
                diffX = Math.abs(currentX - lastX);
                diffY = Math.abs(currentY - lastY);
                diffZ = Math.abs(currentZ - lastZ);
                // Ignore the first round
                if (hasLast) {
                    // Only the first event is skipped, since there are no previous axis values yet.
                    // Example magnitude: changes of
                    // 0.1, 0.2 and 0.3 give 0.6.
                    final double magnitude = diffX + diffY + diffZ;
                    // Keep the last 10 deltas in a rolling window
                    if (recentDeltas.size() == 10) {
                        // The oldest delta, about to leave the window, is what gets sampled into
                        // averages.
                        final double oldest = recentDeltas.get(0);
                        recentDeltas.remove(0);
                        recentDeltas.add(9, magnitude);
                        readingCount++;
                        // Counting starts once the window holds 10, so every 300th later reading
                        // adds one sample; at 60 samples the oldest is dropped.
                        if (readingCount >= sampleInterval) {
                            if (averages.size() == 60) {
                                averages.remove(0);
                                averages.add(59, oldest);
                            } else {
                                averages.add(oldest);
                            }
                            readingCount = 0;
                        }
                    } else {
                        // Readings that fill the window do not count toward the 300.
                        recentDeltas.add(magnitude);
                    }
                }
                // Set the last X,Y,Z values
                lastX = currentX;
                lastY = currentY;
                lastZ = currentZ;
                hasLast = true;
            }
    };

    }
}
