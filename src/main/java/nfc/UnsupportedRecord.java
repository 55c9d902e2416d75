package nfc;

import android.nfc.NdefRecord;

/**
 * A record that Record.parse does not know; it keeps the raw NdefRecord unchanged.
 */
public class UnsupportedRecord extends Record {

	private NdefRecord record;

	public UnsupportedRecord(NdefRecord record) {
		this.record = record;
	}

	public static UnsupportedRecord parse(NdefRecord record) {
		return new UnsupportedRecord(record);
	}

	@Override
	public NdefRecord getNdefRecord() {
		return record;
	}
}
