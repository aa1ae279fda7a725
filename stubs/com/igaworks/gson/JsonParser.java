// Stand-in for com.igaworks.gson (the IGAWorks SDK's bundled copy of Gson, not served by any
// registry): parses with com.google.gson.JsonParser.
package com.igaworks.gson;

public class JsonParser {

    public JsonElement parse(String p_json) throws JsonSyntaxException {
        try {
            return JsonElement.wrap(com.google.gson.JsonParser.parseString(p_json));
        } catch (com.google.gson.JsonParseException e) {
            throw new JsonSyntaxException(e.getMessage(), e);
        }
    }
}
