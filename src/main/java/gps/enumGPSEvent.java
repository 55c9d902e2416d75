/*
 * Enumerates device and tracking events, each with an integer ID, and translates that ID to a
 * constant and to a string event code. fromInteger and GetEventCode both switch on the integer ID,
 * so a new constant needs a case in each.
 */
package gps;

public enum enumGPSEvent {
    UNDEFINED(-1),
    HEARTBEAT (0),
    IGNITION_ON (1),
    IGNITION_OFF (2),
    MOVING (3),
    IDLING_START (4),
    IDLING_END (5),
    STOPPED (6),
    TRAVEL_START (7),
    TRAVEL_STOP (8),
    SPEEDING_START (9),
    SPEEDING_END (10),
    UNPLUGGED (11),
    POWERUP (12),
    BATTERY_LEVEL_DOWN (13),
    PING_REQUESTED (14),
    GPS_PROV_DISABLED(15),
    GPS_PROV_ENABLED(16),
    NETWORK_PROV_DISABLED(17),
    NETWORK_PROV_ENABLED(18),
    BOOT_COMPLETED(19),
    TURNBYTURN(20),
    LOGIN(21),
    LOGOUT(22),
    POI_IN(23),
    POI_OUT(24),
    GPS_LOST(25),
    GPS_FOUND(26);
	
    /**
     * Assigned by the constructor, so the initial 0 is always replaced by the declared ID.
     */
    public int eventID = 0;
    
    enumGPSEvent (int eventID) {
    	this.eventID = eventID;
    }
    
    public int getEventID () {
    	return this.eventID;
    }
    
    /**
     * Decimal text of eventID, e.g. "23" for POI_IN.
     */
    public String getEventID_AsString () {
    	return String.valueOf(this.eventID);
    }
	
    /**
     * IDs 0 to 26 map to their constants; any other value, including -1, gives UNDEFINED.
     */
    public static enumGPSEvent fromInteger(int x) {
    	enumGPSEvent result = enumGPSEvent.UNDEFINED;
    	switch (x) {
		case  0: result = enumGPSEvent.HEARTBEAT; break;
		case  1: result = enumGPSEvent.IGNITION_ON; break;
		case  2: result = enumGPSEvent.IGNITION_OFF; break;
		case  3: result = enumGPSEvent.MOVING; break;
		case  4: result = enumGPSEvent.IDLING_START; break;
		case  5: result = enumGPSEvent.IDLING_END; break;
		case  6: result = enumGPSEvent.STOPPED; break;
		case  7: result = enumGPSEvent.TRAVEL_START; break;
		case  8: result = enumGPSEvent.TRAVEL_STOP; break;
		case  9: result = enumGPSEvent.SPEEDING_START; break;
		case 10: result = enumGPSEvent.SPEEDING_END; break;
		case 11: result = enumGPSEvent.UNPLUGGED; break;
		case 12: result = enumGPSEvent.POWERUP; break;
		case 13: result = enumGPSEvent.BATTERY_LEVEL_DOWN; break;
		case 14: result = enumGPSEvent.PING_REQUESTED; break;
		case 15: result = enumGPSEvent.GPS_PROV_DISABLED; break;
		case 16: result = enumGPSEvent.GPS_PROV_ENABLED; break;
		case 17: result = enumGPSEvent.NETWORK_PROV_DISABLED; break;
		case 18: result = enumGPSEvent.NETWORK_PROV_ENABLED; break;
		case 19: result = enumGPSEvent.BOOT_COMPLETED; break;
		case 20: result = enumGPSEvent.TURNBYTURN; break;
		case 21: result = enumGPSEvent.LOGIN; break;
		case 22: result = enumGPSEvent.LOGOUT; break;
		case 23: result = enumGPSEvent.POI_IN; break;
		case 24: result = enumGPSEvent.POI_OUT; break;
		case 25: result = enumGPSEvent.GPS_LOST; break;
		case 26: result = enumGPSEvent.GPS_FOUND; break;
    	}
    	return result;
    }
	
    /**
     * Takes the integer ID rather than the constant, so callers pass getEventID(). Unknown IDs,
     * including -1, give "00". Codes are not unique, since MOVING (3) and TURNBYTURN (20) both
     * give "03", and several codes have three digits.
     */
    public static String GetEventCode (int x) {
    	String result = "00";
    	switch (x) {
		case  0: result = "48"; break;
		case  1: result = "01"; break;
		case  2: result = "02"; break;
		case  3: result = "03"; break;
		case  4: result = "45"; break;
		case  5: result = "52"; break;
		case  6: result = "05"; break;
		case  7: result = "08"; break;
		case  8: result = "09"; break;
		case  9: result = "38"; break;
		case 10: result = "34"; break;
		case 11: result = "43"; break;
		case 12: result = "06"; break;
		case 13: result = "46"; break;
		case 14: result = "07"; break;
		case 15: result = "157"; break;
		case 16: result = "158"; break;
		case 17: result = "159"; break;
		case 18: result = "160"; break;
		case 19: result = "161"; break;
		case 20: result = "03"; break;
		case 21: result = "162"; break;
		case 22: result = "163"; break;
		case 23: result = "74"; break;
		case 24: result = "75"; break;
		case 25: result = "81"; break;
		case 26: result = "80"; break;
    	}
    	return result;
    }
}
