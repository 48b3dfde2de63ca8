/*
 * Callback that receives the detector's new motion state, true for moving.
 */
package ru.melnonor.tracker;

interface MotionDetectorListener {
	void OnMotion( boolean motion );
}
