// Stand-in for com.igaworks.gson (the IGAWorks SDK's bundled copy of Gson, not served by any
// registry): wraps com.google.gson.JsonObject.
package com.igaworks.gson;

public class JsonObject extends JsonElement {

    JsonObject(com.google.gson.JsonObject p_object) {
        super(p_object);
    }

    /** The member named p_name, or null when there is none. */
    public JsonElement get(String p_name) {
        return wrap(((com.google.gson.JsonObject) m_element).get(p_name));
    }
}
