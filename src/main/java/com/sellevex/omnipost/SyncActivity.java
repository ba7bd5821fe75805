/*
 * Uploads the .xml and .jpg files in the app's files directory one at a time. It then downloads
 * the customer's database and swaps it in as the local .sqlite file. onCreate calls startUploads,
 * which fills fileList; uploadNext takes the head of the list and starts an UploadFileAsync, whose
 * success handler deletes that file and calls uploadNext again, so uploads run strictly in
 * sequence. When the list is empty, startSync starts a DownloadFileAsync. The static CustomerID is
 * read again from preferences before each request, and the download task uses it to name its
 * files. Any failure shows a dialog whose Dismiss closes the screen; success closes it after half
 * a second.
 */
package com.sellevex.omnipost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;

@SuppressWarnings("unused")
public class SyncActivity extends ActionBarActivity 
{


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync);
		startUploads();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.sync, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		if (id == R.id.CancelSyncCmd) 
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	private void startUploads()
	{
		// The queue is rebuilt on every call and holds File.toString paths, so each entry names
		// its file inside getFilesDir.
		fileList = new ArrayList<String>();
		
		// A child path of "/" resolves to the files directory itself.
		File directory = new File(getFilesDir(), "/"); 
		File[] files = directory.listFiles();
		for (int i=0; i<files.length; i++) 
		{
			// Only regular files ending in .xml or .jpg are queued, in listFiles order.
			// Subdirectories and other files, such as the .sqlite database, are skipped.
			if (files[i].isFile() && files[i].getPath().endsWith(".xml") )
			{
				fileList.add(files[i].toString());
			}
			else if (files[i].isFile() && files[i].getPath().endsWith(".jpg") )
			{
				fileList.add(files[i].toString());
			}
		}
		// With nothing to upload, the database download starts at once.
		if (fileList.size() == 0)
		{
			startSync();
		}
		else
		{
			uploadNext();
		}
	}
	/**
	 * Paths still waiting to upload; uploadNext removes the head before that file's upload starts.
	 */
	public ArrayList<String> fileList;
	private void uploadNext()
	{
		if (fileList.size() == 0)
		{
			startSync();
		}
		else
		{
			String FName = fileList.get(0);
			// Because the entry is removed before the task runs, a failed upload is not retried in
			// this pass. The file stays on disk, since only a successful upload deletes it.
			fileList.remove(0);
			ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar1);
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			CustomerID = sharedPrefs.getString("CustomerID", "Demo Customer");			
			// Only spaces in the customer ID become %20; for example, "Demo Customer" is sent as
			// "Demo%20Customer". The local path is sent as it is.
			String ServiceURL = MainActivity.ServiceURL + "?cmd=Upload&filename=" + FName + "&CustomerID=" + CustomerID.replace(" ", "%20");
			((TextView)findViewById(R.id.SyncStatusLbl)).setText("Uploading File.. " + FName);
			UploadFileAsync upload = new UploadFileAsync();
			upload.setContext(this);
			upload.setProgressBar(progress);
			upload.setFileName(FName);
			upload.setURL(ServiceURL);
			// The argument is ignored; the task works only from the values given through its
			// setters.
			upload.execute("");
		}
	}
	private void startSync()
	{
		ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar1);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		CustomerID = sharedPrefs.getString("CustomerID", "Demo Customer");
		String ServiceURL = MainActivity.ServiceURL + "?cmd=GetDatabase&CustomerID=" + CustomerID.replace(" ", "%20");
		((TextView)findViewById(R.id.SyncStatusLbl)).setText("Downloading Database..");
		DownloadFileAsync download = new DownloadFileAsync();
		download.setContext(this);
		download.setProgressBar(progress);
		download.setURL(ServiceURL);
		download.execute("");
	}

	// File Download AsyncTask
	public static String CustomerID;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	/**
	 * Downloads the database into a .temp file and checks it with a query. Only if both steps
	 * succeed does it copy the file over <CustomerID>.sqlite. Set the context, progress bar and
	 * URL before calling execute.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> 
	{
		ProgressBar Progress;
		Context ctx;
		/**
		 * Written on the background thread and read in onPostExecute; null means the whole
		 * download succeeded.
		 */
		Exception LastError;
		void setURL(String URL)
		{
			this.URL = URL;
		}
		String URL;
		void setProgressBar(ProgressBar Progress)
		{
			this.Progress = Progress;
		}
		void setContext(Context ctx)
		{
			this.ctx = ctx;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... string_url) 
		{
			InputStream input;
			OutputStream output;
			try 
			{
				LastError = null;
				URL url = new URL(URL);
				URLConnection connection = url.openConnection();
				connection.setReadTimeout(10000);
				connection.connect();
				int lenghtOfFile = connection.getContentLength();
				input = new BufferedInputStream(connection.getInputStream());
				output = new FileOutputStream(ctx.getFilesDir().getPath() + "/" +  CustomerID + ".temp");
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) 
				{
					total += count;
					// The percentage comes from the running byte total; for example, 5120 of 20480
					// bytes gives "25". total is a long, so total * 100 cannot overflow an int for
					// large files.
					String jText = "" + (int) ((total * 100) / lenghtOfFile);
					publishProgress(jText);
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				// Check the downloaded file is a readable database before it replaces the current one
				Database.Execute(SyncActivity.this, "select * from tbluser", ctx.getFilesDir().getPath() + "/" +  CustomerID + ".temp");
				// The code treats any error left by the query as a bad download.
				if (Database.LastError != null)
				{
					LastError = new Exception("The database was not downloaded correctly.");
				}
			} 
			catch (Exception e) 
			{
				LastError = e;
			}
			// If the download or the check failed, this block is skipped and the existing .sqlite
			// file is left untouched.
			if (LastError == null)
			{
				File S = new File( ctx.getFilesDir().getPath() + "/" +  CustomerID + ".temp");
				File D = new File( ctx.getFilesDir().getPath() + "/" +  CustomerID + ".sqlite");
				if (D.exists())
				{
					D.delete();
				}
				try
				{
					copyFileUsingFileChannels(S, D);
				}
				catch (IOException e)
				{
					// A failed copy is reported, so the user sees "Sync Failed".
					e.printStackTrace();
					LastError = e;
				}
			}
			return null;

		}

		protected void onProgressUpdate(String... progress) 
		{
			// Receives the percentage strings sent by publishProgress in doInBackground.
			Progress.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * Copies the whole file in one transferFrom call. The finally block closes both channels
		 * even if opening or copying throws.
		 */
		private void copyFileUsingFileChannels(File source, File dest) throws IOException 
		{
			FileChannel inputChannel = null;
			FileChannel outputChannel = null;
			try 
			{
				inputChannel = new FileInputStream(source).getChannel();
				outputChannel = new FileOutputStream(dest).getChannel();
				outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
			} 
			finally 
			{
				if (inputChannel != null) inputChannel.close();
				if (outputChannel != null) outputChannel.close();
			}
		}

		@Override
		protected void onPostExecute(String unused) 
		{
			if (LastError != null)
			{
				((TextView)((Activity)ctx).findViewById(R.id.SyncStatusLbl)).setText("Sync Failed");
				AlertDialog.Builder a = new AlertDialog.Builder(ctx);
				a.setTitle("Sync Failed");
				// If the exception's message is just the request URL, the dialog shows "Server
				// Error" instead of the URL.
				if (URL.equals(LastError.getMessage()))
				{
					a.setMessage("Server Error");
				}
				else
				{
					a.setMessage(LastError.getMessage());
				}
				// Dismissing the dialog closes the sync screen, which ends the sync run.
				a.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						((Activity)ctx).finish();
					}
				});
				a.show();
			}
			else
			{
				((TextView)((Activity)ctx).findViewById(R.id.SyncStatusLbl)).setText("Sync Complete");
				// Closes the activity 500 ms after "Sync Complete" is shown.
				new Handler().postDelayed(new Runnable() 
				{
					@Override
					public void run() 
					{
						((Activity)ctx).finish();
					}
				}, 500);
			}
		}

	}
	/**
	 * Posts one file's bytes as the request body and treats any response body other than "OK"
	 * (ignoring case) as a failure. Set the context, file name and URL before calling execute.
	 */
	class UploadFileAsync extends AsyncTask<String, String, String> 
	{
		ProgressBar Progress;
		Context ctx;
		Exception LastError;
		void setFileName(String FileName)
		{
			this.FileName = FileName;
		}
		String FileName;
		void setURL(String URL)
		{
			this.URL = URL;
		}
		String URL;
		void setProgressBar(ProgressBar Progress)
		{
			this.Progress = Progress;
		}
		void setContext(Context ctx)
		{
			this.ctx = ctx;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... string_url) 
		{
			LastError = null;
			HttpClient httpclient = AndroidHttpClient.newInstance("MyApp");
			HttpPost post = new HttpPost(URL);
			FileEntity file = new FileEntity(new File(FileName), "text/xml");
			post.setEntity(file);
			try 
			{
				HttpResponse resp = httpclient.execute(post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
			    StringBuilder responseBuilder = new StringBuilder();
			    String responseLine = null;
			    try 
			    {
			        // Lines are joined with no separators, so a body of "OK" followed by a line
			        // break still compares as "OK".
			        while ((responseLine = reader.readLine()) != null) 
			        {
			        	responseBuilder.append(responseLine);
			        }
			    } 
			    catch (Exception e) 
			    {
			    	LastError = e;
			    }
			    try
			    {
			    	reader.close();
			    }
			    catch (IOException e) 
			    {
			        e.printStackTrace();
			    }
			    // This check runs after the read loop, so a partial read that never produces "OK"
			    // is reported as "Transfer Failed" rather than as the read exception.
			    if (!responseBuilder.toString().equalsIgnoreCase("OK"))
			    {
			    	LastError = new Exception("Transfer Failed");
			    }
			} 
			catch (ClientProtocolException e) 
			{
				LastError = e;
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				LastError = e;
				e.printStackTrace();
			}
			return null;

		}

		protected void onProgressUpdate(String... progress) 
		{
			Progress.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) 
		{
			if (LastError != null)
			{
				((TextView)((Activity)ctx).findViewById(R.id.SyncStatusLbl)).setText("Sync Failed");
				AlertDialog.Builder a = new AlertDialog.Builder(ctx);
				a.setTitle("Sync Failed");
				if (URL.equals(LastError.getMessage()))
				{
					a.setMessage("Server Error");
				}
				else
				{
					a.setMessage(LastError.getMessage());
				}
				a.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						((Activity)ctx).finish();
					}
				});
				a.show();
			}
			else
			{
				// The file is deleted only after the server confirms it. Calling uploadNext from
				// here, on the UI thread, starts the next upload or, when none are left, the
				// database download.
				File FName = new File(FileName);
				FName.delete();
				uploadNext();
			}
		}

	}
}
