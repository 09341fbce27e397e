/*
 * Runs one HTTP request on a background daemon thread and passes the outcome to overridable
 * callbacks. onTransactionResponse gets the body stream, then onTransactionCompleted gets the
 * status code, or onTransactionError gets any exception thrown along the way. Callers set the URL,
 * timeouts, upload stream or form parameters first, then call start, which picks either the
 * HttpURLConnection path or the HttpClient form-POST path. The volatile worker field is shared
 * between the calling thread and the worker: cancel clears it, and every later step that checks it
 * is skipped, so a cancelled request may still be sent but its response and completion callbacks
 * are not made.
 */
package com.sellalin.common.http;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.SAXException;

public class HttpTransaction {

	private String url = null;
	/**
	 * A non-null stream always sends the request down the multipart upload path in
	 * performTransaction, whatever usePost says, and the worker closes it after writing.
	 */
	private InputStream uploadStream = null;
	/**
	 * The thread started by start; null means not started or cancelled, and both transaction
	 * methods test it before each step.
	 */
	private volatile Thread worker = null;
	protected Context context = null;
	/**
	 * Header lines for the uploaded part, each ending in CRLF; the blank line that ends the part
	 * header is added when it is written.
	 */
	private String fileHeader = null;
	private String userAgent = null;

	/**
	 * Milliseconds, 30 seconds by default; used only by the HttpURLConnection path.
	 */
	private int readTimeout = 30000;
	private int connectTimeout = 30000;
	private String postData = null;
	private boolean usePost = false; 
	private File downloadFile = null;
	/**
	 * Expected upload length in bytes; below 1024 it turns off the percentage reports during
	 * writing.
	 */
	private long uploadSize = 0; 
	private UploadProgressListener progressListener;
	/**
	 * Name/value pairs for the HttpClient path; there they take priority over postData.
	 */
	private List<NameValuePair> formParams;
	
	/**
	 * Reads the default user agent from a WebView built on this context; any Throwable is caught,
	 * leaving userAgent null so no User-Agent header is sent.
	 */
	public HttpTransaction(Context context) {
		this.context = context;
		try{
			WebView wv = new WebView(context);
			if(wv.getSettings()!=null)
				this.userAgent  = wv.getSettings().getUserAgentString();
		}catch (Throwable th) {
			th.printStackTrace();
		}
	}

/**
 * Skips the WebView lookup, so requests from this instance carry no User-Agent header set by this
 * class.
 */
public HttpTransaction(Context context, boolean run) {
	 this.context = context;
}

	public HttpTransaction setUrl(String s) {
		url = s;
		return this;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * True, when no upload stream is set, routes start to performPostTransaction.
	 */
	public void setUsePost(boolean newPost) {
		usePost = newPost;
	}

	public void setUploadProgressListener(UploadProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	
	/**
	 * The stream is read to its end by the worker; uploadSize is left as it is, so progress
	 * depends on any earlier size.
	 */
	public HttpTransaction setUploadData(InputStream input, String fieldName,
			String fileName, String contentType) {

		uploadStream = input;

		fileHeader = "content-disposition: form-data; name=\"" + fieldName
				+ "\"; filename=\"" + fileName + "\"\r\n" + "content-type: "
				+ contentType + "\r\n";

		return this;
	}

	public HttpTransaction setUploadData(InputStream input, String fieldName,
			String fileName, String contentType,long uploadSize, UploadProgressListener listener) {

		uploadStream = input;
		this.uploadSize = uploadSize;
		progressListener = listener;

		
		fileHeader = "content-disposition: form-data; name=\"" + fieldName
				+ "\"; filename=\"" + fileName + "\"\r\n" + "content-type: "
				+ contentType + "\r\n";
		
		return this;
	}

	
	
	/**
	 * Replaces any earlier list; each array gives the name at index 0 and the value at index 1, so
	 * an array shorter than two throws ArrayIndexOutOfBoundsException here, and extra entries are
	 * ignored.
	 */
	public HttpTransaction setFormParams(List<String[]> params) {

		formParams = new ArrayList<NameValuePair>();

		for(String[] param: params) {
			formParams.add(new BasicNameValuePair(param[0], param[1]));
		}
		
		return this;
	}

	public void start() {
		Log.d("HttpTransaction", "start()");
		// A second call while a worker is set does nothing; after cancel clears it, a new thread
		// is started.
		if (worker == null) {
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					if (usePost && uploadStream == null ) {
						performPostTransaction();
					} else {
						performTransaction();
					}
				}
			});
			worker.setName("HttpTransaction");
			// Daemon, so a pending request does not keep the JVM from exiting.
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * Does not interrupt the thread. The null worker only stops the steps that check it, and a
	 * later start call can start a new thread.
	 */
	public void cancel() {
		worker = null;
		onTransactionCanceled();
	}

	protected void onTransactionCanceled() {
		Log.d("HttpTransaction", "transactionCanceled() ");
	}

	protected void onTransactionCompleted(int responseCode) {
		Log.d("HttpTransaction", "transactionCompleted() " + responseCode);
	}

	protected void onTransactionError(Exception e) {
		// Null exceptions, null messages and a message equal to ModelUpToDateException, ignoring
		// case, are not logged.
		if (e != null && e.getMessage() != null
				&& !e.getMessage().equalsIgnoreCase("ModelUpToDateException")) {
			Log.e("HttpTransaction", "transactionError()", e);
		}

	}

	protected void onTransactionResponse(InputStream responseBody)
			throws IOException, SAXException {
		Log.e("HttpTransaction", "transactionResponse()");
	}

	private void performTransaction() {

		Log.d("HttpTransaction", "startTransaction() url = " + url);

		try {

			// Process-wide property; it turns off connection reuse for every HttpURLConnection,
			// together with the Connection: close header below.
			System.setProperty("http.keepAlive", "false");

			String lastUrl = url;
			URL theURL = null;
			URL newURL = null;
			String newURLHost = null;
			String urlHost = null;

			int timesFollowed;
			HttpURLConnection conn = null;
			// Up to three requests: a 301 or 302 to the same host is followed. Two redirects then
			// a 200 break out with timesFollowed at 2, while three redirect responses leave it at
			// 3 and fail below.
			for (timesFollowed = 0; timesFollowed < 3; timesFollowed++) {
				theURL = new URL(lastUrl);

				urlHost = theURL.getHost();

				Log.d("HttpTransaction", "**** Opening Connection *****\n"
						+ theURL);

				conn = (HttpURLConnection) theURL.openConnection();

				conn.setReadTimeout(readTimeout);
				conn.setConnectTimeout(connectTimeout);
				conn.addRequestProperty("Connection", "close");
				// Redirects are followed by the loop itself so the host check below applies.
				conn.setInstanceFollowRedirects(false);
				
				if(userAgent!=null && userAgent.length()>0)
					conn.setRequestProperty("User-Agent", userAgent);
				// The response stream is unwrapped below to match whichever of these encodings the
				// server picks.
				conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
				conn.setDoInput(true);
				conn.setUseCaches(false);

				byte[] buffer = new byte[1024];

				if (uploadStream != null && worker != null) {

					conn.setDoOutput(true);
					// Chunked streaming sends the body in 1024-byte chunks without knowing its
					// total length first.
					conn.setChunkedStreamingMode(1024);
					String lineEnd = "\r\n";
					String twoHyphens = "--";
					String boundary = "-----------------------------10102754414578508781458777923";

					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type",
							"multipart/form-data;boundary=" + boundary);

					DataOutputStream dos = new DataOutputStream(conn
							.getOutputStream());
					try {
					dos.writeBytes("-------------------------------10102754414578508781458777923"
							+ "\r\n" + fileHeader + "\r\n");
					Log.e("HttpTransaction", "Writting: " + "\n" + "-------------------------------10102754414578508781458777923"
							+ "\r\n" + fileHeader + "\r\n");
					int PROGRESS_STATUS;
					int totalChunks = 0;
					int currentChunk = 0;
					if(uploadSize > 0) {
					// Integer division: 2500 bytes give 2 chunks, so progress reaches 100 before
					// the end and is clamped there; under 1024 bytes gives 0 and no percentage is
					// reported.
					totalChunks =  (int) (uploadSize / 1024L);	
					}
					
					while (true) {
						int n = uploadStream.read(buffer);
						if (n == -1) {
							break;
						}
						dos.write(buffer, 0, n);
						currentChunk++;
						if(totalChunks > 0) {
							
							
							// Each read counts as one chunk even when it returns fewer than 1024
							// bytes, so the figure is approximate; chunk 3 of 2 gives 150, clamped
							// to 100.
							PROGRESS_STATUS = (currentChunk * 100) / totalChunks;
							
							if(PROGRESS_STATUS > 100) {
								PROGRESS_STATUS = 100;
							}
							
							if(progressListener != null) {
								progressListener.onUploadProgress(PROGRESS_STATUS);
							}
							
						}
					}
					
					dos.writeBytes(lineEnd);
					Log.e("HttpTransaction", "Write CRLF");
					dos.writeBytes("-------------------------------10102754414578508781458777923"
							+ twoHyphens + lineEnd);
					Log.e("HttpTransaction", "Write HYPENS");
					dos.flush();
					} finally {
					// The caller's stream is closed even when writing fails, and closing dos ends
					// the chunked body.
					uploadStream.close();
					Log.e("HttpTransaction", "Closes Stream");
					dos.close();
					}
					

					if(progressListener != null) {
						// 105, past the 0 to 100 range of the loop, is reported once the body has
						// been fully written and both streams closed.
						progressListener.onUploadProgress(105);
					}


					Log.e("HttpTransaction", "FINISHED");
				} else if (postData!=null && worker != null) {
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", fileHeader );
					conn.setRequestProperty("Content-Length",
							"" + postData.length());
					DataOutputStream wr = new DataOutputStream(conn
							.getOutputStream());
					try {
					wr.writeBytes(postData);
					wr.flush();
					} finally {
					wr.close();
					}
				}else if(worker != null) {
					// When cancelled no branch here runs, but getResponseCode below still sends
					// the request.
					conn.connect();
				}

				// getResponseCode sends the request first if it has not been sent, then reads the
				// status.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_MOVED_PERM
						&& conn.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
					break;
				}

				lastUrl = conn.getHeaderField("Location");

				conn.disconnect();

				if (lastUrl == null) {
					throw new ProtocolException("Malformed redirection");
				}

				newURL = new URL(lastUrl);

				newURLHost = newURL.getHost();

				// A redirect to another host, compared ignoring case, is refused rather than
				// followed.
				if (!urlHost.equalsIgnoreCase(newURLHost)) {
					throw new ProtocolException("Redirect not supported");
				}
			}

			if (timesFollowed >= 3) {
				throw new ProtocolException("too many redirects");
			}

			Log.d("HttpTransaction", "startTransaction() http response code = "
					+ conn.getResponseCode());

			// Any final status other than 200, other 2xx codes included, is reported as an error
			// through the catch below.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {

				Log.w("HttpTransaction", url);

				conn.disconnect();

				// A missing document is a FileNotFoundException, which the splash reads as maintenance.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
					throw new FileNotFoundException("bad http response: " + conn.getResponseMessage() + " 404");
				throw new Exception("bad http response: "
						+ conn.getResponseMessage() + " "
						+ conn.getResponseCode());
			}

			if (worker != null) {
				InputStream responseBody = null;

				String encoding = conn.getContentEncoding();
				// Inflater(true) reads raw deflate data with no zlib header; an unknown or missing
				// encoding passes the stream through unchanged.
				if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
					responseBody = new GZIPInputStream(conn.getInputStream());
				} else if (encoding != null
						&& encoding.equalsIgnoreCase("deflate")) {
					responseBody = new InflaterInputStream(
							conn.getInputStream(), new Inflater(true));
				} else {
					responseBody = conn.getInputStream();
				}

				// The body stream and connection are closed even if the callback throws, and that
				// exception then reaches onTransactionError.
				try {
				onTransactionResponse(responseBody);
				} finally {
				responseBody.close();
				conn.disconnect();
				}
			}

			conn.disconnect();

			// Completion is reported only if not cancelled, and the status here is always 200.
			if (worker != null)
				onTransactionCompleted(conn.getResponseCode());

		} catch (Exception e) {
			Log.e("HttpTransaction", "startTransaction", e);
			onTransactionError(e);
		}
	}

	/**
	 * Sends a form POST with Apache HttpClient; it sets no timeouts and follows no redirect rules
	 * of its own, and any status code reaches onTransactionCompleted.
	 */
	private void performPostTransaction() {

		Log.d("HttpTransaction", "startPostTransaction url = " + url);

		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);

			// formParams win over postData when both are set.
			if (formParams != null && worker != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
			} else if (postData!=null && worker != null) {

				String[] data = null;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// postData is read as name=value pairs joined by &, so "a=1&b=2" gives a=1 and
				// b=2; pieces without = are skipped, and UrlEncodedFormEntity percent-encodes
				// names and values as UTF-8.
				if (postData.contains("&")) {
					data = postData.split("&");

					for (int i = 0; i < data.length; i++) {
						String element = data[i];
						if (element.contains("=")) {
							String[] tempElement = element.split("=");
							NameValuePair nameValue = new BasicNameValuePair(
									tempElement[0], tempElement[1]);
							params.add(nameValue);
							Log.d("HttpTransaction", tempElement[0]
									+ " with value " + tempElement[1]
									+ " added");
						}
					}
				} else if (postData.contains("=")) {
					data = postData.split("=");
					NameValuePair nameValue = new BasicNameValuePair(data[0],
							data[1]);
					params.add(nameValue);
					Log.d("HttpTransaction", data[0] + " with value " + data[1]
							+ " added");
				}

				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				
			} else if(downloadFile != null && worker!=null) {
			}
		

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();

			if (worker != null) {
				// With no entity, only the completion callback runs.
				InputStream responseBody = entity != null ? entity.getContent() : null;
				int responseCode = response.getStatusLine()
						.getStatusCode();
				Log.d("HttpTransaction", response.getStatusLine()
						.getReasonPhrase()
						+ response.getStatusLine().getStatusCode());

				if (responseBody != null) {
					onTransactionResponse(responseBody);
					responseBody.close();
				}
				onTransactionCompleted(responseCode);
			}

		} catch (Exception e) {

			// Exceptions from building the entity, executing the request or the response callback
			// all end here.
			onTransactionError(e);

		} finally {
			// When HttpClient instance is no longer needed,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * @param readTimeout
	 *            the readTimeout to set
	 */
	public HttpTransaction setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;

		return this;
	}
	

}
