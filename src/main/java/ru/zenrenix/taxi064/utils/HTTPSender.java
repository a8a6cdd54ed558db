/*
 * Sends one HTTP request off the UI thread and delivers the reply text to the caller's Handler.
 * doInBackground takes the first InputSenderParam, builds either a GET URL or a multipart POST
 * from it, and reads the whole response as UTF-8. Failures are not thrown: a description string
 * such as "Exception: ..." replaces the answer, so the Handler receives answers and errors alike
 * in msg.obj. The handler is taken from the parameter in doInBackground and used in onPostExecute,
 * which runs on the UI thread.
 */
package ru.zenrenix.taxi064.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.misc.InputSenderParam;

public class HTTPSender extends AsyncTask<InputSenderParam, Integer, String>
{
	private Handler handler;

	@Override
	protected String doInBackground(InputSenderParam... inputParam)
	{
		URLConnection conn;
		String answer = "";

		try
		{
			// A missing or empty parameter array returns before the handler is read, so no message
			// is sent for it.
			if(inputParam == null)
				return new String("Not inputParam");
			if(inputParam.length <= 0)
				return new String("Not inputParam");
			handler = inputParam[0].handler;
			if (inputParam[0].typeSender.equalsIgnoreCase("get"))
				conn = createGetSend(inputParam[0]);
			else if (inputParam[0].typeSender.equalsIgnoreCase("post"))
				conn = createPostSend(inputParam[0]);
			else
				return new String("Unknow method \"" + inputParam[0].typeSender + "\"");

			if (conn != null)
				answer = readStreamToString(conn.getInputStream(), "UTF-8");
			else
				answer = new String("Unknow error. Connect failed");
		}
		catch (Exception e)
		{
			Logger.error("doInBackground: " + e.toString());
			answer = new String("Exception: " + e.toString());
		}
		return answer;
	}

	@Override
	protected void onPostExecute(String result)
	{
		Logger.debug("Сообщение: " + result);
		super.onPostExecute(result);
		// A parameter without a handler still runs the request; only the log line reports the
		// result.
		if(handler != null)
		{
			Message msg = new Message();
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}


	/**
	 * Reads one char at a time until read returns -1 at end of stream, holding the whole body in
	 * memory.
	 */
	private String readStreamToString(InputStream is, String encoding) throws IOException
	{
		StringBuffer b = new StringBuffer();

		InputStreamReader r = new InputStreamReader(is, encoding);
		while(true)
		{
			int c = r.read();
			if(c == -1)
				break;
			b.append((char) c);
		}
		return b.toString();
	}

	private URLConnection createGetSend(InputSenderParam inputParam) throws IOException
	{
		URLConnection conn;

		// Three URL shapes: with an empty nameRequests the requests text is appended to url
		// directly; otherwise url + nameRequests + "?" + requests, or url + nameRequests alone
		// when requests is null.
		if(inputParam.nameRequests.equals(""))
			conn = new URL(inputParam.url + inputParam.requests.toString()).openConnection();
		else if(inputParam.requests != null)
			conn = new URL(inputParam.url + inputParam.nameRequests + "?" + inputParam.requests.toString()).openConnection();
		else
			conn = new URL(inputParam.url + inputParam.nameRequests).openConnection();

		return conn;
	}

	private HttpURLConnection createPostSend(InputSenderParam inputParam) throws IOException
	{
		final String lineEnd = "\r\n";
		final String twoHyphens = "--";
		final String boundary = "313826";

		HttpURLConnection conn = (HttpURLConnection) new URL(inputParam.url + inputParam.nameRequests).openConnection();

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Accept", "*/*; q=0.5, application/xml");
		conn.setRequestProperty("Accept-Encoding", "identity");	// the answer is read as plain text

		// Записываем тело сообщения
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<inputParam.requests.size(); i++)
		{
			// Дорисовываем границу
			sb.append(twoHyphens + boundary + lineEnd);

			//Если ключ не изображение, то ...
			if(!inputParam.requests.getValue(i).equals(""))
			{
				// A non-empty value goes as a plain form field; an empty value instead marks the
				// field that carries the file fileName.
				sb.append("Content-Disposition: form-data; name=\""+inputParam.requests.getName(i)+"\"" + lineEnd);
				sb.append(lineEnd);
				// writeBytes sends one byte per char: the value goes as its UTF-8 bytes, as the image below goes as its bytes
				sb.append(new String(inputParam.requests.getValue(i).getBytes("UTF-8"), "ISO-8859-1") + lineEnd);
			}
			else
			{
				// Грузим изображение с файловой системы
				FileInputStream fileInputStream = Core.getMainContext().openFileInput(inputParam.fileName);
				// Every empty-valued field reads the same fileName from the app's private file
				// storage through the main context.
				sb.append("Content-Disposition: form-data; name=\""+inputParam.requests.getName(i)+"\"; filename=\""+inputParam.fileName+"\"" + lineEnd);
				sb.append("Content-Type: image/jpeg" + lineEnd);
				sb.append(lineEnd);
				sb.append(Utils.convertFileImageToString(fileInputStream)+lineEnd);
				fileInputStream.close();
			}
		}

		// Достраиваем границу
		sb.append(twoHyphens + boundary + twoHyphens + lineEnd);
		sb.append(lineEnd);

		// Under writeBytes each char of sb becomes one byte, so the char count equals the byte
		// count; a 6-letter Cyrillic value becomes 12 chars after the UTF-8 step above and adds 12
		// here.
		conn.setRequestProperty("Content-Length", "" + sb.length());
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setRequestProperty("User-Agent", "Android");

		// Данные помещаем в поток
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		// Headers are set above because getOutputStream starts the request, and later header
		// changes are rejected.
		dos.writeBytes(sb.toString());
		dos.flush();
		dos.close();

		// Returned with the body already sent; the caller's getInputStream then reads the server's
		// reply.
		return conn;
	}

}
