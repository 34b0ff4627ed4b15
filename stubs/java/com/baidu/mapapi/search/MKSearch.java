// Stand-in for the Baidu map SDK v2's search service (see README "Stand-ins"). Its places are the
// lines of /standin/pois.txt on the class path (stubs/server/data/pois.txt):
// category, name, phone, address, latitude, longitude, separated by tabs.
package com.baidu.mapapi.search;

import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MKSearch {
	/** The places of category key within radius metres of center. */
	public ArrayList<MKPoiInfo> poiSearchNearBy(String key, GeoPoint center, int radius) {
		ArrayList<MKPoiInfo> found = new ArrayList<MKPoiInfo>();
		InputStream in = MKSearch.class.getResourceAsStream("/standin/pois.txt");
		if (in == null) {
			return found;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line; (line = reader.readLine()) != null; ) {
				String[] f = line.split("\t");
				if (f.length < 6 || !f[0].equals(key)) {
					continue;
				}
				MKPoiInfo poi = new MKPoiInfo();
				poi.name = f[1];
				poi.phoneNum = f[2];
				poi.address = f[3];
				poi.pt = new GeoPoint((int) (Double.parseDouble(f[4]) * 1e6), (int) (Double.parseDouble(f[5]) * 1e6));
				if (DistanceUtil.getDistance(center, poi.pt) <= radius) {
					found.add(poi);
				}
			}
			reader.close();
		} catch (IOException e) {
			// what was read stands
		}
		return found;
	}
}
