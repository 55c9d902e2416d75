/*
 * Bundles a payload object with its format tag, a user ID and a device ID. It also defines enums
 * for the payload format, the run status and acknowledgement codes.
 */
package synchronization;

public class beSyncInfo
{

    public enum enumSyncType
    {
        XmlString(1),
        JSON(2),
        SoapObject(3)
        ;

        private int value;

        enumSyncType(int intValue)
        {
            this.value = intValue;
        }

        public int getValue() {
            return value;
        }
    }

    public enum enumSyncStatus{
        STOPED,
        STARTED,
        EXECUTING
    }

    /**
     * The declaration order does not follow the values: ACK is 2, NAK_RETRY is 1 and NAK_ERROR is
     * 9, so ordinal() and getValue() differ.
     */
    public enum enumACK{
        ACK(2),
        NAK_RETRY(1),
        NAK_ERROR(9)
        ;

        private int value;

        enumACK(int intValue)
        {
            this.value = intValue;
        }

        public int getValue() {
            return value;
        }

    }

    public enumSyncType SyncType;

    public Object Obj;

    /**
     * -1 is the default until a caller sets an ID.
     */
    public int UserID = -1;

    public String DeviceID = "";
}
