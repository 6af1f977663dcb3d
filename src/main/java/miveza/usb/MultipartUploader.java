package miveza.usb;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a multipart/form-data body straight into the connection's output stream. Add all parts
 * before execute(), because execute() writes the closing boundary and closes the stream.
 */
public class MultipartUploader {

    public final String boundary;
    public final String charset;
    public DataOutputStream output;
    public HttpURLConnection connection;
    public List<String> responseLines;
    public int responseCode;

    /**
     * Opens a connection for a multipart/form-data request.
     *
     * @param requestURL URL the request is sent to
     * @param charset charset declared for text parts
     * @param accessToken bearer token, or null for none
     * @throws IOException
     */
    public MultipartUploader(String requestURL, String charset, String accessToken) throws IOException {
        this.charset = charset;

        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (accessToken != null) {
            connection.addRequestProperty("Authorization", "Bearer " + accessToken);
        }
        // Getting the output stream connects, and with doOutput set the request is sent as POST.
        // Headers must therefore all be set above this line.
        output = new DataOutputStream(connection.getOutputStream());
    }

    /**
     * Adds a form field to the request
     *
     * @param name field name
     * @param value field value
     */
    public void addFormField(String name, String value) throws IOException {
        // writeBytes keeps only the low eight bits of each char, so only characters up to U+00FF
        // reach the wire unchanged.
        output.writeBytes("--" + boundary + "\r\n");
        output.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        output.writeBytes("Content-Type: text/plain; charset=" + charset + "\r\n");
        // The blank line ends the part headers. The value's trailing CRLF belongs to the delimiter
        // that follows it.
        output.writeBytes("\r\n");
        output.writeBytes(value + "\r\n");
        output.flush();
    }

    /**
     * Adds a upload file section to the request
     *
     * @param key parameter name
     * @param uploadFile a File to be uploaded
     */
    public void addFilePart(String key, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        output.writeBytes("--" + boundary + "\r\n");
        output.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"\r\n");
        output.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(fileName) + "\r\n");
        output.writeBytes("Content-Transfer-Encoding: binary\r\n");
        output.writeBytes("\r\n");

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // The file is copied in 4096-byte chunks.
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            inputStream.close();
        }
        // Like a form field's value, the data ends with the CRLF that belongs to the next delimiter.
        output.writeBytes("\r\n");
    }

    /**
     * Completes the request and receives response from the server.
     *
     * @return true if the server returned status 200 or 201 (the response lines
     * are then stored), otherwise false.
     * @throws IOException
     */
    public boolean execute() throws IOException {
        // The list is reset on every call and stays empty unless the status is 200 or 201.
        responseLines = new ArrayList<>();

        // Each part has already written its closing CRLF, so the closing delimiter follows it.
        output.writeBytes("--" + boundary + "--" + "\r\n");
        output.flush();
        // Closing the output ends the request body, so this uploader cannot send another request.
        output.close();

        // checks server's status code first
        responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                responseLines.add(line);
            }
            reader.close();
            connection.disconnect();
        } else {
            // For any other status the body is not read and the connection is not disconnected.
            return false;
        }

        return true;
    }
}
