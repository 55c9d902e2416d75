package nfc;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import nfc.externaltype.GenericExternalTypeRecord;

/**
 * One record of a Message.
 */
public abstract class Record {

	/**
	 * Parses the record types known here: external type records (TNF 4). Anything else throws
	 * FormatException, so the caller can keep it as an UnsupportedRecord.
	 */
	public static Record parse(NdefRecord ndefRecord) throws FormatException {
		if (ndefRecord.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE) {
			return GenericExternalTypeRecord.parse(ndefRecord);
		}
		throw new FormatException("Unsupported record, TNF " + ndefRecord.getTnf());
	}

	public abstract NdefRecord getNdefRecord();
}
