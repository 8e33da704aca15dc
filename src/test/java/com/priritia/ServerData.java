/*
 * Puts test data on a BmobServer over HTTP, the way any client would. send() is the only
 * transport: create(), file() and relate() build request bodies on top of it. row() instead reads
 * server.rows() directly. Any I/O or parse failure becomes a RuntimeException, so callers need no
 * throws clause.
 */
package com.priritia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import bmobstub.BmobServer;

/** A test's own data, put on the Bmob stand-in server through its REST routes as another client would. */
final class ServerData {
    /**
     * Static helpers only; no instances.
     */
    private ServerData() {
    }

    /** Sends body (JSON text, or the bytes of a file for /1/files/) and returns the reply's JSON. */
    static JsonObject send(BmobServer server, String method, String path, Object body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server.url() + path).openConnection();
            conn.setRequestMethod(method);
            // Every method sends a body, so output is always enabled. The JSON content type is
            // sent even for file bytes.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // A byte[] goes out unchanged; any other body, such as a String or JsonObject, is sent
            // as the UTF-8 bytes of its toString().
            byte[] data = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // getInputStream throws on an HTTP error status, and that is wrapped below, so a
            // rejected write fails the calling test.
            try (InputStream in = conn.getInputStream()) {
                in.transferTo(reply);
            }
            // The reply must be a JSON object; an array or an empty body fails the parse.
            return JsonParser.parseString(reply.toString(StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A new row of table; returns its objectId. */
    static String create(BmobServer server, String table, String json) {
        return send(server, "POST", "/1/classes/" + table, json).get("objectId").getAsString();
    }

    /** Uploads data as a file named name and returns its {"__type":"File"} value. */
    static JsonObject file(BmobServer server, String name, byte[] data) {
        JsonObject f = send(server, "POST", "/1/files/" + name, data);
        // Adding __type lets the reply be embedded as a File field of a row, as in
        // {"teachingNotePdfFile":<this>}.
        f.addProperty("__type", "File");
        return f;
    }

    /** Adds the row targetId of className to the relation column of table's row objectId. */
    static void relate(BmobServer server, String table, String objectId, String column, String className, String targetId) {
        // For example, relate(s,"tasks","t1","c","_User","u1") PUTs
        // {"c":{"__op":"AddRelation","objects":[{"__type":"Pointer","className":"_User","objectId":"u1"}]}}
        // to /1/classes/tasks/t1.
        send(server, "PUT", "/1/classes/" + table + "/" + objectId, "{\"" + column + "\":{\"__op\":\"AddRelation\","
                + "\"objects\":[{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + targetId + "\"}]}}");
    }

    /** The server's row of table whose column holds value. */
    static JsonObject row(BmobServer server, String table, String column, String value) {
        // Returns the first match in server order; rows without the column are skipped.
        for (JsonObject row : server.rows(table)) {
            if (row.has(column) && row.get(column).getAsString().equals(value)) {
                return row;
            }
        }
        // No match fails the test as an assertion, not as a null result.
        throw new AssertionError("no " + table + " row with " + column + "=" + value);
    }
}
