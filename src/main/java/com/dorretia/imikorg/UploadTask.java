/*
 * Sends one HTTP POST with Basic authentication on a background thread and hands the outcome to a
 * listener on the main thread. The result is the response body for status 200, "status=" plus the
 * code for any other status, or null when connecting or reading fails. The listener has to be set
 * with setListener before the task finishes, otherwise the result is dropped.
 */
package com.dorretia.imikorg;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadTask  extends AsyncTask<String, Void, String> {


    interface Listener{
        void onSuccess(String response);
    }

    private Listener listener;
    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        URL url;
        String result=null;
        try {
            // Expects at least two arguments: the URL first and the request body second.
            url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a redirect answer comes back as, for example,
            // "status=302".
            connection.setInstanceFollowRedirects(false);

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(20000);

            String loginPassword = ApiData.authUser()+":"+ApiData.authPassword();
            // NO_WRAP keeps the Base64 text on one line; a trailing newline is not allowed in a
            // header value.
            String authorization= "Basic "+ Base64.encodeToString(loginPassword.getBytes(),Base64.NO_WRAP);
            connection.setRequestProperty("Authorization",authorization);
            connection.setRequestProperty("Accept-Charset", "UTF-8");


            connection.connect();

            PrintStream printStream = new PrintStream(connection.getOutputStream());
            printStream.print(params[1]);
            // Closing the stream ends the request body before getResponseCode waits for the
            // answer.
            printStream.close();

            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                result = readStream(connection.getInputStream());
            } else {
                result = "status=" + String.valueOf(status);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    private String readStream(InputStream is) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ( (line = reader.readLine()) != null) {
                // readLine drops line breaks, so a body "a\nb" is returned as "ab".
                response.append(line);
            } } catch (IOException e) {
            e.printStackTrace();
            // A body cut off partway is a failed request, not a shorter answer.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(listener != null){
            listener.onSuccess(result);
        }

    }

    void setListener(Listener listener){
        this.listener = listener;
    }
}
