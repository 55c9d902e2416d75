/*
 * Describes a point of interest: a circle of RadiusMts around a coordinate tied to an entity, plus
 * distance, ETA and event fields. It can be turned into an Android Location or copied.
 */
package gps;

import android.location.Location;

import exceptions.ExceptionManager;

public class bePOI implements Cloneable {
	public enum enumPOIEvent {
		NOCHANGED (-1),
		IN(1),
		OUT(2);
		
		public int eventID = 0;
		
		private enumPOIEvent(int eventID){
			this.eventID = eventID;
		}
		
		public int getEventID()	{ return eventID; }
	}
	
	public int 			Entity;			/* Entity clasification						*/
	public int 			EntityID;		/* Entity that POI is associated			*/
	public int 			ID;
	public int 			Heading;		/* Protocol Bearing							*/
	public double 		Latitude;
	public double 		Longitude;
	public double 		RadiusMts;
	public double 		Distance;		/* Distance to current position				*/
	public double 		RealDistance;	/* Distance to current position using hist. */
	public long			ETAMaxSpeed;	/* Distance to current position should run in millis */
	public enumPOIEvent Event;	
	
	/**
	 * -1 marks Heading, Distance, RealDistance and ETAMaxSpeed as not yet known; Event starts as
	 * NOCHANGED.
	 */
	public bePOI(){
		Heading		    = -1;
		Latitude 		= 0.0;
		Longitude 		= 0.0;
		RadiusMts 		= 0.0;
		Distance		= -1;
		RealDistance	= -1;
		ETAMaxSpeed		= -1;
		Event 			= enumPOIEvent.NOCHANGED;
	}
	
	public bePOI(int Entity, int EntityID, int Heading, double Latitude, double Longitude, double RadiusMts){
		// Runs the default constructor first so the -1 markers and NOCHANGED are set.
		this();
		this.Entity 	= Entity;
		this.EntityID	= EntityID;
		this.Heading 	= Heading;
		this.Latitude 	= Latitude;
		this.Longitude 	= Longitude;
		this.RadiusMts 	= RadiusMts; 
	}
	
	public Location GetLocation(){
		// Only latitude and longitude are set, with an empty provider name.
		Location loc = new Location("");
		loc.setLatitude(Latitude);
		loc.setLongitude(Longitude);
		return loc;
	}
	
	/**
	 * Uses Object.clone(), a field-by-field copy allowed because the class implements Cloneable;
	 * if cloning fails the error is published and null is returned.
	 */
	public bePOI Copy(){
		bePOI POI = null; 
		try {
			POI = (bePOI) this.clone();			
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "Copy", false);
		}
		
		return POI;
	}
}
