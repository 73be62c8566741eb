/*
 * Checks search categories from the command line and writes HTML reports of the results. main
 * builds a new results folder named for the start time and runs testCategory on one category or on
 * each entry of categoryDir. testCategory first checks that every site link of the category opens.
 * If a data file exists for the category, it then calls testEngine for each source, which runs
 * every test case as a GET or POST query and saves either the raw page or the items a parser
 * finds. generateSummaryPage and generateFromTemplate then build linked top and set pages from
 * templates. All methods share the static folder paths, and main must rewrite resultsDir to the
 * new folder before any test runs.
 */
package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.parser.DocItem;
import ixnotia.sa.parser.InputParser;
import ixnotia.sa.parser.Item;
import ixnotia.sa.parser.ResultParser;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.NamedSite;
import ixnotia.sa.util.WebUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Monitor {

    /**
     * Default paths are relative to the working directory and point into its parent. main replaces
     * them, in order, with the command-line arguments.
     */
    private static String categoryDir;
    private static String engineDir;
    private static String dataDir;
    /**
     * main changes this to the new results folder before testing starts. Every later method writes
     * under that changed value.
     */
    private static String resultsDir;
    /**
     * Every template name passed to generateFromTemplate is looked up in this folder.
     */
    private static String templateDir;

    
    /**
     * Caps how many result pages are fetched for one case in parsed mode, the first page included.
     * With 5, that is the first page plus at most four Next Page links.
     */
    private static int trip_count = 5;
    


    static {
	categoryDir = ".." + File.separator + "Data" + File.separator + "categories";
	engineDir = ".." + File.separator + "Data" + File.separator + "sources";
	dataDir = ".." + File.separator + "monitor" + File.separator + "data";
	resultsDir = ".." + File.separator + "monitor" + File.separator + "results";
	templateDir = ".." + File.separator + "monitor" + File.separator + "templates";
    }

    private static void printUsage() {
	System.out.println("Usage: java ixnotia.sa.wserver.Monitor [[[[categoryDir] enginerDir] dataDir] templateDir] resultsDir] categoryName]");
    }

    public static void main(String[] args) {

        // begin is used only for the elapsed time. start_time also names the results folder.
        long begin = System.currentTimeMillis();
	Date start_time = new Date();

	WebContext.initContext();
	WebContext.setSystemProperties();

	
	// Get parameters
	String categoryName = null;
	// The arguments are positional. With two arguments, args[2] throws, so dataDir, templateDir
	// and resultsDir keep their defaults. categoryName stays null, which means every category is
	// tested.
	try {
	    categoryDir = args[0];
	    engineDir = args[1];
	    dataDir = args[2];
	    templateDir = args[3];
	    resultsDir = args[4];
	    categoryName = args[5];
	} catch (ArrayIndexOutOfBoundsException aie) {
	    // remaining arguments are optional
	}
	
	// Verify setup

	try {
	    // The four input folders must exist. If one is missing, the program exits before anything
	    // is written.
	    File dir = new File(categoryDir);
	    if (!dir.exists()) {
		System.out.println("Directory "+dir.getAbsolutePath()+" does not exist.");
		printUsage();
		return;
	    }
	    
	    dir = new File(engineDir);
	    if (!dir.exists()) {
		System.out.println("Directory "+dir.getAbsolutePath()+" does not exist.");
		printUsage();
		return;
	    }
	    
	    dir = new File(dataDir);
	    if (!dir.exists()) {
		System.out.println("Directory "+dir.getAbsolutePath()+" does not exist.");
		printUsage();
		return;
	    }
	    
	    dir = new File(templateDir);
	    if (!dir.exists()) {
		System.out.println("Directory "+dir.getAbsolutePath()+" does not exist.");
		printUsage();
		return;
	    }
	    
	    // mkdir creates only the last part of the path, so the parent of resultsDir must already
	    // exist.
	    dir = new File(resultsDir);
	    if (!dir.exists()) {
		// create if not exist
		dir.mkdir();
	    }
	    
	    // === Create the result directory for current test ===
	    
	    // Result dir name is resultsDir + current date
	    resultsDir += File.separator + (start_time.getMonth()+1)+"_"+start_time.getDate()+"_"+(start_time.getYear()+1900)+"_"+start_time.getHours()+"_"+start_time.getMinutes()+"_"+start_time.getSeconds();
	    
	    // Create result dir
	    File result_dir = new File(resultsDir);
	    // The folder name joins month, day, year, hour, minute and second with underscores.
	    // getMonth counts from zero and getYear from 1900, hence the offsets. If two runs start in
	    // the same second they get the same name, so the second run stops here.
	    if (result_dir.exists()) {
		System.out.println("Directory "+result_dir.getAbsolutePath()+" already exists.\r\nExit without testing.");
		return;
	    }
	    
	    // The result of mkdir is not checked; a failure shows up later when files cannot be
	    // created inside the folder.
	    result_dir.mkdir();
	    System.out.println("Created result directory "+result_dir.getAbsolutePath());
	    
	    
	    // === Do the test ===
	    
	    // Init trace log and error log
	    Log.trace_log = new Log(resultsDir + File.separator + "trace_log.txt");
	    // Both logs live inside this run's folder, so each run keeps its own trace and error
	    // files.
	    Log.error_log = new Log(resultsDir + File.separator + "error_log.txt");
	    
	    // Check category name. If category not specified, test all categories
	    if (categoryName != null) {
		// Test given category
		testCategory(categoryName);
	    }
	    else {
		// test all categories
		String[] category_list = new File(categoryDir).list();
		// list() returns null when categoryDir cannot be listed. Every entry, whether file or
		// folder, is passed on as a category name.
		if (category_list != null) {
		    for(int i=0; i<category_list.length; i++) {
			testCategory(category_list[i]);
		    }
		}
	    }
	    
	    //
	    // Generate top and set page for the result dir
	    //
	    String[] tmpl_keys;
	    String[] tmpl_values;
	    
	    // ** top page
	    tmpl_keys = new String[] {"$EXP_LABEL", "$EXP_OPTIONS", "$EXP_TOTAL"};
	    // Builds the top page of the run. Each subfolder becomes an OPTION, and $EXP_TOTAL is how
	    // many there are.
	    tmpl_values = new String[tmpl_keys.length];
	    
	    tmpl_values[0] = "Categories";
	    
	    StringBuffer sb = new StringBuffer();
	    int total = 0;
	    File result_dir_file = new File(resultsDir);

	    // File.list gives no fixed order, so which folder becomes the default depends on the file
	    // system.
	    String[] result_subdir_list = result_dir_file.list();
	    String dir_path = result_dir_file.getPath()+File.separator;
	    
	    String default_dir_name = null;
	    if (result_subdir_list != null) {
		for(int i=0; i<result_subdir_list.length; i++) {
		    File f = new File(dir_path+result_subdir_list[i]);
		    if (f.isDirectory()) {
			total++;
			sb.append("<OPTION value=\""+result_subdir_list[i]+"\">"+result_subdir_list[i]+"\r\n");
			// The first folder found is the page the set page opens with.
			if (default_dir_name == null)
			    default_dir_name = result_subdir_list[i];
		    }
		}
	    }
	    tmpl_values[1] = sb.toString(); // $EXP_OPTIONS
	    tmpl_values[2] = String.valueOf(total); // $EXP_TOTAL
	    
	    // Uses cat_summary_tmpl.htm here, while the pages for a category or engine use
	    // summary_tmpl.htm.
	    generateFromTemplate(resultsDir+File.separator+"results_top.htm", "cat_summary_tmpl.htm", tmpl_keys, tmpl_values);
	    
	    // ** set page
	    tmpl_keys = new String[] {"$EXP_FIRST", "$EXP_TOP"};
	    tmpl_values = new String[tmpl_keys.length];
	    
	    // The set page links the top page and, as its first view, the link_results.htm page of the
	    // default category.
	    tmpl_values[1] = "results_top.htm";
	    
	    if (default_dir_name != null) {
		tmpl_values[0] = default_dir_name + "/" + "link_results.htm";
	    }
	    else {
		// none dir exist. Create a default result page
		generateFromTemplate(resultsDir+File.separator+"empty_dir.htm", "empty_dir.htm", null, null);
		    
		// With no subfolders, empty_dir.htm is copied unchanged (null keys) and shown instead.
		tmpl_values[0] = "empty_dir.htm";
	    }
	    generateFromTemplate(resultsDir+File.separator+"results.htm", "summary_set_tmpl.htm", tmpl_keys, tmpl_values);

	}
	catch (Exception e) {
	    // An exception skips the remaining categories and pages, but the timing report below is
	    // still printed.
	    e.printStackTrace();
	}

        long end = System.currentTimeMillis();
	Date end_time = new Date();

	System.out.println("\r\n================== Done Category Monitoring ==================");
	System.out.println("Start: \t\t"+start_time.toString()+"\r\n"
			   +"Finish: \t"+end_time.toString()+"\r\n"
			   +"Elapsed time: \t"+(end-begin)+"ms");
	
    }

    /**
     * Creates the category's result folder and reads its properties.dat. It writes
     * link_results.htm with one OK or error line per site, runs testEngine for each source when
     * <category>.txt exists in dataDir, and then writes results.htm and results_top.htm listing
     * the engine folders.
     */
    private static void testCategory(String categoryName) {

	System.out.println("********** testing "+categoryName);
	String resultPath = resultsDir + File.separator + categoryName;

	// result dir
	File categroy_result_dir = new File(resultPath);
	// The parent, the run folder, was already created by main.
	categroy_result_dir.mkdir();
		
	// Get the category
	Category cat = Category.read(categoryDir+File.separator+categoryName+File.separator+"properties.dat");
	
	// When the category cannot be read, both pages the summaries link to get an error message, and
	// the method returns before any engine is tested.
	if (cat == null) {
	    // Cannot read category file: log error and continue
	    outputToFile(resultPath+File.separator+"results.htm", "ExpressError reading category file "+categoryName);
	    outputToFile(resultPath+File.separator+"link_results.htm", "ExpressError reading category file "+categoryName);
	    return;
	}

	GenericProfile profile = (GenericProfile)cat.getProfile();
	
	// Test all links of this category

	try {
	    // This stream is closed only on the normal path.
	    PrintStream out = new PrintStream(new FileOutputStream(resultPath+File.separator+"link_results.htm"));
	    
	    Vector v = profile.getSites();
	    out.println("<pre>");
	    out.println("Total links: <b>"+v.size()+"</b>");
	    for(int i=0; i<v.size(); i++) {
		NamedSite site = (NamedSite)v.elementAt(i);
		System.out.println("-- testing site "+site.name+" \t"+site.url);
		try {
		    URL url = new URL(site.url);
		    
		    // Make sure we get status OK, but the result is actually thrown away.
		    DataInputStream uis = new DataInputStream(new BufferedInputStream(url.openStream()));
		    String l=null;
		    try {
			while( (l=uis.readLine()) != null )
			    ;
		    } finally {
			uis.close();
		    }
		    // Each site has its own try, so one failing site does not stop the rest.
		    out.println("testing <b><font color=\"#00ff00\">OK</font></b> "+site.name+" \t"+site.url);
		    
		}
		catch(Exception urle) {
		    // The stack trace goes into the report just above the red error line for that site.
		    urle.printStackTrace(out);
		    out.println("testing <b><font color=\"#ff0000\">EXPRESSERROR</font></b> "+site.name+" \t"+site.url);
		}
		
	    }
	    out.println("</pre>");
	    out.close();
	    
	} catch (Exception e) {
	    e.printStackTrace();
	}
	
	// Read test cases; without a data file the data queries are skipped
	String data_file = dataDir+File.separator + categoryName + ".txt";
	File f = new File(data_file);
		
	// Without a data file no engine folders are made, and the summary page below falls back to
	// empty_dir.htm.
	if (f != null && f.exists()) {
	
	    Vector source_id_list = cat.getSourceIDs();
	    
	    // For each engine, check source file and parser
	    for(int i=0; i<source_id_list.size(); i++) {
		// test_ultraseek is true only when the category type is 0. Each engine gets a folder named
		// after its source ID under the category folder.
		testEngine(resultsDir+File.separator+categoryName, (String)source_id_list.elementAt(i), data_file, cat.getType() == 0);
	    }
	}
		
	// Generate summary page for this category
	generateSummaryPage("results", "Sources", resultsDir + File.separator + categoryName);
	
    }

    /**
     * Runs every case of data_file against one engine. For each case it writes query_info.htm,
     * query_results.htm and <case>.htm in a folder named after the case, then builds the engine's
     * summary page from those folders.
     */
    private static void testEngine(String current_result_dir_path, String engine_name, String data_file, boolean test_ultraseek) {

	System.out.println("-- testing engine "+engine_name);

	DataInputStream r = null;
	try {
	    // Create engine test dir
	    
	    String engine_dir_path = current_result_dir_path + File.separator + engine_name;
	    
	    File engine_dir = new File(engine_dir_path);
	    // The engine folder is made before the engine is read, so the error pages below have a
	    // place to go.
	    engine_dir.mkdir();
			    
	    // Get engine (test engine existance)
	    
	    SearchEngine eng = SearchEngine.read(engineDir+File.separator+engine_name);
	    // These early returns skip the summary at the end. engine_name.htm then holds the error
	    // text, and that is the file the category's set page links to as <engine>/<engine>.htm.
	    if (eng == null) {
		// Cannot read engine file: log error and continue
		outputToFile(engine_dir_path+File.separator+engine_name+".htm", "ExpressError reading engine file "+engine_name);
		return;
	    }
	    
	    // If it's ultraseek engine, do nothing at this moment
	    if (eng.getType() == SearchEngine.TYPE_ULTRASEEK) {
		// Any ultraseek-type engine gets a note instead of being tested.
		outputToFile(engine_dir_path+File.separator+engine_name+".htm", "Not testing ultraseek engine at this moment");
		return;
	    }
	    
	    // Get the two parser clasess, the inputParser and the default parser
	    String parserName = "";
	    
								    
	    String inputParserName_from_engine = eng.getInputParser();
	    String outputParserName_from_engine = eng.getParser();
	    Class inputParserClass = null;
	    Class outputParserClass = null;
	    Class ultraseek_parser_class = null;
			    
	    try {
		
		// load the input parser class
		parserName = inputParserName_from_engine;

		// An empty name means no parser. parserName holds the class being loaded so the error
		// message names the one that failed.
		if (parserName.length() > 0) {
		    inputParserClass = Class.forName(parserName);
		}
		
		parserName = outputParserName_from_engine;
		if (parserName.length() > 0) {
		    outputParserClass = Class.forName(parserName);
		}
		parserName = "ixnotia.sa.parser.UltraseekParser";
		// UltraseekParser is always loaded, and if that fails this engine stops. It becomes the
		// output parser when test_ultraseek is set and the engine names none. A false
		// test_ultraseek clears any output parser, so each case is saved as raw HTML.
		ultraseek_parser_class = Class.forName(parserName);
		
	    } catch (Exception e) {
		outputToFile(engine_dir_path+File.separator+engine_name+".htm", "ExpressError instantiating parser class "+parserName);
		return;
	    }
			    
	    // Use UltraseekParser as default parser
	    if (test_ultraseek && outputParserClass == null)
		outputParserClass = ultraseek_parser_class;
	    else if (!test_ultraseek)
		outputParserClass = null;
			    
	    // INPUT_PARSER_TAG	Object	:
	    // obj.parse(String) returns a query String
	    
	    // OUTPUT_PARSER_TAG	Object	:
	    // obj.parse(String) returns a Vector of Item
	    
	    // Do each of the test case
	    r = new DataInputStream(new FileInputStream(data_file));
	    String caseLine = null;
	    String input_file_line = null;
	    // The data file is a series of sections. A line starting with '[' names a case, and
	    // key=value lines follow it up to a blank line. Lines outside a section are skipped.
	    while( (caseLine=r.readLine()) != null ) {
		// Case in format of "[querydoc...]"
		if (caseLine.length() == 0 || caseLine.charAt(0) != '[')
		    continue;
		
		String case_name = null;
		// The closing bracket is optional, so "[abc]" and "[abc" both give case name abc.
		if (caseLine.charAt(caseLine.length()-1) == ']')
		    case_name = caseLine.substring(1, caseLine.length()-1);
		else
		    case_name = caseLine.substring(1);
		

		// Create dir for this case
		new File(engine_dir_path + File.separator + case_name).mkdir();
		
		// Input files has the form of:
		// querydoc=http://x.x.xx.xx%2fi%2fquerydoc.html
		// protocol=http
		// host=x.x.xx.xx%2F
		// doc=i%2fquerydoc.html
		StringBuffer sb = new StringBuffer();
		StringBuffer query_sb = new StringBuffer();
		// A section ends at a blank line or at the end of the file. Lines without '=' are ignored.
		while( (input_file_line=r.readLine()) != null && input_file_line.length() != 0 ) {
		    // Ignore all the lines without "=" sign
		    int sepIndex = input_file_line.indexOf("=");
		    if (sepIndex != -1) {
			String key = input_file_line.substring(0, sepIndex);
			// Only the first '=' splits the line, so "q=a=b" gives key q and value a=b.
			String value = input_file_line.substring(sepIndex+1, input_file_line.length());
			sb.append(input_file_line+"   ");
			if (query_sb.length() != 0)
			    query_sb.append("&");
			// sb keeps the raw lines for display, while query_sb builds the escaped query. For
			// example, "q=x y" then "n=5" gives "q=" + escape("x y") + "&n=5".
			query_sb.append(key+"="+WebUtil.escape(value));
		    }
		}

		System.out.println("    case : ["+case_name+"]");
		
		// Apply the input parser to data if needed
		String inputData = query_sb.toString();

		// A new input parser is made for each case, and it rewrites the whole query string.
		if (inputParserClass != null)  {
		    inputData = ((InputParser)inputParserClass.newInstance()).parse(inputData);
		    if (inputData == null)
			System.out.println("Parser return null on this input. Hey! Do something!");
		}
		
		Hashtable dataParams = new Hashtable();
		// The query, as the input parser may have changed it, is split back into name/value pairs.
		WebUtil.parseNameValuePairs(dataParams, inputData, "&", "=");
				
		String url = null;
		String post_data = eng.getPostData();
		
		// Handle GET and POST query
		if (eng.getMethod() == SearchEngine.GET) {
		    // For GET, the parameters are added to the engine's host document URL.
		    url = WebUtil.toQueryParamString(eng.getHostDoc(), dataParams);
		}
		else {
		    // For POST, the URL is just the host document, and the parameters are merged into the
		    // engine's post data.
		    url = eng.getHostDoc();
		    post_data = WebUtil.toQueryParamString(eng.getPostData(), dataParams);
		}
		
		
		//*** Produce info page for each case ***
		
		String tmpl_keys[] = new String[] {"$EXP_PARAMS", "$EXP_INPUT_PARSER", "$EXP_OUTPUT_PARSER", "$EXP_URL"};
		String tmpl_values[] = new String[tmpl_keys.length];
		tmpl_values[0] = sb.toString();
		tmpl_values[1] = inputParserName_from_engine;
		tmpl_values[2] = outputParserName_from_engine;
		// The info page shows the URL with any post data appended after it.
		String query = url + (post_data.length() > 0 ? "Post Data: "+post_data : "");
		tmpl_values[3] = query;
		
		generateFromTemplate(engine_dir_path+File.separator+case_name+File.separator+"query_info.htm", "query_info_tmpl.htm", tmpl_keys, tmpl_values);
			    		
		// Raw mode saves the server's page as it is. Parsed mode saves the items the parser
		// returns.
		if (outputParserClass == null) {
		    // Send the query to a HTTP server directly
		    //    html page will be sent back to client
		    // log html page
		    
		    PrintStream out = null;
		    try {
			out = new PrintStream(new FileOutputStream(engine_dir_path+File.separator+case_name+File.separator+"query_results.htm"));
			
			// The BASE tag makes relative links in the saved page resolve against the query URL.
			out.println("<BASE href=\""+url+"\">");
			
			String line;
			URLConnection conn = null;
			URL urlc = new URL(url);
			conn = urlc.openConnection();
			// The POST body is sent before the response is read.
			if (eng.getMethod() == SearchEngine.POST) {
			    conn.setDoOutput(true);
			    PrintStream os = new PrintStream(conn.getOutputStream());
			    os.print(post_data);
			    os.close();
			}
			DataInputStream r2 = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
			
			try {
			    while( (line = r2.readLine()) != null ) {
				out.println(line);
			    }
			} finally {
			    r2.close();
			}
			out.close();
			// Setting out to null keeps the catch below from writing to a closed stream. If the
			// output file could not be opened at all, nothing is recorded.
			out = null;
		    } catch (Exception e) {
			if (out != null) {
			    e.printStackTrace(out);
			    out.println();
			    out.println("<b><font color=\"#ff0000\">ExpressERROR</font></b>");
			    out.close();
			}
		    }
		}
		else {
		    // log parsed result
				
		    int trip = 0;
		    // Follows Next Page links until none is found or trip_count pages have been fetched.
		    // Items are grouped by attribute across all pages.
		    String nextPageUrl = url;
		    Hashtable output_vectors = new Hashtable();
		    // Testing url here
		    boolean expressError = false;
		    Throwable error_exception = null;
		    try {
			while (nextPageUrl != null && trip < trip_count) {
					    
			    Object next_parser = null;
			    // A new parser is made for each page and given the source ID and page URL before
			    // parsing begins.
			    ResultParser parser = (ResultParser)outputParserClass.newInstance();
			    
			    URL urlc = new URL(nextPageUrl);
			    // Cleared so the loop ends unless this page yields a Next Page item.
			    nextPageUrl = null;
			    URLConnection conn = urlc.openConnection();
			    
			    // For POST engines the same post data is sent again for every page, Next Page URLs
			    // included.
			    if (eng.getMethod() == SearchEngine.POST) {
				conn.setDoOutput(true);
				PrintStream os = new PrintStream(conn.getOutputStream());
				os.print(post_data);
				os.close();
			    }
			    DataInputStream r2 = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
			    
			    parser.setSourceID(eng.getID());
			    parser.setDocURL(urlc);
			    
			    String line2 = null;
			    try {
				while ( (line2 = r2.readLine()) != null ) {
				    Item[] is = parser.parse(line2);
				    if (is != null) {
					for(int i2=0; i2<is.length; i2++) {
					    Item one_item = is[i2];
					    // Generate doc list from all the items
					    Vector v2 = (Vector)output_vectors.get(one_item.getAttribute());
					    if (v2 == null) {
						v2 = new Vector();
						output_vectors.put(one_item.getAttribute(), v2);
					    }
					    // Items with the same attribute go into one Vector. When a page has
					    // several Next Page items, the last one wins.
					    v2.addElement(one_item);
										
					    // Store the nextPage
					    if ("Next Page".equals(one_item.getAttribute()))
						nextPageUrl = (String)one_item.getValue();
					}
					// endOfParsing stops reading this page, but the stream is still closed and the
					// page still counts as a trip.
					if (parser.endOfParsing())
					    break;
				    }
				}
			    } finally {
				r2.close();
			    }
			    trip++;
			}
		    
		    } catch (Exception e) {
			error_exception = e;
			expressError = true;
		    }
		    finally {
			// The finally block writes whatever was collected, even after an exception. Hashtable
			// key order is not fixed, so the groups can appear in any order.
			PrintStream out = new PrintStream(new FileOutputStream(engine_dir_path+File.separator+case_name+File.separator+"query_results.htm"));
			out.println("<pre><a name=result_top></a><a href=\"#result_bottom\">Go to result bottom</a>");
			// Printout parsed data
			int hit_count = 0;
			for(Enumeration e2 = output_vectors.keys(); e2.hasMoreElements(); ) {
			    Vector v2 = (Vector)output_vectors.get(e2.nextElement());
			    for(int i2=0; i2<v2.size(); i2++) {
				Item tmp_item = (Item)v2.elementAt(i2);
				// Hits are numbered across all groups, and only DocItem instances count.
				if (tmp_item instanceof DocItem) {
				    hit_count++;
				    out.println("<font color=\"#ff0000\">Hit "+hit_count+"</font>");
				}
				out.println(tmp_item.toString());
			    }
			}
			if (expressError) {
			    if (error_exception != null)
				error_exception.printStackTrace(out);
			    out.println();
			    out.println("<b><font color=\"#ff0000\">ExpressERROR</font></b>");
			}
			out.println("<a name=result_bottom></a><a href=\"#result_top\">Go to result top</a>");
			out.println("</pre>");
			out.close();
		    }
		}
				
				
				
		// Generate the Case page
		String[] case_tmpl_keys = {"$EXP_QUERY_RESULT"};
		String[] case_tmpl_values = new String[1];
				
		case_tmpl_values[0] = "query_results.htm";
		// <case>/<case>.htm wraps query_results.htm and matches the first/first.htm link that
		// generateSummaryPage builds.
		generateFromTemplate(engine_dir_path+File.separator+case_name+File.separator+case_name+".htm", "case_set_tmpl.htm", case_tmpl_keys, case_tmpl_values);
			    
	    } // end of while((caseLine=r.readLine()) != null)
    } catch (Exception e) {
	// An exception stops the remaining cases, but after the finally block the summary page is
	// still built from the case folders that already exist.
	e.printStackTrace();
    } finally {
	try {
	    if (r != null) r.close();
	} catch (Exception e) {}
    }
		
    // Writes engine_name.htm and engine_name_top.htm inside the engine folder.
    generateSummaryPage(engine_name, "Cases", current_result_dir_path + File.separator + engine_name);
    
    }

    /**
     * A summary page is a page (result, query, error....) that contains a list,
     * which links to some subpages. This method generate this two pages needed:
     * a top page, and a set page. The set page initially shows the first sub page
     *
     * summary_tmpl: top page template
     * summary_set_tmpl: set page template
     */
    private static void generateSummaryPage(String result_file_name, String label, String dir_path) {
	// Top page example: subfolders alpha and beta (in list order) give two OPTIONs and a total of
	// 2. The set page's $EXP_FIRST is then "alpha/alpha.htm".
	try {
	    StringBuffer sb = new StringBuffer();
	    int total = 0;
	    
	    // Generate top page
	    
	    File dir = new File(dir_path);
	    String[] dir_list = dir.list();
	    String pathPrefix = dir.getPath()+File.separator;
	    
	    String default_file_name = null;
	    if (dir_list != null) {
		for(int i=0; i<dir_list.length; i++) {
		    File f = new File(pathPrefix+dir_list[i]);
		    if (f.isDirectory()) {
			total++;
			sb.append("<OPTION value=\""+dir_list[i]+"\">"+dir_list[i]+"\r\n");
			if (default_file_name == null)
			    default_file_name = dir_list[i];
		    }
		}
	    }
	    
	    // generate dir tmpl
	    String[] tmpl_keys = {"$EXP_LABEL", "$EXP_OPTIONS", "$EXP_TOTAL"};
	    String[] tmpl_values = new String[tmpl_keys.length];
	    
	    tmpl_values[0] = label;
	    tmpl_values[1] = sb.toString();
	    tmpl_values[2] = String.valueOf(total);
	    
	    generateFromTemplate(dir_path+File.separator+result_file_name+"_top.htm", "summary_tmpl.htm", tmpl_keys, tmpl_values);
	    
	    // generate set tmpl
	    tmpl_keys = new String[] {"$EXP_FIRST", "$EXP_TOP"};
	    tmpl_values = new String[tmpl_keys.length];
	    
	    tmpl_values[1] = result_file_name+"_top.htm";
	    
	    if (default_file_name != null) {
		// The first subfolder must hold a page with its own name, as testEngine writes for each
		// case and engine.
		tmpl_values[0] = default_file_name + "/" + default_file_name+".htm";
	    }
	    else {
		// none dir exist. Create a default result page
		generateFromTemplate(dir_path+File.separator+"empty_dir.htm", "empty_dir.htm", null, null);
		
		tmpl_values[0] = "empty_dir.htm";
	    }
	    generateFromTemplate(dir_path+File.separator+result_file_name+".htm", "summary_set_tmpl.htm", tmpl_keys, tmpl_values);
	    
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Read the template in the template dir, generate a file with the first matching
     * key on each line replaced with its actual value
     */
    private static void generateFromTemplate(String output, String template, String[] keys, String[] values) {
	// Any existing output file is overwritten. Errors are printed and never passed to the caller.
	DataInputStream in = null;
	PrintStream out = null;
	try {
	    
	    in = new DataInputStream(new FileInputStream(templateDir + File.separator + template));
	    out = new PrintStream(new FileOutputStream(output));
	    
	    String line = null;
	    // Null keys mean the template is copied line by line without changes.
	    int keyCount = keys == null ? 0 : keys.length;
	    
	    while( (line=in.readLine()) != null ) {
		
		for(int i=0; i<keyCount; i++) {
		    int idx = line.indexOf(keys[i]);
		    
		    if (idx != -1) {
			// Keys are tried in array order, and only the first occurrence of the first match is
			// replaced. With keys LABEL, OPTIONS, TOTAL, the line "$EXP_TOTAL $EXP_LABEL" gets
			// only $EXP_LABEL replaced.
			line = line.substring(0, idx) + values[i] + line.substring(idx + keys[i].length());
			break;
		    }
		}
		out.println(line);
	    }
	    
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (out != null) out.close();
	    try {
		if (in != null) in.close();
	    } catch (Exception e) {}
	}
    }
    
    private static void outputToFile(String fileName, String message) {
	try {
	    // Overwrites fileName with the single message line. Write errors are printed, not passed
	    // on.
	    PrintStream out = new PrintStream(new FileOutputStream(fileName));
	    out.println(message);
	    out.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
