// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// the plugin only holds this type, it calls none of its members.
package com.atlassian.confluence.pages.persistence.dao;

public interface SessionDraftDao
{
}
