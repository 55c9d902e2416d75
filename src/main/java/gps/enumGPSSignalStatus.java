/*
 * GPS signal states with integer values; fromInteger scans values() for a matching value and
 * returns UNDEFINED when none matches.
 */
package gps;

public enum enumGPSSignalStatus {
	UNDEFINED (-1),
	GPS_LOST (0),
	GPS_FIX (1);
	
	public int value = -1;
	
	enumGPSSignalStatus (int value) {
		this.value = value;
	}
	
	public int GetValue () {
		return this.value;
	}
	
    public static enumGPSSignalStatus fromInteger(int x) {
        enumGPSSignalStatus[] actionTypes = enumGPSSignalStatus.values();
        
        for (int i = 0; i < actionTypes.length; i++) {
        	if (actionTypes[i].value == x) return actionTypes[i];
        } 
        return enumGPSSignalStatus.UNDEFINED;
    }
}
