package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.SLProfile;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.util.Vector;

public class SelectSourcesHandler implements RequestHandler, WebConstants {
	
	HTTPRequest req;
	HTTPResponse res;
	String catid;
	Category cat;
	
	private static final int LABEL_CAT_DESCRIPTION=0;
	private static final int LABEL_SELECTED=1;
	private static final int LABEL_NOT_SELECTED=2;
	private static final int LABEL_CAT_ID=3;
	private static final int LABEL_CATEGORY=4;
	private static final int LABEL_UPDATE=5;
	private static final int LABEL_CLOSEME=6;	
	private static final int LABEL_TOTAL_AVAILABLE=7;
	private static final int LABEL_TOTAL_SELECTED=8;

	public void service(HTTPRequest req, HTTPResponse res) throws IOException {
		String url;
		String updateInfo;
		
		this.req = req;
		this.res = res;
			
		url = req.getPath();
		
		//
		// get category ID from the query string; fall back to the
		// request's current category ID.
		//
		this.catid = req.getUnEscapedParameter("catid");
		if (this.catid == null ) {
			this.catid = req.getCategoryID();
		}				
		this.cat = Category.getCat(this.catid);
		if (this.cat == null) {
			res.sendResponseFromTemplate("cat_notexist.htm", null, null, null);
			return;
		}
		if (url.equals("/admin/DoSelectSources")) {
			updateInfo = modifySelectedSources();	
			if (req.getParameter("ok") != null ) 
				res.sendRedirect(new StringBuffer(
					"/admin/SelectSources").append("?update=1&closeme=1&catid=").append(
					this.catid).append(updateInfo).toString());
			else
				res.sendRedirect(new StringBuffer(
					"/admin/SelectSources").append("?update=1&catid=").append(
					this.catid).append(updateInfo).toString());
			
		} else {
			sendSelectSourcesPage();
		}
		
	}
	
	
	
	/**
	 * Generate the "select engine" page.
	 */
	void sendSelectSourcesPage() throws IOException {
		
		String subs[], values[];		 
		
		//
		// category types 2 and 3 can't have sources selected;
		// show the "no engines" page for them instead.
		//
		if (this.cat.getType() == 2 || 
			 this.cat.getType() == 3) {
			subs = new String[] {
				"$EXP_ID",				
				"$EXP_CATEGORY"	};
				
			values = new String[ subs.length ];
			values[ 0 ] = WebUtil.htmlEscape(this.catid);
			
			values[ 1 ] = EditCategoryHandler.getHTMLCategorySelection(this.catid);
			res.sendResponseFromTemplate("cat_no_engines.htm", subs, values, null);
			
				
		} else {		
		
			subs = new String[] {
				"$EXP_CAT_DESCRIPTION",
				"$EXP_SELECTED_SOURCES",
				"$EXP_SOURCES",
				"$EXP_ID",
				"$EXP_CATEGORY",
				"$EXP_UPDATE_OPENER",
				"$EXP_CLOSEME",
				"$EXP_TOTAL_AVAILABLE",
				"$EXP_TOTAL_SELECTED"
			};							 
	
			values = new String[ subs.length ];
			
			if ( req.getParameter("update") != null ) 
										values[ LABEL_UPDATE ] = "1";
		                           else values[ LABEL_UPDATE ] = "0";
			if ( req.getParameter("closeme") != null ) 
										values[ LABEL_CLOSEME ] = "1";
		                           else values[ LABEL_CLOSEME ] = "0";
		
			values[ LABEL_CAT_DESCRIPTION ] = WebUtil.htmlEscape(this.cat.getName());
			values[LABEL_CAT_ID] = WebUtil.htmlEscape(this.catid);
			values[LABEL_CATEGORY] = EditCategoryHandler.getHTMLCategorySelection(this.catid);	
			
   			//  
	   		// build available for selection list
   			//
			int no=0;
			String[] allVec = SearchEngine.getAllSourceIDs();
			StringBuffer opStr = new StringBuffer();
			for ( int i = 0; i < allVec.length; i++ ) {
				String srcID = allVec[ i ];
				SearchEngine src = SearchEngine.getSource( srcID );
				
				if (src==null)
					continue;
				
				// if this source is already selected in the category, don't add it
				if (cat.isSourceSelected(srcID))
					continue;
					
				opStr.append("<OPTION VALUE=\"").append(srcID).append( "\" >" );
				opStr.append(WebUtil.htmlEscape(src.getName()));
				opStr.append("&nbsp;&nbsp;\r\n");
				no++; // count no of elements
					
			}   		
     					
			values[LABEL_NOT_SELECTED] = opStr.toString();
			values[LABEL_TOTAL_AVAILABLE] = String.valueOf(no);
			
		    // build selected sources list
			no=0;
			opStr = new StringBuffer();	
			Vector vSource = this.cat.getSourceIDs();   				
			Vector vDSL = req.getUnEscapedParameterVector("dsl");
			for ( int i = 0; i < vSource.size(); i++ ) {
				String srcID = (String) vSource.elementAt( i );
				SearchEngine src = SearchEngine.getSource( srcID );
				
				if (src == null)
					continue;
					
				opStr.append("<OPTION VALUE=\"").append(srcID).append("\" " );
				if ((vDSL != null) && vDSL.contains(srcID)) {
					opStr.append(" SELECTED");	 
				}
				opStr.append(new StringBuffer(">").append(WebUtil.htmlEscape(src.getName())).append("&nbsp;&nbsp;\r\n").toString());
					
				no++;
			}   		     
      
			values[LABEL_SELECTED] = opStr.toString();
			values[LABEL_TOTAL_SELECTED] = String.valueOf(no);
			
			 
			res.setExpires(-24 * 60 * 60 * 1000); // expires -1 day. prevent caching
			res.sendResponseFromTemplate("admin_cat_src_select.htm",
											  	subs, values, null);
											  	
		}
											  	
	}
	
	String modifySelectedSources() {  		
			
		
		//
		// update sequence
		//
		Vector vSeq = req.getParameterVector("seq");
		if (vSeq!=null)
			cat.setSourceOrder(vSeq);
		
		   //
	      // 1. get selected source list.
	      //
		Vector v = req.getParameterVector("sl");
		
		//
		// 1a. move up operation
		//
		int upOp = req.getParameter("upOp") == null ? 0 : 1;
		
		//
		// 1b. move down operation
		//
		int downOp = req.getParameter("downOp") == null ? 0 : 1;
			
		
		// for moveup/down operations keep track of selected elements --
		// return it to the opener so that these elements can be
					   // selected after new list is re-loaded.
		String str="";
		StringBuffer sb = new StringBuffer();
		Vector newOrder = (Vector) cat.getSourceIDs().clone();
		
		// do up event
		if (upOp!=0 && v!=null) {
			for (int i=0; i<v.size(); i++) {
				str = (String) v.elementAt(i);
				int p = newOrder.indexOf(str);
				sb.append( "&dsl=" ).append(str);    				
				
				// a selected neighbour stays above, so a selected block keeps its order
				if (p>0 && !v.contains(newOrder.elementAt(p-1))) {
					// move up
					newOrder.removeElementAt(p);
					newOrder.insertElementAt(str, p-1);
				}
				
			}

			cat.setSourceOrder(newOrder);
		}

		// do down event
		if (downOp!=0 && v!=null) {
			for (int i=v.size()-1; i>=0; i--) {
				str = (String) v.elementAt(i);
				int p = newOrder.indexOf(str);

				sb.append( "&dsl=" ).append(str);    				
				

				if (p>=0 && p<newOrder.size()-1 && !v.contains(newOrder.elementAt(p+1))) {
					// move down
					newOrder.removeElementAt(p);
					newOrder.insertElementAt(str, p+1);
				}
				
			}

			cat.setSourceOrder(newOrder);
		}
	   
	
		// add sources 
		int addOp = req.getParameter("addOp") == null ? 0 : 1;
		
		// remove sources
		int removeOp = req.getParameter("removeOp") == null ? 0 : 1;
		
		if (addOp!=0) {
			Vector n = req.getParameterVector("nsl");
			GenericProfile p = (GenericProfile) cat.getProfile();
			if (n!=null) {
				for (int i=0; i<n.size(); i++) {
					String srcid = (String) n.elementAt(i);
					SearchEngine src = SearchEngine.getSource(srcid);
					if (src!=null) {
						cat.addSource(srcid);
                		if (src.getType() == SearchEngine.TYPE_GENERAL) {
							p.selectSource(srcid);
                			
                			// set the preferred source of an SLProfile
                			// if this is the first engine added.
                			if ((p instanceof SLProfile) && 
                				(( (SLProfile) p).getPreferredSource().length() == 0)) {
                				( (SLProfile) p).setPreferredSource(srcid);
                			}
                		} else if (src.getType() == SearchEngine.TYPE_ULTRASEEK) {
                  			// for ultraseek source, need to add all collections, not the
                  			// ULTRASEEK source itself.
                  			Item[] collections = src.getCollections();
                  			for (int ii = 0; ii < collections.length; ii++) {
                      			String itemID = src.getID() + "." + collections[ii].getKey();
                      			p.selectSource( itemID );
                  			}
                		}
					}
				}
			}
		
		}   					  


		if (removeOp!=0) {
			v = req.getParameterVector("sl");
			if (v!=null) {
				for (int i=0; i<v.size(); i++) {
					String srcid = (String) v.elementAt(i);
					cat.removeSource(srcid);
				}
			}

   	} 
   	
   	// saving the category; the same object in the cache
   	// will get stored in the cache.
   	cat.save(true);
			
		return sb.toString();
	}        
	
}
