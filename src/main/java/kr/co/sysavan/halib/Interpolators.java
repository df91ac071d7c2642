/*
 * Cubic easing curves for animations, mapping input 0..1 onto output 0..1.
 */
package kr.co.sysavan.halib;

import android.view.animation.Interpolator;

public class Interpolators {

    public static class CubicEaseIn implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            return input * input * input;
        }
    }

    public static class CubicEaseOut implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            // The shift makes input 1 map to 1: input 0.5 gives -0.125 + 1 = 0.875.
            float value = input - 1.0f;
            return value * value * value + 1.0f;
        }
    }
}
