package com.zalnotor.utility.route;

import com.android.utils.Constants;
import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class GMapV2Direction {

	/**
	 * Asks the directions service for a route from start to end in the given mode and returns
	 * its XML answer, or null when the request or the parsing fails.
	 */
	public Document getDocument(LatLng start, LatLng end, String mode) {
		HttpURLConnection connection = null;
		try {
			// Coordinates go in as Java double text, e.g. "origin=52.5,13.4"; mode is appended as
			// given.
			String url = Constants.BASE_URL + "directions?origin=" + start.latitude + "," + start.longitude
					+ "&destination=" + end.latitude + "," + end.longitude + "&mode=" + mode;
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			// The inner finally closes the stream even when parsing throws; the outer one always
			// disconnects.
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached only after an exception, which has been printed.
		return null;
	}

	/**
	 * Returns the route's points in order: the first step's start, then each step's end. The list
	 * is empty when the document is null, its status is not OK or it has no steps.
	 */
	public ArrayList<LatLng> getDirection(Document doc) {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		try {
			// A null document throws here, and the catch below turns that into an empty list.
			NodeList status = doc.getElementsByTagName("status");
			if (status.getLength() == 0 || !"OK".equals(status.item(0).getTextContent().trim())) {
				return points;
			}
			NodeList steps = doc.getElementsByTagName("step");
			for (int i = 0; i < steps.getLength(); i++) {
				Element step = (Element) steps.item(i);
				// Only the first step also adds its start, so 3 steps give 4 points.
				if (i == 0) {
					points.add(getLocation(step, "start_location"));
				}
				points.add(getLocation(step, "end_location"));
			}
		} catch (Exception e) {
			// A step without lat or lng ends the loop, and the points read so far are returned.
			e.printStackTrace();
		}
		return points;
	}

	/**
	 * Reads the lat and lng children of the step's element with the given name.
	 */
	private LatLng getLocation(Element step, String name) {
		Element location = (Element) step.getElementsByTagName(name).item(0);
		double lat = Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent().trim());
		double lng = Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent().trim());
		return new LatLng(lat, lng);
	}
}
