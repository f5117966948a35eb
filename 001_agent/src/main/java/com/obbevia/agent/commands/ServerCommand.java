/*
 * Runs the "server" command, which registers no options, ignores arguments and hands control to
 * CommsService.run(), so that call alone decides what the command does and how long it lasts.
 */
package com.obbevia.agent.commands;

import com.obbevia.agent.services.comm.CommsService;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import joptsimple.OptionDeclarer;

public class ServerCommand implements CommandLineVerb {

  private final CommsService service;  

  @Inject
  public ServerCommand(CommsService service) {
      this.service = service;
  }


  @Override
  public String getCommandLineName() {
    return "server";
  }

  @Override
  public void registerOptions(OptionDeclarer options) {
  }

  @Override
  public void execute(Map<String, List<?>> options, List<String> args) {
    service.run();
  }
}
