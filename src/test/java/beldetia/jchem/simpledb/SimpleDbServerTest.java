/*
 * Starts the simple database service once for the whole class on a port the system picks, and
 * drives its REST routes over plain HttpURLConnection. The routes covered are multipart SDF
 * uploads, JSON imports, table listing, counts, searches, row edits, metadata updates, detail
 * lookups and exports. The call helper returns status, body and Content-Disposition as a string
 * triple. json additionally asserts a 2xx status and parses the body, and upload builds a
 * multipart body by hand. All tests share the one server and the tables stored in it.
 */
package beldetia.jchem.simpledb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.Structures;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the service on a free port and speaks HTTP to it.
 */
public class SimpleDbServerTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port. The real port is read back from the first
        // connector to build the base URL.
        server = SimpleDbServer.start(0);
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rest";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static String[] call(String method, String path, String contentType, String body) throws Exception {
        // Absolute URLs, such as the export link the service returns, are used as given. Any other
        // path is joined to the /rest base.
        HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path)
                .openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        int status = connection.getResponseCode();
        // For 4xx and 5xx responses the body comes from the error stream, which can be null, hence
        // the empty-string fallback.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        return new String[]{String.valueOf(status), text, connection.getHeaderField("Content-Disposition")};
    }

    private static JsonElement json(String method, String path, String body) throws Exception {
        String[] response = call(method, path, "application/json", body);
        assertTrue(response[0] + " " + response[1], response[0].startsWith("2"));
        return new JsonParser().parse(response[1]);
    }

    private static JsonObject upload(String path, String tableName, String file) throws Exception {
        String boundary = "----structures";
        // Three parts: the tableName field, a JSON parameters field that repeats it, and a file
        // part named drugs.sdf. Parts use CRLF line ends, and the closing boundary carries the
        // trailing "--" as multipart/form-data requires.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"tableName\"\r\n\r\n" + tableName
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"parameters\"\r\n\r\n"
                + "{\"tableName\":\"" + tableName + "\"}\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"drugs.sdf\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + file + "\r\n--" + boundary + "--\r\n";
        String[] response = call("POST", path, "multipart/form-data; boundary=" + boundary, body);
        // The response body is the assertion message, so a non-200 upload shows what the service
        // answered.
        assertEquals(response[1], "200", response[0]);
        return new JsonParser().parse(response[1]).getAsJsonObject();
    }

    private static int count(String table) throws Exception {
        return json("GET", "/simpledata/temp/table/" + table + "/count", null).getAsInt();
    }

    @Test
    public void databaseUploadAndJsonImport() throws Exception {
        // The database route is expected to answer 204 with no content before this test uploads
        // into it.
        assertEquals("204", call("GET", "/simpledata/temp", null, null)[0]);
        JsonObject uploaded = upload("/simpledata/temp", "uploaded", Structures.SDF);
        assertEquals("uploaded", uploaded.getAsJsonObject("table").get("name").getAsString());
        assertEquals(2, count("uploaded"));
        JsonArray tables = json("GET", "/simpledata/temp/table", null).getAsJsonArray();
        assertTrue(tables.toString().contains("\"name\":\"uploaded\""));

        String table = json("POST", "/simpledata/temp", "{\"tableName\":\"fromjson\",\"data\":["
                + "{\"structure\":\"CCO\",\"additionalData\":{\"name\":\"ethanol\"}},{\"structure\":\"CCN\"}]}")
                .getAsJsonObject().getAsJsonObject("table").get("name").getAsString();
        // Polls every 10 ms, for at most about 5 seconds, because the rows from the JSON import
        // are not expected to be visible at once.
        for (int i = 0; i < 500 && count(table) < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, count(table));
    }

    @Test
    public void tempDbUploadsAndTableRoutes() throws Exception {
        // The service may rename the table, so the name it returns is used for every later path.
        String table = upload("/tempDb", "drugs", Structures.SDF).getAsJsonObject("table").get("name").getAsString();
        // Uploading to the table's own route appends acetone to the two sample records, which
        // makes the count 3.
        upload("/tempDb/table/" + table, table, Structures.molfile("acetone", "CC(C)=O")
                + "> <name>\nacetone\n\n> <mw>\n58.08\n\n$$$$\n");
        String path = "/tempDb/table/" + table;
        assertEquals(table, json("GET", path, null).getAsJsonObject().get("name").getAsString());
        assertEquals(3, json("GET", path + "/count", null).getAsInt());
        assertTrue(json("GET", path + "/headers", null).toString().contains("\"name\":\"mw\""));

        // mw below 70 matches ethanol (46) and acetone (58.08) but not benzene (78.11). Ordering
        // by -mw puts acetone first, and the limit of 1 returns only acetone while total still
        // reports 2.
        JsonObject found = json("POST", path + "/search", "{\"filter\":{\"conditions\":{\"mw\":{\"$lt\":70}},"
                + "\"orderBy\":\"-mw\"},\"paging\":{\"offset\":0,\"limit\":1}}").getAsJsonObject();
        assertEquals(2, found.get("total").getAsInt());
        assertEquals("acetone", found.getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
        // A field;operator;value condition in the query string, with include cutting each returned
        // row down to the name field.
        found = json("GET", path + "/search?simpleConditions=name;eq;benzene&include=name", null).getAsJsonObject();
        assertEquals("[{\"name\":\"benzene\"}]", found.getAsJsonArray("data").toString());

        // Ids 1 to 3 belong to the three uploaded records, so the inserted row is expected to get
        // id 4.
        assertEquals(4, json("POST", path + "/data", "{\"operationType\":\"INSERT\",\"structure\":\"CCCl\","
                + "\"additionalData\":{\"name\":\"chloroethane\"}}").getAsJsonObject().get("cd_id").getAsInt());
        // Deleting id 1 after the insert brings the count back to 3.
        json("POST", path + "/data", "{\"operationType\":\"DELETE\",\"cd_id\":1}");
        assertEquals(3, json("GET", path + "/count", null).getAsInt());
        assertEquals("three drugs", json("PUT", path, "{\"description\":\"three drugs\"}").getAsJsonObject()
                .getAsJsonObject("meta").get("description").getAsString());
        assertEquals("204", call("DELETE", path, null, null)[0]);
        // Once the table is dropped, a route on it answers with a JSON body carrying an "error"
        // field.
        assertTrue(call("GET", path + "/count", null, null)[1].contains("\"error\""));
    }

    @Test
    public void detailAndExports() throws Exception {
        String table = upload("/simpledata/temp", "exported", Structures.SDF)
                .getAsJsonObject("table").get("name").getAsString();
        String path = "/simpledata/temp/table/" + table;
        JsonObject detail = json("GET", path + "/detail/2", null).getAsJsonObject();
        assertEquals("benzene", detail.getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
        // Only two records were uploaded, so detail id 9 is expected to answer 404.
        assertEquals("404", call("GET", path + "/detail/9", null, null)[0]);
        assertTrue(json("GET", path + "/headers", null).toString().contains("\"name\":\"logp\""));

        // exclude keeps logp out of the SDF export, and Content-Disposition names the attachment
        // after the table.
        String[] sdf = call("GET", path + "/export?format=sdf&exclude=logp", null, null);
        assertEquals("attachment; filename=\"" + table + ".sdf\"", sdf[2]);
        assertTrue(sdf[1].contains("> <mw>") && !sdf[1].contains("logp"));
        assertEquals("CCO\nC1=CC=CC=C1\n", call("POST", path + "/export", "application/json", "{\"format\":\"smiles\"}")[1]);
        // The resource export answers with a link for a later download, which call then follows as
        // an absolute URL.
        String link = call("POST", path + "/export/resource", "application/json", "{\"format\":\"smiles\"}")[1];
        assertTrue(link, link.contains("/rest/simpledata/temp/table/" + table + "/export/resource/"));
        assertEquals("CCO\nC1=CC=CC=C1\n", call("GET", link, null, null)[1]);
        assertEquals("404", call("GET", path + "/export/resource/unknown", null, null)[0]);
    }

    @Test
    public void unknownTableGivesAJsonError() throws Exception {
        String[] response = call("GET", "/simpledata/temp/table/nowhere/count", null, null);
        assertEquals("500", response[0]);
        // With status 500, the error body holds the exception's simple class name under "error".
        assertEquals("IllegalStateException", new JsonParser().parse(response[1]).getAsJsonObject().get("error").getAsString());
    }
}
