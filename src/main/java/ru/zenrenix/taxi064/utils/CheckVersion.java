/*
 * Checks in the background whether the server offers a newer app version. doInBackground downloads
 * XML from the "updateUrl" preference, or REQUEST_URL when that is unset, parses it with
 * VersionHandler into a ParsedDataSet, and compares its version with the app_version string via
 * Utils.checkVersion. Results leave as broadcasts: needtoupdate after the new version name is
 * stored in PreferencesAct, dontupdate otherwise, and dialogupdatedismiss on errors and again in
 * onPostExecute after every run. getVersion and getLink read the data set from the last parse.
 */
package ru.zenrenix.taxi064.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.ui.PreferencesAct;

public class CheckVersion extends AsyncTask<Void, String, Boolean>
{
	private static final String REQUEST_URL = "http://update.example/updater/tmdriver/update.xml";
	private Context mContext;
	ParsedDataSet dataSet;

	public CheckVersion(Context context)
	{
		this.mContext = context;
	}

	/**
	 * dataSet is null until doInBackground finishes a parse, so this is meant for use after the
	 * task has run.
	 */
	public String getVersion()
	{
		return dataSet.getExtractedVersion();
	}

	public String getLink()
	{
		return dataSet.getExtractedLink();
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		try
		{
			DefaultHttpClient hc = new DefaultHttpClient();
			ResponseHandler<String> res = new BasicResponseHandler();
			HttpGet getMethod = new HttpGet(PreferenceManager.getDefaultSharedPreferences(mContext).getString("updateUrl", REQUEST_URL));
			String response = null;
			try
			{
				// BasicResponseHandler returns the body as a string and throws an IOException
				// subtype for status codes of 300 and up, so HTTP errors also land in this catch.
				response = hc.execute(getMethod, res);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.dialogupdatedismiss"));
				// onPostExecute does not read this false result; it sends the dismiss broadcast
				// whatever the outcome.
				return false;
			}

			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true); // VersionHandler matches localName, which only a namespace-aware parser fills
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			VersionHandler versionHandler = new VersionHandler();
			xr.setContentHandler(versionHandler);
			InputSource inputSource = new InputSource();
			// Because a character stream is supplied, the parser reads the already decoded string,
			// and this encoding does not drive decoding.
			inputSource.setEncoding("UTF-8");
			inputSource.setCharacterStream(new StringReader(response));
			xr.parse(inputSource);

			dataSet = new ParsedDataSet();
			dataSet = versionHandler.getParsedData();

			// Only a comparison result of 2 stores the server version and announces an update;
			// every other value announces no update.
			if(Utils.checkVersion(mContext.getString(R.string.app_version), dataSet.getExtractedVersion()) != 2)
				mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.tmdriverdontupdate"));
			else
			{
				PreferencesAct.setNewVersionName(dataSet.getExtractedVersion());
				mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.tmdriverneedtoupdate"));
			}
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.dialogupdatedismiss"));
			return false;
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
			mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.dialogupdatedismiss"));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.dialogupdatedismiss"));
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.dialogupdatedismiss"));
		}

		// Reached after a successful check and after the protocol, I/O and parser-configuration
		// catches, which do not return early.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		mContext.sendBroadcast(new Intent("ru.zenrenix.taxi064.broadcast.dialogupdatedismiss"));
	}

	/**
	 * SAX handler that uses flags to track whether parsing is inside a Version or Link element and
	 * stores the text found there.
	 */
	public class VersionHandler extends DefaultHandler
	{
		private boolean ROOT = false;
		private boolean VERSION = false;
		private boolean LINK = false;

		private ParsedDataSet mParsedDataSet = new ParsedDataSet();

		public ParsedDataSet getParsedData()
		{
			return this.mParsedDataSet;
		}

		@Override
		public void startDocument() throws SAXException
		{
			// Resets the result at each document start, so a reused handler does not keep values
			// from an earlier parse.
			this.mParsedDataSet = new ParsedDataSet();
		}

		@Override
		public void endDocument() throws SAXException
		{
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
		{
			super.startElement(uri, localName, qName, atts);
			// Names are matched exactly and case-sensitively; any other element leaves the flags
			// unchanged.
			if(localName.equals("TMDriver"))
				this.ROOT = true;
			else if(localName.equals("Version"))
				this.VERSION = true;
			else if(localName.equals("Link"))
				this.LINK = true;
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{
			if(localName.equals("TMDriver"))
				this.ROOT = false;
			else if(localName.equals("Version"))
				this.VERSION = false;
			else if(localName.equals("Link"))
				this.LINK = false;
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			// Each call replaces the stored value with the chunk it receives.
			if(this.VERSION)
			{
				String ver = new String(ch, start, length);
				this.mParsedDataSet.setExtractedVersion(ver);
			}

			if(this.LINK)
			{
				String link = new String(ch, start, length);
				this.mParsedDataSet.setExtractedLink(link);
			}
		}
	}

	/**
	 * Holds the Version and Link text; both stay null if the document has no such element.
	 */
	public class ParsedDataSet
	{
		private String extractedVersion = null;
		private String extractedLink = null;

		public ParsedDataSet()
		{
		}

		public String getExtractedVersion()
		{
			return extractedVersion;
		}

		public void setExtractedVersion(String extractedString)
		{
			this.extractedVersion = extractedString;
		}

		public String getExtractedLink()
		{
			return extractedLink;
		}

		public void setExtractedLink(String extractedString)
		{
			this.extractedLink = extractedString;
		}
	}
}
