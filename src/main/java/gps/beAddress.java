/*
 * Holds one position with its postal address and GPS metadata; the no-argument constructor makes
 * every string empty so concatenation and trim work without null checks.
 */
package gps;

public class beAddress {
	public String 	Address1;
	public String 	Address2;
	public String 	City;
	public String 	State;
	public String 	PostalCode;
	public String 	CountryCode;
	public double 	Latitude;
	public double 	Longitude;
	public String	Provider; 
	public float	Accuracy;
	public long		GpsTime;
	public double	Altitude;
	public double	Distance;
	public boolean	ReverseGeocoding; 
	
	public beAddress(){
		Address1 		= "";
		Address2 		= "";
		City 	 		= "";
		State 	 		= "";
		PostalCode 		= "";
		CountryCode		= "";
		Latitude		= 0;
		Longitude		= 0;
		Accuracy		= 0;
		Provider		= "";
		GpsTime			= 0;
		Altitude		= 0;
		Distance		= 0; 
		ReverseGeocoding = false; 
	}
	
	/**
	 * GpsTime, Altitude, Distance and ReverseGeocoding are not set here and keep the Java defaults
	 * of zero and false.
	 */
	public beAddress(String Address1, String Address2, String City, String State, String PostalCode, String CountryCode, double Latitude, double Longitude, float Accuraccy, String Provider){
		this.Address1 = Address1;
		this.Address2 = Address2;
		this.City = City;
		this.State = State;
		this.PostalCode = PostalCode;
		this.CountryCode = CountryCode;
		this.Latitude = Latitude;
		this.Longitude = Longitude;
		this.Accuracy = Accuraccy;
		this.Provider = Provider;
	}
	
	/**
	 * Adds each later part with a comma only when text precedes it and the part is not blank, e.g.
	 * "12 Main St", "", "Springfield", "", "12345" gives "12 Main St, Springfield, 12345"; a null
	 * field throws inside the try and returns what was built so far.
	 */
	public String GetFullAddress(){
		String Address = "";
		
		try {			
			Address = Address1.trim() + " " + Address2.trim();
			Address = Address.trim();
			Address += (Address.equals("") || City.trim().equals("")? "" : ", ") + City.trim();
			Address += (Address.equals("") || State.trim().equals("")? "" : ", ") + State.trim();
			Address += (Address.equals("") || PostalCode.trim().equals("")? "" : ", ") + PostalCode.trim();
			
			Address = Address.trim().replace(", ,", "");
		} catch (Exception exc) { }
		
		return Address;
	}
}
