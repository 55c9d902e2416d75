/*
 * Module contract with a callback that receives a downloaded record count.
 */
package general;

public interface ICoreSync  extends ICoreModule{
	void AfterDownload(int records);
}
