package com.welnebex.transportmapsandroid16;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * This class displays a UI which contains a progress bar who indicates
 * the progression of a download and a "Cancel" button who closes this
 * activity. This activiy take two parameters contain in the
 * intent which call it: "URL" and "File"
 */
public class DownloadDialog extends Activity {

	ProgressBar downloadProgressBar;
	TextView downloadTextView;
	Button downloadButton;

	/**
	 * Both stay null without intent extras, and then onStart starts no download.
	 */
	CharSequence inputUrl;
	CharSequence outputFileName;
	
	//communication with the UI thread
	Handler handle = new Handler();
	
	//iostream lenght
	int contentLenght = -1;
	/**
	 * Written by the download thread and read on the UI thread by the posted runnable.
	 */
	int downloadedLenght = 0;

	/**
	 * Points to the directory, not the file; the file path is built separately below.
	 */
	File destinationFile;
	
	/*
	 * Initialize the progress bar, the informations text zone and the button
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_dialog);
		setTitle("Downloading");

		downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		downloadTextView = (TextView) findViewById(R.id.download_text);
		downloadButton = (Button) findViewById(R.id.download_button);
		
		//Set the callback function for the button
		downloadButton.setOnClickListener(downloadClickListener);

		//get parameters form the calling intent
		Bundle parameters = getIntent().getExtras();
		if (parameters != null) {
			inputUrl = parameters.getCharSequence("URL");
			outputFileName = parameters.getCharSequence("File");
		} else {
			// Without extras, show the error at once; the button then only closes with
			// RESULT_CANCELED.
			downloadProgressBar.setVisibility(ProgressBar.GONE);
			downloadTextView.setText("Sorry, an internal error occured.");
			downloadButton.setText("OK");
		}
	}
	
	/*
	 * Main function of this class
	 */
	public void onStart() {
		super.onStart();
		
		//url in argument and no download started yet ?
		if (inputUrl != null && outputFileName != null && destinationFile == null) {
			//setting of the destinationfile
			destinationFile = new File("/sdcard/TransportMaps/");
			
			//creation of the thread who deal with the download
			Thread downloadThread = new Thread(new Runnable() {
				public void run() {
					//creation or not of the directory
					if (!destinationFile.exists()) {
						// The result is ignored; if the directory cannot be made, opening the
						// output file throws FileNotFoundException and shows the SD card message.
						destinationFile.mkdir();
					}

					//Runnable who will be post to the UI thread to display the current download state
					Runnable postDownloadState = new Runnable() {
								// Reads the fields when it runs, not when posted, so it shows the
								// latest count even if several posts queue up.
								public void run() {
									// Multiplying before dividing keeps integer precision: 512 of
									// 2048 bytes gives 51200 / 2048 = 25%.
									if (contentLenght != -1) {
										//normally we get the content lenght of the download
										//we are able to show a percentage
										downloadTextView
												.setText("Downloading ... "
														+ (downloadedLenght * 100L)
														/ contentLenght
														+ "%");
										downloadProgressBar
												.setIndeterminate(false);
										downloadProgressBar
												.setProgress((int) ((downloadedLenght * 100L)
														/ contentLenght));
									} else {
										//if no content lenght avaible, we can't
										//use percentage, that's why the progress
										//bar have the indeterminate mode
										downloadProgressBar.setIndeterminate(true);
										downloadTextView
												.setText(downloadedLenght
														+ "Bytes... Unknown size");
									}
								}
							};
					
					//Runnable who will be post to the UI thread in order to show the download error
					Runnable postError;
					
					//Try to connect to the url and download the file
					
					File destination = new File("/sdcard/TransportMaps/"
							+ outputFileName);
					//declared here so that the finally block can release them
					HttpURLConnection httpConn = null;
					OutputStream out = null;
					boolean complete = false;
					try {
						// A malformed URL throws MalformedURLException, an IOException, so it ends
						// in the network error message.
						URL source = new URL(inputUrl.toString());
	
						//creation of the connections
						httpConn = (HttpURLConnection) source
								.openConnection();
						// Returns -1 when the server sends no length, which switches the display
						// to indeterminate mode.
						contentLenght = httpConn.getContentLength();
	
						//a server error (not found and others) is no SD card error
						if (httpConn.getResponseCode() >= 400)
							throw new IOException("Server error " + httpConn.getResponseCode());
						//creation of the streams source -> destination file
						InputStream inStream = httpConn.getInputStream();
						out = new FileOutputStream(destination);
	
						//creation of the copy buffer
						byte[] buf = new byte[1024];
						int len;
						// Start the count at zero before the first chunk is posted.
						downloadedLenght = 0;
						
						// read returns -1 at end of stream, which stops the loop.
						while ((len = inStream.read(buf)) > 0) {
							//the cancel button closed this activity: stop, the finally block removes the file
							if (isFinishing())
								return;
							//read to the buffer and write in the same time
							out.write(buf, 0, len);
							//update the currrent result
							downloadedLenght += len;
							// Posts the same Runnable object after every chunk.
							handle.post(postDownloadState);
						}
						
						//end of the communication we close the streams and disconnect
						//the HttpConnection
						inStream.close();
						out.close();
						httpConn.disconnect();
						//a connection closed early can end the stream without an error
						if (contentLenght != -1 && downloadedLenght < contentLenght)
							throw new IOException("Connection closed before the end of the file");
						complete = true;
						
						//this activity is done, it returns RESULT_OK to the calling activity
						setResult(RESULT_OK,null);
						// Reached only after the whole copy succeeds; the caller gets RESULT_OK
						// with no data.
						finish();
					
					} catch (FileNotFoundException e) {	
						//handling of file not found exception
						postError = new Runnable() {
							public void run() {
								//progress bar are no more displayed
								downloadProgressBar
										.setVisibility(ProgressBar.GONE);
								//error message
								downloadTextView
										.setText("Unable to write the SDCARD. Check that it is mounted.");
								
								//the button set is label to OK in order to 
								//comment to the user that the download is
								//terminate
								downloadButton.setText("OK");
							}
						};
						
						//send this runnable to the UI thread
						handle.post(postError);
					} catch (IOException e) {
						//handling of other IO error
						postError = new Runnable() {
							public void run() {
								//progress bar are no more displayed
								downloadProgressBar
										.setVisibility(ProgressBar.GONE);
								//error message
								downloadTextView
										.setText("Network error, please try again when your connection is established.");
								//the button set is label to OK in order to 
								//comment to the user that the download is
								//terminate
								downloadButton.setText("OK");
							}
						};
						
						//send this runnable to the UI thread
						handle.post(postError);
					} finally {
						//after an error or a cancel: release the connection, remove the unfinished file
						if (httpConn != null)
							httpConn.disconnect();
						if (out != null && !complete) {
							try {
								out.close();
							} catch (IOException e) {
							}
							destination.delete();
						}
					}
				}
			});
			downloadThread.start();
		}
	}
	
	/*
	 * This event is call when the user click on the download button.
	 */
	private View.OnClickListener downloadClickListener = new View.OnClickListener() {
				// The same button cancels a running download or dismisses an error, and the result
				// is always RESULT_CANCELED.
				public void onClick(View v) {
					//the activity is terminated with RESULT_CANCELED
					setResult(RESULT_CANCELED, null);
					finish();
				}
			};
}
