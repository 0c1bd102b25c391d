/*
 * Builds and sends one HTTP request, by default a multipart/form-data POST, over a single
 * HttpURLConnection. A constructor opens the connection and, unless the method is GET, gets its
 * output stream at once and wraps it in a PrintWriter. The add methods then append parts to that
 * stream in call order, each part opened by the instance's boundary. excecute must come last: it
 * writes the closing delimiter, reads the status code and the whole response body into memory, and
 * disconnects; after that, getReponseCode, getOuputStr and getOutputByte report the result. With
 * GET there is no writer, so the writer-based add methods only log.
 */
package com.renvorio.doforms.android.utilities;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class HttpConnUtil {
    private final String TAG = HttpConnUtil.class.getSimpleName();

    public final boolean GET = false;
    /**
     * Fixed at construction from the current time in milliseconds, e.g. "===12345===". Every part
     * and the closing delimiter written by excecute use this same value.
     */
    private final String boundary;
    private static final String LINE_FEED = "\r\n";
    /**
     * Used in each form field's Content-Type line and as the PrintWriter encoding.
     */
    private String charset;

    private HttpURLConnection httpConn;
    private PrintWriter writer;
    private OutputStream outputStream;
    /**
     * Filled by excecute; until then getOutputByte returns null and getReponseCode returns 0.
     */
    private byte[] mOutPutByte = null;
    private int mResponseCode;

    public enum METHOD {
        GET,
        POST
    }

    public HttpConnUtil(String requestURL, String charset)
            throws IOException {
        // Uses POST and 60000 ms (60 seconds) for both the connect and read timeouts.
        this(requestURL, charset, HttpConnUtil.METHOD.POST, 60000, 60000);
    }

    /**
     * Unlike the other constructors, sets Content-Type to the caller's contentType instead of
     * multipart/form-data, and fixes charset to UTF-8. A boundary is still generated, and excecute
     * still writes the closing delimiter whenever a writer exists.
     */
    public HttpConnUtil(String requestURL, String contentType, METHOD method)
            throws IOException {
        this.charset = "UTF-8";
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        Log.d(TAG, "url: " + requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        boolean isOutput = method != METHOD.GET;
        httpConn.setDoOutput(isOutput);    // indicates POST method
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type",
                contentType);
        httpConn.setConnectTimeout(60000);
        httpConn.setReadTimeout(60000);
        if(isOutput) {
            // Getting the output stream connects, so every setRequestProperty call must come
            // before it; the connection rejects header changes once connected.
            outputStream = httpConn.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream,
                    charset), true);
        }
    }

    public HttpConnUtil(String requestURL) throws IOException {
        this(requestURL, "UTF-8", HttpConnUtil.METHOD.POST, 60000, 60000);
    }

    public HttpConnUtil(String requestURL, METHOD method) throws IOException {
        this(requestURL, "UTF-8", method, 60000, 60000);
    }

    public HttpConnUtil(String requestURL, int connectTimeoutMillis,
                        int readTimeoutMillis) throws IOException {
        this(requestURL, "UTF-8", HttpConnUtil.METHOD.POST, connectTimeoutMillis, readTimeoutMillis);
    }

    /**
     * The remaining constructors delegate here; only this one uses caller-supplied timeouts.
     */
    public HttpConnUtil(String requestURL, String charset, METHOD method,
                        int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        this.charset = charset;
        boundary = "===" + System.currentTimeMillis() + "===";


        URL url = new URL(requestURL);
        Log.d(TAG, "url: " + requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        boolean isOutput = method != METHOD.GET;
        httpConn.setDoOutput(isOutput);    // indicates POST method
        httpConn.setDoInput(true);
        // The boundary is announced in the header so the server can split the body at each "--" +
        // boundary line.
        httpConn.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);

        httpConn.setConnectTimeout(connectTimeoutMillis);
        httpConn.setReadTimeout(readTimeoutMillis);
        if(isOutput) {
            outputStream = httpConn.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream,
                    charset), true);
        }
    }

    /**
     * Writes one text part: "--boundary", a Content-Disposition line with the name, a Content-Type
     * line with the charset, a blank line, then the value and CRLF. Name and value are written as
     * given, without escaping.
     */
    public void addFormField(String name, String value) {
        if(writer == null){
            Log.d(TAG, "addFormField return due to writer = null");
            return;
        }
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(
                LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Rethrows the IOException after printing it, unlike the addPart overload that wraps this
     * method.
     */
    public void addFilePart(String fieldName, File uploadFile, String contentType) throws IOException {
        if(writer == null){
            Log.d(TAG, "addFilePart return due to writer = null");
            return;
        }
        try {
            String fileName = uploadFile.getName();
            writer.append("--" + boundary).append(LINE_FEED);
            writer.append(
                    "Content-Disposition: form-data; name=\"" + fieldName
                            + "\"; filename=\"" + fileName + "\"")
                    .append(LINE_FEED);
            writer.append(
                    "Content-Type: " + contentType)
                    .append(LINE_FEED);
            writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
            writer.append(LINE_FEED);
            // The header text must be flushed before raw file bytes go straight to outputStream;
            // otherwise buffered header text would land after the file content.
            writer.flush();

            FileInputStream inputStream = new FileInputStream(uploadFile);
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            int count = 0;
            // Copies the file in 4096-byte chunks. count totals the bytes for the log only, so a
            // 10000-byte file takes three reads: 4096, 4096 and 1808.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                count += bytesRead;
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            inputStream.close();
            Log.d(TAG, "addFilePart count:" + count);
            // The CRLF after the file bytes ends the part, so the next "--boundary" starts on its
            // own line.
            writer.append(LINE_FEED);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same as addFilePart, but an IOException is printed and swallowed.
     */
    public void addPart(String fieldName, File uploadFile, String contentType) {
        try {
            addFilePart(fieldName, uploadFile, contentType);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the JSON through a separate stream and closes it. The text is encoded as UTF-8.
     */
    public void addJsonPart(String jsonStr){
        try{
            DataOutputStream request = new DataOutputStream(httpConn.getOutputStream());
            // The charset field is not consulted here, so the JSON is UTF-8 even when the instance
            // was built with another charset.
            request.write(jsonStr.getBytes("UTF-8"));
            request.flush();
            request.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    public void addPart(String fieldName, String value) {
        addFormField(fieldName, value);
    }

    public void addPart(String fieldName, ContentBody cBody) {
        // A StringBody is rendered into memory and sent as a form field.
        // ByteArrayOutputStream.toString() decodes with the platform default charset. FileBody
        // becomes a file part, and any other ContentBody is only logged.
        if(cBody instanceof StringBody) {
            OutputStream out = new ByteArrayOutputStream();
            try {
                ((StringBody) cBody).writeTo(out);
                addFormField(fieldName, out.toString());
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if(cBody instanceof FileBody){
            try {
                addFilePart(fieldName, ((FileBody) cBody).getFile(), ((FileBody) cBody).getMimeType());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            Log.d(TAG, "addPart not supported yet" + cBody.getClass().getSimpleName());
        }

    }

    /**
     * Writes "name: value" into the request body through the writer, not as an HTTP request
     * header. It does nothing when there is no writer.
     */
    public void addHeaderField(String name, String value) {
        if(writer == null){
            Log.d(TAG, "addHeaderField return due to writer = null");
            return;
        }
        writer.append(name + ": " + value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Reads a response header, so it is meaningful after excecute.
     */
    public String getHeaderField(String fieldName){
        return httpConn.getHeaderField(fieldName);
    }

    public int getReponseCode(){
        return mResponseCode;
    }

    /**
     * Decodes the captured body as UTF-8. It returns "" when excecute has not stored a body.
     */
    public String getOuputStr(){
        if(mOutPutByte != null){
            try {
                return new String(mOutPutByte, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public byte[] getOutputByte(){
        return mOutPutByte;
    }

    /**
     * Treats 200 as the expected status.
     */
    public void excecute() throws IOException{
        excecute(HttpURLConnection.HTTP_OK);
    }

    public void excecute(int expectedResponseCode) throws IOException{
        try {
            if(writer != null){
                // Closing the writer after the final "--boundary--" line closes the request body
                // stream, so no part can be added afterwards.
                writer.append(LINE_FEED).flush();
                writer.append("--" + boundary + "--").append(LINE_FEED);
                writer.close();
            }

            // checks server's status code first
            mResponseCode = httpConn.getResponseCode();
            // A response matching expectedResponseCode is read from the input stream and any other
            // from the error stream. For example, excecute() getting a 404 stores the error body
            // in mOutPutByte.
            BufferedInputStream inputStream = null;
            if (mResponseCode == expectedResponseCode) {
                inputStream= new BufferedInputStream(
                        httpConn.getInputStream(), 1024 * 10);
            }else{
                inputStream= new BufferedInputStream(
                        httpConn.getErrorStream(), 1024 * 10);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte byteArr[] = new byte[1024 * 10];
            int len = 0;
            // Reads in 10 KB chunks until read returns -1; the whole body is held in memory.
            while ((len = inputStream.read(byteArr)) > 0) {
                baos.write(byteArr, 0, len);
            }
            baos.flush();
            mOutPutByte = baos.toByteArray();
            String resStr = baos.toString();
            baos.close();
            // Logs at most the first 20 characters of the body, followed by "...".
            Log.i(TAG, "excecute response: " + mResponseCode + ", out:" + ((resStr.length() > 20)? resStr.substring(0,20) + "...":resStr));

        }catch(Error e ){
            // Every Error and Exception is printed and swallowed, so the declared IOException does
            // not come from inside this block.
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        // Reached after success and after caught failures, so the connection cannot be reused for
        // another request.
        httpConn.disconnect();

    }
}
