// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// the spaces, in memory.
package com.atlassian.confluence.spaces;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpaceManager
{
    private final Map<String, Space> spaces = new ConcurrentHashMap<String, Space>();

    public Space getSpace(String key)
    {
        return key == null ? null : spaces.get(key);
    }

    public Space createSpace(String key, String name)
    {
        Space space = new Space(key, name);
        spaces.put(key, space);
        return space;
    }
}
