/*
 * Log tag shared by every Dbg call in these classes.
 */
package ru.melnonor.tracker;

class Tag
{
public static final String TAG = "RITM.Tracker";
}
