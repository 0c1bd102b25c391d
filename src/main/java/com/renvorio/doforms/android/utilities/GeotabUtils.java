/*
 * Keeps a Geotab authentication JSON string in private SharedPreferences, and pulls single values
 * out of a Geotab data JSON string by field token. saveGeotabAuth writes the string under
 * GEOTAB_AUTH_KEY and getGeotabAuth reads it back. isAuthenticated and getUserName both build on
 * that read, so nothing is cached in memory between calls. getGeotabValue takes a token such as
 * "GeoTabSpeed()" and walks a fixed path in the JSON: most tokens read one key inside a named
 * section (deviceStatus, device, vin, address, user, zone), while odometer, engineHours and
 * fuelLevel sit at the top level. The isReturn* methods group the same tokens by section and
 * report whether a token list includes any token read from that section.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeotabUtils {

    /**
     * Tokens are matched with String.equals, so a caller must pass the exact text including the
     * trailing "()". Each of these tokens has one branch in getGeotabValue and is counted by
     * exactly one isReturn* method.
     */
    public static final String CONST_GEOTAB_LATITUDE = "GeoTabLatitude()";
    public static final String CONST_GEOTAB_LONGITUDE = "GeoTabLongitude()";
    public static final String CONST_GEOTAB_SPEED = "GeoTabSpeed()";
    public static final String CONST_GEOTAB_CURRENT_STATUS_DURATION = "GeoTabCurrentStatusDuration()";
    public static final String CONST_GEOTAB_IS_DRIVING = "IsDriving()";
    public static final String CONST_GEOTAB_VIN = "GeoTabVIN()";
    public static final String CONST_GEOTAB_LICENSE_PLATE = "GeoTabLicensePlate()";
    public static final String CONST_GEOTAB_LICENSE_TATE = "GeoTabLicenseState()";
    public static final String CONST_GEOTAB_VEHICLE_NAME = "GeoTabVehicleName()";
    public static final String CONST_GEOTAB_VEHICLE_MAKE = "GeoTabVehicleMake()";
    public static final String CONST_GEOTAB_VEHICLE_MODEL = "GeoTabVehicleModel()";
    public static final String CONST_GEOTAB_VEHICLE_YEAR = "GeoTabVehicleYear()";
    public static final String CONST_GEOTAB_CURRENT_ADDRESS = "GeoTabCurrentAddress()";
    public static final String CONST_GEOTAB_DRIVER_NAME = "GeoTabDriverName()";
    public static final String CONST_GEOTAB_DRIVER_EMAIL = "GeoTabDriverEmail()";
    public static final String CONST_GEOTAB_CURRENT_GEOTAB_ZONE = "GeoTabCurrentGeotabZone()";
    public static final String CONST_GEOTAB_ODOMETER = "GeoTabOdometer()";
    public static final String CONST_GEOTAB_ENGINE_HOURS = "GeoTabEngineHours()";
    public static final String CONST_GEOTAB_FUEL_LEVEL = "GeoTabFuelLevel()";

    /**
     * Eagerly built shared instance. The class has no instance fields, so every result comes from
     * SharedPreferences or from the arguments.
     */
    private static GeotabUtils inst = new GeotabUtils();
    public static GeotabUtils getInstance(){
        return inst;
    }

    private static final String logTag = GeotabUtils.class.getSimpleName();

    /**
     * saveGeotabAuth and getGeotabAuth must use the same file name and key; changing either leaves
     * previously stored values unreadable.
     */
    public static final String GEOTAB_PREFS_NAME = "geotab pref name";
    public static final String GEOTAB_AUTH_KEY = "geotab_auth";

    /**
     * Overwrites any earlier value. commit() writes synchronously before returning, so a
     * getGeotabAuth call right after sees the new string. Any exception is printed and swallowed,
     * so the caller gets no sign of failure.
     */
    public void saveGeotabAuth(Context context, String authJSONStr){
        Log.i(logTag, "saveGeotabAuth: Start");
        try {

            SharedPreferences prefs =  context.getSharedPreferences(GEOTAB_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(GEOTAB_AUTH_KEY, authJSONStr);
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(logTag, "saveGeotabAuth: END");
    }

    /**
     * Returns the stored string, or "" when nothing was saved or the read throws. That is why
     * isAuthenticated and getUserName test for emptiness rather than null.
     */
    public String getGeotabAuth(Context context){
        Log.i(logTag, "getGeotabAuth: Start");
        String authStr = "";
        try {

            SharedPreferences prefs =  context.getSharedPreferences(GEOTAB_PREFS_NAME, Context.MODE_PRIVATE);
            authStr = prefs.getString(GEOTAB_AUTH_KEY, "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(logTag, "getGeotabAuth: END");
        return authStr;
    }

    /**
     * Only checks that some non-empty string is stored. The content is not parsed, so a string
     * that is not valid JSON still gives true.
     */
    public boolean isAuthenticated(Context context){
        String authStr = getGeotabAuth(context);
        return !StringUtils.isNullOrEmpty(authStr);
    }

    /**
     * Parses the stored auth JSON and reads credentials.userName, e.g.
     * {"credentials":{"userName":"ann"}} gives "ann". An empty store skips parsing. Bad JSON, or a
     * missing credentials object or userName key, makes org.json throw; that is caught, and "" is
     * returned.
     */
    public String getUserName(Context context){
        String userName = "";
        try {
            String authStr = getGeotabAuth(context);
            if(!StringUtils.isNullOrEmpty(authStr)){
                JSONObject authJSONObj = new JSONObject(authStr);
                userName = authJSONObj.getJSONObject("credentials").getString("userName");
            }
        } catch ( Exception e) {
            e.printStackTrace();
        }
        Log.i(logTag, "getUserName: " + userName);
        return userName;
    }

    /**
     * Delegates to CustomLayoutUtils; the Geotab preference file is not consulted here.
     */
    public boolean isGeotabEnable(Context context){
        return CustomLayoutUtils.getInstance().isGeotabAddInsEnable(context);
    }

    /**
     * Returns whatever org.json holds for the key (for example a String, Number, Boolean or
     * JSONObject.NULL). It returns null when the input is null or empty, the token is unknown, the
     * section or key is absent, or parsing throws. Each call parses geotabValues again, so reading
     * n fields from one string costs n parses.
     */
    public Object getGeotabValue(String geotabValues, String field){
        Log.i(logTag, "getGeotabAuth: getGeotabValue");
        Object value = null;
        try {
            // Tested before parsing, so an empty input returns null without building a JSONObject.
            if(!StringUtils.isNullOrEmpty(geotabValues)){
                JSONObject geotabJSONObj = new JSONObject(geotabValues);
                JSONObject tmpJSONObj;
                if(field.equals(CONST_GEOTAB_LATITUDE)){
                    // The five tokens from latitude through IsDriving() each read one key of
                    // deviceStatus. The has() checks keep a missing section or key at null. A
                    // deviceStatus that exists but is not an object makes getJSONObject throw a
                    // JSONException, which the catch below turns into a null result.
                    if(geotabJSONObj.has("deviceStatus")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("deviceStatus");
                        if(tmpJSONObj != null && tmpJSONObj.has("latitude")){
                            value = tmpJSONObj.get("latitude");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_LONGITUDE)){
                    if(geotabJSONObj.has("deviceStatus")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("deviceStatus");
                        if(tmpJSONObj != null && tmpJSONObj.has("longitude")){
                            value = tmpJSONObj.get("longitude");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_SPEED)){
                    if(geotabJSONObj.has("deviceStatus")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("deviceStatus");
                        if(tmpJSONObj != null && tmpJSONObj.has("speed")){
                            value = tmpJSONObj.get("speed");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_CURRENT_STATUS_DURATION)){
                    if(geotabJSONObj.has("deviceStatus")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("deviceStatus");
                        if(tmpJSONObj != null && tmpJSONObj.has("currentStateDuration")){
                            value = tmpJSONObj.get("currentStateDuration");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_IS_DRIVING)){
                    if(geotabJSONObj.has("deviceStatus")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("deviceStatus");
                        if(tmpJSONObj != null && tmpJSONObj.has("isDriving")){
                            value = tmpJSONObj.get("isDriving");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_VIN)){
                    // VIN, license plate, license state and vehicle name all come from the device
                    // section.
                    if(geotabJSONObj.has("device")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("device");
                        if(tmpJSONObj != null && tmpJSONObj.has("vehicleIdentificationNumber")){
                            value = tmpJSONObj.get("vehicleIdentificationNumber");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_LICENSE_PLATE)){
                    if(geotabJSONObj.has("device")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("device");
                        if(tmpJSONObj != null && tmpJSONObj.has("licensePlate")){
                            value = tmpJSONObj.get("licensePlate");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_LICENSE_TATE)){
                    if(geotabJSONObj.has("device")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("device");
                        if(tmpJSONObj != null && tmpJSONObj.has("licenseState")){
                            value = tmpJSONObj.get("licenseState");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_VEHICLE_NAME)){
                    if(geotabJSONObj.has("device")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("device");
                        if(tmpJSONObj != null && tmpJSONObj.has("name")){
                            value = tmpJSONObj.get("name");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_VEHICLE_MAKE)){
                    // Make, model and year come from the separate vin section, while GeoTabVIN()
                    // reads device.vehicleIdentificationNumber.
                    if(geotabJSONObj.has("vin")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("vin");
                        if(tmpJSONObj != null && tmpJSONObj.has("make")){
                            value = tmpJSONObj.get("make");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_VEHICLE_MODEL)){
                    if(geotabJSONObj.has("vin")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("vin");
                        if(tmpJSONObj != null && tmpJSONObj.has("model")){
                            value = tmpJSONObj.get("model");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_VEHICLE_YEAR)){
                    if(geotabJSONObj.has("vin")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("vin");
                        if(tmpJSONObj != null && tmpJSONObj.has("year")){
                            value = tmpJSONObj.get("year");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_CURRENT_ADDRESS)){
                    // Only formattedAddress is taken from the address section.
                    if(geotabJSONObj.has("address")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("address");
                        if(tmpJSONObj != null && tmpJSONObj.has("formattedAddress")){
                            value = tmpJSONObj.get("formattedAddress");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_ODOMETER)){
                    // Odometer, engine hours and fuel level are top-level keys and are read
                    // without a section object.
                    if(geotabJSONObj.has("odometer")) {
                        value = geotabJSONObj.get("odometer");
                    }
                }else if(field.equals(CONST_GEOTAB_ENGINE_HOURS)){
                    if(geotabJSONObj.has("engineHours")) {
                        value = geotabJSONObj.get("engineHours");
                    }
                } else if(field.equals(CONST_GEOTAB_FUEL_LEVEL)){
                    if(geotabJSONObj.has("fuelLevel")) {
                        value = geotabJSONObj.get("fuelLevel");
                    }
                }else if(field.equals(CONST_GEOTAB_DRIVER_NAME)){
                    // Joins user.firstName and user.lastName. {"firstName":"Ann","lastName":"Lee"}
                    // gives "Ann Lee". With only lastName the result is "Lee", because separator
                    // stays "". With only firstName, that raw value is returned unchanged.
                    if(geotabJSONObj.has("user")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("user");
                        String separator = "";
                        if(tmpJSONObj != null && tmpJSONObj.has("firstName")){
                            value = tmpJSONObj.get("firstName");
                            separator = " ";
                        }
                        if(tmpJSONObj != null && tmpJSONObj.has("lastName")){
                            // value is null here only when firstName was absent, so the ternary
                            // keeps the text "null" out of the result. String concatenation turns
                            // a non-string value into its toString text.
                            value = (value == null ? "" : value) + separator + tmpJSONObj.get("lastName");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_DRIVER_EMAIL)){
                    // Reads user.name, from the same user section as the driver name.
                    if(geotabJSONObj.has("user")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("user");
                        if(tmpJSONObj != null && tmpJSONObj.has("name")){
                            value = tmpJSONObj.get("name");
                        }
                    }
                }else if(field.equals(CONST_GEOTAB_CURRENT_GEOTAB_ZONE)){
                    // Returns zone.name; the rest of the zone object is ignored.
                    if(geotabJSONObj.has("zone")){
                        tmpJSONObj = geotabJSONObj.getJSONObject("zone");
                        if(tmpJSONObj != null && tmpJSONObj.has("name")){
                            value = tmpJSONObj.get("name");
                        }
                    }
                }
            }
        } catch ( JSONException e) {
            e.printStackTrace();
        }
        Log.i(logTag, "getGeotabValue: field: " + field + " value: " + value);
        return value;
    }

    /**
     * True when the list holds either user-section token, driver name or driver email. A null list
     * gives false instead of throwing. The same null rule holds for every isReturn* method below.
     */
    public boolean isReturnUser(List<String> fieldList){
        boolean isReturnUser = false;
        if(fieldList != null){
            isReturnUser |= fieldList.contains(CONST_GEOTAB_DRIVER_NAME);
            isReturnUser |= fieldList.contains(CONST_GEOTAB_DRIVER_EMAIL);
        }
        return isReturnUser;
    }

    /**
     * Covers the four tokens read from the device section: VIN, license plate, license state and
     * vehicle name.
     */
    public boolean isReturnDevice(List<String> fieldList){
        boolean isReturnDevice = false;
        if(fieldList != null){
            isReturnDevice |= fieldList.contains(CONST_GEOTAB_VIN);
            isReturnDevice |= fieldList.contains(CONST_GEOTAB_LICENSE_PLATE);
            isReturnDevice |= fieldList.contains(CONST_GEOTAB_LICENSE_TATE);
            isReturnDevice |= fieldList.contains(CONST_GEOTAB_VEHICLE_NAME);
        }
        return isReturnDevice;
    }

    /**
     * Covers the five deviceStatus tokens: latitude, longitude, speed, current status duration and
     * IsDriving().
     */
    public boolean isReturnDeviceStatus(List<String> fieldList){
        boolean isReturnDeviceStatus = false;
        if(fieldList != null){
            isReturnDeviceStatus |= fieldList.contains(CONST_GEOTAB_LATITUDE);
            isReturnDeviceStatus |= fieldList.contains(CONST_GEOTAB_LONGITUDE);
            isReturnDeviceStatus |= fieldList.contains(CONST_GEOTAB_SPEED);
            isReturnDeviceStatus |= fieldList.contains(CONST_GEOTAB_CURRENT_STATUS_DURATION);
            isReturnDeviceStatus |= fieldList.contains(CONST_GEOTAB_IS_DRIVING);
        }
        return isReturnDeviceStatus;
    }

    /**
     * Covers the vin-section tokens make, model and year. GeoTabVIN() is counted by isReturnDevice
     * instead, matching where getGeotabValue reads it.
     */
    public boolean isReturnVin(List<String> fieldList){
        boolean isReturnVin = false;
        if(fieldList != null){
            isReturnVin |= fieldList.contains(CONST_GEOTAB_VEHICLE_MAKE);
            isReturnVin |= fieldList.contains(CONST_GEOTAB_VEHICLE_MODEL);
            isReturnVin |= fieldList.contains(CONST_GEOTAB_VEHICLE_YEAR);
        }
        return isReturnVin;
    }

    /**
     * Single-token check; |= on a false start gives exactly the contains result.
     */
    public boolean isReturnZone(List<String> fieldList){
        boolean isReturnZone = false;
        if(fieldList != null){
            isReturnZone |= fieldList.contains(CONST_GEOTAB_CURRENT_GEOTAB_ZONE);
        }
        return isReturnZone;
    }

    /**
     * Odometer is a top-level key, so this check stands alone rather than being grouped with a
     * section.
     */
    public boolean isReturnOdometer(List<String> fieldList) {
        boolean isReturnOdmometer = false;
        if(fieldList != null){
            isReturnOdmometer |= fieldList.contains(CONST_GEOTAB_ODOMETER);
        }
        return isReturnOdmometer;
    }

    /**
     * Engine hours, like odometer, is a top-level key and is checked alone.
     */
    public boolean isReturnEngineHours(List<String> fieldList) {
        boolean isReturnEngineHours = false;
        if(fieldList != null){
            isReturnEngineHours |= fieldList.contains(CONST_GEOTAB_ENGINE_HOURS);
        }
        return isReturnEngineHours;
    }

    /**
     * Fuel level is the last top-level key and has its own check.
     */
    public boolean isReturnFuelLevel(List<String> fieldList) {
        boolean isReturnFuleLevel = false;
        if(fieldList != null){
            isReturnFuleLevel |= fieldList.contains(CONST_GEOTAB_FUEL_LEVEL);
        }
        return isReturnFuleLevel;
    }

    /**
     * True only for the address token, whose value getGeotabValue reads from
     * address.formattedAddress.
     */
    public boolean isReturnAddress(List<String> fieldList){
        boolean isReturnAddress = false;
        if(fieldList != null){
            isReturnAddress |= fieldList.contains(CONST_GEOTAB_CURRENT_ADDRESS);
        }
        return isReturnAddress;
    }


}
