/*
 * A Gson deserializer that maps an empty JSON string to null and delegates everything else to the
 * context.
 */
package com.cydalin.geo.core.network.bean;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

final class EmptyStringAsNullTypeAdapter<T> implements JsonDeserializer<T> {
  private EmptyStringAsNullTypeAdapter() {
  }

  @Override public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    // Only a string primitive is checked; numbers, booleans, objects, arrays and JSON null go
    // straight to delegation.
    if (json.isJsonPrimitive()) {
      JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
      if (jsonPrimitive.isString()) {
        String jsonPrimitiveAsString = jsonPrimitive.getAsString();
        if (jsonPrimitiveAsString.isEmpty()) {
          return null;
        }
      }
    }

    // A string holding a single space is not empty, so it also reaches this call.
    return context.deserialize(json, typeOfT);
  }
}
