// Part of the stand-in for the Baidu map SDK's search services (POI search and reverse geocoding). The real
// services are the vendor's online place database, which cannot be reached here. This small in-memory list of
// places replaces it: it starts with the place table named by the setting gazetteer.places (default places.tsv
// beside this file), tests may clear it and add(...) their own, and PoiSearch and GeoCoder answer from it only.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Gazetteer {

	private static final List<PoiInfo> sPlaces = new ArrayList<PoiInfo>();

	static {
		load();
	}

	private Gazetteer() {
	}

	/** Replaces the places by those of the place table; no readable table: none. */
	public static synchronized void load() {
		sPlaces.clear();
		String table = System.getProperty("gazetteer.places", "stubs/com/baidu/mapapi/search/core/places.tsv");
		try (BufferedReader in = Files.newBufferedReader(Paths.get(table), StandardCharsets.UTF_8)) {
			for (String line; (line = in.readLine()) != null;) {
				String[] f = line.split("\t");
				if (f.length == 5 && !line.startsWith("#"))
					add(f[0], f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]));
			}
		} catch (IOException e) {
			sPlaces.clear();
		}
	}

	/** Registers a place. city may be null (then it is found in every city); location may be null. */
	public static synchronized void add(PoiInfo place) {
		if (place != null)
			sPlaces.add(place);
	}

	/** Registers and returns a place with the given name, address, city and bd09ll coordinates. */
	public static PoiInfo add(String name, String address, String city, double latitude, double longitude) {
		PoiInfo place = new PoiInfo();
		place.name = name;
		place.address = address;
		place.city = city;
		place.location = new LatLng(latitude, longitude);
		add(place);
		return place;
	}

	/** Forgets every registered place. */
	public static synchronized void clear() {
		sPlaces.clear();
	}

	public static synchronized List<PoiInfo> getPlaces() {
		return new ArrayList<PoiInfo>(sPlaces);
	}

	/**
	 * The places in city (or with no city) whose name or address contains keyword, in the order they were
	 * registered, at most limit of them (limit <= 0: no limit). "广州" and "广州市" name the same city.
	 */
	public static synchronized List<PoiInfo> search(String city, String keyword, int limit) {
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		if (keyword == null || keyword.trim().length() == 0)
			return found;
		String key = keyword.trim();
		for (PoiInfo place : sPlaces) {
			if (!sameCity(city, place.city))
				continue;
			if ((place.name != null && place.name.contains(key)) || (place.address != null && place.address.contains(key))) {
				found.add(place);
				if (limit > 0 && found.size() >= limit)
					break;
			}
		}
		return found;
	}

	/** The places that have a location, nearest to point first, at most limit of them (limit <= 0: no limit). */
	public static synchronized List<PoiInfo> nearest(final LatLng point, int limit) {
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		if (point == null)
			return found;
		for (PoiInfo place : sPlaces) {
			if (place.location != null)
				found.add(place);
		}
		Collections.sort(found, new Comparator<PoiInfo>() {
			@Override
			public int compare(PoiInfo a, PoiInfo b) {
				return Double.compare(distance(point, a.location), distance(point, b.location));
			}
		});
		if (limit > 0 && found.size() > limit)
			found = new ArrayList<PoiInfo>(found.subList(0, limit));
		return found;
	}

	/** Great-circle distance in metres. */
	public static double distance(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}

	private static boolean sameCity(String wanted, String placeCity) {
		if (wanted == null || wanted.trim().length() == 0 || placeCity == null || placeCity.trim().length() == 0)
			return true;
		return trimCity(wanted).equals(trimCity(placeCity));
	}

	private static String trimCity(String city) {
		String c = city.trim();
		return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
	}
}
