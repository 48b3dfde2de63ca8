/*
 * Key strings under which settings are stored; the tracking task and service read B_ENABLED and
 * B_USEGPS as booleans.
 */
package ru.melnonor.tracker;

class PrefNames
{
	final static String S_CUSTOM_ADDR = "s_customaddr";
	final static String I_CUSTOM_PORT = "i_customport";
	final static String IMEI_ID = "imei_id";		        // IMEI устройства

	final static String B_ENABLED = "b_enabled";            // параметр включения отслеживания

	final static String B_USEGPS = "b_usegps";              // использование gps вместо местоположения по сети
	final static String BG_LOC_CONFIRM = "bg_loc_confirm";

	final static String I_RBIDX = "i_rbidx";
	final static String I_GPS_STATE = "i_gps_state";
	final static String I_HS_STATE = "i_hs_state";
	/**
	 * Unlike the keys above, the last three values are upper case and do not repeat the constant's
	 * prefix.
	 */
	final static String I_CURRENT_UID = "CURRENT_UID";
	final static String I_GET_HISTORY_SERVER = "GET_HISTORY_SERVER";
	final static String I_TRACKING_MODE = "TRACKING_MODE";
}
