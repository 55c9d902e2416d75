package general;

/**
 * Marker for the modules Registry.GetModule loads by class name (app info, database, command
 * processor, after-download and serial port modules). It has no members; callers cast a module to
 * its own interface. Implementers need a public no-argument constructor.
 */
public interface ICoreModule {
}
