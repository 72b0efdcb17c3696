/*
 * Local replacement for the location servers (l.geoquery.example, and c.geoquery.example that
 * takes the collected radio records). query/c and query/w look cells and access points up in the
 * seed tables location-cells.txt and location-aps.txt; query/k, the app key check, is a licence
 * check and always refuses (-105); collect/u keeps the records it is sent, by tag and key.
 */
package localserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocationBackend implements LocalServer.Backend {
    public static final String[] HOSTS = {"l.geoquery.example", "c.geoquery.example"};

    /** Seed rows: cells by "mcc,mnc,lac,cid", access points by BSSID. */
    private final Map<String, String[]> cells = load("location-cells.txt", 4);
    private final Map<String, String[]> accessPoints = load("location-aps.txt", 1);
    /** Every path asked, in order. */
    public final List<String> asked = new ArrayList<>();
    /** The collected records: tag -> (key -> record). */
    public final Map<String, JSONObject> collected = new HashMap<>();

    @Override
    public synchronized LocalServer.Response handle(LocalServer.Request request) throws Exception {
        asked.add(request.path);
        JSONObject body = new JSONObject(request.get("").isEmpty() ? "{}" : request.get(""));
        switch (request.path) {
            case "/query/k":
                return answer(403, new JSONObject().put("code", -105));
            case "/query/c": {
                // The identifier: version, radio type, "00", mcc (3), mnc (3), lac (4 hex), cid (4 hex), ...
                String id = body.getString("cellInfo");
                String[] cell = cells.get(Integer.parseInt(id.substring(4, 7)) + "," + Integer.parseInt(id.substring(7, 10))
                        + "," + Integer.parseInt(id.substring(10, 14), 16) + "," + Integer.parseInt(id.substring(14, 18), 16));
                if (cell == null) {
                    return answer(404, new JSONObject().put("code", 404));
                }
                return LocalServer.Response.json(position(cell, 4).put("L", Integer.parseInt(cell[8])).put("H", Integer.parseInt(cell[9])));
            }
            case "/query/w": {
                String[] ap = accessPoints.get(body.getString("m").toLowerCase());
                if (ap == null) {
                    // Known to be unknown: level -1.
                    return LocalServer.Response.json(new JSONObject().put("m", -1));
                }
                return LocalServer.Response.json(position(ap, 1).put("c", Integer.parseInt(ap[5]))
                        .put("L", Integer.parseInt(ap[6])).put("H", Integer.parseInt(ap[7])));
            }
            case "/collect/u": {
                for (Iterator<String> tags = body.keys(); tags.hasNext(); ) {
                    String tag = tags.next();
                    JSONObject records = collected.computeIfAbsent(tag, t -> new JSONObject());
                    JSONObject sent = body.getJSONObject(tag);
                    for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        records.put(key, sent.get(key));
                    }
                }
                return LocalServer.Response.json(new JSONObject().put("code", 0));
            }
            default:
                return null;
        }
    }

    /** a latitude, o longitude, A accuracy, m level, from the row's columns at and after first. */
    private static JSONObject position(String[] row, int first) throws Exception {
        return new JSONObject().put("a", Double.parseDouble(row[first])).put("o", Double.parseDouble(row[first + 1]))
                .put("A", Integer.parseInt(row[first + 2])).put("m", Integer.parseInt(row[first + 3]));
    }

    private static LocalServer.Response answer(int status, JSONObject json) {
        return new LocalServer.Response(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The rows of a seed table, by the first keyColumns columns joined with commas. */
    private static Map<String, String[]> load(String name, int keyColumns) {
        Map<String, String[]> rows = new HashMap<>();
        for (String[] row : LocalServer.rows(name)) {
            rows.put(String.join(",", java.util.Arrays.copyOf(row, keyColumns)), row);
        }
        return rows;
    }
}
