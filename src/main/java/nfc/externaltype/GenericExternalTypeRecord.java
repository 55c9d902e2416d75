package nfc.externaltype;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;

import nfc.Record;

/**
 * An NFC Forum external type record (TNF 4): the type name is "domain:type" and the payload is
 * the data as given.
 */
public class GenericExternalTypeRecord extends Record {

	private String domain;
	private String type;
	private byte[] data;

	public GenericExternalTypeRecord(String domain, String type) {
		this.domain = domain;
		this.type = type;
	}

	/**
	 * Reads domain and type from the "domain:type" type name; the domain ends at the first colon.
	 */
	public static GenericExternalTypeRecord parse(NdefRecord ndefRecord) throws FormatException {
		if (ndefRecord.getTnf() != NdefRecord.TNF_EXTERNAL_TYPE) {
			throw new FormatException("Not an external type record, TNF " + ndefRecord.getTnf());
		}

		String name = new String(ndefRecord.getType(), Charset.forName("UTF-8"));
		int colon = name.indexOf(':');
		if (colon < 0) {
			throw new FormatException("External type without domain: " + name);
		}

		GenericExternalTypeRecord record = new GenericExternalTypeRecord(
				name.substring(0, colon), name.substring(colon + 1));
		record.setData(ndefRecord.getPayload());
		return record;
	}

	public String getDomain() {
		return domain;
	}

	public String getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * createExternal lowercases domain and type, as external type names are case-insensitive.
	 */
	@Override
	public NdefRecord getNdefRecord() {
		return NdefRecord.createExternal(domain, type, data);
	}
}
