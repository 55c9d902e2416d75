/*
 * Serializable holder for a tag object, its hex id and its parsed message.
 */
package nfc;

import android.nfc.Tag;

import java.io.Serializable;

public class NfcTag implements Serializable
{
	private static final long serialVersionUID = 1L;
		
	public Tag TagObj;
	public String UniqueID;
	public Message Msg;
			
	public byte[] GetPayLoad()
	{
		return UniqueID.getBytes();
	}	
}
