package nfc;

/**
 * The message written to tags: a Message built from this project's records.
 */
public class NfcMessage extends Message {

	private static final long serialVersionUID = 1L;
}
