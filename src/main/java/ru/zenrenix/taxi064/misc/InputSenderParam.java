/*
 * Holds the arguments for one request send: target URL, request name, query parameters, a Handler,
 * a sender type and a file name.
 */
package ru.zenrenix.taxi064.misc;

import android.os.Handler;

public class InputSenderParam
{
	public Handler handler;
	public String url;
	public String nameRequests;
	public String typeSender;
	public String fileName;
	public QueryParams requests;
	
	public InputSenderParam(String url, String nameRequests, QueryParams requests, Handler handler, String typeSender, String fileName)
	{	
		this.typeSender = "";
		this.fileName = "";
		this.url = url;
		this.nameRequests = nameRequests;
		this.requests = requests;
		this.handler = handler;
		this.typeSender = typeSender;
		this.fileName = fileName;		
	}     
}
