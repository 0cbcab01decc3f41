/*
 * Builds an XML description of a database schema and stores it in digXML for the view to render.
 * execute calls getDiagramXML, which marks the response as text/xml, looks up the data source
 * named by ds under java:comp/env/jdbc/, opens a connection and passes both to
 * getDatabaseModelXML. That method reads the model with DdlUtils and walks tables, columns,
 * primary keys, foreign keys and unique indices, appending XML to one string. Failures at each
 * stage come back as text in the result instead of being thrown. The platform field is set in
 * getDatabaseModelXML and later read by readModelFromDatabase.
 */
package com.zenbetra.core.clientapi.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.importexport.resource.ExportDownloadResourceManager;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.webwork.ServletActionContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;

/**
 * <p/>
 * Responsible for creating the XML for Database Model
 * Data to be sent are
 * -schema information like
 * - - database name and tables
 * - - table details like
 * - - - name, number of columns
 * - - - column details like
 * - - - - column Name, type, nullable, size? , remarks, default value, has PK ?, has FK ?
 * - - - constraints (primary keys, foreign keys, unique keys)
 *
 */
public class ClientGetDBDiagramLeftToolbarXMLAction extends ConfluenceActionSupport {
    protected String digXML;
    protected String digName;
    protected String spaceKey;
    protected String pageTitle;

    /**
     * DdlUtils platform, created from the data source on each call of getDatabaseModelXML; it
     * stays null until that method has run, and readModelFromDatabase depends on it.
     */
    Platform platform = null;

    private SpaceManager spaceManager;
    protected PageManager pageManager = null;
    protected PermissionManager permissionManager = null;
    protected AttachmentManager attachmentManager = null;
    protected SettingsManager settingsManager = null;
    protected LanguageManager languageManager = null;


    private ExportDownloadResourceManager exportDownloadResourceManager;
    StringBuffer buff = new StringBuffer();
    private final static String REPLACE = "replace";
    private final static String NEW = "new";
    Page page = null;
    String test = " Default ";
    /**
     * Last result of getDiagramXML: either the schema XML or the text of the exception that
     * stopped it.
     */
    String digXMLString = "";
    /**
     * JNDI name suffix of the data source; getDiagramXML trims it and appends it to
     * java:comp/env/jdbc/, so a value of " orders " looks up java:comp/env/jdbc/orders.
     */
    String ds = "";

    public void setDs( String ds ) {
        this.ds = ds;
    }

    public String getDs() {
        return ds;
    }

    public void setDigName( String digName ) {
        this.digName = digName;
    }

    public String getDigName() {
        return digName;
    }

    public void setDigXML( String digXML ) {
        this.digXML = digXML;
    }

    /**
     * Gives the view a placeholder text instead of null when no XML has been produced.
     */
    public String getDigXML() {
        return null == digXML ? "No XML Getting" : digXML;
    }

    public void setSpaceKey( String spaceKey ) {
        this.spaceKey = spaceKey;
    }

    public String getSpaceKey() {
        return null == spaceKey ? null : spaceKey;
    }

    public void setPageTitle( String pageTitle ) {
        this.pageTitle = pageTitle;
    }

    public String getPageTitle() {
        return null == pageTitle ? null : pageTitle;
    }

    public void setTest( String test ) {
        this.test = test;
    }

    public String getTest() {
        return null == test ? "No data" : test;
    }

    public void setPage( Page page ) {
        this.page = page;
    }

    public Page getPage() {
        return null == page ? null : page;
    }


    /**
     * Returns SUCCESS whether or not getDiagramXML throws; a thrown exception is recorded only in
     * test, as "Error:- " followed by its text.
     */
    public String execute() {
        String flg = "SUCCESS";
        try {
            digXML = getDiagramXML();
        } catch( Exception e ) {
            flg = ConfluenceActionSupport.ERROR;
            test = "Error:- " + e.toString();
        }

        return ConfluenceActionSupport.SUCCESS;
    }

    /**
     * Headers are set before any lookup, so the response is declared as text/xml even when the
     * result is an error message. Any exception from the lookup, the connection or the model
     * building is caught here, and its toString becomes the returned string.
     */
    protected String getDiagramXML() throws ParseException, MacroException {
        DataSource ds = null;
        Connection conn = null;
        String jndi = "";
        try {
            ServletActionContext.getRequest();
            HttpServletResponse response = ServletActionContext.getResponse();
            response.setHeader( "Cache-Control", "cache, must-revalidate" );
            response.setHeader( "Pragma", "public" );
            response.setContentType( "text/xml" );

            Context ctx = new InitialContext();

            if( ctx == null ) {
                throw new Exception( "Boom - No Context" );
            }

            // Trimming lets a parameter with surrounding spaces still match the JNDI name; a null
            // ds throws here and ends in the catch below.
            String dsName = getDs().trim();

            jndi = "java:comp/env/jdbc/" + dsName;

            ds = ( DataSource ) ctx.lookup( jndi );

            conn = ds.getConnection();

            // The open connection goes to getDatabaseModelXML together with the data source; it is
            // closed once the XML string has been built.
            digXMLString = getDatabaseModelXML( ds, conn );

            conn.close();

        } catch( Exception e ) {
            digXMLString = "" + e;
            e.printStackTrace();
        }

        return digXMLString;
    }

    /**
     * Returns one string rooted at schema, holding a database element with tables; each table
     * holds its column elements and then a constraints element with pk, fk (with reference
     * children) and uniquekey (with uk children). Names and text values pass through escapeXml,
     * while booleans and numbers are written as they are. Every branch ends with the closing
     * schema tag appended below.
     */
    public String getDatabaseModelXML( DataSource dataSource, Connection connection ) {
        String tmpRes = "<schema>";

        String dbName = "";

        if( dataSource != null ) {

            try {

                // The platform is chosen from the data source; its name is also the name passed to
                // readModelFromDatabase, and the database element takes the name the resulting
                // model reports.
                platform = PlatformFactory.createNewPlatformInstance( dataSource );

                dbName = platform.getName();

                Database db = platform.readModelFromDatabase( connection, dbName );

                if( db != null ) {
                    tmpRes += "<database name='" + StringEscapeUtils.escapeXml( db.getName() ) + "'>";

                    Table[] tableList = getTablesFromDatabase( db );
                    tmpRes += "<tables>";

                    for( int i = 0; i < tableList.length; i++ ) {
                        Column[] columnList = getColumnsFromTable( tableList[i] );

                        // The rows attribute carries the number of columns, not of data rows: a
                        // table with 5 columns gets rows='5'.
                        tmpRes += "<table name='" + StringEscapeUtils.escapeXml( tableList[i].getName() ) + "'" + " rows='" + columnList.length + "'>";
                        Column[] pkColumnList = getPrimaryKeyColumnsFromTable( tableList[i] );

                        ForeignKey[] fkList = getForeignKeysFromTable( tableList[i] );

                        Index[] uniqueList = getUniqueIndicesFromTable( tableList[i] );

                        // For each column, every foreign key's references are scanned for a local
                        // column with the same name, compared case-sensitively. The break leaves
                        // only the inner loop, so later foreign keys are still checked and fkName
                        // ends as the last matching key: a column used by FK_A and FK_B gets
                        // hasfk='true' and fkname='FK_B'.
                        for( int j = 0; j < columnList.length; j++ ) {
                            boolean flg = false;
                            String fkName = "";
                            for( int f = 0; f < fkList.length; f++ ) {

                                Reference[] refList = fkList[f].getReferences();
                                String localColName = "";
                                for( int re = 0; re < refList.length; re++ ) {
                                    localColName = refList[re].getLocalColumnName();

                                    if( localColName.equals( columnList[j].getName() ) ) {
                                        flg = true;
                                        fkName = fkList[f].getName();
                                        break;
                                    }
                                }
                            }

                            // pkname is always the literal unknown, and nullable is the inverse of
                            // isRequired. Default value and description are joined to an empty
                            // string first, so a null one is written as the text null.
                            tmpRes += "<column haspk='" + columnList[j].isPrimaryKey() + "'" +
                                    " hasfk='" + flg + "'" +
                                    " pkname='unknown'" +
                                    " fkname='" + StringEscapeUtils.escapeXml( fkName ) + "'" +
                                    " name='" + StringEscapeUtils.escapeXml( columnList[j].getName() ) + "'" +
                                    " nullable='" + !( columnList[j].isRequired() ) + "'" +
                                    " type='" + columnList[j].getType() + "'" +
                                    " size='" + columnList[j].getSize() + "'" +
                                    " defaultValue='" + StringEscapeUtils.escapeXml( "" + columnList[j].getDefaultValue() ) + "'" +
                                    " remark='" + StringEscapeUtils.escapeXml( "" + columnList[j].getDescription() ) + "' />";
                        }

                        tmpRes += "<constraints name='constraints'>";
                        // One empty pk element for each primary-key column, carrying only the
                        // column name.
                        for( int p = 0; p < pkColumnList.length; p++ ) {
                            tmpRes += "<pk name='" + StringEscapeUtils.escapeXml( pkColumnList[p].getName() ) + "'>";

                            tmpRes += "</pk>";
                        }
                        // One fk element for each foreign key, with one reference child for each
                        // local and foreign column pair; all pairs of a key share that key's
                        // foreign table name.
                        for( int f = 0; f < fkList.length; f++ ) {
                            Reference[] refList = fkList[f].getReferences();
                            String localColName = "";
                            String foreignColumnName = "";
                            tmpRes += "<fk name='" + StringEscapeUtils.escapeXml( fkList[f].getName() ) + "'>";

                            for( int re = 0; re < refList.length; re++ ) {
                                localColName = refList[re].getLocalColumnName();
                                foreignColumnName = refList[re].getForeignColumnName();

                                tmpRes += "<reference localColumn='" + StringEscapeUtils.escapeXml( localColName ) + "' " +
                                        "foreignColumn='" + StringEscapeUtils.escapeXml( foreignColumnName ) + "' " +
                                        "foreignTable='" + StringEscapeUtils.escapeXml( fkList[f].getForeignTableName() ) + "'/>";
                            }

                            tmpRes += "</fk>";
                        }
                        // Each unique index becomes a uniquekey element listing its columns in the
                        // order the index returns them.
                        for( int u = 0; u < uniqueList.length; u++ ) {
                            IndexColumn[] ukIndxCol = uniqueList[u].getColumns();

                            tmpRes += "<uniquekey name='" + StringEscapeUtils.escapeXml( uniqueList[u].getName() ) + "'>";

                            for( int uc = 0; uc < ukIndxCol.length; uc++ ) {
                                tmpRes += "<uk columnname='" + StringEscapeUtils.escapeXml( ukIndxCol[uc].getName() ) + "'/>";
                            }
                            tmpRes += "</uniquekey>";
                        }
                        tmpRes += "</constraints>";

                        tmpRes += "</table>";
                    }
                    tmpRes += "</tables>";
                    tmpRes += "</database>";
                } else {
                    // A null model replaces everything built so far, including the opening schema
                    // tag, so the result reads "Not presentnull" followed by the closing tag.
                    tmpRes = "Not present" + db;
                }
            } catch( Exception e ) {
                // Any exception discards the partial XML and leaves the opening schema tag, the
                // escaped exception text and the platform, which is printed as null if it was
                // never created; the closing tag is added below.
                tmpRes = "<schema>" + StringEscapeUtils.escapeXml( "" + e + " " + platform );
                e.printStackTrace();
            }
        } else {
            // Without a data source the result is the schema tags around the text "Datasource
            // NotFound".
            tmpRes += "Datasource NotFound";
        }

        tmpRes += "</schema>";

        return tmpRes;
    }


    /**
     * Methods used for parsing a DB using DDL util :-
     */
    public Database readModelFromDatabase( Connection conn, String databaseName ) {
        // Reads through the platform field, so getDatabaseModelXML must have created the platform
        // first; before that, this call fails on a null platform.
        return platform.readModelFromDatabase( databaseName );
    }

    /**
     * Thin wrappers over the DdlUtils model getters, called by getDatabaseModelXML once per
     * database or table.
     */
    public Table[] getTablesFromDatabase( Database db ) {
        return db.getTables();
    }

    public Column[] getColumnsFromTable( Table table ) {
        return table.getColumns();
    }

    public ForeignKey[] getForeignKeysFromTable( Table table ) {
        return table.getForeignKeys();
    }

    public Column[] getPrimaryKeyColumnsFromTable( Table table ) {
        return table.getPrimaryKeyColumns();
    }

    public Index[] getUniqueIndicesFromTable( Table table ) {
        return table.getUniqueIndices();
    }

    /**
     * <p/>
     * This method is used to convert the stream Object to the String
     *
     * @param is stream to read as UTF-8
     * @return String sb
     * @throws IOException
     */
    public String convertStreamToString( InputStream is ) throws IOException {
        // Make sure you close all streams.
        if( is != null ) {

            // A null stream gives an empty string rather than an exception.
            StringBuilder sb = new StringBuilder();

            try {
                BufferedReader reader = new BufferedReader( new InputStreamReader( is, "UTF-8" ) );

                String line;

                // readLine strips each line terminator and a newline is appended after every line,
                // so the content "a\r\nb" becomes "a\nb\n".
                while( ( line = reader.readLine() ) != null ) {

                    sb.append( line ).append( "\n" );
                }
            } finally {

                // The stream is closed in finally, so it is released even when decoding or reading
                // throws; the exception still propagates to the caller.
                is.close();
            }
            return sb.toString();
        } else {

            return "";
        }
    }

    /**
     * Returns a parameter from the incoming parameter map that was a string
     *
     * @param parameters Parameter map
     * @param param      Name of the parameter to retrieve
     * @param def        Default value of the parameter, if it is not in <code>params</code>
     * @return Content of parameter, or default value
     */
    @SuppressWarnings( "unchecked" )
    protected String getStringParameter( Map parameters, String param, String def ) {
        // The default is returned when the value is missing or empty: with parameters {name=""}
        // and default "x" the result is "x". A value that is not a String throws
        // ClassCastException.
        String result = def;

        if( !StringUtils.isEmpty( ( String ) parameters.get( param ) ) ) {
            result = ( String ) parameters.get( param );
        }

        return result;
    }


    /**
     * The managers are assigned through these setters before execute runs; the getters below
     * return the same instances.
     */
    public void setAttachmentManager( AttachmentManager attachmentManager ) {
        this.attachmentManager = attachmentManager;
    }

    public void setPageManager( PageManager pageManager ) {
        this.pageManager = pageManager;
    }

    public void setSpaceManager( SpaceManager spaceManager ) {
        this.spaceManager = spaceManager;
    }

    public void setPermissionManager( PermissionManager permissionManager ) {
        this.permissionManager = permissionManager;
    }

    public void setSettingsManager( SettingsManager settingsManager ) {
        this.settingsManager = settingsManager;
    }

    public void setLanguageManager( LanguageManager languageManager ) {
        this.languageManager = languageManager;
    }


    public PageManager getPageManager() {
        return this.pageManager;
    }

    public PermissionManager getPermissionManager() {
        return this.permissionManager;
    }

    public AttachmentManager getAttachmentManager() {
        return this.attachmentManager;
    }

    public SettingsManager getSettingsManager() {
        return this.settingsManager;
    }

}
