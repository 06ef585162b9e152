/*
 * Provides shared HTTP helpers and coordinate math for the data layer. httpGet and httpPost wrap
 * one shared OkHttpClient and report failures through the returned text instead of exceptions.
 * That text is the status code as a decimal string, or "" when httpPost fails. getRoadData
 * converts a latitude/longitude pair with toETRSTM35FIN's transverse Mercator series around the
 * 27° meridian, then asks ROAD_URL and, if that fails, ROAD_URL2 for the road address. The static
 * constants are computed at class load and feed that series. calculateDistance is a standalone
 * great-circle distance.
 */
package com.example.neviroadimager.data;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    /**
     * Every API call appends its path directly to this base, so paths passed to httpGet and
     * httpPost must begin with "/".
     */
    public static final String API = System.getProperty("neviroadimager.api", "https://api.example/v1");
    static final double falseEasting = 500000.0;
    static final double semiMajorAxis = 6378137.0;
    static final double flattening = 0.0033528106647474805;
    static final double scaleFactor = 0.9996;

    /**
     * n = f/(2−f); meridianArcConstant is a/(1+n)·(1 + n²/4 + n⁴/64), the radius that turns the
     * dimensionless series result into meters.
     */
    static final double thirdFlattening = flattening / (2.0 - flattening);
    static final double meridianArcConstant = semiMajorAxis / (1.0 + thirdFlattening) * (1.0 + 0.25 * Math.pow(
            thirdFlattening, 2.0) + (1.0 / 64.0) * Math.pow(thirdFlattening, 4.0));
    /**
     * First eccentricity e = √(2f − f²), used to turn geodetic latitude into conformal latitude.
     */
    static final double eccentricity = Math.sqrt(2 * flattening - Math.pow(flattening, 2.0));
    /**
     * Longitudes are measured from this meridian, so a point at 27° E gets an easting of exactly
     * falseEasting.
     */
    static final double centralMeridian = toRadians(27.0);
    /**
     * getRoadData tries this service first and only falls back to ROAD_URL2 when the request, the
     * status or the JSON parsing fails.
     */
    static final String ROAD_URL = System.getProperty("neviroadimager.road_url", "https://julkinen.vayla.fi/viitekehysmuunnin/muunna");
    static final String ROAD_URL2 = System.getProperty("neviroadimager.road_url2", "https://julkinen.vayla.fi/vkm");


    /**
     * Bounds of the projected northing and easting in meters. Points outside them are reported as
     * "0".
     */
    static final double tm35fin_northing_min = 6.5824640358E06;
    static final double tm35fin_northing_max = 7.7998398902E06;
    static final double tm35fin_easting_min = 50199.4814;
    static final double tm35fin_easting_max = 761274.6247;

    /**
     * Forward coefficients of the four-term series used in toETRSTM35FIN; each is a polynomial in
     * n up to n⁴.
     */
    static final double forwardSeriesCoeff1 = (1.0 / 2.0) * thirdFlattening - (2.0 / 3.0) * Math.pow(thirdFlattening, 2.0) + (5.0 / 16.0) * Math.pow(
            thirdFlattening, 3.0) + (41.0 / 180.0) * Math.pow(thirdFlattening, 4.0);
    static final double forwardSeriesCoeff2 = (13.0 / 48.0) * Math.pow(thirdFlattening, 2.0) - (3.0 / 5.0) * Math.pow(thirdFlattening, 3.0)
            + (557.0 / 1440.0) * Math.pow(thirdFlattening, 4.0);
    static final double forwardSeriesCoeff3 = (61.0 / 240.0) * Math.pow(thirdFlattening, 3.0) - (103.0 / 140.0) * Math.pow(thirdFlattening, 4.0);
    static final double forwardSeriesCoeff4 = (49561.0 / 161280.0) * Math.pow(thirdFlattening, 4.0);

    static final double inverseSeriesCoeff1 = (1.0 / 2.0) * thirdFlattening - (2.0 / 3.0) * Math.pow(thirdFlattening, 2.0) + (37.0 / 96.0) * Math.pow(thirdFlattening, 3.0)
            - (1.0 / 360.0) * Math.pow(thirdFlattening, 4.0);
    static final double inverseSeriesCoeff2 = (1.0 / 48.0) * Math.pow(thirdFlattening, 2.0) + (1.0 / 15.0) * Math.pow(thirdFlattening, 3.0)
            - (437.0 / 1440.0) * Math.pow(thirdFlattening, 4.0);
    static final double inverseSeriesCoeff3 = (17.0 / 480.0) * Math.pow(thirdFlattening, 3.0) - (37.0 / 840.0) * Math.pow(thirdFlattening, 4.0);
    static final double inverseSeriesCoeff4 = (4397.0 / 161280.0) * Math.pow(thirdFlattening, 4.0);

    /**
     * One client shared by all helpers so connections and threads are pooled across calls.
     */
    static OkHttpClient client = new OkHttpClient();


    /**
     * Body holds the response text, or the status code as text, or ""; token stays null whenever
     * the one-argument constructor is used.
     */
    static final class ResponseReturn {
        public ResponseReturn(String body, String token) {
            this.body = body;
            this.token = token;
        }

        public ResponseReturn(String body) {
            this.body = body;
        }

        private String token;
        private String body;

        public String getBody() {
            return body;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Sends the token in x-nevia-auth and, on success, returns that same token with the body. A
     * non-2xx status gives only the code, for example "403". Network exceptions are not caught and
     * reach the caller.
     */
    public static ResponseReturn httpGet(String path, String token) throws Exception {
        Request request = new Request.Builder()
                .url(API + path)
                .addHeader("x-nevia-auth", token)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) return new ResponseReturn(Integer.toString(response.code()));

            return new ResponseReturn(response.body().string(), token);
        }
    }

    /**
     * Sends no auth header; the token comes from the x-nevia-auth response header and is null if
     * the server omits it. Any exception, including a network failure, becomes body "".
     */
    public static ResponseReturn httpPost(String path, String json) throws IOException {
        MediaType JSON = MediaType.get("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(API + path)
                .post(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) return new ResponseReturn(Integer.toString(response.code()));

            return new ResponseReturn(response.body().string(), response.header("x-nevia-auth"));
        } catch (Exception ex) {
            return new ResponseReturn("");
        }
    }

    /**
     * Posts to a fixed URL rather than API, and returns the body, the status code text or "" in
     * the same way as httpPost.
     */
    public static String httpPostGraphql(String query, String token) throws IOException {
        MediaType GraphQL = MediaType.get("application/graphql; charset=utf-8");

        RequestBody body = RequestBody.create(GraphQL, query);
        Request request = new Request.Builder()
                .url("https://api.example/v1/observ/graphql")
                .addHeader("x-nevia-auth", token)
                .post(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) return Integer.toString(response.code());

            return response.body().string();
        } catch (Exception ex) {
            return "";
        }
    }

    public static JSONObject getRoadData(String lat, String lng, String acc) throws IOException {
        Map<String, String> point = Utils.toETRSTM35FIN(Double.parseDouble(lat), Double.parseDouble(lng));
        // The radius is the accuracy cut at its decimal point, so acc must contain '.': "12.7"
        // gives sade=12. An out-of-range point is sent as x=0 and y=0.
        String queryString = "?y=" + point.get("y") + "&x=" + point.get("x") + "&sade=" + acc.substring(0, acc.indexOf('.'));
        JSONObject jSon;

        try {
            String url = ROAD_URL + queryString + "&ajorata=0,1,2";

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                // Throwing here jumps to the catch below, so a bad status triggers the fallback
                // service just like a network error does.
                if (!response.isSuccessful()) throw new ArithmeticException("Yhteys virhe");

                jSon = new JSONObject(response.body().string());
                JSONArray jsonArray = jSon.getJSONArray("features");
                // The first service wraps results in a feature collection; only the properties of
                // the first feature are returned.
                return jsonArray.getJSONObject(0).getJSONObject("properties");
            }
        } catch (Exception ex) {
            // Fall back to the second road address service
            try {
                String url = ROAD_URL2 + "/tieosoite" + queryString;

                Request request = new Request.Builder()
                        .url(url)
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) throw new ArithmeticException("Yhteys virhe");

                    // The fallback service's top-level object is returned as is, so callers read
                    // the same field names from either source.
                    return new JSONObject(response.body().string());
                }
            } catch (Exception ex2) {
                // Null when both services fail; RoadDataGetter then throws while reading fields,
                // catches it and reports false.
                return null;
            }
        }
    }

    /**
     * Logarithmic form of inverse hyperbolic sine, defined for every real d.
     */
    static double asinh(double d) {
        return Math.log(d + Math.sqrt(d * d + 1.0));
    }

    /**
     * Finite only for |d| < 1; ±1 gives infinity and values beyond give NaN.
     */
    static double atanh(double d) {
        return 0.5 * (Math.log(d + 1.0) - Math.log(1.0 - d));
    }

    public static Map<String, String> toETRSTM35FIN(double latitude, double longitude) {
        double lat_rad = toRadians(latitude);
        double lng_rad = toRadians(longitude);
        double isometricLatitude = asinh(Math.tan(lat_rad));
        // Conformal latitude: ψ = asinh(tan φ) − e·atanh(e·sin φ), then φ' = atan(sinh ψ).
        double conformalLatitude = Math.atan(Math.sinh(isometricLatitude - eccentricity * atanh(eccentricity * Math.sin(lat_rad))));

        double conformalLongitude = Math.sin(lng_rad - centralMeridian);
        // Reuses the variable: it first holds sin(Δλ), then becomes η' = atanh(cos φ' · sin Δλ).
        conformalLongitude = atanh(Math.cos(conformalLatitude) * conformalLongitude);
        // Northing on the sphere before the series correction
        double xi = Math.asin(Math.sin(conformalLatitude) * Math.cosh(conformalLongitude));
        // Adds harmonics j = 1..4 with arguments 2j·ξ and 2j·η'; the easting lines below use the
        // same coefficients with cos and sinh.
        double northing = xi + forwardSeriesCoeff1 * Math.sin(2.0 * 1.0 * xi) * Math.cosh(2.0 * 1.0 * conformalLongitude);
        northing = northing + forwardSeriesCoeff2 * Math.sin(2.0 * 2.0 * xi) * Math.cosh(2.0 * 2.0 * conformalLongitude);
        northing = northing + forwardSeriesCoeff3 * Math.sin(2.0 * 3.0 * xi) * Math.cosh(2.0 * 3.0 * conformalLongitude);
        northing = northing + forwardSeriesCoeff4 * Math.sin(2.0 * 4.0 * xi) * Math.cosh(2.0 * 4.0 * conformalLongitude);
        // Scaling by meridianArcConstant and scaleFactor gives meters; no false northing is added.
        northing = meridianArcConstant * northing * scaleFactor;
        double easting = conformalLongitude + forwardSeriesCoeff1 * Math.cos(2.0 * 1.0 * xi) * Math.sinh(2.0 * 1.0 * conformalLongitude);
        easting = easting + forwardSeriesCoeff2 * Math.cos(2.0 * 2.0 * xi) * Math.sinh(2.0 * 2.0 * conformalLongitude);
        easting = easting + forwardSeriesCoeff3 * Math.cos(2.0 * 3.0 * xi) * Math.sinh(2.0 * 3.0 * conformalLongitude);
        easting = easting + forwardSeriesCoeff4 * Math.cos(2.0 * 4.0 * xi) * Math.sinh(2.0 * 4.0 * conformalLongitude);
        easting = falseEasting + meridianArcConstant * easting * scaleFactor;
        Map<String, String> result = new HashMap<>();

        // Points outside the bounds become "0"/"0": latitude 0 on the 27° meridian gives northing
        // 0, which is below the minimum.
        if (northing < tm35fin_northing_min || northing > tm35fin_northing_max || easting < tm35fin_easting_min || easting > tm35fin_easting_max) {
            result.put("x", "0");
            result.put("y", "0");
        } else {
            result.put("x", Double.toString(easting));
            result.put("y", Double.toString(northing));
        }

        return result;
    }

    /**
     * Haversine on a sphere of radius 6371 km; two points one degree of latitude apart give c ≈
     * 0.0174533 and about 111195 m.
     */
    public static double calculateDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double rad1 = toRadians(latitude1);
        double rad2 = toRadians(latitude2);
        double dLat = toRadians(latitude2 - latitude1);
        double dLon = toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(rad1) * Math.cos(rad2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // 6371e3 meters
        return (6371 * 1000) * c;
    }

    /**
     * Same result as Math.toRadians, for example 27 → 0.4712.
     */
    public static double toRadians(double degrees) {
        return degrees * (Math.PI / 180);
    }
}
