// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// a kind of permission.
package com.atlassian.confluence.security;

public class Permission
{
    public static final Permission VIEW = new Permission();
    public static final Permission REMOVE = new Permission();
    public static final Permission ADMINISTER = new Permission();
}
