// Stand-in for com.igaworks.gson (the IGAWorks SDK's bundled copy of Gson, not served by any
// registry): a thin wrapper handing on to com.google.gson.
package com.igaworks.gson;

public class JsonElement {

    final com.google.gson.JsonElement m_element;

    JsonElement(com.google.gson.JsonElement p_element) {
        m_element = p_element;
    }

    /** Wraps a Gson element in the matching type; null stays null. */
    static JsonElement wrap(com.google.gson.JsonElement p_element) {
        if (p_element == null) {
            return null;
        }
        if (p_element.isJsonObject()) {
            return new JsonObject(p_element.getAsJsonObject());
        }
        if (p_element.isJsonArray()) {
            return new JsonArray(p_element.getAsJsonArray());
        }
        return new JsonElement(p_element);
    }

    public boolean isJsonObject() {
        return m_element.isJsonObject();
    }

    public JsonObject getAsJsonObject() {
        // A new wrapper on each call, where Gson returns the same element, so identity comparisons
        // differ.
        return new JsonObject(m_element.getAsJsonObject());
    }

    public JsonArray getAsJsonArray() {
        return new JsonArray(m_element.getAsJsonArray());
    }

    public String getAsString() {
        return m_element.getAsString();
    }

    @Override
    public String toString() {
        return m_element.toString();
    }
}
