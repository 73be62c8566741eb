/*
 * Keeps the user list of a multi-user web search server, loads it from and saves it to a
 * comma-separated text file, stores passwords as salted SHA-256 hashes, and checks login passwords
 * against them. Two static structures hold the list: a Vector of ids in display order and a
 * Hashtable from id to UserInfo. Both are filled lazily by the first call that needs them. Changes
 * made through updateUser and removeUser stay in memory until saveUserDataFile rewrites the file
 * and regenerates the shared home.html page from the same list.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.WebContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public
class UserInfo
{
  private String lastName;
  private String firstName;
  public String id;
  private boolean admin;
  private String password;

  private static final String userDataFilename = "users.txt";
  /**
   * One shared generator supplies every salt, so each call to setPassword yields a fresh salt even
   * for an unchanged password.
   */
  private static SecureRandom random = new SecureRandom();

  public UserInfo(String lastName, String firstName, String id, boolean admin, String password)
  {
    this.lastName = lastName;
    this.firstName = firstName;
    this.id = id;
    this.admin = admin;
    this.password = password;
  }

  public synchronized String getPassword()
  {
    return password;
  }

  /**
   * The password is kept as a random salt, ':' and the SHA-256 of salt and password. The admin
   * page sends the kept value back when the password is left as it is.
   */
  public synchronized void setPassword( String password )
  {
    if ( password == null || password.length() > 0 && password.equals( this.password ) ) return;
    // The salt is the hex form of a random long, up to 16 hex digits. It never contains ':', so
    // the first colon in the stored value always separates salt from hash.
    String salt = Long.toHexString( random.nextLong() );
    this.password = salt + ":" + hash( salt, password );
  }

  private static String hash( String salt, String password )
  {
    try {
      // Salt and password are joined before hashing, so the same password under two salts gives
      // two different stored values.
      byte[] b = MessageDigest.getInstance( "SHA-256" ).digest( ( salt + password ).getBytes( "UTF-8" ) );
      StringBuffer sb = new StringBuffer();
      // OR-ing with 0x100 forces three hex digits, and substring(1) drops the leading 1. For
      // example, byte 0x0a becomes "10a" and then "0a", so every byte gives exactly two digits.
      for ( int i = 0; i < b.length; i++ )
        sb.append( Integer.toHexString( ( b[i] & 0xff ) | 0x100 ).substring( 1 ) );
      return sb.toString();
    } catch ( Exception e ) { throw new RuntimeException( e.toString() ); }
  }

  public synchronized void setAdmin( boolean admin )
  {
    this.admin = admin;
  }

  public synchronized boolean isAdmin()
  {
    return admin;
  }

  public synchronized String getLastName()
  {
    return lastName;
  }

  public synchronized void setLastName(String lastName)
  {
    this.lastName=lastName;
  }

  public synchronized String getFirstName()
  {
    return firstName;
  }

  public synchronized void setFirstName(String firstName)
  {
    this.firstName=firstName;
  }

  public String toString()
  {
    // Produces the same five-field line that saveUserDataFile writes, with admin as "1" or "0" and
    // the stored salt:hash last.
    return lastName + "," + firstName + "," + id + "," + (admin ? "1" : "0") + "," + password;
  }

  /**
   * Users with the same id compare as equal. Otherwise they are ordered by last name, then first
   * name, then id. updateUser relies on this ordering to keep the list sorted.
   */
  public int compareTo( UserInfo o2 )
  {
    if ( id.equals( o2.id )  ) return 0;
    int a =  this.lastName.compareTo( o2.lastName );
    if ( a!=0 ) return a;
    a = this.firstName.compareTo( o2.firstName );
    if ( a!=0 )  return a;
    return  this.id.compareTo( o2.id );
  }

  /**
   * Equality depends on the id alone, so two objects with different names but the same id are
   * equal.
   */
  public boolean equals( Object o1 )
  {
    if ( o1 == null ) return false;
    if ( o1 instanceof UserInfo )
      return  ( id.equals( ( (UserInfo)o1 ).id  ) );
    else
      return false;
  }

  /**
   * Holds ids in display order. users_table maps each id to its UserInfo, and both must hold the
   * same set of ids.
   */
  private static Vector users = null;
  private static Hashtable users_table = null;
  /**
   * This constant and LABEL_PORT and LABEL_USERS are indexes into the labels and values arrays
   * built in saveUserDataFile: 0 for update time, 1 for port, 2 for the user links.
   */
  private static int LABEL_HOME_UPDATE_TIME  = 0;
  public static synchronized Vector getAllUsers()
  {
    if (users == null)  readUserDataFile();
    return users;
  }

  public static synchronized UserInfo getUserInfo( String id )
  {
    getAllUsers();
    return (UserInfo) users_table.get( id );
  }

  /**
   * The file is read from DIR_DATA/admin/users.txt. If the file is missing or unreadable, the
   * IOException is swallowed and the lists stay empty or partly filled. Lines that fail to parse
   * are skipped.
   */
  private static synchronized void readUserDataFile()
  {
    users = new Vector();
    users_table = new Hashtable();
    DataInputStream reader;
    try
    {
      reader = new DataInputStream
        (new FileInputStream(WebContext.DIR_DATA + File.separator + "admin" + File.separator + userDataFilename));
      String line;
      while ((line = reader.readLine()) != null ) {
        UserInfo userInfo = parseLine(line);
        if (userInfo != null) {
          users.addElement( userInfo.id );
          users_table.put( userInfo.id,userInfo );
        }
      }
      reader.close();
    }
    catch (IOException ioe)
    {
    }
  }

  /**
   * Names and id end at the first three commas, and the password takes everything after the fourth
   * comma. For example, "Doe,Jane,jd,1,ab:cd" gives admin true and password "ab:cd". A line with
   * fewer than four commas makes indexOf return -1, substring throws, and null is returned.
   */
  private static UserInfo parseLine(String line)
  {
    try {
      int index1 = line.indexOf(",");
      String lastName = line.substring(0, index1);
      int index2 = line.indexOf(",", index1 + 1);
      String firstName = line.substring(index1 + 1, index2);
      int index3 = line.indexOf(",", index2 + 1);
      String id = line.substring(index2 + 1, index3);
      int index4 = line.indexOf(",", index3 + 1);
      boolean admin = (line.substring(index3 + 1, index4).equals("1"));
      String password = line.substring(index4 + 1);
      return new UserInfo(lastName, firstName, id, admin, password);
    } catch (Exception e) { return null; }
  }
  private static int LABEL_PORT = 1;
  private static int LABEL_USERS = 2;
  public static int SUCCESS = 0;

  public static synchronized void saveUserDataFile()
  {
    // If the list was never loaded, nothing is written, so the file is not replaced by an empty
    // one.
    if (users == null) return;
    try {
      PrintStream writer = new PrintStream
        (new FileOutputStream(WebContext.DIR_DATA + File.separator + "admin" + File.separator + userDataFilename));
      for (int i = 0; i < users.size(); i++ ) {
        UserInfo userInfo = getUserInfo((String)users.elementAt(i));
        writer.println(userInfo.lastName + "," +
                       userInfo.firstName + "," +
                       userInfo.id +  "," +
                       (userInfo.admin ? "1" : "0") + "," +
                       userInfo.password);
      } // End for
      writer.close();
      FileOutputStream fp = null;
      File file_home = new File( WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_PROFILE + File.separator + "home.html");
      // With more than one user, a page linking to every user is rendered from a template. With
      // exactly one user, that user's profile page is copied as home.html. With no users,
      // home.html is left untouched.
      if ( users.size() > 1 ) {
        try {
          HTTPResponse resp  = new HTTPResponse();
          resp.setHeadersFlushed(true);
          resp.setUserAgent( "" );
          fp = new FileOutputStream( file_home );
          resp.setOutputStream( fp );
          String[] labels = {"$EXP_HOME_UPDATE_TIME", "$EXP_PORT", "$EXP_USERS" };
          String[] values = new String[ labels.length ];
          values[ LABEL_HOME_UPDATE_TIME ] = ( new java.util.Date( System.currentTimeMillis() ).toString() );
          int port = WebContext.getPort();
          values[ LABEL_PORT]  = String.valueOf( port );
          StringBuffer user_link = new StringBuffer();
          for ( int i = 0; i <users.size(); i++  ) {
            String id = (String) users.elementAt( i );
            UserInfo u = getUserInfo( id );
            String name = u.getFirstName() +" " + u.getLastName();
            // A length of one means both names were empty and only the joining space remains, so
            // the id is shown instead.
            if ( name.length() == 1 ) name = id;
            name = htmlEscape( name );
            String id_attr = htmlEscape( id );
            // A user who has a saved profile page gets a relative link to it. Otherwise the link
            // points to the local server with the id as the uid parameter.
            if ( ( new File( WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_PROFILE + File.separator + id + ".htm" )).exists() )
              user_link.append( "<a href=\"" + id_attr +".htm\">" + name + "</a><br>" );
            else
              user_link.append( "<a href=\"http://localhost:" +port +"/?uid=" +id_attr +"\">" + name + "</a><br>" );
          }
          values[ LABEL_USERS] = user_link.toString();
          resp.sendResponseFromTemplateFile( WebContext.DIR_DATA + File.separator + "categories"
                                             + File.separator + "_home"  + File.separator + "muser_home_tmpl.htm", labels, values, null );
          fp.close();
        } catch( Exception e ) {
          try {  if ( fp != null ) fp.close(); } catch ( Exception e1 ) {}
          if ( Log.error_log !=null) {
            Log.error_log.println("Error updating multiple user home.html " + e.getMessage() );
            Log.error_log.print( Log.LOG_LEVEL_ALL, e );
          }
          // A partly written home.html is removed, so no broken page is left after an error.
          file_home.delete();
          return ;
        }
      } else if( users.size() == 1 ) {
        String uid = (String) users.elementAt( 0 );
        WebUtil.copyFile( WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_PROFILE + File.separator + uid + ".htm",
                          WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_PROFILE + File.separator + "home.html" );
      }
    } catch (IOException ioe) {}
  }

  /**
   * Replaces the five characters that could end an attribute value or start a tag, so names and
   * ids appear as plain text inside the generated links.
   */
  private static String htmlEscape( String s )
  {
    StringBuffer sb = new StringBuffer( s.length() );
    for ( int i = 0; i < s.length(); i++ ) {
      char c = s.charAt( i );
      switch ( c ) {
        case '<':  sb.append( "&lt;" ); break;
        case '>':  sb.append( "&gt;" ); break;
        case '&':  sb.append( "&amp;" ); break;
        case '"':  sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" ); break;
        default:   sb.append( c );
      }
    }
    return sb.toString();
  }

  /**
   * Any entry with the same id is dropped first. The user is then inserted before the first
   * existing user that compares greater. For example, adding Brown into [Adams, Clark] stops at
   * Clark and inserts at index 1. Nothing is written to disk here.
   */
  public static synchronized void updateUser(UserInfo u)
  {
    getAllUsers();
    removeUser( u.id, false);
    int i;
    for (i = 0; i < users.size(); i++) {
      UserInfo userInfo = getUserInfo((String)users.elementAt(i));
      int x = userInfo.compareTo( u );
      if (x > 0)  break;
    }
    users.insertElementAt(u.id,i);
    users_table.put( u.id, u );
  }

  public static synchronized void removeUser(String id, boolean delete_profile_file)
  {
    getAllUsers();
    users.removeElement(id);
    users_table.remove( id  );
    // When requested, both the profile file named by the id and its .htm page are deleted.
    if ( delete_profile_file ) {
      (new File ( WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_PROFILE + File.separator + id ) ).delete();
      (new File ( WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_PROFILE + File.separator + id + ".htm" ) ).delete();
    }
  }

  public static synchronized boolean userExist( String id )
  {
    getAllUsers();
    return ( users_table.get( id ) == null ) ?  false : true;
  }

  /**
   * Result codes returned to callers. Of these, isValid itself returns only SUCCESS, the invalid
   * and unknown username codes, and ERROR_PASSWORD.
   */
  public static int UPDATED = 1;
  public static int COMPLETED = 2;
  public static int ERROR_USERNAME_INVALID = -1;
  public static int ERROR_USERNAME_NON_EXIST =  -2;
  public static int ERROR_PASSWORD =  -3;
  public static int ERROR_NO_MATCH =  -4;
  public static int ERROR_USERNAME_ALREADY_EXIST = -5;
  public static int ERROR_OLD_PASSWORD_INCORRECT = -6;
  public static int ERROR_CANNOT_REMOVE_SELF = -7;
  public static int ERROR_CANNOT_REMOVE_ADMIN_ACCESS = -8;
  public static int ERROR_FIELDS_NOT_FILLED = -9;
  public static int ERROR_PROCESSING = -10;
  public static int ERROR_NO_COOKIE = -11;
  public static int ERROR_INVALID_EMAIL = -12;

  public static int isValid( String uid, String tpass )
  {
    if (uid == null ) return ERROR_USERNAME_INVALID;
    if (tpass == null ) return ERROR_PASSWORD;
    if (!WebUtil.isValidUserName(uid))  return ERROR_USERNAME_INVALID;
    UserInfo user = UserInfo.getUserInfo(uid);
    if (user==null) return ERROR_USERNAME_NON_EXIST;
    String stored = user.getPassword();
    int k = stored.indexOf( ':' );
    // The salt before the first colon is rehashed with the given password and compared with the
    // part after it. A stored value with no colon always fails.
    if ( k != -1 && stored.substring( k + 1 ).equals( hash( stored.substring( 0, k ), tpass ) ) ) return SUCCESS;
    return  ERROR_PASSWORD;
  }

}
