/*
 * Shows a location answer as formatted text and, when a map image for the point can be found, that
 * image as well. setAnswer first writes the raw text, then checks the answer against the no-GPS,
 * GPS-error and last-location display texts before parsing it as four space-separated numbers. The
 * map is loaded through setMapData from the answer value's own coordinates. showMap toggles only
 * the image and keeps the text visible.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A widget that displays location information as text and, when
 * available, a map image of the point.
 * 
 */
public class TabletGeoPointWidget extends RelativeLayout implements ITabletQuestionWidget{

	EditText mAnswerText;
	ImageView mImageMapView;
	
	public TabletGeoPointWidget(Context context) {
		super(context);
	}
	
	public TabletGeoPointWidget(Context context, FormEntryPrompt formPrompt) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_geopoint_widget,
				this, true);
		
		mAnswerText = (EditText)findViewById(R.id.answer_text);
		mImageMapView = (ImageView) findViewById(R.id.map_image);

		showMap(false);
		setAnswer(formPrompt);
	}

	@Override
	public void setAnswer(FormEntryPrompt formPrompt) {
		
		String text = formPrompt.getAnswerText();
		// A blank or missing answer shows the EMPTY_SPACES placeholder.
		if (text == null || text.trim().equals("")) {
			text = TabletStringWidget.EMPTY_SPACES;
		}
		mAnswerText.setText(text);
		
		if (formPrompt.isReadOnly() && text.equals(TabletStringWidget.EMPTY_SPACES)) {
			mAnswerText.setVisibility(View.GONE);
		}
		
		// Branching uses the raw answer, not the placeholder-substituted text.
		String answer = formPrompt.getAnswerText();
		if (answer == null || answer.equals("")) {
			showMap(false);
		} else if (answer.equals(CommonConsts.GEOPOINT_NO_GPS.getDisplayText())){
			mAnswerText.setText("no gps");
			showMap(false);
		} else if (answer.equals(CommonConsts.GEOPOINT_GPS_ERROR.getDisplayText())){
			mAnswerText.setText("gps error");
			showMap(false);
		} else if (answer.equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())){
			double[] loc = CommonUtils.getInstance().getLastLocation(getContext());
			// The last-location text is shown only if the array exists and its fourth entry is
			// positive; this branch leaves the map's visibility unchanged.
			if (loc != null && loc[3] > 0){
				mAnswerText.setText("last location");
			} else {
				mAnswerText.setText(TabletStringWidget.EMPTY_SPACES);
				showMap(false);
			}
		} else {
			String gp = CommonUtils.getInstance()
					.parseLocationString(answer);
			// Exactly four space-separated parts (latitude, longitude, altitude, accuracy) are
			// required, and any other count clears the field; a non-numeric latitude or longitude
			// makes parseDouble throw.
			String[] gpParts = gp.split(" ");
			if (gpParts.length == 4) {
				String s = "Latitude: "
						+ CommonUtils.getInstance().formatGps(Double.parseDouble(gpParts[0]),
								"lat")
						+ "\nLongitude: "
						+ CommonUtils.getInstance().formatGps(Double.parseDouble(gpParts[1]),
								"lon") + "\nAltitude: " + gpParts[2]
						+ "m" + "\nAccuracy: " + gpParts[3] + "m";
				mAnswerText.setText(s);
				// The localized lat_long_alt_acc string, filled with the formatted coordinates,
				// altitude and accuracy, is the text that stays.
				s = getContext().getResources().getString(
						R.string.lat_long_alt_acc,
						CommonUtils.getInstance().formatGps(
								Double.parseDouble(gpParts[0]), "lat"),
						CommonUtils.getInstance().formatGps(
								Double.parseDouble(gpParts[1]), "lon"),
						gpParts[2], gpParts[3]);
				mAnswerText.setText(s);
				// The map uses the stored value's coordinates, with index 0 as latitude and index
				// 1 as longitude, not the parsed text; a null value clears the text instead.
				GeoPointData geoPointData = (GeoPointData)formPrompt.getAnswerValue();
				if (geoPointData != null) {
					double[] latLong = (double[])geoPointData.getValue();
					setMapData(latLong[0], latLong[1]);
				} else {
					mAnswerText.setText(TabletStringWidget.EMPTY_SPACES);
					showMap(false);
				}
				
				
			} else {
				mAnswerText.setText(TabletStringWidget.EMPTY_SPACES);
				showMap(false);
			}
		}
	}
	private void setMapData(double lat, double lng) {
		// Logs microdegrees; for example, 37.5 becomes 37500000.
		Log.i("TabletGeoPointWidget", "setMapData latitude : " + (int)(lat * 1E6)
				+ " ,longtitude : " + (int)(lng * 1E6));
		// Images are looked up by a latitude_longitude key, for example "37.5_-122.25".
		Bitmap bm = CommonUtils.getInstance().getGeoPointImage(getContext(), lat + "_" + lng);
		if (bm != null){
			mImageMapView.setImageBitmap(null);
			mImageMapView.setImageBitmap(bm);
			showMap(true);
		} else {
			showMap(false);
		}
	}
	
	private void showMap(boolean isShow) {

		// Both branches make the answer text visible, so any call shows the text again even after
		// a read-only GONE.
		if (isShow) {
			mImageMapView.setVisibility(View.VISIBLE);
			mAnswerText.setVisibility(View.VISIBLE);
		} else {
			mImageMapView.setVisibility(View.GONE);
			mAnswerText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void cleanUp() {
		// Releases the bitmap and nulls the field; setMapData and showMap must not run after this.
		if (mImageMapView != null){
			mImageMapView.setImageBitmap(null);
			mImageMapView = null;
		}
		
	}
}
