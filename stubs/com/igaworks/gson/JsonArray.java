// Stand-in for com.igaworks.gson (the IGAWorks SDK's bundled copy of Gson, not served by any
// registry): wraps com.google.gson.JsonArray.
package com.igaworks.gson;

public class JsonArray extends JsonElement {

    JsonArray(com.google.gson.JsonArray p_array) {
        super(p_array);
    }

    public JsonElement get(int p_index) {
        return wrap(((com.google.gson.JsonArray) m_element).get(p_index));
    }
}
