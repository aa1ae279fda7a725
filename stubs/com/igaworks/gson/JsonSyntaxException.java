// Stand-in for com.igaworks.gson (the IGAWorks SDK's bundled copy of Gson, not served by any
// registry): thrown by JsonParser for text that is not JSON.
package com.igaworks.gson;

/**
 * Not a JsonParseException here, unlike in Gson.
 */
public class JsonSyntaxException extends RuntimeException {

    public JsonSyntaxException(String p_msg, Throwable p_cause) {
        super(p_msg, p_cause);
    }
}
