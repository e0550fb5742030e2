/*
 * Performs blocking HTTP GET and form POST requests with HttpURLConnection and reports the outcome
 * in an HttpResponse instead of throwing. Each request carries a language header and a user agent.
 * When the API singleton holds a valid location, it also carries a position header. The server's
 * status code and message are stored, a JSON "reason" in an error body can replace the message,
 * and the body text becomes the content.
 */
package com.calvezo.app.api.util;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Location;
import com.calvezo.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpClient {

    public static HttpResponse get(String url) {
        // A null body is what makes request use GET.
        return request(url, null);
    }

    public static HttpResponse post(String url, String content) {
        return request(url, content);
    }

    public static HttpResponse request(String url, String content) {
        // Default result if the connection cannot even be opened: empty content, "Bad Request",
        // code 400. Any exception is logged and swallowed, so callers get whatever fields were set
        // before it.
        HttpResponse response = new HttpResponse("","Bad Request", 400);
        try {
            URL urlObj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            try {
                connection.setDoInput(true);
                // Output is enabled only when there is a body, and the method follows the same
                // test: non-null content means POST, null means GET.
                if (content != null) {
                    connection.setDoOutput(true);
                }
                if(content != null) {
                    connection.setRequestMethod("POST");
                } else {
                    connection.setRequestMethod("GET");
                }

                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestProperty("Accept-Language", API.androidDeviceLanguage);
                connection.setRequestProperty("User-Agent", API.getUserAgent());
                if(content != null) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                }

                Location location = API.getInstance().getLocation();
                if(location != null && location.isValid()) {
                    // The value is latitude and longitude joined by a semicolon, for example
                    // 48.1;11.5.
                    connection.setRequestProperty("Geo-Position", location.getLatitude() + ";" + location.getLongitude());
                }

                // Connecting and reading each time out after 10 × 1000 = 10,000 ms; a timeout ends
                // in the logging catch below.
                connection.setConnectTimeout(10*1000); // 10 sec
                connection.setReadTimeout(10*1000); // 10 sec
                connection.setInstanceFollowRedirects(true);
                if (content != null) {
                    OutputStream out = null;
                    try {
                        out = connection.getOutputStream();
                        // The body is sent as UTF-8 bytes, and the stream is closed in finally; a
                        // failing close is only logged.
                        out.write(content.getBytes("UTF-8"));
                    } finally {
                        try {
                            if(out!=null) {
                                out.close();
                            }
                        } catch (IOException e) { Log.d("POST: "+e.getMessage());
                        }
                    }
                }
                // Code and message are stored before the body is read, so they survive a failure
                // later in the block.
                response.setResponseCode(connection.getResponseCode());
                response.setResponseMessage(connection.getResponseMessage());
                // Trying to grab any error message
                InputStream error = connection.getErrorStream();
                // getErrorStream is null unless the server answered with an error status. An empty
                // reason keeps the server's status message.
                if (error != null) {
                    String errorMessage = parseErrorReason(error);
                    if(!errorMessage.equals("")) {
                        response.setResponseMessage(errorMessage);
                    }
                }

                // For error statuses getInputStream throws, which skips the content and leaves it
                // empty while code and message stay set.
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);

                String result = readStream(in);
                response.setContent(result);

                in.close();
            } catch (Exception e) {
                Log.d("HttpClient: "+e.getMessage());
            } finally {
                // Runs after success and after any failure inside, releasing the connection.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.d("HttpClient: "+e.getMessage());
        }
        return response;
    }

    /**
     * Lines are joined with their line breaks dropped. Reading goes on to the end of the stream.
     */
    private static String readStream(BufferedInputStream bis) throws Exception {
        StringBuilder sb = new StringBuilder();
        String line;
        // Bytes are decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(bis), 8192);
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    private static String parseErrorReason(InputStream is) {
        BufferedInputStream bis = new BufferedInputStream(is);
        String errorMessage = "";
        try {
            String result = readStream(bis);
            // Trying to parse json
            if(result.length() > 0) {
                JSONTokener tokener = new JSONTokener(result);
                if(tokener.more()) {
                    // Expects the body to start with a JSON object holding a string "reason". An
                    // array, a non-JSON value or a missing key throws and is logged, leaving the
                    // result "". For example, {"reason":"expired"} yields "expired".
                    JSONObject res = (JSONObject) tokener.nextValue();
                    if(res != null) {
                        errorMessage = res.getString("reason");
                    }
                }
            }
        } catch (Exception e) {
            Log.d("HttpClient: "+e.getMessage());
        }
        return errorMessage;
    }

    public static String getHttpConnectionString(String url) {
        // Swaps only the first "https:" in the string for "http:", so a URL beginning with https:
        // comes back beginning with http:. Strings without it come back unchanged, and null stays
        // null. The pattern has no regex special characters, so replaceFirst matches it literally.
        if(url == null) {
            return null;
        }
        return url.replaceFirst("https:", "http:");
    }
}
