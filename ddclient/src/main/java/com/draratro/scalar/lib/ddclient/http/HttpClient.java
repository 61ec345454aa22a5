/*
 * Blocking HTTP client on HttpURLConnection that returns a whole response body as one string.
 * httpGet and httpPost open a connection through openHttpStream or openHttpStreamPost, copy the
 * body into memory until end of stream or until cancel sets the flag, then close the stream and
 * disconnect. Headers added with addRequestField are sent on every later request. The current
 * connection is held in mHttp and the cancel flag is reset at each request start, so requests
 * running at once on one instance would share both. Every failure surfaces as HttpException tagged
 * with an HttpResponse kind.
 */
package com.draratro.scalar.lib.ddclient.http;

import com.draratro.scalar.lib.ddclient.util.DevLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HttpClient {


    private static final String TAG = HttpClient.class.getSimpleName();
    /**
     * Connect timeout is fixed at 2000 ms; the read timeout comes from each caller.
     */
    static final int HTTP_CONNECT_TIMEOUT = 2000;

    /**
     * Connection of the latest request; closeHttpStream disconnects it.
     */
    HttpURLConnection mHttp;

    /**
     * volatile so a cancel from another thread is seen by the read loop.
     */
    volatile boolean mIsCanceled = false;

    /**
     * Never cleared; since setRequestProperty replaces a header of the same name, a later
     * duplicate name wins.
     */
    List<HttpHeader> mHttpHeaders = new ArrayList<HttpHeader>();

    public void addRequestField(String name, String data) {
        HttpHeader header = new HttpHeader();
        header.setName(name);
        header.setValue(data);
        mHttpHeaders.add(header);
    }

    /**
     * Only sets the flag, so a blocked read is not interrupted; the loop stops after the current
     * read returns. Always returns true.
     */
    public boolean cancel() {
        mIsCanceled = true;
        return true;
    }

    /**
     * Sends the request directly, with no proxy.
     */
    public String httpGet(String str_url, int timeoutMsec) throws HttpException {
        return httpGet(str_url, null, 0, timeoutMsec);
    }

    public String httpGet(String str_url, String str_proxy, int port, int timeoutMsec) throws HttpException {
        // Reads in chunks of up to 102400 bytes (1024 * 100), and decodes the whole body once
        // with the platform default charset.
        byte b[] = new byte[1024 * 100];
        ByteArrayOutputStream readed_bytes = new ByteArrayOutputStream();
        String readed_data = "";
        int read_size;
        InputStream in;

        // Reset so a cancel from an earlier request does not stop this one; a cancel made before
        // this point is therefore lost.
        mIsCanceled = false;

        DevLog.d(TAG, "Request:" + str_url + " Timeout:" +timeoutMsec);

        in = openHttpStream(str_url, str_proxy, port, timeoutMsec);

        if (in != null) {
            try {
                // A cancel mid-body ends the loop and returns the partial body without an error.
                while (!isCanceled()) {
                    read_size = in.read(b);
                    if (read_size < 0) {
                    	break;
                    }
                    readed_bytes.write(b, 0, read_size);
                }
                readed_data = readed_bytes.toString();
            } catch (IOException e) {
                DevLog.d(TAG, "httpGet read exception occured! " + str_url);

                // The stream is closed here because the normal close below is skipped once the
                // exception is thrown.
                closeHttpStream(in);

                throwApplicationException();
            }

            closeHttpStream(in);

        } else {
        	DevLog.d(TAG, "http error occured! " + str_url);
        	throwApplicationException();
        }

        DevLog.d(TAG, "Request Done");

        return readed_data;

    }

    /**
     * Posts post_data encoded as UTF-8 with no proxy; unlike httpGet, a null stream returns an
     * empty string instead of throwing.
     */
    public String httpPost(String str_url, String post_data, int timeoutMsec) throws HttpException {
        byte b[] = new byte[1024 * 100];
        ByteArrayOutputStream readed_bytes = new ByteArrayOutputStream();
        String readed_data = "";
        int read_size;
        InputStream in;

        mIsCanceled = false;

        DevLog.d(TAG, "Request " + str_url);

        in = openHttpStreamPost(str_url, null, 0, post_data, timeoutMsec);

        if (in != null) {
            try {
                while (!isCanceled()) {
                    read_size = in.read(b);
                    if (read_size < 0) {
                        break;
                    }
                    readed_bytes.write(b, 0, read_size);
                }
                readed_data = readed_bytes.toString();
            } catch (IOException e) {
            	DevLog.d(TAG, "httpPost read exception occured! " + str_url);

            	closeHttpStream(in);

            	throwApplicationException();
            }

            closeHttpStream(in);

        }

        return readed_data;

    }



    /**
     * Returns the body stream only for a 200 response; any other code, including 204, disconnects
     * and throws the kind mapped by throwException. SocketTimeoutException and
     * MalformedURLException are caught before IOException because they are subclasses of it;
     * timeouts and other I/O errors become NetworkError, a bad URL becomes ApplicationException.
     */
    protected InputStream openHttpStream(String str_url, String str_proxy, int port,int timeoutMsec) throws HttpException {
        InputStream ret_value = null;
        try {
            URL url = new URL(str_url);
            Proxy prx = null;

            if (str_proxy != null) {
                prx = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(str_proxy, port));
                mHttp = (HttpURLConnection) url.openConnection(prx);
            } else {
                mHttp = (HttpURLConnection) url.openConnection();
            }

            mHttp.setRequestMethod("GET");
            for (HttpHeader header : mHttpHeaders) {
                mHttp.setRequestProperty(header.getName(), header.getValue());
            }
            mHttp.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            mHttp.setReadTimeout(timeoutMsec);
            mHttp.connect();

            if (mHttp.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ret_value = mHttp.getInputStream();
            } else {
                DevLog.d(TAG, "httpGet Response Code is not HTTP_OK " + mHttp.getResponseCode() + ": " + str_url);
                // getResponseCode caches the status after the first call, so this reads the same
                // value that was logged.
                int responseCode = mHttp.getResponseCode();
                mHttp.disconnect();
                throwException(responseCode);
            }
        } catch (SocketTimeoutException e) {
            DevLog.e(TAG, "openHttpStream SocketTimeoutException occured! " + str_url);
            throwNetworkException();
        } catch (MalformedURLException e) {
            DevLog.e(TAG, "openHttpStream MalformedURLException occured! " + str_url);
            throwApplicationException();
        } catch (IOException e) {
            DevLog.e(TAG, "openHttpStream IOException occured! " + str_url);
            throwNetworkException();
        }
        return ret_value;
    }

    /**
     * Same flow and error mapping as openHttpStream, but the body is written first;
     * getOutputStream already opens the connection, so the later connect call is ignored by
     * HttpURLConnection.
     */
    protected InputStream openHttpStreamPost(String str_url, String str_proxy, int port, String post_data, int timeoutMsec) throws HttpException {
        InputStream ret_value = null;
        try {
            URL url = new URL(str_url);
            Proxy prx = null;

            if (str_proxy != null) {
                prx = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(str_proxy, port));
                mHttp = (HttpURLConnection) url.openConnection(prx);
            } else {
                mHttp = (HttpURLConnection) url.openConnection();
            }

            for (HttpHeader header : mHttpHeaders) {
                mHttp.setRequestProperty(header.getName(), header.getValue());
            }

            mHttp.setRequestMethod("POST");
            mHttp.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            mHttp.setReadTimeout(timeoutMsec);
            mHttp.setDoInput(true);
            mHttp.setDoOutput(true);

        	OutputStreamWriter out = null;
            OutputStream outStream = mHttp.getOutputStream();

        	try {
        		out = new OutputStreamWriter(outStream, "UTF-8");
        		out.write(post_data);
        		out.flush();
        	} catch(UnsupportedEncodingException e){
	            DevLog.e(TAG, "OutputStreamWriter IOException");
	            // Encoding or write failures become ApplicationException; HttpException is not an
	            // IOException, so the outer catches do not remap it.
	            throwApplicationException();
        	} catch(IOException e) {
        		DevLog.e(TAG, "OutputStreamWriter IOException");
        		throwApplicationException();
        	} finally {
        		if (out != null) {
        			out.close();
        		}
        		if (outStream != null) {
        			outStream.close();
        		}
        	}

            mHttp.connect();

            if (mHttp.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ret_value = mHttp.getInputStream();
            } else {
                DevLog.d(TAG, "httpGet Response Code is not HTTP_OK " + mHttp.getResponseCode() + ": " + str_url);
                int responseCode = mHttp.getResponseCode();
                mHttp.disconnect();
                throwException(responseCode);
            }
        } catch (SocketTimeoutException e) {
            DevLog.e(TAG, "openHttpStreamPost SocketTimeoutException occured! " + str_url);
            throwNetworkException();
        } catch (MalformedURLException e) {
            DevLog.e(TAG, "openHttpStreamPost MalformedURLException occured! " + str_url);
            throwApplicationException();
        } catch (IOException e) {
            DevLog.e(TAG, "openHttpStreamPost IOException occured! " + str_url);
            throwNetworkException();
        }
        return ret_value;
    }

    /**
     * If in.close throws, the error is only logged and disconnect is skipped for that connection.
     */
    protected void closeHttpStream(InputStream in) throws HttpException {
        try {
            in.close();
            mHttp.disconnect();
        } catch (IOException e) {
        	DevLog.d(TAG, "httpGet close exception occured! ");
        }
    }

    /**
     * Maps a status code to an HttpResponse kind and throws; HTTP_OK returns without throwing. For
     * example 503 becomes ServiceUnavailable, 408 becomes NetworkError rather than RequestTimeout,
     * and an unlisted code such as 401 becomes Unknown.
     */
    protected void throwException(int httpURLConnectionError) throws HttpException {

        HttpException e = new HttpException();

        switch (httpURLConnectionError) {
        case HttpURLConnection.HTTP_OK:
        	return;
        case HttpURLConnection.HTTP_BAD_REQUEST:
            e.setResponse(HttpResponse.BadRequest);
            break;
        case HttpURLConnection.HTTP_FORBIDDEN:
            e.setResponse(HttpResponse.Forbidden);
            break;
        case HttpURLConnection.HTTP_NOT_FOUND:
            e.setResponse(HttpResponse.NotFound);
            break;
        case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
            e.setResponse(HttpResponse.NotAcceptable);
            break;
        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
            e.setResponse(HttpResponse.NetworkError);
            break;
        case HttpURLConnection.HTTP_INTERNAL_ERROR:
            e.setResponse(HttpResponse.InternalServerError);
            break;
        case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
            e.setResponse(HttpResponse.NotImplemented);
            break;
        case HttpURLConnection.HTTP_UNAVAILABLE:
            e.setResponse(HttpResponse.ServiceUnavailable);
            break;
        default:
            e.setResponse(HttpResponse.Unknown);
        }

        throw e;
    }

    /**
     * Used for local failures: bad URL, body encoding or write errors, and read errors after the
     * response arrived.
     */
    protected void throwApplicationException() throws HttpException {
        HttpException e = new HttpException();
        e.setResponse(HttpResponse.ApplicationException);
        throw e;
    }

    /**
     * Used for timeouts and connection-level I/O errors.
     */
    protected void throwNetworkException() throws HttpException {
        HttpException e = new HttpException();
        e.setResponse(HttpResponse.NetworkError);
        throw e;
    }

    protected boolean isCanceled() {
        return mIsCanceled;
    }


}
