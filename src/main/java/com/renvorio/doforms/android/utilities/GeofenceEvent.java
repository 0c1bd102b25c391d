/*
 * Holds one geofence event as plain fields with accessors and writes it as a geofenceEvent XML
 * fragment in toString. EVENT_TYPE_ENTER and EVENT_TYPE_EXIT give the two type values, but
 * setEventType does not check its argument.
 */
package com.renvorio.doforms.android.utilities;

public class GeofenceEvent {

	private int id;
	private String geofenceEventKey;
	private String geofenceKey;
	private String mobileUnitKey;
	private String recordKey;
	private String eventDate;
	/**
	 * Written out under the element name offset; its unit is not defined by this class.
	 */
	private int timezoneOffset;
	private String name;
	private String address;
	private double latitude;
	private double longitude;
	private double altitude;
	private double accuracy;
	private int radius;	
	 
	/**
	 * Holds EVENT_TYPE_ENTER or EVENT_TYPE_EXIT by convention; any string is stored unchanged.
	 */
	private String eventType;
	
	public static final String EVENT_TYPE_ENTER = "enter";
	public static final String EVENT_TYPE_EXIT = "exit";
	

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGeofenceEventKey() {
		return geofenceEventKey;
	}

	public void setGeofenceEventKey(String geofenceEventKey) {
		this.geofenceEventKey = geofenceEventKey;
	}

	public String getGeofenceKey() {
		return geofenceKey;
	}

	public void setGeofenceKey(String geofenceKey) {
		this.geofenceKey = geofenceKey;
	}

	public String getMobileUnitKey() {
		return mobileUnitKey;
	}

	public void setMobileUnitKey(String mobileUnitKey) {
		this.mobileUnitKey = mobileUnitKey;
	}

	public String getRecordKey() {
		return recordKey;
	}

	public void setRecordKey(String recordKey) {
		this.recordKey = recordKey;
	}

	public String getEventDate() {
		return eventDate;
	}

	public void setEventDate(String eventDate) {
		this.eventDate = eventDate;
	}

	public int getTimezoneOffset() {
		return timezoneOffset;
	}

	public void setTimezoneOffset(int timezoneOffset) {
		this.timezoneOffset = timezoneOffset;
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

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	/**
	 * Writes the fields in a fixed element order and leaves out id, geofenceEventKey and
	 * recordKey. StringBuilder renders a null string as the text "null". Doubles use Java's
	 * default form, so 12.5 prints as 12.5 but 0.0001 prints as 1.0E-4.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		try {
			builder.append("<geofenceEvent>");
				builder.append("<geofenceKey>").append(getGeofenceKey()).append("</geofenceKey>");
	
				builder.append("<mobileUnitKey>").append(getMobileUnitKey()).append("</mobileUnitKey>");
				
				builder.append("<name>").append(getName()).append("</name>");
				builder.append("<address>").append(getAddress()).append("</address>");
				builder.append("<latitude>").append(getLatitude()).append("</latitude>");
				builder.append("<longitude>").append(getLongitude()).append("</longitude>");
				builder.append("<altitude>").append(getAltitude()).append("</altitude>");
				builder.append("<accuracy>").append(getAccuracy()).append("</accuracy>");
				builder.append("<radius>").append(getRadius()).append("</radius>");
				
				builder.append("<offset>").append(getTimezoneOffset()).append("</offset>");		
				builder.append("<eventDate>").append(getEventDate()).append("</eventDate>");
				
				builder.append("<type>").append(getEventType()).append("</type>");
				
			builder.append("</geofenceEvent>");
		} catch(Exception e) {
			e.printStackTrace();
		}			
		
		return builder.toString();
	}
}
