package nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;

/**
 * An NDEF message as a list of records, in tag order.
 */
public class Message extends ArrayList<Record> {

	private static final long serialVersionUID = 1L;

	public Message() {
		super();
	}

	/**
	 * Builds the NdefMessage from the records. NdefMessage needs at least one record.
	 */
	public NdefMessage getNdefMessage() {
		NdefRecord[] records = new NdefRecord[size()];
		for (int i = 0; i < size(); i++) {
			records[i] = get(i).getNdefRecord();
		}
		return new NdefMessage(records);
	}
}
