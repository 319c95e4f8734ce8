package uk.co.fenlafen.android.common.ASAuthentication;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import retrofit.converter.GsonConverter;
import retrofit.mime.FormUrlEncodedTypedOutput;
import retrofit.mime.TypedOutput;

/**
 * Reads responses as JSON like GsonConverter, but sends request bodies as form fields: each
 * non-null primitive field of the object's JSON becomes one field, e.g. email=...&password=...
 */
class GsonConverterUrlEncodedRequest extends GsonConverter {

    private final Gson gson;

    public GsonConverterUrlEncodedRequest(Gson gson) {
        super(gson);
        this.gson = gson;
    }

    @Override
    public TypedOutput toBody(Object object) {
        FormUrlEncodedTypedOutput output = new FormUrlEncodedTypedOutput();
        JsonObject json = gson.toJsonTree(object).getAsJsonObject();
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            if (field.getValue().isJsonPrimitive()) {
                output.addField(field.getKey(), field.getValue().getAsString());
            }
        }
        return output;
    }
}
