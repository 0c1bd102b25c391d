/*
 * Describes one geofence: its key, owning mobile unit key, record key, name, address, centre
 * coordinates, radius and type, plus hold-until-depart and delay settings. toString renders a
 * geofence XML fragment. equals compares the identifying and geometric fields, and getLocation
 * turns the centre into an android Location object.
 */
package com.renvorio.doforms.android.utilities;

import android.location.Location;

public class GeofenceInf {
	private int id;
	private String geofenceKey;
	private String mobileUnitKey;
	private String recordKey;
	private String name;
	private String address;
	private double latitude;
	private double longitude;
	private int radius;	
	private String geofenceType;
	private boolean holdUntilDepart;
	/**
	 * Stored as given; the unit is minutes only by its name, and nothing here checks the range.
	 */
	private int sendDispatchAfterMinutes;
	
	/**
	 * The three values for geofenceType; setGeofenceType stores any string without checking it.
	 */
	public static final String GEOFENCE_MOBILE = "mobile";
	public static final String GEOFENCE_DISPATCHED = "dispatched";
	public static final String GEOFENCE_CUSTOMER = "customer";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGeofenceKey() {
		return geofenceKey;
	}

	public void setGeofenceKey(String geofenceKey) {
		this.geofenceKey = geofenceKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public String getGeofenceType() {
		return geofenceType;
	}

	public void setGeofenceType(String geofenceType) {
		this.geofenceType = geofenceType;
	}
	
	/**
	 * Includes geofenceType and recordKey but leaves out id, holdUntilDepart and
	 * sendDispatchAfterMinutes; a null string appears as the text "null".
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		try {
			builder.append("<geofence>");
				builder.append("<geofenceKey>").append(getGeofenceKey()).append("</geofenceKey>");
	
				builder.append("<mobileUnitKey>").append(getMobileUnitKey()).append("</mobileUnitKey>");
				
				builder.append("<name>").append(getName()).append("</name>");
				builder.append("<address>").append(getAddress()).append("</address>");
				builder.append("<latitude>").append(getLatitude()).append("</latitude>");
				builder.append("<longitude>").append(getLongitude()).append("</longitude>");
				builder.append("<radius>").append(getRadius()).append("</radius>");
				
				builder.append("<geofenceType>").append(getGeofenceType()).append("</geofenceType>");
				
				builder.append("<recordKey>").append(getRecordKey()).append("</recordKey>");
			builder.append("</geofence>");
		} catch(Exception e) {
			e.printStackTrace();
		}			
		
		return builder.toString();
	}

	/**
	 * Two geofences are equal when key, mobile unit key, latitude, longitude and radius all match
	 * exactly, ignoring name, address, type, record key and id; otherwise Object identity decides.
	 * For example, the same key, unit and centre with radius 100 and 150 are not equal.
	 */
	public boolean equals(Object o) {
		if(o instanceof GeofenceInf) {
			GeofenceInf gi = (GeofenceInf) o;
			
			if (gi.getGeofenceKey().equals(geofenceKey) && gi.getMobileUnitKey().equals(mobileUnitKey)
					&& gi.getLatitude() == latitude && gi.getLongitude()== longitude && gi.getRadius() == radius) {
				return true;
			}
		}
		
		return super.equals(o);
	}

	public String getRecordKey() {
		return recordKey;
	}

	public void setRecordKey(String recordKey) {
		this.recordKey = recordKey;
	}

	/**
	 * The geofence name becomes the Location provider string. Only latitude and longitude are set,
	 * so altitude, accuracy and time keep their Location defaults.
	 */
	public android.location.Location getLocation() {
		android.location.Location location = new android.location.Location(getName());
		location.setLatitude(getLatitude());
		location.setLongitude(getLongitude());
		
		return location;
	}

	public boolean isHoldUntilDepart() {
		return holdUntilDepart;
	}

	public void setHoldUntilDepart(boolean holdUntilDepart) {
		this.holdUntilDepart = holdUntilDepart;
	}

	public int getSendDispatchAfterMinutes() {
		return sendDispatchAfterMinutes;
	}

	public void setSendDispatchAfterMinutes(int sendDispatchAfterMinutes) {
		this.sendDispatchAfterMinutes = sendDispatchAfterMinutes;
	}

	public String getMobileUnitKey() {
		return mobileUnitKey;
	}

	public void setMobileUnitKey(String mobileUnitKey) {
		this.mobileUnitKey = mobileUnitKey;
	}
}
