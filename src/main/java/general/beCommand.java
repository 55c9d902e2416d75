package general;

/**
 * A remote command, as received by push (Source 2) and handed to CommandProcessor. The fields
 * mirror the Commands table.
 */
public class beCommand {
	/** Server id of the command, used to skip one already received. Empty when it has none. */
	public String CommandGUID = "";
	/** Integer code of utilities.enumCommandType. */
	public int CommandTypeID;
	public String AppCommand = "";
	/** The command's argument (a user id, a value, a JSON text or an SQL script, by type). */
	public String Command = "";
	public int Source;
	public boolean Processed = false;
}
