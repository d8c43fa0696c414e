// Stand-in for the site's free-car endpoint, which can't be had here: an HTTP server on 127.0.0.1
// answering GET <path>/ajax_free_cars/?gps=lat,lng&key=K with the free car nearest to gps out of a
// cars file ("id,name,latitude,longitude" a line), as {"success":true,"data":"id,name,metres"}, or
// {"success":false} when there is no key or no car. Start: FreeCarsServer [port [path [cars file]]].
package site;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreeCarsServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String path = args.length > 1 ? args[1] : "/lk";
        Path cars = Paths.get(args.length > 2 ? args[2] : "stubs/cars.csv");
        HttpServer server = start(port, path, cars);
        System.out.println("Free cars at http://127.0.0.1:" + server.getAddress().getPort() + path + "/ajax_free_cars/");
    }

    /** Port 0 takes a free port; getAddress() tells which. */
    public static HttpServer start(int port, String path, Path carsFile) throws IOException {
        List<String> cars = Files.readAllLines(carsFile, StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path + "/ajax_free_cars/", exchange -> {
            String answer = nearest(query(exchange.getRequestURI().getRawQuery()), cars);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String param : rawQuery.split("&")) {
            String[] pair = param.split("=", 2);
            if (pair.length == 2) params.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String nearest(Map<String, String> params, List<String> cars) {
        String key = params.get("key");
        String[] gps = params.getOrDefault("gps", "").split(",");
        if (key == null || key.isEmpty() || gps.length != 2) return "{\"success\":false}";
        double lat = Double.parseDouble(gps[0]);
        double lng = Double.parseDouble(gps[1]);
        String best = null;
        long bestMetres = Long.MAX_VALUE;
        for (String line : cars) {
            String[] car = line.split(",");
            if (car.length != 4) continue;
            long metres = Math.round(distance(lat, lng, Double.parseDouble(car[2]), Double.parseDouble(car[3])));
            if (metres < bestMetres) {
                bestMetres = metres;
                best = car[0] + "," + car[1] + "," + metres;
            }
        }
        return best == null ? "{\"success\":false}" : "{\"success\":true,\"data\":\"" + best + "\"}";
    }

    /** Great-circle distance in metres (haversine, mean earth radius). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
