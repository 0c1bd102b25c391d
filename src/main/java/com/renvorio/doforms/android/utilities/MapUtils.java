/*
 * Parses a pipe-delimited route descriptor from a form and resolves each route point to a
 * "lat,lng" or address string by evaluating it against the form instance. Those points are then
 * used to query the Google Directions web service, open directions in Maps, or download a static
 * route image. Directions JSON bodies are cached in shared preferences under an MD5 of the request
 * URL, and route images are cached as JPEG files whose paths are kept in a second preferences
 * file. getRouteDistance and getRouteDuration sum the legs of the first route and convert the
 * total into the unit named in the descriptor, typed for the target form element. A location saved
 * through saveCurrentLocationString stands in for any point written as current(), and a separate
 * instance method fetches and caches a Mapbox static image centred on one coordinate.
 */
package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.renvorio.powereqmobile.android.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class MapUtils {

    /**
     * Preferences file holding the last saved location under CURRENT_LOCATION; shared by
     * saveCurrentLocationString, getCurrentLocation and clearCurrentLocationString.
     */
    private static final String MAP_REF = "map_utils_ref";

    /**
     * Preferences file for cached Directions JSON, keyed by the MD5 of the request URL plus
     * "_RouteSummary".
     */
    private static final String ROUTE_SUMMARY_PREFS_NAME = "routeSummaryRef";
    /**
     * Preferences file mapping a full static-map URL to the path of its cached JPEG.
     */
    private static final String ROUTE_IMAGE_PREFS_NAME = "routeImageRef";
    private static final String CURRENT_LOCATION = "current_location";

    private static final String logTag = MapUtils.class.getSimpleName();

    /**
     * The one dialog shown by showCustomToast; kept static so a second message is not stacked over
     * the first while it is still on screen.
     */
    private static AlertDialog alertDialog;

    /**
     * Returns the eagerly created shared instance; loadMapImage is the only instance method, every
     * other method is static.
     */
    public static MapUtils getInstance() {
        return instance;
    }

    private static MapUtils instance = new MapUtils();


    // Route data is "type|point,point,...|distanceUnit,distancePath|timeUnit,timePath|mapPath"
    public static String getRouteType(String iRouteData) {
        Log.i("TreeElement", "getRouteType: " + iRouteData);
        String rlt = "";
        if (iRouteData != null && !iRouteData.equals("")) {
            // Returns the first pipe-separated field, e.g. "driving" from
            // "driving|/data/a,/data/b|km,/data/dist"; an input with no pipe is returned whole,
            // and null or empty input gives an empty string.
            String[] arr = iRouteData.split("\\|");
            if (arr != null && arr.length > 0) {
                rlt = arr[0];
            }
        }
        Log.i("TreeElement", "getRouteType: " + rlt);
        return rlt;
    }

    /**
     * Returns the comma-separated entries of the second field, or null when the input is null or
     * empty, has fewer than two fields, or the second field is blank. Example:
     * "driving|/data/a,current()" yields {"/data/a", "current()"}; entries are not trimmed.
     */
    public static String[] getRoutePoints(String iRouteData) {
        Log.i(logTag, "getRoutePoints: " + iRouteData);
        if (iRouteData != null && !iRouteData.equals("")) {
            String[] arr = iRouteData.split("\\|");
            if (arr != null && arr.length > 1 &&
                    arr[1] != null && !arr[1].trim().equals("")) {
                String point = arr[1];
                return point.split("\\,");
            }
        }
        return null;
    }

    /**
     * The unit is the first comma part of the third field, e.g. "km" from
     * "driving|/data/a|km,/data/dist". String.split drops trailing empty strings, so "driving|a|"
     * has only two fields and gives an empty unit, which callers treat as no conversion.
     */
    public static String getRouteDistanceUnit(String iRouteData) {
        Log.i(logTag, "getRouteDistanceUnit: " + iRouteData);
        String rlt = "";
        if (iRouteData != null && !iRouteData.equals("")) {
            String[] arr = iRouteData.split("\\|");
            if (arr != null && arr.length > 2 &&
                    arr[2] != null && !arr[2].trim().equals("")) {
                String distance = arr[2];
                String[] distanceArr = distance.split("\\,");
                if (distanceArr != null && distanceArr.length > 0) {
                    rlt = distanceArr[0];
                }
            }
        }
        Log.i(logTag, "getRouteDistanceUnit: " + rlt);
        return rlt;
    }

    /**
     * Second comma part of the third field, the form path whose element decides the returned
     * distance type; empty when the field holds only a unit.
     */
    public static String getRouteDistancePath(String iRouteData) {
        Log.i(logTag, "getRouteDistancePath: " + iRouteData);
        String rlt = "";
        if (iRouteData != null && !iRouteData.equals("")) {
            String[] arr = iRouteData.split("\\|");
            if (arr != null && arr.length > 2 &&
                    arr[2] != null && !arr[2].trim().equals("")) {
                String distance = arr[2];
                String[] distanceArr = distance.split("\\,");
                if (distanceArr != null && distanceArr.length > 1) {
                    rlt = distanceArr[1];
                }
            }
        }
        Log.i(logTag, "getRouteDistancePath: " + rlt);
        return rlt;
    }

    /**
     * Read like the distance unit but from the fourth field; its first comma part is the
     * travel-time unit such as "minutes" or "hh:mm".
     */
    public static String getRouteTravelTimeUnit(String iRouteData) {
        Log.i(logTag, "getRouteTravelTimeUnit: " + iRouteData);
        String rlt = "";
        if (iRouteData != null && !iRouteData.equals("")) {
            String[] arr = iRouteData.split("\\|");
            if (arr != null && arr.length > 3 &&
                    arr[3] != null && !arr[3].trim().equals("")) {
                String distance = arr[3];
                String[] distanceArr = distance.split("\\,");
                if (distanceArr != null && distanceArr.length > 0) {
                    rlt = distanceArr[0];
                }
            }
        }
        Log.i(logTag, "getRouteTravelTimeUnit: " + rlt);
        return rlt;
    }

    /**
     * Second comma part of the fourth field, the form path whose element decides the returned
     * duration type.
     */
    public static String getRouteTravelTimePath(String iRouteData) {
        Log.i(logTag, "getRouteTravelTimePath: " + iRouteData);
        String rlt = "";
        if (iRouteData != null && !iRouteData.equals("")) {
            String[] arr = iRouteData.split("\\|");
            if (arr != null && arr.length > 3 &&
                    arr[3] != null && !arr[3].trim().equals("")) {
                String distance = arr[3];
                String[] distanceArr = distance.split("\\,");
                if (distanceArr != null && distanceArr.length > 1) {
                    rlt = distanceArr[1];
                }
            }
        }
        Log.i(logTag, "getRouteTravelTimePath: " + rlt);
        return rlt;
    }

    /**
     * Fifth field taken whole, without splitting on commas; empty when the descriptor has fewer
     * than five fields or that field is blank.
     */
    public static String getRouteMapPath(String iRouteData) {
        Log.i(logTag, "getRouteMapPath: " + iRouteData);
        String rlt = "";
        if (iRouteData != null && !iRouteData.equals("")) {
            String[] arr = iRouteData.split("\\|");
            if (arr != null && arr.length > 4 &&
                    arr[4] != null && !arr[4].trim().equals("")) {
                rlt = arr[4];
            }
        }
        Log.i(logTag, "getRouteMapPath: " + rlt);
        return rlt;
    }


    /**
     * Returns the Directions JSON for the route's resolved points, or an empty string for null or
     * empty descriptors, descriptors without points, non-OK responses and any exception. The cache
     * is checked first, so once a route has succeeded no network call is made again for the same
     * request URL.
     */
    public static String getRouteSummary(Context iContext, FormInstance model, EvaluationContext ec, String iRouteData) {
        String rlt = "";
        try {
            if (iRouteData != null) {
                if (iRouteData.equals("")) {
                    return rlt;
                }
                String[] arr = getRoutePoints(iRouteData);

                if (arr == null || arr.length <= 0) {
                    return rlt;
                }

                int len = arr.length;
                List<String> pointList = new ArrayList<String>();
                for (int i = 0; i < len; i++) {
                    // Each point is resolved and then URL-encoded; points that resolve to nothing
                    // are dropped, so an unresolved middle point simply shortens the waypoint
                    // list.
                    String pointAddr = getAddressFromPath(iContext, arr[i], model, ec);
                    pointAddr = URLEncoder.encode(pointAddr);
                    if (!StringUtils.isNullOrEmpty(pointAddr)) {
                        pointList.add(pointAddr);
                    }
                }

                String orgin = "";
                String destination = "";
                String waypoints = "";


                int listSize = pointList.size();

                // With one usable point, origin and destination are the same. Otherwise the first
                // is the origin, the last the destination and the rest are joined with "|" as
                // waypoints: points A, B, C, D give origin A, destination D, waypoints "B|C". With
                // no usable points all three stay empty.
                if (listSize == 1) {
                    orgin = pointList.get(0);
                    destination = pointList.get(0);
                } else {
                    String splitStr = "";
                    for (int i = 0; i < listSize; i++) {
                        if (i == 0) {
                            orgin = pointList.get(i);

                        } else if (i == (listSize - 1)) {
                            destination = pointList.get(i);
                        } else {
                            waypoints += splitStr + pointList.get(i);
                            splitStr = "|";
                        }
                    }
                }

                String jsonURL = "https://maps.googleapis.com/maps/api/directions/json?";
                // The route type field is passed through unchanged as the travel mode.
                String param = "mode=" + getRouteType(iRouteData);
                param += "&origin=" + orgin;
                param += "&destination=" + destination;
                if (!waypoints.equals("")) {
                    param += "&waypoints=" + waypoints;
                }

                jsonURL += param;
                // The API key is appended last so the log line below can cut the URL at "&key="
                // and keep the key out of the log; the full URL, key included, is what the cache
                // is keyed on.
                jsonURL += "&key=" + URLEncoder.encode(CustomLayoutUtils.getInstance().getGoogleMapKey(iContext));

                Log.d(logTag, "getRouteSummary - url : " + jsonURL.substring(0, jsonURL.indexOf("&key=")));
                // A cache hit skips the request; an empty entry falls through to a fresh request.
                rlt = getCachedRouteSummary(iContext, jsonURL);
                if (rlt == null || rlt.equals("")) {
                    try {
                        HttpConnUtil connUtil = new HttpConnUtil(jsonURL);
                        connUtil.excecute();

                        int responseCode = connUtil.getReponseCode();
                        Log.d(logTag, "getRouteSummary - responseCode : " + responseCode);
                        String responseStr = connUtil.getOuputStr();
                        Log.d(logTag, "getRouteSummary - responseJSON : " + responseStr);
                        boolean isRoute = false;
                        // Only an HTTP 200 with a body whose "status" is "OK" counts as a route;
                        // anything else leaves rlt empty and stores nothing, so the request is
                        // made again on the next call.
                        if (responseCode == 200 && !StringUtils.isNullOrEmpty(responseStr)) {
                            JSONObject obj = new JSONObject(responseStr);
                            String status = obj.getString("status");
                            if ("OK".equalsIgnoreCase(status)) {
                                isRoute = true;
                            }
                        }

                        if (isRoute) {
                            rlt = connUtil.getOuputStr();
                            setCachedRouteSummary(iContext, jsonURL, rlt);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }

    /**
     * Sums "distance.value" over every leg of the first route, converts it to the descriptor's
     * unit and returns a value typed for the element at the distance path. Returns an empty string
     * when checkRoute fails (which also shows the warning dialog), when there are no routes or
     * legs, or on any exception.
     */
    public static Object getRouteDistance(Context iContext, FormInstance model, EvaluationContext ec, String iRouteData) {
        Object rlt = "";
        try {
            if (checkRoute(iContext, model, ec, iRouteData)) {
                String dirJson = MapUtils.getRouteSummary(iContext, model, ec, iRouteData);
                if (dirJson == null || iRouteData.equals("")) {
                    return rlt;
                }
                JSONObject jsonObj = new JSONObject(dirJson);
                JSONArray routes = jsonObj.getJSONArray("routes");
                if (routes == null || routes.length() <= 0) {
                    return rlt;
                }
                // Only the first route is read; any alternatives in the response are ignored.
                JSONObject routesJSON = routes.getJSONObject(0);

                JSONArray legs = routesJSON.getJSONArray("legs");
                if (legs == null || legs.length() <= 0) {
                    return rlt;
                }

                // Leg distances are summed as metres: legs of 1200 and 800 give 2000, which
                // becomes 2.0 for "km", about 1.2427 for "miles" and about 6561.68 for "feet". Any
                // other unit leaves the value in metres.
                double dis = 0;
                for (int i = 0; i < legs.length(); i++) {
                    JSONObject currentLeg = legs.getJSONObject(i);
                    JSONObject legDis = currentLeg.getJSONObject("distance");
                    dis += legDis.getDouble("value");
                }
                String formData = getRouteDistancePath(iRouteData);
                // The element is resolved only to choose the return type; nothing is written to it
                // here.
                TreeElement element = model.resolveReference(XPathReference.getPathExpr(formData).getReference());
                String unit = getRouteDistanceUnit(iRouteData);
                if ("miles".equals(unit)) {
                    dis = dis * 0.000621371192;
                } else if ("km".equals(unit)) {
                    dis = dis * 0.001;
                } else if ("feet".equals(unit)) {
                    dis = dis * 3.2808399;
                } else if ("m".equals(unit)) {
                    // already in meters
                }
                // dataType 2 gives a LongData holding the truncated int (2.9 becomes 2), dataType
                // 3 a BigDecimalData with the full double, and any other type the text from
                // CommonUtils.decimalFormatText(dis, 0, 2).
                if (element.dataType == 2) {
                    Double temp = new Double(dis);
                    rlt = new LongData(temp.intValue());
                } else if (element.dataType == 3) {
                    rlt = new BigDecimalData(BigDecimal.valueOf(dis));
                } else {
                    rlt = CommonUtils.getInstance().decimalFormatText(dis, 0, 2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }

    /**
     * Works like getRouteDistance on the legs' "duration.value", summed as seconds, with the
     * travel-time unit and path deciding the conversion and returned type; the same empty-string
     * results apply.
     */
    public static Object getRouteDuration(Context iContext, FormInstance model, EvaluationContext ec, String iRouteData) {
        Object rlt = "";
        try {
            if (checkRoute(iContext, model, ec, iRouteData)) {
                String dirJson = MapUtils.getRouteSummary(iContext, model, ec, iRouteData);
                if (dirJson == null || iRouteData.equals("")) {
                    return rlt;
                }
                JSONObject jsonObj = new JSONObject(dirJson);
                JSONArray routes = jsonObj.getJSONArray("routes");
                if (routes == null || routes.length() <= 0) {
                    return rlt;
                }
                JSONObject routesJSON = routes.getJSONObject(0);

                JSONArray legs = routesJSON.getJSONArray("legs");
                if (legs == null || legs.length() <= 0) {
                    return rlt;
                }

                double dur = 0;
                for (int i = 0; i < legs.length(); i++) {
                    JSONObject currentLeg = legs.getJSONObject(i);
                    JSONObject legDur = currentLeg.getJSONObject("duration");
                    dur += legDur.getDouble("value");
                }

                String formData = getRouteTravelTimePath(iRouteData);
                TreeElement element = model.resolveReference(XPathReference.getPathExpr(formData).getReference());

                String durUnit = getRouteTravelTimeUnit(iRouteData);
                // "hours" divides by 3600 and "minutes" by 60, so 5400 seconds become 1.5 or 90;
                // the returned type follows the same dataType rule as the distance.
                if ("hours".equals(durUnit)) {
                    dur = dur / 3600;
                    if (element.dataType == 2) {
                        Double temp = new Double(dur);
                        rlt = new LongData(temp.intValue());

                    } else if (element.dataType == 3) {
                        rlt = new BigDecimalData(BigDecimal.valueOf(dur));
                    } else {
                        rlt = CommonUtils.getInstance().decimalFormatText(dur, 0, 2);
                    }
                } else if ("minutes".equals(durUnit)) {
                    dur = dur / 60;
                    if (element.dataType == 2) {
                        Double temp = new Double(dur);
                        rlt = new LongData(temp.intValue());
                    } else if (element.dataType == 3) {
                        rlt = new BigDecimalData(BigDecimal.valueOf(dur));
                    } else {
                        rlt = CommonUtils.getInstance().decimalFormatText(dur, 0, 2);
                    }
                } else if ("hh:mm".equals(durUnit)) {
                    // For "hh:mm" and "hh:mm:ss", numeric targets (dataType 2 or 3) receive the
                    // raw seconds; only other targets get the seconds turned into hours, e.g. 5400
                    // into 1.5, and formatted through DateUtils.
                    if (element.dataType == 2) {
                        Double temp = new Double(dur);
                        rlt = new LongData(temp.intValue());
                    } else if (element.dataType == 3) {
                        rlt = new BigDecimalData(BigDecimal.valueOf(dur));
                    } else {
                        dur = dur / 3600;
                        rlt = DateUtils.formatHourAsHM(new BigDecimal(dur));
                    }
                } else if ("hh:mm:ss".equals(durUnit)) {
                    if (element.dataType == 2) {
                        Double temp = new Double(dur);
                        rlt = new LongData(temp.intValue());
                    } else if (element.dataType == 3) {
                        rlt = new BigDecimalData(BigDecimal.valueOf(dur));
                    } else {
                        dur = dur / 3600;
                        rlt = DateUtils.formatHourAsHMS(new BigDecimal(dur));
                    }
                } else {
                    // Any other unit, including an empty one, returns the seconds unchanged in the
                    // chosen type.
                    if (element.dataType == 2) {
                        Double temp = new Double(dur);
                        rlt = new LongData(temp.intValue());
                    } else if (element.dataType == 3) {
                        rlt = new BigDecimalData(BigDecimal.valueOf(dur));
                    } else {
                        rlt = CommonUtils.getInstance().decimalFormatText(dur, 0, 2);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }

    /**
     * Returns the encoded "overview_polyline.points" string of the first route, fetched through
     * getRouteSummary and so through its cache; every failure, including a missing key in the
     * JSON, yields an empty string with nothing logged.
     */
    public static String getRoutPolylinePoints(Context iContext, FormInstance model, EvaluationContext ec, String iRouteData) {
        String rlt = "";
        try {
            String dirJson = MapUtils.getRouteSummary(iContext, model, ec, iRouteData);
            if (dirJson == null || iRouteData.equals("")) {
                return rlt;
            }

            JSONObject jsonObj = new JSONObject(dirJson);
            JSONArray routes = jsonObj.getJSONArray("routes");
            if (routes == null || routes.length() <= 0) {
                return rlt;
            }
            JSONObject routesJSON = routes.getJSONObject(0);

            JSONObject overviewPolyline = routesJSON.getJSONObject("overview_polyline");
            if (overviewPolyline != null) {
                rlt = overviewPolyline.getString("points");
            }
        } catch (Exception e) {
        }
        return rlt;
    }

    /**
     * Resolves one route point to the string sent to the map services. The literal "current()"
     * uses the saved location, whose parsed form is split on spaces and its first two tokens
     * joined with a comma; when no location is saved, "current()" is evaluated as XPath like any
     * other entry.
     */
    public static String getAddressFromPath(Context iContext, String iDataPath, FormInstance model, EvaluationContext ec) {
        String rlt = "";
        try {
            String currentLocation = MapUtils.getCurrentLocation(iContext);
            if (iDataPath.equals("current()") && currentLocation != null &&
                    !currentLocation.equals("")) {
                String[] currentLocArr = CommonUtils.getInstance().parseLocationString(currentLocation).split(" ");
                if (2 <= currentLocArr.length) {
                    rlt = currentLocArr[0] + "," + currentLocArr[1];
                }
            } else {
                XPathConditional xPathCond = new XPathConditional(iDataPath);
                // The point is evaluated as a constraint with no candidate value; these two fields
                // are set on the caller's EvaluationContext and stay that way after the call.
                ec.isConstraint = true;
                ec.candidateValue = null;
                Object obj = xPathCond.evalRaw(model, ec);
                Log.i(logTag, "getAddressFromPath: " + iDataPath + "=" + obj);

                if (obj != null) {

                    // A Location result becomes "lat,lng"; any other result uses its string form.
                    if (obj instanceof Location) {
                        rlt = ((Location) obj).getLatitude() + "," + ((Location) obj).getLongitude();
                    } else {
                        rlt = obj.toString();
                        // The path is made absolute against the form's current index so the
                        // element's data type can be checked; for dataType 10 the value's first
                        // two space-separated tokens are joined with a comma, e.g. "12.5 -3.25 100
                        // 5" becomes "12.5,-3.25".
                        TreeReference ref = XPathReference.getPathExpr(iDataPath).getReference();
                        TreeReference absDataRef = ref.contextualize(model.getRoot().model.getFormIndex().getReference());
                        TreeElement dataElement = model.getRoot().model.getForm().getInstance().resolveReference(absDataRef);
                        if (dataElement != null) {
                            if (dataElement.dataType == 10) {
                                String[] rltArr = rlt.split(" ");
                                if (rltArr.length > 1) {
                                    rlt = rltArr[0] + "," + rltArr[1];
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a point that is not valid XPath, leaves the result empty; the
            // stack trace is only fetched, so such failures are silent.
            e.getStackTrace();
        }

        return rlt;
    }

    /**
     * Opens directions for the route after checkRoute passes, building origin, destination and
     * waypoints exactly as getRouteSummary does, but for the Maps URL scheme with travelmode.
     */
    public static void openMapOfRoute(Context iContext, FormInstance model, EvaluationContext ec, String iRouteData) {
        try {
            if (checkRoute(iContext, model, ec, iRouteData)) {
                String[] arr = getRoutePoints(iRouteData);

                if (arr == null || arr.length <= 0) {
                    return;
                }

                int len = arr.length;
                List<String> pointList = new ArrayList<String>();
                for (int i = 0; i < len; i++) {
                    String pointAddr = getAddressFromPath(iContext, arr[i], model, ec);
                    pointAddr = URLEncoder.encode(pointAddr);
                    if (!StringUtils.isNullOrEmpty(pointAddr)) {
                        pointList.add(pointAddr);
                    }
                }

                String orgin = "";
                String destination = "";
                String waypoints = "";


                int listSize = pointList.size();

                if (listSize == 1) {
                    orgin = pointList.get(0);
                    destination = pointList.get(0);
                } else {
                    String splitStr = "";
                    for (int i = 0; i < listSize; i++) {
                        if (i == 0) {
                            orgin = pointList.get(i);

                        } else if (i == (listSize - 1)) {
                            destination = pointList.get(i);
                        } else {
                            waypoints += splitStr + pointList.get(i);
                            splitStr = "|";
                        }
                    }
                }
                String uri = "https://www.google.com/maps/dir/?api=1&";
                String param = "travelmode=" + getRouteType(iRouteData);
                param += "&origin=" + orgin;
                param += "&destination=" + destination;
                if (!waypoints.equals("")) {
                    param += "&waypoints=" + waypoints;
                }
                uri += param;

                uri += "&key=" + URLEncoder.encode(CustomLayoutUtils.getInstance().getGoogleMapKey(iContext));

                Log.d(logTag, "openMapOfRoute: " + param);
                Log.d(logTag, "openMapOfRoute: " + uri.substring(0, uri.indexOf("&key=")));

                Uri gmmIntentUri = Uri.parse(uri);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                // When the Google Maps app is installed the intent is pinned to its activity;
                // otherwise the system picks any app that handles the https URL.
                if (CommonUtils.getInstance().isPackageInstalled("com.google.android.apps.maps", iContext)) {
                    mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                }

                // Started from the given Context; any failure to start is caught and only printed.
                iContext.startActivity(mapIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a Directions body under MD5(url) plus "_RouteSummary" with a synchronous commit;
     * getRouteSummary calls it only for OK responses.
     */
    private static void setCachedRouteSummary(Context iContext, String iURL, String iData) {
        SharedPreferences geoPreferences = iContext.getSharedPreferences(ROUTE_SUMMARY_PREFS_NAME, Activity.MODE_PRIVATE);
        String key = CommonUtils.getMd5Hash(iURL) + "_RouteSummary";
        Log.i(logTag, "setCachedRouteSummary: " + key + "=" + iData);
        SharedPreferences.Editor editor = geoPreferences.edit();
        editor.putString(key, iData);
        editor.commit();
    }

    /**
     * Returns the stored body for that key, or an empty string when there is none.
     */
    private static String getCachedRouteSummary(Context iContext, String iURL) {
        String md5 = CommonUtils.getMd5Hash(iURL) + "_RouteSummary";
        SharedPreferences geoPreferences = iContext.getSharedPreferences(ROUTE_SUMMARY_PREFS_NAME, Activity.MODE_PRIVATE);
        String imagePath = "";
        if (geoPreferences.contains(md5)) {
            imagePath = geoPreferences.getString(md5, "");
        }
        Log.i(logTag, "getCachedRouteSummary: " + md5 + "=" + imagePath);
        return imagePath;
    }

    /**
     * True when at least one point resolves to a non-empty string through getAddressFromPath;
     * every point is evaluated, not just up to the first success. On failure it shows the route
     * validation message in the dialog for one second, so iContext must be able to host a dialog
     * and callers need not report the failure themselves.
     */
    public static boolean checkRoute(Context iContext, FormInstance model, EvaluationContext ec, String iRouteData) {
        boolean rlt = false;

        if (iRouteData != null && !iRouteData.equals("")) {
            String[] pointArr = getRoutePoints(iRouteData);
            if (pointArr != null && pointArr.length >= 1) {
                int validNum = 0;
                for (String s : pointArr) {
                    String pointAddr = getAddressFromPath(iContext, s, model, ec);
                    pointAddr = URLEncoder.encode(pointAddr);
                    if (!StringUtils.isNullOrEmpty(pointAddr)) {
                        validNum++;
                    }
                }
                if (validNum >= 1) {
                    rlt = true;
                }
            }
        }

        if (rlt) {
            Log.i(logTag, "checkRoute: return true");
            return rlt;
        } else {
            showCustomToast(iContext, iContext.getResources().getString(R.string.validate_route_start_or_end_empty_msg), 1, null);
        }
        Log.e(logTag, "checkRoute failed!");
        return rlt;
    }

    /**
     * Produces a static map image of the route's overview polyline, copies it into the instance
     * folder under a new media name and returns that file name without its directory. Returns an
     * empty string when the route is invalid, the final file is empty or anything throws.
     */
    public static Object generateRouteImage(Context iContext, FormInstance model, EvaluationContext ec, String iRouteData) {
        String rlt = "";
        try {
            if (checkRoute(iContext, model, ec, iRouteData)) {
                String uri = "";
                String formId = model.getRoot().model.getForm().getFormID();
                String instancePath = model.getRoot().model.getForm().getInstancePath();
                String fileName = "";

                // The image is square and at most 1280 pixels per side; for 1024 the zoom works
                // out as log2 10, then 10 - 9 + 14 = 15.0, clamped to 0..20.
                int boxSize = Math.min(CommonUtils.getInstance().getBoxSize(iContext), 1280);
                double zoom = Math.round(((Math.log(boxSize) / Math.log(2)) - 9 + 14) * 100) / 100.0;

                zoom = Math.min(zoom, 20.0);
                zoom = Math.max(zoom, 0);
                if (iRouteData != null && !iRouteData.equals("")) {
                    String points = getRoutPolylinePoints(iContext, model, ec, iRouteData);
                    String param = "";
                    if (points != null && !points.equals("")) {
                        // The polyline is sent as an encoded path ("enc:" with the colon escaped);
                        // without points the request carries no path.
                        param = "&path=enc%3A" + points;
                    }
                    // This full URL, key included, keys the image cache, so a changed key, size or
                    // route fetches a new image.
                    uri = "https://maps.google.com/maps/api/staticmap?size=" + boxSize + "x" + boxSize + "&sensor=false&key=" + URLEncoder.encode(CustomLayoutUtils.getInstance().getGoogleMapKey(iContext)) + param;

                    String imgPath = getCachedRouteImagePath(iContext, uri);
                    // The download is skipped when a file already exists at the path recorded for
                    // this URL; otherwise the whole response is read into memory, decoded and
                    // written to the cache, whose path replaces imgPath.
                    if (!isRouteImageExist(iContext, uri)) {
                        URL url = new URL(uri);
                        URLConnection uc = url.openConnection();

                        HttpURLConnection conn = (HttpURLConnection) uc;
                        InputStream is = new BufferedInputStream(conn.getInputStream(), 10240);
                        ByteArrayOutputStream bais = new ByteArrayOutputStream();
                        byte[] buffer = new byte[10240];

                        int iRead;
                        while ((iRead = is.read(buffer)) > 0) {
                            bais.write(buffer, 0, iRead);
                        }
                        byte[] imageArray = bais.toByteArray();
                        Bitmap bitmap = CommonUtils.getInstance().decodeByteArray(imageArray, imageArray.length);

                        bais.close();
                        is.close();
                        is.close();

                        imgPath = setCachedRouteImage(iContext, bitmap, uri);
                    }

                    // The cached image is copied, not moved, into the instance's folder under a
                    // millisecond timestamp name, so the cache entry stays usable for later calls.
                    fileName = instancePath.substring(0, instancePath.lastIndexOf("/") + 1) +
                            "/" + System.currentTimeMillis() + ".jpg";

                    File newTempFile = new File(fileName);

                    File cachedTempImgFile = new File(imgPath);
                    FileUtils.copyFile(cachedTempImgFile, newTempFile);

                    String tempImgName = fileName.substring(fileName.lastIndexOf('/') + 1);
                    // getNewMediaName with prefix "P" decides the final name; the timestamped copy
                    // is then renamed to it.
                    String oFileName = CommonUtils.getInstance().getNewMediaName(iContext, "P", instancePath, tempImgName, formId);
                    File oFile = new File(oFileName);
                    boolean renamed = newTempFile.renameTo(oFile);

                    // If the direct rename fails and the paths differ, a second rename keeps the
                    // copy's directory but takes the new media name; failures here are only
                    // logged.
                    if (!renamed) {
                        Log.i(logTag, "Failed to rename " + newTempFile.getPath() + " -> " + oFileName);
                        if (!newTempFile.getPath().equalsIgnoreCase(oFile.getPath())) {
                            Log.w(logTag, "Both files may not be in the same location!");
                            // The full path differs. Try to move the temp file into the same directory
                            // and give it the new media name.
                            if (!newTempFile.renameTo(new File(newTempFile.getParent(), oFile.getName()))) {
                                if (!newTempFile.canRead()) {
                                    Log.e(logTag, newTempFile.getPath() + " can't be read!");
                                } else {
                                    if (oFile.exists()) {
                                        Log.e(logTag, oFile.getPath() + " had already existed!");
                                    }
                                }
                            }
                        } else {
                            Log.w(logTag, "Unknow error!");
                        }
                    }
                    // Success is judged by the final file having content, not by the rename
                    // result; an empty or absent file leaves the return value empty.
                    if (oFile.length() > 0) {
                        rlt = oFileName.substring(oFileName.lastIndexOf('/') + 1);
                        Log.i(logTag, "generateRouteImage:" + rlt);
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }

    /**
     * Writes the bitmap as a full-quality JPEG into GlobalConstants.GEO_PATH named MD5(url) plus
     * "_route.jpg" and maps the raw URL to that path. Returns an empty path and stores nothing
     * when storage is unavailable or the folder cannot be created.
     */
    public static String setCachedRouteImage(Context iContext, Bitmap iImage, String iURL) {
        String imgPath = "";
        if (!FileUtils.isStorageAvailable()) {
            return imgPath;
        }
        if (FileUtils.createFolder(GlobalConstants.GEO_PATH)) {
            imgPath = CommonUtils.getMd5Hash(iURL) + "_route";
            imgPath = GlobalConstants.GEO_PATH + imgPath + ".jpg";

            if (iImage != null) {
                try {
                    if (!iImage.isRecycled()) {
                        FileOutputStream out = new FileOutputStream(imgPath);
                        iImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    }
                } catch (Exception e) {
                    Log.i(logTag, "seteGeoPointImage error :");
                    e.printStackTrace();
                }
            }

            // The mapping is recorded whenever the folder exists, whether or not the bitmap was
            // written, so generateRouteImage goes through isRouteImageExist, which checks the file
            // itself.
            SharedPreferences geoPreferences = iContext.getSharedPreferences(ROUTE_IMAGE_PREFS_NAME, Activity.MODE_PRIVATE);

            SharedPreferences.Editor editor = geoPreferences.edit();
            editor.putString(iURL, imgPath);
            editor.commit();
        }
        return imgPath;
    }

    /**
     * Looks up the cached image path by the raw URL, unlike the route-summary cache which is keyed
     * by MD5; returns an empty string when the URL has no entry.
     */
    public static String getCachedRouteImagePath(Context iContext, String iURL) {
        String md5 = CommonUtils.getMd5Hash(iURL);
        SharedPreferences geoPreferences = iContext.getSharedPreferences(ROUTE_IMAGE_PREFS_NAME, Activity.MODE_PRIVATE);
        String imgPath = "";
        if (geoPreferences.contains(iURL)) {
            imgPath = geoPreferences.getString(iURL, "");
        }
        Log.i(logTag, "getCachedRouteImagePath: " + md5 + "=" + imgPath);
        return imgPath;
    }

    /**
     * True only when a file exists at the path recorded for the URL; lookup errors, including
     * OutOfMemoryError, are logged and reported as false.
     */
    public static boolean isRouteImageExist(Context iContext, String iURL) {
        boolean rlt = false;
        try {
            String imgPath = MapUtils.getInstance().getCachedRouteImagePath(iContext, iURL);
            File imgFile = new File(imgPath);
            if (imgFile.exists()) {
                rlt = true;
            }
        } catch (OutOfMemoryError e) {
            Log.i(logTag, "isRouteImageExist error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(logTag, "isRouteImageExist error :");
            e.printStackTrace();
        }

        return rlt;
    }


    /**
     * Shows text as the title of a plain AlertDialog, dismisses it after duration seconds and then
     * runs callback if given. While an earlier dialog is still showing, the new message and its
     * callback are dropped. new Handler() binds to the calling thread's Looper, so this must run
     * on a thread that has one, such as the main thread.
     */
    private static void showCustomToast(Context context, String text, final int duration, final Runnable callback) {
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(text);
            alertDialog.show();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    alertDialog.dismiss();
                    if (callback != null) {
                        callback.run();
                    }
                }
            }, duration * 1000);
        }
    }


    // ------------------------
    // Load geo from mapbox
    // ------------------------
    public String loadMapImage(Context iContext, double iLat, double iLong, int iOffset) {
        // Returns the local path of a cached Mapbox street map centred on (iLat, iLong) with a
        // small pin, downloading it when no file exists for the exact URL; returns an empty string
        // if nothing is cached and the download or save fails. The elapsed-time measurement
        // brackets the whole call.
        CommonUtils.getInstance().mElapseTime.start("loadMapImage");

        Log.i(logTag, "loadMapImage:  iLat: " + iLat + " ; iLong: " + iLong);
        Log.i(logTag, "loadMapImage request geo map");

        int boxSize = Math.min(CommonUtils.getInstance().getBoxSize(iContext), 1280);
        // Zoom grows with image size as log2(boxSize) - 9 + iOffset, rounded to two decimals and
        // clamped to 0..20: a 512-pixel box gives exactly iOffset, and 1024 with offset 5 gives
        // 6.0.
        double zoom = Math.round(((Math.log(boxSize) / Math.log(2)) - 9 + iOffset) * 100) / 100.0;
        zoom = Math.max(Math.min(zoom, 20.0), 0);
        System.out.println("h:" + boxSize + " z:" + zoom);

        // Both the marker and the map centre take longitude before latitude.
        String marker = "pin-s+3e7aee(" + iLong + "," + iLat + ")";


        String staticImageURL = "https://api.mapbox.com/styles/v1/mapbox/streets-v10/static/#marker#/#longitude#,#latitude#,#zoomLevel#/#width#x#height#?access_token=#key#";
        String url;
        // Placeholders are filled by plain string substitution; the access token comes from a
        // string resource.
        url = staticImageURL.replace("#longitude#", String.valueOf(iLong)).replace("#latitude#", String.valueOf(iLat)).replace("#width#", String.valueOf(boxSize)).replace("#height#", String.valueOf(boxSize)).replace("#key#", iContext.getResources().getString(R.string.mapbox_staticimage_key)).replace("#marker#", marker).replace("#zoomLevel#", String.valueOf(zoom));

        // The cache key is the MD5 of the full URL, so a different size, offset or position gets
        // its own image.
        String md5 = CommonUtils.getMd5Hash(url);
        SharedPreferences geoPreferences = iContext.getSharedPreferences("GeopointImage", Activity.MODE_PRIVATE);
        String imagePath = "";
        File imgFile;
        // A missing entry yields an empty path, which fails the existence check below and leads to
        // a download.
        imagePath = geoPreferences.getString(md5, imagePath);
        imgFile = new File(imagePath);

        if (!imgFile.exists()) {
            Log.i(logTag, "loadMapImage: Load map image from URL: " + url.substring(0, url.indexOf("?access_token=")));
            try {
                URL imageUrl = new URL(url);
                URLConnection uc = imageUrl.openConnection();

                HttpURLConnection conn = (HttpURLConnection) uc;
                InputStream is = new BufferedInputStream(conn.getInputStream(), 10240);
                ByteArrayOutputStream bais = new ByteArrayOutputStream();
                byte[] buffer = new byte[10240];

                int iRead;
                while ((iRead = is.read(buffer)) > 0) {
                    bais.write(buffer, 0, iRead);
                }
                byte[] imageArray = bais.toByteArray();
                Bitmap bitmap = CommonUtils.getInstance().decodeByteArray(imageArray, imageArray.length);
                if (bitmap != null) {
                    // After setGeoPointImage receives the bitmap and md5, the path is read back
                    // from "GeopointImage" under md5, and the bitmap is recycled because only the
                    // file is used afterwards. If the bytes do not decode or no entry appears,
                    // imagePath stays empty.
                    CommonUtils.getInstance().setGeoPointImage(iContext, bitmap, md5);
                    imagePath = geoPreferences.getString(md5, "");
                    bitmap.recycle();
                }
                bais.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i(logTag, "loadMapImage: Load saved map image");
        }
        CommonUtils.getInstance().mElapseTime.end();
        return imagePath;
    }


    /**
     * True as soon as any point is exactly "current()" while no location is saved, meaning a
     * location must be captured before the route can resolve; false for null or empty data or when
     * no point is "current()".
     */
    public static boolean needCaptureLocation(Context iContext, String iRouteData) {
        boolean rlt = false;

        if (iRouteData != null && !iRouteData.equals("")) {
            String[] pointArr = MapUtils.getRoutePoints(iRouteData);
            if (pointArr != null && pointArr.length >= 1) {
                for (String point : pointArr) {
                    if (point != null &&
                            point.equals("current()")) {
                        String currentLocation = MapUtils.getCurrentLocation(iContext);
                        if (currentLocation == null ||
                                currentLocation.equals("")) {
                            return true;
                        }
                    }
                }
            }
        }
        return rlt;
    }

    /**
     * Stores the location string that getAddressFromPath uses for "current()"; it is parsed there
     * by CommonUtils.parseLocationString, not here.
     */
    public static void saveCurrentLocationString(Context context, String currentLocation) {
        SharedPreferences prefs = context.getSharedPreferences(MAP_REF, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Log.i(logTag, "saveCurrentLocationString: " + currentLocation);
        editor.putString(CURRENT_LOCATION, currentLocation);
        editor.commit();
    }

    /**
     * Returns the saved location, or an empty string when none is stored or reading fails.
     */
    public static String getCurrentLocation(Context iContext) {
        String rlt = "";
        try {
            SharedPreferences prefs = iContext.getSharedPreferences(MAP_REF, Activity.MODE_PRIVATE);
            if (prefs.contains(CURRENT_LOCATION)) {
                rlt = prefs.getString(CURRENT_LOCATION, "");
            }
        } catch (OutOfMemoryError e) {
            Log.i(logTag, "getCurrentLocation error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(logTag, "getCurrentLocation error :");
            e.printStackTrace();
        }
        Log.i(logTag, "getCurrentLocation ret :" + rlt);
        return rlt;
    }

    /**
     * Removes the saved location, so later "current()" points fall back to XPath evaluation and
     * needCaptureLocation reports true again.
     */
    public static void clearCurrentLocationString(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MAP_REF, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(CURRENT_LOCATION);

        Log.i(logTag, "clearCurrentLocationString");
        editor.commit();

    }
}
