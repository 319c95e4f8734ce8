/*
 * Replacement for the app API server (see LocalServers). Forecasts, the season and history are
 * computed from its data file (forecast.json) and the real current date: each region cycles
 * through its lists of levels, types, temperatures and weather by day. It keeps the symptoms and
 * push tokens it is sent; a device attached to an account (at AuthServer) tells and reads the
 * account's symptoms, which take over the device's own. Tests may change `data`, which every
 * request reads.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class AppApiServer implements LocalServers.Handler {

    public volatile JsonObject data;
    /** Posted symptoms by sender, then by the day they tell of. */
    public final Map<String, TreeMap<LocalDate, JsonObject>> symptoms = new ConcurrentHashMap<String, TreeMap<LocalDate, JsonObject>>();
    /** Push tokens by install id. */
    public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    AppApiServer(JsonObject data) {
        this.data = data;
    }

    @Override
    public void handle(Exchange x) throws IOException {
        String path = x.path.replaceAll("^/+", "");
        if (x.is("GET") && path.equals("conditions")) {
            x.json(200, conditions());
        } else if (x.is("GET") && path.equals("history")) {
            history(x);
        } else if (x.is("GET") && path.equals("season")) {
            x.json(200, season());
        } else if (x.is("GET") && path.equals("message")) {
            JsonObject answer = new JsonObject();
            if (data.has("message")) answer.add("message", data.get("message"));
            else answer.addProperty("status", 204);
            x.json(200, answer);
        } else if (x.is("POST") && path.equals("symptoms")) {
            postSymptom(x);
        } else if (x.is("POST") && path.equals("token")) {
            Map<String, String> form = x.form();
            if (!form.containsKey("token") || !form.containsKey("installID")) {
                x.json(400, status(400));
                return;
            }
            tokens.put(form.get("installID"), form.get("token"));
            x.json(200, status(200));
        } else if (x.is("GET") && (path.equals("tips") || path.equals("shares"))) {
            x.json(200, data.get(path));
        } else if (x.is("GET") && path.startsWith("images/")) {
            x.send(200, "image/png", Png.solid(64, 64, 0x404040 | (path.hashCode() & 0x7f7f7f)));
        } else if (x.is("GET") && path.endsWith("/mobileapp")) {
            page(x, path.substring(0, path.indexOf('/')));
        } else {
            x.json(404, status(404));
        }
    }

    private static JsonObject status(int status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    private JsonObject conditions() {
        JsonObject answer = new JsonObject();
        if (data.has("notification")) answer.add("notification", data.get("notification"));
        LocalDate today = LocalDate.now();
        for (Map.Entry<String, JsonElement> region : data.getAsJsonObject("regions").entrySet()) {
            JsonObject days = new JsonObject();
            for (int offset = -1; offset <= 1; offset++) {
                LocalDate day = today.plusDays(offset);
                days.add(String.valueOf(stamp(day)), forecast(region.getKey(), day));
            }
            answer.add(region.getKey(), days);
        }
        return answer;
    }

    /** The region's forecast for day: the entry of each list at the day's place in its cycle. */
    public JsonObject forecast(String region, LocalDate day) {
        JsonObject r = data.getAsJsonObject("regions").getAsJsonObject(region);
        JsonObject f = new JsonObject();
        f.add("pollenLevel", cycle(r, "levels", day));
        f.add("pollenType", cycle(r, "types", day));
        JsonArray temperatures = cycle(r, "temperatures", day).getAsJsonArray();
        f.add("minTemp", temperatures.get(0));
        f.add("maxTemp", temperatures.get(1));
        f.add("weatherCode", cycle(r, "weatherCodes", day));
        return f;
    }

    private static JsonElement cycle(JsonObject region, String list, LocalDate day) {
        JsonArray values = region.getAsJsonArray(list);
        return values.get((int) Math.floorMod(day.toEpochDay(), (long) values.size()));
    }

    /** Noon of day, local time, in seconds: the app matches forecasts by local date. */
    static long stamp(LocalDate day) {
        return ZonedDateTime.of(day, LocalTime.NOON, ZoneId.systemDefault()).toEpochSecond();
    }

    private static LocalDate day(double stamp) {
        return java.time.Instant.ofEpochMilli((long) (stamp * 1000)).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The season's dates: "MM-dd" in the data is that day of this year, "yyyy-MM-dd" that date. */
    private JsonObject season() {
        JsonObject s = data.getAsJsonObject("season");
        JsonObject answer = new JsonObject();
        for (String type : new String[]{"Tree", "Grass", "Weed", "Spores"}) {
            JsonObject dates = new JsonObject();
            dates.addProperty("startDate", date(s.get(type).getAsString()));
            answer.add(type, dates);
        }
        answer.getAsJsonObject("Spores").addProperty("endDate", date(s.get("end").getAsString()));
        return answer;
    }

    private static String date(String day) {
        return day.length() == 5 ? LocalDate.now().getYear() + "-" + day : day;
    }

    /**
     * Every day from startDate to today (or to startDate + duration for a time-travel request),
     * with the default region's conditions, and on the days the sender told of, the symptom with
     * its own region's conditions.
     */
    private void history(Exchange x) throws IOException {
        String id = x.query.get("id"), region = x.query.get("defaultRegion");
        if (id == null || region == null || !x.query.containsKey("startDate")
                || !data.getAsJsonObject("regions").has(region)) {
            x.json(400, status(400));
            return;
        }
        LocalDate from = day(Double.parseDouble(x.query.get("startDate")));
        LocalDate to = "true".equals(x.query.get("dummy")) && x.query.containsKey("duration")
                ? from.plusDays(Long.parseLong(x.query.get("duration"))) : LocalDate.now();
        TreeMap<LocalDate, JsonObject> told = symptoms.get(owner(id));
        JsonObject answer = new JsonObject();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            JsonObject symptom = told == null ? null : told.get(day);
            String where = symptom == null ? region : symptom.get("region").getAsString();
            JsonObject entry = forecast(where, day);
            JsonObject condition = new JsonObject();
            condition.add("pollenLevel", entry.get("pollenLevel"));
            condition.add("pollenType", entry.get("pollenType"));
            if (symptom != null) {
                condition.add("region", symptom.get("region"));
                condition.add("symptoms", symptom.get("symptoms"));
            }
            answer.add(String.valueOf(stamp(day)), condition);
        }
        x.json(200, answer);
    }

    /**
     * A symptom tells of the day before it is sent: the day before its timestamp, when it has one.
     */
    private void postSymptom(Exchange x) throws IOException {
        Map<String, String> form = x.form();
        String sender = form.get("sender"), region = form.get("region");
        int level;
        try {
            level = Integer.parseInt(form.get("symptoms"));
        } catch (NumberFormatException e) {
            level = 0;
        }
        if (sender == null || region == null || level < 1 || level > 5 || !data.getAsJsonObject("regions").has(region)) {
            x.json(400, status(400));
            return;
        }
        LocalDate sent = form.containsKey("timestamp") ? day(Double.parseDouble(form.get("timestamp"))) : LocalDate.now();
        JsonObject symptom = new JsonObject();
        symptom.addProperty("region", region);
        symptom.addProperty("symptoms", level);
        synchronized (symptoms) {
            toldBy(owner(sender)).put(sent.minusDays(1), symptom);
        }
        x.json(200, new JsonObject());
    }

    /** Whose symptoms a device tells of and reads: its account's while it is attached to one. */
    private static String owner(String device) {
        String user = LocalServers.auth().devices.get(device);
        return user == null ? device : "user:" + user;
    }

    /** A device just attached to an account (AuthServer): the symptoms it told of move to the account. */
    void attached(String device) {
        synchronized (symptoms) {
            TreeMap<LocalDate, JsonObject> own = symptoms.remove(device);
            if (own != null) toldBy(owner(device)).putAll(own);
        }
    }

    /** The symptoms kept for owner, made empty at first; callers hold the lock on symptoms. */
    private TreeMap<LocalDate, JsonObject> toldBy(String owner) {
        if (!symptoms.containsKey(owner)) symptoms.put(owner, new TreeMap<LocalDate, JsonObject>());
        return symptoms.get(owner);
    }

    private void page(Exchange x, String name) throws IOException {
        JsonObject pages = data.getAsJsonObject("pages");
        if (!pages.has(name)) {
            x.json(404, status(404));
            return;
        }
        String text = pages.get(name).getAsString();
        if (name.equals("survey")) {
            String location = x.query.get("location");
            text += location == null ? " Your location is not known." : " Your location: " + location + ".";
        }
        x.html(200, name.substring(0, 1).toUpperCase() + name.substring(1), text);
    }
}
