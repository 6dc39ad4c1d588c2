/*
 * Fetches a route between two map points and turns it into a polyline for a Google map. getRoute
 * asks a GMapV2Direction for the route document and its list of points, then adds the points in
 * order to a PolylineOptions with the given width and colour. showRoute runs that lookup off the
 * main thread and hands the result back to be drawn.
 */
package com.zalnotor.utility.route;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class RouteUtils {
	
	
	
	public static final PolylineOptions getRoute(LatLng src, LatLng dest, String mode, int width, int color) throws Exception {
		
		GMapV2Direction md = new GMapV2Direction();
       return getRoute(md, src, dest, mode, width, color);

	}

	public static final PolylineOptions getRoute(GMapV2Direction md, LatLng src, LatLng dest, String mode, int width, int color) throws Exception {
		
         // Exceptions from the lookup propagate to the caller; a route with no points gives a
         // polyline with no points.
         ArrayList<LatLng> directionPoint = md.getDirection(md.getDocument(src, dest, mode));
         PolylineOptions  rectLine = new PolylineOptions().width(width).color(color);

         for(int i = 0 ; i < directionPoint.size() ; i++) {
				rectLine.add(directionPoint.get(i));
         }
		return rectLine;

	}
	
	public static void showRoute(final GoogleMap map, final Context context, final LatLng sLatLng, final LatLng dLatLng) throws Exception {
		
		// The lookup runs in doInBackground. The finished polyline goes through publishProgress so
		// that map.addPolyline runs in onProgressUpdate on the main thread, where the map may be
		// changed. execute must be called from the main thread.
		new AsyncTask<String,  PolylineOptions, String>(){
			@Override
			public void onProgressUpdate(PolylineOptions... values) {
				try {
					
					map.addPolyline(values[0]);	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public String doInBackground(String... params) {
				
				try {
					// Always drawn as a red driving route 5 pixels wide; on failure the trace is
					// printed and nothing is drawn.
					PolylineOptions route = getRoute(sLatLng, dLatLng, "driving", 5, Color.RED);
					if (route != null) {
						publishProgress(route);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
		
	}

	
	
}
