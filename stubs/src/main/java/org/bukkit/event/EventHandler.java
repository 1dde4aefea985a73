// Stand-in for the Bukkit server API: marks a Listener method that receives an event.
package org.bukkit.event;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
}
