// Stand-in for the wiki server (not its real class), for building and running the plugin without it:
// the component container, components looked up by name.
package com.atlassian.spring.container;

import java.util.HashMap;
import java.util.Map;

public class ContainerManager
{
    private static final ContainerManager INSTANCE = new ContainerManager();

    private final ContainerContext containerContext = new ContainerContext();

    public static ContainerManager getInstance()
    {
        return INSTANCE;
    }

    public ContainerContext getContainerContext()
    {
        return containerContext;
    }

    public static class ContainerContext
    {
        private final Map<String, Object> components = new HashMap<String, Object>();

        public Object getComponent(Object key)
        {
            return components.get(key);
        }

        public void setComponent(String key, Object component)
        {
            components.put(key, component);
        }
    }
}
