// Stands in for the weather service (HTTP "now.json?location=<lat>:<lon>"): answers the current
// weather of the nearest place in weather_places.txt, or the service's error for a far location.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;

public class WeatherServer {
    /** The setting NowJson reads: the server address "/v3/weather/now.json?..." is appended to. */
    public static final String PROPERTY = "weather.server";
    /** Places farther than this from the location are not covered. */
    private static final double REACH_M = 500000;

    private static WeatherServer sServer;

    private final HttpServer mServer;
    private final List<String[]> mPlaces;
    private int mRequests;

    /**
     * Starts once on a free port of 127.0.0.1 and points the app at it; NowJson reads the setting
     * once, so later calls return the running server.
     */
    public static synchronized WeatherServer start() throws IOException {
        if (sServer == null) {
            sServer = new WeatherServer();
            System.setProperty(PROPERTY, "http://127.0.0.1:" + sServer.mServer.getAddress().getPort());
        }
        return sServer;
    }

    private WeatherServer() throws IOException {
        // Lines "name latitude longitude code temperature".
        mPlaces = ServerSupport.records("/weather_places.txt", 5);
        mServer = ServerSupport.serve("/v3/weather/now.json", this::handle);
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.mServer.stop(0);
            sServer = null;
        }
    }

    /** How many weather requests were answered so far. */
    public synchronized int requests() {
        return mRequests;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        mRequests++;
        String location = ServerSupport.query(exchange).get("location");
        String[] nearest = null;
        double best = REACH_M;
        try {
            String[] latLon = location.split(":");
            double lat = Double.parseDouble(latLon[0]);
            double lon = Double.parseDouble(latLon[1]);
            for (String[] place : mPlaces) {
                double d = distance(lat, lon, Double.parseDouble(place[1]), Double.parseDouble(place[2]));
                if (d <= best) {
                    best = d;
                    nearest = place;
                }
            }
        } catch (RuntimeException e) {
            nearest = null;
        }
        int status;
        String body;
        if (nearest == null) {
            status = 404;
            body = "{\"status\":\"The location can not be found.\",\"status_code\":\"AP010010\"}";
        } else {
            status = 200;
            body = "{\"results\":[{\"location\":{\"name\":\"" + nearest[0] + "\"},\"now\":{\"code\":\""
                    + nearest[3] + "\",\"temperature\":\"" + nearest[4] + "\"}}]}";
        }
        ServerSupport.reply(exchange, status, body);
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
