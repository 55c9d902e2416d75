/*
 * Carries a sync outcome code together with a server message and a data string, both empty by
 * default.
 */
package synchronization;

public class beSyncResult
{
    public enum enumSyncResult
    {
        UNDEFINED(0),
        OK(1),
        PROCESSISRUNNING(2),
        NODATA(3),
        CONNECTIONERROR(1001),
        FAILED(1002),
        INVALIDCREDENTIALS(1003),
        SVRMESSAGE(1004),
        FAILEDPROCESSINGDATA(1005);

        private int value;

        enumSyncResult(int intValue)
        {
            this.value = intValue;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Starts as UNDEFINED (0) until a caller sets it; FinishUpdate acts only when it is OK.
     */
    public enumSyncResult Result = enumSyncResult.UNDEFINED;
    public String ServerMessage = "";
    public String Data = "";

}
