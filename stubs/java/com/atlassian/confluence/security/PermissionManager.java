// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// a logged-in user may view, create, remove and administer, an anonymous one may not.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public class PermissionManager
{
    /** The wiki itself, as the target of a permission. */
    public static final Object TARGET_APPLICATION = "application";

    public boolean hasCreatePermission(User user, Object container, Class typeToCreate)
    {
        return user != null;
    }

    public boolean hasPermission(User user, Permission permission, Object target)
    {
        return user != null;
    }
}
