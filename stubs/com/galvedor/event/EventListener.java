// Replacement of the missing runtime library's EventListener: receives the events of a prop container and its subtree.
package com.galvedor.event;

@FunctionalInterface
public interface EventListener {
	void onEvent(GEvent event);
}
