// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// a user of the wiki.
package com.atlassian.user;

public class User
{
    private final String name;
    private final String fullName;
    private final String email;

    public User(String name, String fullName, String email)
    {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    public String getName()
    {
        return name;
    }

    public String getFullName()
    {
        return fullName;
    }

    public String getEmail()
    {
        return email;
    }
}
