/*
 * Dagger component built from MainModule that hands out the agent's EntryPoint.
 */
package com.obbevia.agent;

import dagger.Component;

import javax.inject.Singleton;

@Component(modules = MainModule.class)
@Singleton
interface MainApp {

  EntryPoint getEntryPoint();

}
