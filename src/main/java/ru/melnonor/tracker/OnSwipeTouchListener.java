/*
 * Receiver of the four swipe directions that OnSwipeTouch recognises.
 */
package ru.melnonor.tracker;

interface OnSwipeTouchListener {
    void onSwipeRight( );

    void onSwipeLeft( );

    void onSwipeBottom( );

    void onSwipeTop( );
}
