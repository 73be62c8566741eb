/*
 * Handles the login pages: /login/DoLogin checks the name and password, and on success redirects
 * to the home page with the uid. Otherwise, including a failed check, the handler writes the
 * Welcome form, showing the error text for the status and keeping the entered name. login turns
 * the form input into a UserInfo status code, and getMessage turns that code into the text shown.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.UserInfo;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.IOException;
import java.io.PrintStream;

/**
 * /login/Welcome asks for a login name and password; /login/DoLogin checks them, registering a
 * new name when the server accepts new users, and goes to the home page as that user.
 */
public class LoginHandler implements RequestHandler, WebConstants
{
    public void service(HTTPRequest req, HTTPResponse res) throws IOException
    {
        res.setExpires(ALWAYS_EXPIRE);
        String uid = req.getUnEscapedParameter("uid");
        // Starting at SUCCESS means a plain visit to the Welcome page shows no error line.
        int status = UserInfo.SUCCESS;
        if (req.getPath().equals("/login/DoLogin")) {
            status = login(uid, req.getUnEscapedParameter("passwd"));
            if (status == UserInfo.SUCCESS) {
                res.sendRedirect("/?uid=" + WebUtil.escape(uid));
                return;
            }
        }
        PrintStream ps = res.getPrintStream();
        res.flushHeaders();
        ps.println("<html><head><title>Welcome</title></head><body bgcolor=\"#ffffff\">");
        ps.println("<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">");
        ps.println("<h3>Welcome</h3>");
        if (status != UserInfo.SUCCESS)
            ps.println("<p><font color=\"#ff0000\">" + WebUtil.htmlEscape(getMessage(status))
                       + "</font></p>");
        ps.println("<form method=\"POST\" action=\"/login/DoLogin\" target=\"_top\"><table>");
        ps.println("<tr><td>Login name:</td><td><input type=\"text\" name=\"uid\" value=\""
                   + WebUtil.htmlEscape(uid) + "\"></td></tr>");
        ps.println("<tr><td>Password:</td><td><input type=\"password\" name=\"passwd\"></td></tr>");
        ps.println("<tr><td></td><td><input type=\"submit\" value=\"Login\"></td></tr>");
        ps.println("</table></form></font></body></html>");
    }

    private int login(String uid, String passwd)
    {
        // A missing password field is treated as an empty password.
        if (passwd == null) passwd = "";
        if (uid == null || !WebUtil.isValidUserName(uid)
            || uid.equals(WebContext.DEFAULT_USER_PROFILE_ID))
            return UserInfo.ERROR_USERNAME_INVALID;
        // For an existing user, the status from isValid is returned as it stands.
        if (UserInfo.userExist(uid))
            return UserInfo.isValid(uid, passwd);
        // New names are refused when the server takes no new users. The exception is when no users
        // exist yet, so the first login can always register.
        if (!WebContext.getAcceptNewUser() && UserInfo.getAllUsers().size() > 0)
            return UserInfo.ERROR_USERNAME_NON_EXIST;
        // For a new name the handler gets a status object, stores the given password in its
        // profile and saves it. A null status gives ERROR_PROCESSING.
        UserStatus us = WebContext.getUserStatus(uid, true, true);
        if (us == null) return UserInfo.ERROR_PROCESSING;
        UserProfile up = us.getUserProfile();
        up.setPassword(passwd);
        up.update();
        return UserInfo.SUCCESS;
    }

    private static String getMessage(int status)
    {
        if (status == UserInfo.ERROR_USERNAME_INVALID)
            return "Your Login Name is empty or contains one or more of the following invalid "
                + "characters: ./:&`=[]\\;',~!#$%^()+{}|\"<>? or space.";
        if (status == UserInfo.ERROR_USERNAME_NON_EXIST)
            return "User does not exist, and this server accepts no new users.";
        if (status == UserInfo.ERROR_PASSWORD)
            return "Incorrect password.";
        // ERROR_PROCESSING and any other unknown code fall through to this message.
        return "Error processing.";
    }
}
