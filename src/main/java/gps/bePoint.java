package gps;

/**
 * A position and where it came from.
 */
public class bePoint {
	public double	Latitude;
	public double	Longitude;
	public String	Provider;
	public float	Accuracy;
}
