/*
 * Sends one JSON object by POST and parses the JSON reply. The constructor opens the connection
 * and sets the method, the timeouts and the authorization and key headers. One of the send methods
 * then writes the body and reads the whole response. An HttpURLConnection carries a single
 * request, so each exchange needs a new instance.
 */
package com.ralvetro.kecportal.helper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpClient {

	private HttpURLConnection connection;
	
	/**
	 * If the URL is malformed or opening fails, connection stays null and sendJson returns an
	 * empty object without sending anything.
	 */
	public JsonHttpClient(String link,String key,String authToken){
		System.out.println("Link "+link);

		try {

			URL url = new URL(link);
			 connection = (HttpURLConnection) url.openConnection();
			 // At 15000 ms, a stalled connect or read makes the send methods throw an IOException
			 // after 15 seconds.
			 connection.setReadTimeout(15000);
			 connection.setConnectTimeout(15000);
			 connection.setRequestMethod("POST");
			 connection.setDoInput(true);
			 connection.setDoOutput(true);
			 connection.setRequestProperty("authorization", authToken);
			 connection.setRequestProperty("key", key);
		}catch (IOException e){
			e.printStackTrace();
		}
	}

	public JSONObject sendJson(JSONObject json) throws IOException {
		if(connection != null) {
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");

			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(json + "");

			writer.close();
			os.close();

			// Lines are joined without separators; JSON does not need the newlines, so parsing is
			// unaffected.
			BufferedReader in = new BufferedReader(new InputStreamReader( connection.getInputStream(), "UTF-8"));
			String inputLine;
			StringBuilder result = new StringBuilder();

			while ((inputLine = in.readLine()) != null) {
				result.append(inputLine);
			}
			in.close();

			try {
				return new JSONObject(result.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				// A body that is not a JSON object reaches the caller as an IOException with an
				// empty message.
				throw new IOException("");
			}
		}else{
			return new JSONObject();
		}
	}
	public JSONObject sendJsonNoTimeout(JSONObject json,boolean noTimeout) throws IOException {
		// A read timeout of zero waits for the reply without limit, while the 15 s connect timeout
		// from the constructor still applies.
		connection.setReadTimeout(0);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestProperty("Accept", "application/json");

		OutputStream os = connection.getOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		writer.write(json+"");

		writer.close();
		os.close();

		System.out.println("Response Code : " + connection.getResponseCode());

		BufferedReader in = new BufferedReader(
				new InputStreamReader(
						connection.getInputStream(),"UTF-8"));
		String inputLine;
		StringBuilder result = new StringBuilder();

		while ((inputLine = in.readLine()) != null) {
			result.append(inputLine);
		}
		in.close();

		try {
			return new JSONObject(result.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IOException("");
		}
	}

}
