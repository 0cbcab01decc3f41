/*
 * Builds two small tables straight over JDBC, then checks the plugin's schema and query actions on
 * the same database. The host reaches that database through the datasource named "zenbetra".
 * createTables runs after HostTestBase.startHost, because it reads the loaded settings. The schema
 * test checks columns, primary, unique and foreign keys, and defaults. The query tests check
 * row-to-XML output, escaping, the refusal for a missing user, and the answer for an unbound
 * datasource name.
 */
package com.zenbetra.core.clientapi.query.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenbetra.HostTestBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/** The schema and queries of the datasource "zenbetra" on this machine's PostgreSQL, through the host. */
public class DatabaseTest extends HostTestBase
{
    @BeforeClass
    public static void createTables() throws Exception
    {
        // The setting is split on "|" into JDBC URL, user and password, in that order.
        String[] source = settings.getProperty("datasource.zenbetra").split("\\|");
        try (Connection connection = DriverManager.getConnection(source[0], source[1], source[2]);
             Statement ddl = connection.createStatement();
             PreparedStatement insert = connection.prepareStatement("insert into zb_customers (id, email) values (?, ?)"))
        {
            // Dropping both tables first makes every run start from the same empty schema.
            ddl.execute("drop table if exists zb_orders, zb_customers");
            // The default 'anon''s' is the SQL literal for anon's, which the schema answer must
            // give back escaped as anon&apos;s.
            ddl.execute("create table zb_customers (id integer primary key, email varchar(80) not null unique, name varchar(40) default 'anon''s')");
            ddl.execute("create table zb_orders (id integer primary key, customer_id integer references zb_customers (id), total numeric(10, 2))");
            for (int id = 1; id <= 2; id++)
            {
                insert.setInt(1, id);
                insert.setString(2, "c" + id + "@example.com");
                insert.executeUpdate();
            }
        }
    }

    @Test
    public void schemaHoldsTablesColumnsAndConstraints() throws Exception
    {
        String schema = call("getZenbetraDBDiagramLeftToolbarXML", ADMIN, "ds", "zenbetra");

        assertTrue(schema, schema.startsWith("<schema><database name='PostgreSql'><tables>"));
        assertTrue(schema, schema.contains("<table name='zb_customers' rows='3'><column haspk='true' hasfk='false' pkname='unknown' fkname='' name='id' nullable='false' type='INTEGER' size='10' defaultValue='null' remark='null' />"));
        assertTrue(schema, schema.contains("name='name' nullable='true' type='VARCHAR' size='40' defaultValue='anon&apos;s'"));
        // zb_customers_email_key and, further down, zb_orders_customer_id_fkey are PostgreSQL's
        // default names for unique and foreign key constraints, which is why the test can expect
        // them.
        assertTrue(schema, schema.contains("<pk name='id'></pk><uniquekey name='zb_customers_email_key'><uk columnname='email'/></uniquekey></constraints></table>"));
        assertTrue(schema, schema.contains("<column haspk='false' hasfk='true' pkname='unknown' fkname='zb_orders_customer_id_fkey' name='customer_id' nullable='true' type='INTEGER'"));
        // For NUMERIC the size carries precision and scale, "10,2".
        assertTrue(schema, schema.contains("name='total' nullable='true' type='NUMERIC' size='10,2'"));
        assertTrue(schema, schema.contains("<fk name='zb_orders_customer_id_fkey'><reference localColumn='customer_id' foreignColumn='id' foreignTable='zb_customers'/></fk>"));
    }

    @Test
    public void queryAnswersItsRowsAsItems() throws Exception
    {
        String items = call("executeZenbetraQuery", ADMIN, "ds", "zenbetra", "query", "select id, email from zb_customers order by id");

        // Each row becomes an item numbered by rowPointer from 1, and each column becomes an
        // element named after its column label.
        assertEquals("<items><item rowPointer='1'><id>1</id><email>c1@example.com</email></item>"
                + "<item rowPointer='2'><id>2</id><email>c2@example.com</email></item></items>", items);
        // The literal has no column name and comes back in an element named _column_; the
        // ampersand in its value is escaped as &amp;.
        assertEquals("<items><item rowPointer='1'><_column_>Fish &amp; Chips</_column_></item></items>",
                call("executeZenbetraQuery", ADMIN, "ds", "zenbetra", "query", "select 'Fish & Chips'"));
        assertEquals("Permission Error:- Donot have Permission to Execute Query",
                call("executeZenbetraQuery", ANONYMOUS, "ds", "zenbetra", "query", "select id from zb_customers"));
    }

    @Test
    public void unknownDatasourceAnswersTheNamingError() throws Exception
    {
        String items = call("executeZenbetraQuery", ADMIN, "ds", "nowhere", "query", "select 1");

        // A datasource name that is not bound gives the naming exception's text as the answer, for
        // the query action and the schema action alike.
        assertTrue(items, items.startsWith("javax.naming.NameNotFoundException: Name [nowhere] is not bound"));
        assertTrue(call("getZenbetraDBDiagramLeftToolbarXML", ADMIN, "ds", "nowhere").startsWith("javax.naming.NameNotFoundException"));
    }
}
