package com.obbevia.agent.services.task;

/**
 * Marker interface indicating objects that react to various events. For
 * convenience, we use the {@link com.google.common.eventbus.EventBus}
 * implementation.
 */
public interface TaskListener {

}
