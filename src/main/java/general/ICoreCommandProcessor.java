/*
 * Module contract: process a beCommand, returning a boolean, plus a before-logout step.
 */
package general;

public interface ICoreCommandProcessor extends ICoreModule {
	boolean ProcessCommand(beCommand cmd);
	void BeforeLogoutCommand();
}
