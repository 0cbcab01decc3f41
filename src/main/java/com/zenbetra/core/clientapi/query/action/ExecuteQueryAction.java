/*
 * Runs an SQL query sent by an administrator against a JNDI data source and returns the rows as
 * XML. execute sets text/xml headers and stores the output of getQueryResultString in queryResult;
 * that method checks the ADMINISTER permission, looks up the data source named by ds, opens a
 * connection and passes it to generateResultList, closing the connection afterwards. Lookup and
 * SQL failures come back as exception text inside queryResult rather than as an error result.
 */
package com.zenbetra.core.clientapi.query.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.importexport.resource.ExportDownloadResourceManager;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.webwork.ServletActionContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.ddlutils.Platform;

public class ExecuteQueryAction extends ConfluenceActionSupport
{
    protected String queryString;
	protected String queryResult;	
    protected String digName;
	protected String spaceKey;
	protected String pageTitle;
	
	Platform platform = null;
	
    private SpaceManager spaceManager;
    protected PageManager pageManager = null;
    protected PermissionManager permissionManager = null;
    protected AttachmentManager attachmentManager = null;
    protected SettingsManager settingsManager = null;
    protected LanguageManager languageManager = null;
    private ExportDownloadResourceManager exportDownloadResourceManager;
    StringBuffer buff = new StringBuffer();    
    
	
	String ds = "";
	public void setDs(String ds) 
	{ 
		this.ds = ds;
	}
	
	public String getDs()
	{ 
		return this.ds;
	}
    
      
    
    /**
     * The setter is named setQuery while the getter is getQueryString, so the writable property
     * here is query.
     */
    public void setQuery(String qryStr) 
    { 
    	this.queryString = qryStr;
    }
	
	public String getQueryString()
	{ 
		return null == queryString ? "Query String" : queryString;
	}	
	
	public void setQueryResult(String qryResult)
	{
		this.queryResult = qryResult;
	}
	
    public String getQueryResult() 
    {
        return null == queryResult ? "No Result" : queryResult;
    }
    
  
    /**
     * Returns "error" only when something escapes getQueryResultString, such as a
     * NullPointerException from an unset permissionManager; a refused user or a failing query
     * still yields SUCCESS with the message in queryResult.
     */
    public String execute()
    {
    	String flg = SUCCESS;    	

    	try
    	{
    		ServletActionContext.getRequest();
			HttpServletResponse response = ServletActionContext.getResponse();
		
			response.setHeader("Cache-Control", "cache, must-revalidate");
			response.setHeader("Pragma", "public");
			response.setContentType("text/xml"); 
			
			queryResult = getQueryResultString();
    	}
    	catch (Exception e)
    	{
		    flg = "error";
    	}
    	return flg;
    }
    
    protected String getQueryResultString() throws ParseException, MacroException
    {
    	DataSource ds = null;
        Connection conn = null;
        String jndi = "";
        String qryRes = "";
		
		// running a query of any kind through the datasource is for administrators of the wiki
		if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION))
		{
			return "Permission Error:- Donot have Permission to Execute Query";
		}
		try
        { 
			Context ctx = new InitialContext(); 
			if (ctx == null ) 
		    { 
		        throw new Exception("Boom - No Context"); 
		    }
			
			// A name of " mydb " is trimmed and looked up as "java:comp/env/jdbc/mydb"; a null ds
			// throws a NullPointerException here, which the catch below turns into the result
			// text.
			String dsName = getDs().trim();			
			jndi = "java:comp/env/jdbc/" + dsName;
			ds = (DataSource) ctx.lookup(jndi);
			conn = ds.getConnection();
			
			qryRes = generateResultList(conn, getQueryString());
        }
		catch (Exception e) 
		{ 
            // The exception's toString becomes the whole result, so clients receive plain text
            // instead of XML on failure.
            qryRes = "" + e;
			e.printStackTrace();
        }	    
		finally
		{
			// Close when we 're done, failed or not
			try { if (conn != null) conn.close(); } catch (SQLException e) { }
		}
	    
    	return qryRes;
    
    }
    
    /**
     * Builds <items><item rowPointer='n'>...</item></items> with one child element per column,
     * named after the column and holding its value, numbering rows from 1 in fetch order.
     */
    private String generateResultList(Connection conn, String qry)
    {
		ResultSet rs = null;
	    ResultSetMetaData rsMetaData = null;
	    String resultString = "";
	    try 
	    {
	   	    Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
	   	    rs = stmt.executeQuery(qry);
	   	    
	   	    rsMetaData = rs.getMetaData();
	   	    int NumOfCol = rsMetaData.getColumnCount();
	   	    
	   	    rs.getRow(); 
	   	    
	   	    resultString += "<items>";
	   	    int rowPointer = 1;
	   	    while(rs.next()) 
	   	    {
	   		    resultString += "<item rowPointer='" + rowPointer + "'>"; 
	   		    for(int i=1;i<NumOfCol+1;i++)
				{
	   			    // Get the name of the column
	   			    String columnName = rsMetaData.getColumnName(i).replaceAll("[^\\p{L}\\p{N}_.-]|^(?=[\\p{N}.-])", "_");
	   			                    
				    // Get the value of the column.
				    String columnVal = rs.getString(i);
	   			
	   	    	    // columnName was rewritten above to form a usable tag: each character other
	   	    	    // than a letter, digit, underscore, dot or hyphen becomes "_", and a leading
	   	    	    // digit, dot or hyphen gets "_" put in front, so "1st total" becomes
	   	    	    // "_1st_total".
	   	    	    resultString += "<"+ columnName + ">";
	   	    	    // Concatenating with "" turns SQL NULL into the text "null"; escaping covers
	   	    	    // &, <, > and quotes in values.
	   	    	    resultString += StringEscapeUtils.escapeXml("" + columnVal);
	   	    	    resultString += "</"+ columnName + ">";
				}
	   	      
	   	    	resultString += "</item>"; 
	   	    	rowPointer++;
	   	    }
	   	    resultString += "</items>"; 
	   	    stmt.close();
	    }
	    catch (SQLException ex)
	    {
	    	System.err.println(ex.getMessage());
	    	// Any partial XML built so far is discarded and replaced by the exception text.
	    	resultString = "" + ex;
	    }
	    
	    return resultString;	    
	    
    }
    
    
    public void setAttachmentManager(AttachmentManager attachmentManager)
    {
        this.attachmentManager = attachmentManager;
    }
    
    public void setPageManager(PageManager pageManager) 
    {
        this.pageManager = pageManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) 
    {
        this.spaceManager = spaceManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) 
    {
    	 this.permissionManager = permissionManager;
    }
    
    public void setSettingsManager(SettingsManager settingsManager) 
    {
    	this.settingsManager = settingsManager;
    }

    public void setLanguageManager(LanguageManager languageManager) 
    {
    	this.languageManager = languageManager;
    }
    
	public PageManager getPageManager()
    {
        return this.pageManager;
    }    
	
	public PermissionManager getPermissionManager()
    {
        return this.permissionManager;
    } 
    
	public AttachmentManager getAttachmentManager()
    {
        return this.attachmentManager;
    }
	
	public SettingsManager getSettingsManager()
    {
        return this.settingsManager;
    }
	
}
