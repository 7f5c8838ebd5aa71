/*
 * Fetches a device's incentivized installs from the Flurry rewards HTTP API and parses the XML
 * reply into FlurryReward objects. The constructor sets up an Apache HTTP client with 5-second
 * connect and read timeouts, and one namespace-aware SAX reader that both live for the instance.
 * getRewards checks connectivity, builds the request URI, downloads the body as a string and hands
 * it to a new RewardParser through that reader. FlurryOffers creates one Connector per check and
 * calls closeConnection afterwards to shut down the client's connection manager.
 */
package com.telvinix.offers.flurry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.telvinix.Utils;
import com.telvinix.diag.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Connector {
	/**
	 * Default host, used when the manifest gives no FLURRY_REWARDS_SERVER; ServerPath is always
	 * used as the request path, even with an override.
	 */
	public final String ServerName = "api.flurry.com";
	public final String ServerPath = "/rewards/Installs";
	public final String Server = "https://" + ServerName + ServerPath ;

	public final String param_apiAccessCode = "apiAccessCode";
	public final String param_apiKey = "apiKey";
	public final String param_UDID = "UDID";
	public final String param_phoneIdPrefix = "phoneIdPrefix";
	/**
	 * Sent as phoneIdPrefix on every request.
	 */
	public final String param_phoneIdPrefix_value = "AND";
	private Context mContext;
	private DefaultHttpClient mHttpClient;
	private static final String TAG = "FlurryRewardAPI";
	
	public final int TIMEOUT_CONNECTION = 5000;
	public final int TIMEOUT_SOCKET = 5000;
	private XMLReader mXMLReader;
	
	public Connector(Context ctx) {

		mContext = ctx;

		mHttpClient = new DefaultHttpClient();
		
		HttpParams httpParameters = mHttpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

		// With expect-continue off, the client sends each request at once instead of waiting for a
		// 100 Continue reply.
		mHttpClient.getParams().setParameter("http.protocol.expect-continue",
				false);
		
		// If parser setup fails, the error is only printed and mXMLReader stays null, so a later
		// getRewards throws NullPointerException at setContentHandler.
		try{
			SAXParserFactory spf = SAXParserFactory.newInstance(); 
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser(); 
			mXMLReader = sp.getXMLReader();
			// never resolve external entities from the server response
			mXMLReader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity or DTD referenced by the response resolves to empty
					// input, so nothing outside the response body is fetched during parsing.
					return new InputSource(new StringReader(""));
				}
			});
		}catch (ParserConfigurationException e) {
			e.printStackTrace();			
		} catch (SAXException e) {
			e.printStackTrace();			
		}			
		
	}
	
	public void closeConnection() {
		Log.d(TAG, "shutdown connection");
		if (mHttpClient != null && mHttpClient.getConnectionManager() != null) {
			mHttpClient.getConnectionManager().shutdown();
		}
	}
	
	public boolean CheckNetworkStatus()
    {
        ConnectivityManager connMgr = (ConnectivityManager) 
        mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        
        // Only a CONNECTED active network counts; no active network (null) or a connecting one
        // gives false.
        return (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED);        
    }
	
	
	/**
	 * Throws a bare Exception, which getRewards passes on, so having no network reaches the caller
	 * the same way as a request failure.
	 */
	private boolean isNetworkAvailable() throws Exception{
        if (!CheckNetworkStatus()){ 
        	throw  new Exception();
        }
        return true;
	}
	
	private String getResourcesFromResponse(Uri Url) throws Exception {
		Log.d(TAG, "Request to server - " + Url);

		HttpGet get = new HttpGet(Url.toString());
		get.setHeader("Accept", "application/xml");

		HttpResponse httpResponse = null;
		HttpEntity httpEntity = null;

		try {
			httpResponse = mHttpClient.execute(get);
			Log.d(TAG, "Request to server - " + Url + " ended");
			httpEntity = httpResponse.getEntity();
			
			return convertStreamToString(httpEntity.getContent());

		} catch (Exception e) {
			Log.e(TAG, "Exeption during request execution", e);
			// Any failure, I/O or client error, is logged and rethrown wrapped. The HTTP status is
			// not examined, so whatever body arrives is returned for parsing.
			throw new Exception(e);
		}
	}

	/**
	 * Lines are joined without separators, e.g. "<a>\n1</a>" becomes "<a>1</a>". A null stream
	 * yields "", which the SAX parse in getRewards rejects as an empty document.
	 */
	private String convertStreamToString(InputStream is) throws IOException {
		String Result = "";
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;

			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			} finally {
				// The stream is closed even when reading throws.
				is.close();
			}
			Result = sb.toString();
		} else {
			Log.d(TAG, "Empty response");
		}
		return Result;
	}
	
	
	public List<FlurryReward> getRewards(String apiAccessCode, String apiKey, String UUID) throws Exception{
		
		isNetworkAvailable();
		
		Uri.Builder builder = new Uri.Builder();
		// The FLURRY_REWARDS_SERVER meta-data, when the manifest gives it, points at another server.
		String setting = Utils.getManifestStringValue(mContext, "FLURRY_REWARDS_SERVER");
		Uri server = Uri.parse(setting != null ? setting : "https://" + ServerName);
        builder.scheme(server.getScheme());
		builder.encodedAuthority(server.getEncodedAuthority());
		builder.path(ServerPath);
		
		builder.appendQueryParameter(param_apiAccessCode,apiAccessCode);		
		builder.appendQueryParameter(param_apiKey, apiKey);    
		builder.appendQueryParameter(param_UDID, UUID);
		builder.appendQueryParameter(param_phoneIdPrefix, param_phoneIdPrefix_value);
		
		Uri request = builder.build();
				
		String Result = getResourcesFromResponse(request);
					
		// A new handler per call keeps rewards from earlier responses out of this result, while
		// the reader and its entity resolver are reused.
		RewardParser rewardParser = new RewardParser();
		mXMLReader.setContentHandler(rewardParser);
		mXMLReader.parse(new InputSource(new StringReader(Result)));
		
		// Empty list when the response holds no incentivizedInstall elements.
		return rewardParser.getRewardContainer();
	}	
}
