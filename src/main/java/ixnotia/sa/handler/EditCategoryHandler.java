package ixnotia.sa.handler;

import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;

public class EditCategoryHandler implements RequestHandler
{
    public static String getHTMLCategorySelection(String catid) { return ""; }
    public void service(HTTPRequest req, HTTPResponse res) throws IOException {}
}
