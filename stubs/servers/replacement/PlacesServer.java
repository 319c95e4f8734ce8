/*
 * Replacement for Google Places (see LocalServers): autocomplete filters the places of its data
 * file (places.json) by the input, country and type the app asks for; details gives a place's
 * location and address parts. Both want the key the app's manifest holds.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;

public final class PlacesServer implements LocalServers.Handler {

    public volatile JsonObject data;

    PlacesServer(JsonObject data) {
        this.data = data;
    }

    @Override
    public void handle(Exchange x) throws IOException {
        JsonObject answer = new JsonObject();
        if (!data.get("key").getAsString().equals(x.query.get("key"))) {
            answer.addProperty("status", "REQUEST_DENIED");
            if (x.path.endsWith("/autocomplete/json")) answer.add("predictions", new JsonArray());
        } else if (x.path.endsWith("/autocomplete/json")) {
            autocomplete(x, answer);
        } else if (x.path.endsWith("/details/json")) {
            details(x, answer);
        } else {
            answer.addProperty("status", "INVALID_REQUEST");
        }
        x.json(200, answer);
    }

    private void autocomplete(Exchange x, JsonObject answer) {
        String input = String.valueOf(x.query.get("input")).toLowerCase(Locale.UK);
        String components = x.query.get("components"), types = x.query.get("types");
        JsonArray predictions = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject place = e.getAsJsonObject();
            // A place matches only when its name starts with the input, while Google's
            // autocomplete also matches words further into a place's description.
            if (!place.get("name").getAsString().toLowerCase(Locale.UK).startsWith(input)) continue;
            if (components != null && !components.equals("country:" + place.get("country").getAsString())) continue;
            if ("(cities)".equals(types) && !place.get("type").getAsString().equals("city")) continue;
            JsonObject p = new JsonObject();
            p.addProperty("description", place.get("name").getAsString() + ", " + place.get("country").getAsString().toUpperCase(Locale.UK));
            p.add("place_id", place.get("id"));
            predictions.add(p);
        }
        answer.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        answer.add("predictions", predictions);
    }

    private void details(Exchange x, JsonObject answer) {
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject place = e.getAsJsonObject();
            if (!place.get("id").getAsString().equals(x.query.get("placeid"))) continue;
            JsonObject location = new JsonObject();
            location.add("lat", place.get("lat"));
            location.add("lng", place.get("lng"));
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonArray components = new JsonArray();
            for (String part : new String[]{"name", "area"}) {
                JsonObject c = new JsonObject();
                // Each address component carries only short_name here, whereas Google's details
                // results also give long_name and a types list for every component.
                c.add("short_name", place.get(part));
                components.add(c);
            }
            JsonObject result = new JsonObject();
            result.add("geometry", geometry);
            result.add("address_components", components);
            answer.addProperty("status", "OK");
            answer.add("result", result);
            return;
        }
        answer.addProperty("status", "NOT_FOUND");
    }
}
