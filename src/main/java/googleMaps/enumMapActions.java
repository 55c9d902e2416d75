/*
 * Names map actions with fixed integer ids so they can be passed as plain ints and turned back.
 */
package googleMaps;

public enum enumMapActions {
	UNDEFINED(-1),
	PAINT_MARKER(0),
	DRIVING_DIRECTIONS(1),
	PAINT_MARKERS(2),
	PAINT_MARKERS_POLYLINE(3);
	
    private int actionID = 0;

    enumMapActions(int actionID) {
        this.actionID = actionID;
    }

    public int getValue() {
        return this.actionID;
    }
    
    /**
     * Unmatched ids, such as 7, give UNDEFINED, never null.
     */
    public static enumMapActions fromInteger(int actionID) {
    	for (enumMapActions actionType : enumMapActions.values())
    		if (actionType.getValue() == actionID)
    			return actionType;
    	
    	return UNDEFINED;
    }
}
