/*
 * Holds one trend point: a date reformatted for display, a prior value, and difference strings
 * kept as given. Each point is tied to a TrendManager, which supplies the display pattern and is
 * told of every prior set. Points order by prior.
 */
package com.renvorio.doforms.android.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Trend implements TrendDefines, Comparable<Trend> {
	private String date = "";
	
	private double prior ;
	
	private String diff = "";
	
	private String diffPercen = "";
	
	private  TrendManager trendManager;
	
	public Trend(TrendManager trendManager) {
		this.trendManager = trendManager;
	}

	public String getDate() {
		return date;
	}

	/**
	 * Parses with the full server pattern when the value has a space, otherwise with the half
	 * chosen below; for example, "12:30:00" uses "HH:mm:ss". A value that fails to parse leaves
	 * the date empty.
	 */
	public void setDate(String date) {
		String  pattern ="MM/dd/yyyy HH:mm:ss";
	
		if( false ==   date.contains(" "))
		{
		    String[] items = pattern.split(" ");
			
	        if (date.contains(":") )
	        {
	        	pattern = items[1];
	        }
	        else
	        {
	        	pattern = items[0];
	        }
			// without a space the value is either time only (contains ':') or date only,
			// so use the matching half of the server pattern.
		}
		
        SimpleDateFormat   simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        Date dateDate;
		try {
			dateDate = simpleDateFormat.parse(date);
			simpleDateFormat.applyPattern(trendManager.getDateFormat());
			
			this.date = simpleDateFormat.format(dateDate);
		} catch (ParseException e) {
			e.printStackTrace();
			this.date = "";
		}
		
		
	}

	public double getPrior() {
		return prior;
	}

	public void setPrior(double prior) {
		this.prior = prior;
		
		// The manager is told on every set, including a repeat of the same value.
		trendManager.reCalPrior(prior);
	}

	public String getDiff() {
		return diff;
	}

	public void setDiff(String diff) {
		this.diff = diff;
	}

	public String getDiffPercen() {
		return diffPercen;
	}

	public void setDiffPercen(String diffPercen) {
		this.diffPercen = diffPercen;
	}

	@Override
	public int compareTo(Trend another) {
		return Double.compare(this.prior, another.prior);
	}
}
