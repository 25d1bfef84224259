/*
 * Serves the driver API from in-memory driver, passenger and course maps, keyed by each record's
 * id field and filled once from the seed file. For an endpoint under restfull_chauffeur, a JSON
 * request body is flattened to trimmed strings and routed by the path's last part, under a lock on
 * this object; an unknown name gives 404, and anything else gives 200 with the returned map as
 * JSON. A course moves from attente to acceptee to commencee to terminee, and cancel moves it from
 * acceptee to annulee. Search offers the driver the nearest waiting course it has not refused, by
 * great-circle distance.
 */
package backend;

/*
 * Stand-in for the ride-hailing back-end's driver API (<base>/restfull_chauffeur/<endpoint>, plus
 * the passenger photo at <base>/restfull/show_image_passager) that the driver app talks to.
 * All state is kept in memory: loaded from a seed JSON file at start, changed by the calls,
 * never written back.
 */

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String[] REGISTER_FIELDS = {"nom", "prenom", "date_naissance", "n_permis",
            "date_delivrance_permis", "anne_permis", "v_marque", "v_model", "v_annee", "v_couleur",
            "v_matricule", "v_type", "genre"};
    private static final String[] PROFILE_FIELDS = {"nom", "prenom", "v_marque", "v_model", "v_annee",
            "v_couleur", "v_matricule"};
    private static final String[] OFFER_FIELDS = {"montant", "depart_longue", "depart_short",
            "arrivee_longue", "arrivee_short"};

    private final HttpServer server;
    private final ExecutorService pool;
    private final List<String> vehicleTypes = new ArrayList<>();
    private final Map<String, Map<String, Object>> drivers = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> passengers = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> courses = new LinkedHashMap<>();

    private BackendServer(int port, String seedPath) throws IOException {
        Map<String, Object> seed = JSON.readValue(new File(seedPath), new TypeReference<Map<String, Object>>() {});
        for (Object t : (List<?>) seed.getOrDefault("vehicle_types", List.of())) {
            vehicleTypes.add(String.valueOf(t));
        }
        load(seed.get("drivers"), drivers);
        load(seed.get("passengers"), passengers);
        load(seed.get("courses"), courses);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(8);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port, String seedPath) throws IOException {
        return new BackendServer(port, seedPath);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seed = args.length > 1 ? args[1] : "stubs/backend/seed.json";
        BackendServer s = start(port, seed);
        System.out.println("BackendServer listening on http://127.0.0.1:" + s.getPort() + "/ (seed " + seed + ")");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized Map<String, Object> driver(String id) {
        return copy(drivers.get(id));
    }

    public synchronized Map<String, Object> course(String id) {
        return copy(courses.get(id));
    }

    @SuppressWarnings("unchecked")
    private static void load(Object list, Map<String, Map<String, Object>> into) {
        if (list == null) return;
        for (Object o : (List<?>) list) {
            Map<String, Object> rec = new LinkedHashMap<>((Map<String, Object>) o);
            into.put(s(rec, "id"), rec);
        }
    }

    private static Map<String, Object> copy(Map<String, Object> rec) {
        if (rec == null) return null;
        Map<String, Object> c = new LinkedHashMap<>();
        rec.forEach((k, v) -> c.put(k, v instanceof List ? new ArrayList<>((List<?>) v) : v));
        return c;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/restfull_chauffeur/show_image_chauffeur")) {
                sendImage(ex, drivers);
            } else if (path.equals("/restfull/show_image_passager")) {
                sendImage(ex, passengers);
            } else if (path.startsWith("/restfull_chauffeur/")) {
                Map<String, String> q = body(ex);
                Map<String, Object> out;
                synchronized (this) {
                    out = route(path.substring("/restfull_chauffeur/".length()), q);
                }
                if (out == null) {
                    send(ex, 404, "text/plain; charset=utf-8", new byte[0]);
                } else {
                    send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(out));
                }
            } else {
                send(ex, 404, "text/plain; charset=utf-8", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private void sendImage(HttpExchange ex, Map<String, Map<String, Object>> records) throws IOException {
        String id = "";
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.startsWith("id=")) id = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8).trim();
            }
        }
        String img;
        synchronized (this) {
            Map<String, Object> rec = records.get(id);
            img = rec == null ? "" : s(rec, "image");
        }
        send(ex, 200, "text/plain; charset=utf-8", img.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static Map<String, String> body(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        try {
            JsonNode node = JSON.readTree(ex.getRequestBody().readAllBytes());
            if (node == null || !node.isObject()) return q;
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> f = it.next();
                JsonNode v = f.getValue();
                if (!v.isNull()) q.put(f.getKey(), (v.isValueNode() ? v.asText() : v.toString()).trim());
            }
        } catch (IOException e) {
            q.clear();
        }
        return q;
    }

    private Map<String, Object> route(String name, Map<String, String> q) {
        switch (name) {
            case "site_if_chauffeur_exist": return exists(arg(q, "tel"));
            case "submit_new_chauffeur": return register(q);
            case "verif_etat_chauffeur": return accountState(arg(q, "id"));
            case "update_disponibilite": return availability(arg(q, "id"), arg(q, "dispo"));
            case "chercher_course": return search(arg(q, "id"), arg(q, "lat"), arg(q, "lng"));
            case "accepte_course": return accept(arg(q, "id_chauffeur"), arg(q, "id_course"));
            case "refuser_course": return refuse(arg(q, "id_chauffeur"), arg(q, "id_course"));
            case "annuler_commande_chauffeur": return cancel(arg(q, "id"), arg(q, "motif"), arg(q, "commentaire"));
            case "declarer_course_commencee_chauffeur": return begin(arg(q, "id_course"));
            case "declarer_course_terminee_chauffeur": return finish(arg(q, "id_course"));
            case "evaluer_client_par_chauffeur": return rate(arg(q, "course_id"), arg(q, "note"), arg(q, "commentaire"));
            case "update_position_chauffeur": return position(arg(q, "id_course"), arg(q, "lat"), arg(q, "lng"));
            case "mes_courses_chauffeurs": return myCourses(arg(q, "id"));
            case "affiche_profile_chauffeur": return profile(arg(q, "id"));
            case "edit_profile_chauffeur": return editProfile(q);
            default: return null;
        }
    }

    // ---- endpoints ----

    private Map<String, Object> exists(String tel) {
        Map<String, Object> d = driverByTel(tel);
        if (d == null) return obj("existe", "false", "type", new ArrayList<>(vehicleTypes));
        return obj("existe", "true", "id", s(d, "id"), "nom", s(d, "nom"), "prenom", s(d, "prenom"));
    }

    private Map<String, Object> register(Map<String, String> q) {
        String tel = arg(q, "tel");
        if (tel.isEmpty() || driverByTel(tel) != null) return no();
        int max = 0;
        for (String k : drivers.keySet()) {
            try {
                max = Math.max(max, Integer.parseInt(k));
            } catch (NumberFormatException ignored) {
            }
        }
        String id = String.valueOf(max + 1);
        Map<String, Object> d = obj("id", id, "tel", tel);
        for (String f : REGISTER_FIELDS) d.put(f, arg(q, f));
        d.put("statut", "Attente");
        d.put("disponible", "0");
        d.put("image", "");
        drivers.put(id, d);
        return obj("status", "ok", "id", id);
    }

    private Map<String, Object> accountState(String id) {
        Map<String, Object> d = drivers.get(id);
        if (d == null) return no();
        Map<String, Object> c = current(id);
        String etat = c == null ? "0" : s(c, "etat").equals("acceptee") ? "1" : "2";
        Map<String, Object> out = obj("status", s(d, "statut"), "disponible", s(d, "disponible"), "etat", etat);
        if (c != null) {
            Map<String, Object> p = passenger(c);
            out.put("id_course", s(c, "id"));
            out.put("nom_passager", fullName(p));
            out.put("evaluation", evaluation(p));
            out.put("tel", s(p, "tel"));
            for (String f : OFFER_FIELDS) out.put(f, s(c, f));
            out.put("dep_lat", s(c, "dep_lat"));
            out.put("dep_lng", s(c, "dep_lng"));
        }
        return out;
    }

    private Map<String, Object> availability(String id, String dispo) {
        Map<String, Object> d = drivers.get(id);
        if (d == null || !(dispo.equals("0") || dispo.equals("1"))) return no();
        d.put("disponible", dispo);
        return obj("status", "OK", "dispo", dispo);
    }

    private Map<String, Object> search(String id, String lat, String lng) {
        Map<String, Object> d = drivers.get(id);
        double la = num(lat), ln = num(lng);
        if (d == null || Double.isNaN(la) || Double.isNaN(ln)) return obj("status", "NON");
        d.put("lat", lat);
        d.put("lng", lng);
        if (!s(d, "statut").equalsIgnoreCase("OK") || !s(d, "disponible").equals("1") || current(id) != null) {
            return obj("status", "NON");
        }
        Map<String, Object> best = null;
        double bestKm = Double.MAX_VALUE;
        for (Map<String, Object> c : courses.values()) {
            if (!s(c, "etat").equals("attente") || refused(c, id)) continue;
            double km = distanceKm(la, ln, num(s(c, "dep_lat")), num(s(c, "dep_lng")));
            if (km < bestKm) {
                best = c;
                bestKm = km;
            }
        }
        if (best == null) return obj("status", "NON");
        Map<String, Object> p = passenger(best);
        Map<String, Object> out = obj("status", "OUI", "id_course", s(best, "id"), "id_passager", s(best, "id_passager"),
                "nom_passager", fullName(p), "tel", s(p, "tel"));
        for (String f : OFFER_FIELDS) out.put(f, s(best, f));
        out.put("evaluation", evaluation(p));
        out.put("temp", s(best, "temp"));
        return out;
    }

    private Map<String, Object> accept(String driverId, String courseId) {
        Map<String, Object> d = drivers.get(driverId);
        Map<String, Object> c = courses.get(courseId);
        if (d == null || c == null || !s(c, "etat").equals("attente") || !s(d, "statut").equalsIgnoreCase("OK")
                || current(driverId) != null) {
            return no();
        }
        c.put("id_chauffeur", driverId);
        c.put("etat", "acceptee");
        return obj("status", "OK", "lat", s(c, "dep_lat"), "lng", s(c, "dep_lng"), "id_passager", s(c, "id_passager"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> refuse(String driverId, String courseId) {
        Map<String, Object> c = courses.get(courseId);
        if (!drivers.containsKey(driverId) || c == null) return no();
        if (!refused(c, driverId)) {
            ((List<Object>) c.computeIfAbsent("refus", k -> new ArrayList<>())).add(driverId);
        }
        return ok();
    }

    private Map<String, Object> cancel(String courseId, String motif, String commentaire) {
        Map<String, Object> c = courses.get(courseId);
        if (c == null || !s(c, "etat").equals("acceptee")) return no();
        c.put("etat", "annulee");
        c.put("motif", motif);
        c.put("commentaire", commentaire);
        return ok();
    }

    private Map<String, Object> begin(String courseId) {
        Map<String, Object> c = courses.get(courseId);
        if (c == null || !s(c, "etat").equals("acceptee")) return no();
        c.put("etat", "commencee");
        return obj("status", "OK", "dep_lat", s(c, "dep_lat"), "dep_lng", s(c, "dep_lng"),
                "arr_lat", s(c, "arr_lat"), "arr_lng", s(c, "arr_lng"));
    }

    private Map<String, Object> finish(String courseId) {
        Map<String, Object> c = courses.get(courseId);
        if (c == null || !s(c, "etat").equals("commencee")) return no();
        c.put("etat", "terminee");
        return ok();
    }

    private Map<String, Object> rate(String courseId, String note, String commentaire) {
        Map<String, Object> c = courses.get(courseId);
        if (c == null || !List.of("acceptee", "commencee", "terminee").contains(s(c, "etat"))) return no();
        c.put("note_client", note);
        c.put("commentaire_client", commentaire);
        c.put("etat", "terminee");
        return ok();
    }

    private Map<String, Object> position(String courseId, String lat, String lng) {
        Map<String, Object> c = courses.get(courseId);
        if (c == null || Double.isNaN(num(lat)) || Double.isNaN(num(lng))) return no();
        c.put("lat", lat);
        c.put("lng", lng);
        Map<String, Object> d = drivers.get(s(c, "id_chauffeur"));
        if (d != null) {
            d.put("lat", lat);
            d.put("lng", lng);
        }
        return ok();
    }

    private Map<String, Object> myCourses(String id) {
        if (!drivers.containsKey(id)) return no();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : courses.values()) {
            if (!s(c, "id_chauffeur").equals(id)) continue;
            list.add(obj("client", fullName(passenger(c)), "date", s(c, "date"), "montant", s(c, "montant"),
                    "depart_longue", s(c, "depart_longue"), "arrivee_longue", s(c, "arrivee_longue"),
                    "etat", label(s(c, "etat"))));
        }
        return obj("status", "OK", "mes_courses", list);
    }

    private Map<String, Object> profile(String id) {
        Map<String, Object> d = drivers.get(id);
        if (d == null) return no();
        Map<String, Object> out = obj("status", "OK");
        for (String f : PROFILE_FIELDS) out.put(f, s(d, f));
        return out;
    }

    private Map<String, Object> editProfile(Map<String, String> q) {
        Map<String, Object> d = drivers.get(arg(q, "id"));
        if (d == null) return no();
        for (String f : PROFILE_FIELDS) {
            if (q.containsKey(f)) d.put(f, q.get(f));
        }
        String image = arg(q, "image").replaceAll("\\s", "");
        if (!image.isEmpty()) d.put("image", image);
        return ok();
    }

    // ---- helpers ----

    private Map<String, Object> driverByTel(String tel) {
        if (tel.isEmpty()) return null;
        for (Map<String, Object> d : drivers.values()) {
            if (s(d, "tel").equals(tel)) return d;
        }
        return null;
    }

    private Map<String, Object> current(String driverId) {
        for (Map<String, Object> c : courses.values()) {
            String etat = s(c, "etat");
            if (s(c, "id_chauffeur").equals(driverId) && (etat.equals("acceptee") || etat.equals("commencee"))) return c;
        }
        return null;
    }

    private Map<String, Object> passenger(Map<String, Object> course) {
        return passengers.getOrDefault(s(course, "id_passager"), Map.of());
    }

    private static boolean refused(Map<String, Object> course, String driverId) {
        Object list = course.get("refus");
        return list instanceof List && ((List<?>) list).stream().anyMatch(o -> String.valueOf(o).equals(driverId));
    }

    private static String label(String etat) {
        switch (etat) {
            case "terminee": return "Terminée";
            case "annulee": return "Annulée";
            case "acceptee":
            case "commencee": return "En cours";
            default: return etat;
        }
    }

    private static String fullName(Map<String, Object> p) {
        return (s(p, "nom") + " " + s(p, "prenom")).trim();
    }

    private static String evaluation(Map<String, Object> p) {
        double v = num(s(p, "evaluation"));
        return Double.isNaN(v) ? "0" : String.valueOf(Math.round(v));
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        double km = 2 * 6371 * Math.asin(Math.sqrt(a));
        return Double.isNaN(km) ? Double.MAX_VALUE : km;
    }

    private static double num(String v) {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String s(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static String arg(Map<String, String> q, String key) {
        return q.getOrDefault(key, "");
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok() {
        return obj("status", "OK");
    }

    private static Map<String, Object> no() {
        return obj("status", "NO");
    }
}
