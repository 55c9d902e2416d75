package utilities;

/**
 * Types of the remote commands run by CommandProcessor.
 * The integer codes are the server's ("cmd" in the push message, CommandTypeID in the Commands
 * table). Nothing in the application states them, so they are numbered 0 to 11 in the order
 * CommandProcessor handles them, with -1 for an unknown code; they must match the server's.
 */
public enum enumCommandType {
    UNDEFINED(-1),
    APP_COMMAND(0),
    DB_SCRIPT(1),
    PUSH_NOTIFICATION(2),
    LOGOUT(3),
    UPDATE_APP(4),
    SHOW_TOAST(5),
    DELETE_DATABASE(6),
    SERVER_IP(7),
    SERVER_PORT(8),
    TRACKING_ON(9),
    ACCELEROMETER(10),
    TEST(11);

    private int value;

    enumCommandType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return The command type with this code, UNDEFINED if none has it
     */
    public static enumCommandType fromInteger(int value) {
        for (enumCommandType type : enumCommandType.values()) {
            if (type.value == value)
                return type;
        }
        return UNDEFINED;
    }
}
