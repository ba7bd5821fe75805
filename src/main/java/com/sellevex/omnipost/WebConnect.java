/*
 * Performs an HTTP POST to a stored URL and either returns the response body as a string or saves
 * it to the packet file given by Paths.Packet. The public entry methods store the context, URL,
 * form data, headers or upload file in fields. They then run doInBackground on the AsyncTask
 * thread pool, except RequestStringSync, which calls it directly on the caller's thread.
 * doInBackground reads those fields, clears Headers and FormData after use, and always resets
 * ValidateResponse to true. Its return value is null on success and an error message otherwise,
 * except for raw string requests, which return the body.
 */
package com.sellevex.omnipost;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebConnect extends PriorityAsyncTask<String, String, String>{
	private Context myContext;
	private String CurrentURL;
	private File CurrentUploadFile;
	/**
	 * Starts empty rather than null so the size check in doInBackground skips the form body when
	 * no form data was supplied.
	 */
	private List<NameValuePair> FormData = new ArrayList<>(1);
	private List<NameValuePair> Headers;
	private Header[] ResponseHeaders;
	private Boolean ValidateResponse = true;
	private Exception LastError;

	private void RunBackgroundTask() {
		this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void UploadFile (Context context, String url, File file) {
		myContext = context;
		CurrentURL = url;
		CurrentUploadFile = file;
		RunBackgroundTask();

	}

	public void DownloadFile (Context context, String url, String outputFileName) {
		myContext = context;
		CurrentURL = url;
		RunBackgroundTask();

	}

	/**
	 * Runs the request on the calling thread and returns the response body, or the last error's
	 * message if the request fails.
	 */
	public String RequestStringSync(Context context, String url, List<NameValuePair> localFormData, List<NameValuePair> headers)  {
		Headers = headers;
		FormData = localFormData;
		myContext = context;
		CurrentURL = url;
		ValidateResponse = false;
		return doInBackground();

	}

	public void RequestString(Context context, String url, List<NameValuePair> localFormData, List<NameValuePair> headers)  {
		Headers = headers;
		FormData = localFormData;
		myContext = context;
		CurrentURL = url;
		ValidateResponse = false;
		RunBackgroundTask();

	}

	public void DownloadRemoteString (Context context, String url) {
		myContext = context;
		CurrentURL = url;
		RunBackgroundTask();

	}

	public File GetPacketFilePath(Context context) {
		return new File(Paths.Packet(context));
	}

	public JSONObject GetPacketJSON() {
		return GetJSONFromFile(GetPacketFilePath(myContext));
	}

	/**
	 * Maps the file read-only and decodes it with the platform default charset. Returns null when
	 * the file is missing, cannot be read, or does not parse as JSON.
	 */
	public static JSONObject GetJSONFromFile(File source) {
		if(!source.exists()) return null;
		FileInputStream fin = null;
		String resultString = null;
		try {
			fin = new FileInputStream(source);
			FileChannel ch = fin.getChannel();
			MappedByteBuffer mb = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
			Charset charset = Charset.defaultCharset();
			resultString = charset.decode(mb).toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if( fin != null) {
				try { fin.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		if(resultString == null) {
			return null;
		}

		try {
			return new JSONObject(resultString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies the packet file in 1024-byte chunks and deletes the packet only after the copy
	 * completes. Any exception returns false and leaves the packet in place.
	 */
	public Boolean CopyPacketTo(String file) {
		try {
			InputStream in;
			in = new FileInputStream(GetPacketFilePath(myContext));
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[1024];

			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
			GetPacketFilePath(myContext).delete();
		} catch (FileNotFoundException e1) {
			return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Matches header names case-insensitively and returns the first match. Returns an empty string
	 * before any response has arrived or when the header is absent.
	 */
	public String GetResponseHeader(String name) {
		if(ResponseHeaders == null) return "";
		for(int i = 0; i < ResponseHeaders.length; i++) {
			if(ResponseHeaders[i].getName().equalsIgnoreCase(name)) return ResponseHeaders[i].getValue();
		}
		return "";
	}

	@Override
	protected String doInBackground(String... params) {
		BasicHttpParams httpParams = new BasicHttpParams();
		// Connection timeout of 30 seconds, given in milliseconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30*1000);
		String remoteHash = "";

		Log.d("ParkIT", "Download Started");

		InputStream in = null;
		OutputStream output = null;
		File destFile = null;

		try {
		    LastError = null;
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(CurrentURL);
			Log.d("ParkIT", CurrentURL);
			if(Headers != null && Headers.size() > 0) {
				for(int i = 0; i < Headers.size(); i++) {
					httpPost.setHeader(Headers.get(i).getName(), Headers.get(i).getValue());
				}
				// Cleared so a later request on this instance does not resend these headers.
				Headers = null;
			}

			if(CurrentUploadFile != null) {
				if(CurrentUploadFile.exists()) {
					// The file's MD5 goes in a Hash header next to the raw octet-stream body. If
					// the file does not exist, the POST is sent with no body.
					httpPost.setHeader("Hash", MD5.calculateMD5(CurrentUploadFile));
					httpPost.setEntity(new FileEntity(CurrentUploadFile, "application/octet-stream"));
				}
			} else {
				if(FormData.size() > 0) {
					httpPost.setEntity(new UrlEncodedFormEntity(FormData, "UTF-8"));
					FormData = new ArrayList<>(1);
				}
			}

			Log.d("ParkIT", "Download executing..");
			HttpResponse response = httpClient.execute(httpPost);
			Log.d("ParkIT", "Download executed");

			ResponseHeaders = response.getAllHeaders();


			// Raw string requests skip the result header checks
			if(!ValidateResponse) {
				String sResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
				ValidateResponse = true;
				return sResponse;
			}

			// Only the first value of each header is used.
			Header headerResult = response.getHeaders("result").length > 0 ? response.getHeaders("result")[0] : null;
			Header headerException = response.getHeaders("exception").length > 0 ? response.getHeaders("exception")[0] : null;

			if(headerResult == null)
				throw new Exception("Server Responded Incorrectly");

			if(response.getHeaders("Hash") != null && response.getHeaders("Hash").length > 0) {
				remoteHash = response.getHeaders("Hash")[0].getValue();
			}

			// Result "1" makes the body text the error message, and "200" means success. Any other
			// value, such as "500" with no exception header, gives "Server Error! [500]".
			if(headerResult.getValue().equalsIgnoreCase("1")) {
				String errorString = EntityUtils.toString(response.getEntity(), "UTF-8");
				throw new Exception(errorString);
			} else if(!headerResult.getValue().equalsIgnoreCase("200")) {
				String errorStr = headerException != null
						? headerException.getValue()
						: "Server Error! [" + headerResult.getValue() + "]"

				;
				throw new Exception(errorStr);
			}

			in = new BufferedInputStream(response.getEntity().getContent());
			// Content length is the divisor for the progress percentage.
			long fileSize = response.getEntity().getContentLength();
			destFile = new File(Paths.Packet(myContext));

			output = new FileOutputStream(destFile);


			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = in.read(data)) != -1) {
				total += count;
				// For example, 512 bytes read of 2048 gives (512*100)/2048 = 25 percent.
				Log.d("ParkIT", "Downloading " + (int) ((total * 100) / fileSize) + "%");
				OnProgress((int) ((total * 100) / fileSize));
				output.write(data, 0, count);
			}

		} catch (Exception e) {
		    // Errors are not rethrown; they are kept in LastError and turned into the returned
		    // message below.
		    Log.d("ParkIT", "Download Exception: " + e.getLocalizedMessage());
		    LastError = e;
		} finally {
			if (output != null) {
				try {
					output.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		ValidateResponse = true;
		// The hash check runs only when the server sent a Hash header. It compares that header
		// with the MD5 of the written file, or of the packet path if the download never opened it.
		// A mismatch returns a fixed message even when no exception occurred.
		if(remoteHash.length() > 0) {
			if(!remoteHash.equalsIgnoreCase(MD5.calculateMD5(destFile == null ? GetPacketFilePath(myContext) : destFile))) {
				return "The download was corrupt during transfer. Please try again.";
			}
		}

		Log.d("ParkIT", "Download Completed");
		return (LastError == null) ? null : LastError.getMessage();
	}

	/**
	 * Hook called from doInBackground for each chunk read, on whichever thread runs the request;
	 * it does nothing unless a subclass overrides it.
	 */
	protected void OnProgress(int progress) {
	}

    @Override
    protected int getPriority() {
        // Background work runs at normal thread priority.
        return Thread.NORM_PRIORITY;
    }
}
