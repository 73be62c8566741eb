/*
 * Serves the administrator page for viewing, editing and removing user accounts. A request to
 * /admin/DoUserAdmin changes or removes a user through modifyAdmin, then redirects back to the
 * page with the result code. Any other path renders the admin_usr.htm template with the user list,
 * the selected user's password, admin flag and file time, and a status message. service stores the
 * request and response in fields that the helper methods read. modifyAdmin leaves the affected
 * login in usr so the redirect can reselect that user.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.UserInfo;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * The class handles request from administrator to modify or remove
 * user profiles.
 */
public class UserAdminHandler
implements RequestHandler, WebConstants {
    /**
     * Positions in template_labels and template_values inside sendAdminPage; each constant must
     * equal the index of its label there.
     */
    final static private int LABEL_USERS = 0;
    final static private int LABEL_PASSWORD = 1;
    final static private int LABEL_ADMIN = 2;
    final static private int LABEL_MESSAGE = 3;
    final static private int LABEL_LAST_ACCESS = 4;
    final static private int LABEL_UPDATE = 5;
    final static private int LABEL_CLOSEME = 6;
    final static private int LABEL_CURRENTUSER_ID= 7;

    /**
     * Assigned at the start of service and read by sendAdminPage and modifyAdmin, so those must
     * only run after service has set them.
     */
    HTTPRequest req;
    HTTPResponse res;
    String usr;

    public void service(HTTPRequest req, HTTPResponse res)
    throws IOException {
        this.req = req;
        this.res = res;
        String path = req.getPath();
        if (path.equals("/admin/DoUserAdmin")) {
            int status = modifyAdmin();
            // For login bob this gives "&login=bob"; after a removal modifyAdmin has set usr to
            // null, so it is empty.
            String usr_str = (usr != null)? ("&login="+usr):"";
            if (status == UserInfo.SUCCESS &&
            req.getParameter("remove") != null) {
                usr_str = "";
            }

            // Example redirect: err=<status>&login=bob&update=1&closeme=1; sendAdminPage turns
            // closeme into "1" for $EXP_CLOSEME.
            if (req.getParameter("ok") != null) {
                res.sendRedirect("/admin/UserAdmin?err="+status+usr_str+
                "&update=1&closeme=1");
            } else {
                res.sendRedirect("/admin/UserAdmin?err="+status+usr_str+"&update=1");
            }
        } else {
            sendAdminPage();
        }
    }

    void sendAdminPage() throws IOException {
        String[] template_labels = new String[]{"$EXP_USERS",
            "$EXP_PASSWORD",
            "$EXP_ADMIN",
            "$EXP_MESSAGE",
            "$EXP_LAST_ACCESS",
            "$EXP_UPDATE_OPENER",
            "$EXP_CLOSEME",
            "$EXP_CURRENTUSER_ID"};
        String[] template_values = new String[template_labels.length];
        // Only the presence of update and closeme is tested, so any value yields "1".
        if (req.getParameter("update") != null)
            template_values[LABEL_UPDATE] = "1";
        else
            template_values[LABEL_UPDATE] = "0";

        if (req.getParameter("closeme") != null)
            template_values[LABEL_CLOSEME] = "1";
        else
            template_values[LABEL_CLOSEME] = "0";

        Vector vec = UserInfo.getAllUsers();
        usr = req.getUnEscapedParameter("login");
        // a login that does not exist, e.g. one removed meanwhile, shows the first user
        if (usr == null || UserInfo.getUserInfo(usr) == null) {
            // With no users at all, elementAt(0) throws.
            usr = (String) vec.elementAt(0);
        }

        StringBuffer sb = new StringBuffer();
        UserInfo usr_profile = null;
        for (int i = 0; i < vec.size(); i++) {
            UserInfo ui = UserInfo.getUserInfo((String) vec.elementAt(i));
            // usr is either a login that getUserInfo found or the first listed id, so one entry is
            // expected to match and set usr_profile.
            if (ui.id.equals(usr)) {
                usr_profile = ui;
                sb.append("<OPTION value=\"" + WebUtil.htmlEscape(ui.id) + "\" SELECTED> ");
            } else {
                sb.append("<OPTION value=\"" + WebUtil.htmlEscape(ui.id) + "\"> ");
            }
            // Each option label reads "Last, First (id)" and is escaped as a whole, then followed
            // by two non-breaking spaces.
            sb.append(WebUtil.htmlEscape(ui.getLastName()+", "+ui.getFirstName()+" ("+ui.id+")")+"&nbsp;&nbsp;");
        }
        template_values[LABEL_USERS] = sb.toString();
        // If no entry matched, usr_profile is still null here and this line throws.
        template_values[LABEL_PASSWORD] = WebUtil.htmlEscape(usr_profile.getPassword());
        template_values[LABEL_ADMIN] = (usr_profile.isAdmin())? "CHECKED":"";

        // to get the last access date time for the user, get it from the last modified time of user profile file
        File f1 = new File(WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_PROFILE + File.separator + usr);
        // lastModified returns 0 when the file is missing or cannot be read, which the check maps
        // to an empty string.
        long update_timestamp = f1.lastModified();
        if (update_timestamp != 0) {
            Date date = new Date(update_timestamp);
            template_values[LABEL_LAST_ACCESS] = date.toString();
        } else {
            template_values[LABEL_LAST_ACCESS] = "";
        }

        // process the message
        String msg = null;
        String msgStr = req.getUnEscapedParameter("err");
        if (msgStr == null) {
            template_values[LABEL_MESSAGE] = "";
        } else {
            // A non-numeric err value makes parseInt throw NumberFormatException.
            int s = Integer.parseInt(msgStr);
            // Unlisted codes fall through to "Error processing.", while SUCCESS gives an empty
            // message.
            if (s == UserInfo.ERROR_USERNAME_INVALID) {
                msg = "Error: Your Login Name contains one or more of the following invalid characters:./:&`=[]\\;',~!#$%^()+{}|\"<>? or space. Please remove the invalid characters and register again.";
            } else if (s == UserInfo.ERROR_USERNAME_NON_EXIST) {
                msg = "User does not exist .";
            } else if (s == UserInfo.ERROR_NO_MATCH) {
                msg = "Password and confirm password does not match.";
            } else if (s == UserInfo.ERROR_PASSWORD) {
                msg = "Incorrect password.";
            } else if (s == UserInfo.ERROR_USERNAME_ALREADY_EXIST) {
                msg = "User already exist, use a different name.";
            } else if (s == UserInfo.UPDATED) {
                msg = "User profile has been udpated.";
            } else if (s == UserInfo.ERROR_USERNAME_ALREADY_EXIST) {
                msg = "This username is already used.";
            } else if (s == UserInfo.ERROR_OLD_PASSWORD_INCORRECT) {
                msg = "Old password does not match.";
            } else if (s == UserInfo.COMPLETED) {
                msg = "Operation completed.";
            } else if (s == UserInfo.ERROR_CANNOT_REMOVE_SELF) {
                msg = "You can not remove yourself.";
            } else if (s == UserInfo.ERROR_CANNOT_REMOVE_ADMIN_ACCESS) {
                msg = "You can not remove administration access for yourself.";
            }else if (s == UserInfo.SUCCESS) {
                msg = "";
            } else {
                msg = "Error processing.";
            }
            template_values[LABEL_MESSAGE] = msg;
        }

        // The logged-in administrator's id, escaped for use inside script in the template.
        template_values[LABEL_CURRENTUSER_ID] = WebUtil.javascriptEscape(req.getUserStatus().getUserProfile().getUserId() );

        res.sendResponseFromTemplate("admin_usr.htm", template_labels, template_values, null);
    }

    int modifyAdmin() {
        usr = req.getUnEscapedParameter("login");

        // The admin flag is true whenever the admin parameter is sent at all, as with a checked
        // checkbox.
        boolean is_admin = (req.getParameter("admin") != null);

        String new_passwd = req.getUnEscapedParameter("passwd");
        UserProfile upf = req.getUserStatus().getUserProfile();
        UserInfo ui = UserInfo.getUserInfo(usr);
        // An unknown login returns before anything is changed or saved.
        if (ui == null) {
            return UserInfo.ERROR_USERNAME_NON_EXIST;
        }
        if (req.getParameter("remove") != null) {
            // An administrator cannot remove their own account.
            if (usr.equals(upf.getUserId())) {
                return UserInfo.ERROR_CANNOT_REMOVE_SELF;
            }

            // Any live status kept for the user is dropped before the account itself is removed
            // and the data file is saved.
            if (WebContext.getUserStatus(usr, false, false) != null) {
                WebContext.removeUserStatus(usr);
            }
            UserInfo.removeUser(usr, true);
            UserInfo.saveUserDataFile();
            usr = null;
            return UserInfo.SUCCESS;
        }
        // The password is set before the self-demotion check, so a refused demotion still saves
        // the new password while returning ERROR_CANNOT_REMOVE_ADMIN_ACCESS.
        ui.setPassword(new_passwd);
        int status = UserInfo.SUCCESS;
        // Clearing one's own admin flag is refused; any other user's flag is set from the
        // checkbox.
        if (!is_admin && usr.equals(upf.getUserId())) {
            status = UserInfo.ERROR_CANNOT_REMOVE_ADMIN_ACCESS;
        } else {
            ui.setAdmin(is_admin);
        }
        // Saved on both the success and the refused-demotion paths.
        UserInfo.saveUserDataFile();
        return status;
    }
}
