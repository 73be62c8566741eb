package ixnotia.sa.wserver;

import java.io.IOException;

/**
 * Implementations answer one request by writing to response; I/O failures propagate.
 */
public interface RequestHandler
{
	/**
	 * Handles a request
	 * @param request the client request
	 * @param response the server response
	 */
	public void service(HTTPRequest request,HTTPResponse response) throws IOException;

}
