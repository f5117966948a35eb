/*
 * Wires the agent's services, command-line verbs and task listeners into one object graph and
 * exposes the assembled EntryPoint. Builder supplies a MainModule, making a fresh one if none is
 * given. The private constructor then runs initialize, which creates one provider per binding in
 * dependency order, handing each module factory the providers of what it needs. Only the config
 * and comms providers are wrapped in DoubleCheck to cache a single instance; the rest call through
 * to their factory on every get(). Nothing is built until getEntryPoint() calls get(), which pulls
 * each dependency through this chain.
 */
package com.obbevia.agent;

import com.obbevia.agent.commands.CommandLineVerb;
import com.obbevia.agent.services.AgentActivationService;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConsoleVersionService;
import com.obbevia.agent.services.LicenseService;
import com.obbevia.agent.services.MatchService;
import com.obbevia.agent.services.RepoListService;
import com.obbevia.agent.services.ScanService;
import com.obbevia.agent.services.ScmActionService;
import com.obbevia.agent.services.comm.CommsService;
import com.obbevia.agent.services.task.TaskDispatcher;
import com.obbevia.agent.services.task.TaskListener;
import com.obbevia.engine.methods.MethodsEngine;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.SetFactory;

import java.util.Set;

import javax.inject.Provider;

public final class DaggerMainApp implements MainApp {
  private Provider<ConfigService> configServiceProvider;

  private Provider<ConsoleVersionService> getConsoleVersionServiceProvider;

  private Provider<AgentActivationService> agentActivationServiceProvider;

  private Provider<CommandLineVerb> activateVerbProvider;

  private Provider<CommandLineVerb> configVerbProvider;

  private Provider<RepoListService> repoListServiceProvider;

  private Provider<CommandLineVerb> listVerbProvider;

  private Provider<LicenseService> licenseServiceProvider;

  private Provider<CommandLineVerb> lookupVerbProvider;

  private Provider<MatchService> matchServiceProvider;

  private Provider<ScanService> scanServiceProvider;

  private Provider<ScmActionService> scmServiceProvider;

  private Provider<CommandLineVerb> scanVerbProvider;

  private Provider<TaskListener> agentListenerProvider;

  private Provider<TaskListener> cloneListenerProvider;

  private Provider<TaskListener> repoListTaskListenerProvider;

  private Provider<TaskListener> scanListenerProvider;

  private Provider<MethodsEngine> methodsEngineProvider;

  private Provider<TaskListener> vulnMethodListenerProvider;

  /**
   * Assembled from the five listener providers and handed to the task dispatcher.
   */
  private Provider<Set<TaskListener>> setOfTaskListenerProvider;

  private Provider<TaskDispatcher> taskDispatcherProvider;

  /**
   * Starts out as a placeholder and is replaced by the real cached provider partway through
   * initialize.
   */
  private Provider<CommsService> commsServiceProvider;

  private Provider<CommandLineVerb> serverVerbProvider;

  private Provider<CommandLineVerb> testVerbProvider;

  private Provider<Set<CommandLineVerb>> setOfCommandLineVerbProvider;

  private Provider<EntryPoint> getEntryPointProvider;

  private DaggerMainApp(Builder builder) {
    // The check only runs when the JVM has assertions enabled.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Shortcut for a component with the default MainModule.
   */
  public static MainApp create() {
    return builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // Cached, so the insecure flag and extra config files that EntryPointImpl sets land on the
    // same ConfigService instance that the verbs and services later read.
    this.configServiceProvider = DoubleCheck.provider(MainModule_ConfigServiceFactory.create(builder.mainModule));
    this.getConsoleVersionServiceProvider = MainModule_GetConsoleVersionServiceFactory.create(builder.mainModule, configServiceProvider);
    this.agentActivationServiceProvider = MainModule_AgentActivationServiceFactory.create(builder.mainModule, configServiceProvider, getConsoleVersionServiceProvider);
    this.activateVerbProvider = MainModule_ActivateVerbFactory.create(builder.mainModule, agentActivationServiceProvider, configServiceProvider);
    this.configVerbProvider = MainModule_ConfigVerbFactory.create(builder.mainModule, configServiceProvider);
    this.repoListServiceProvider = MainModule_RepoListServiceFactory.create(builder.mainModule, configServiceProvider);
    this.listVerbProvider = MainModule_ListVerbFactory.create(builder.mainModule, repoListServiceProvider);
    this.licenseServiceProvider = MainModule_LicenseServiceFactory.create(builder.mainModule, configServiceProvider);
    this.lookupVerbProvider = MainModule_LookupVerbFactory.create(builder.mainModule, configServiceProvider, licenseServiceProvider);
    // The match service is the one binding here built from the module alone, with no config.
    this.matchServiceProvider = MainModule_MatchServiceFactory.create(builder.mainModule);
    this.scanServiceProvider = MainModule_ScanServiceFactory.create(builder.mainModule, configServiceProvider, getConsoleVersionServiceProvider, licenseServiceProvider, matchServiceProvider);
    this.scmServiceProvider = MainModule_ScmServiceFactory.create(builder.mainModule, configServiceProvider);
    this.scanVerbProvider = MainModule_ScanVerbFactory.create(builder.mainModule, configServiceProvider, getConsoleVersionServiceProvider, licenseServiceProvider, scanServiceProvider, scmServiceProvider);
    this.agentListenerProvider = MainModule_AgentListenerFactory.create(builder.mainModule);
    this.cloneListenerProvider = MainModule_CloneListenerFactory.create(builder.mainModule);
    // Breaks a dependency cycle: the listeners below need comms, while the real comms factory
    // needs the task dispatcher, which needs those listeners. The listeners capture this
    // DelegateFactory now, and it is given its real target after comms is built.
    this.commsServiceProvider = new DelegateFactory<>();
    this.repoListTaskListenerProvider = MainModule_RepoListTaskListenerFactory.create(builder.mainModule, commsServiceProvider, configServiceProvider, repoListServiceProvider);
    this.scanListenerProvider = MainModule_ScanListenerFactory.create(builder.mainModule, commsServiceProvider, configServiceProvider, scanServiceProvider, scmServiceProvider);
    this.methodsEngineProvider = MainModule_MethodsEngineFactory.create(builder.mainModule);
    this.vulnMethodListenerProvider = MainModule_VulnMethodListenerFactory.create(builder.mainModule, commsServiceProvider, methodsEngineProvider);
    // builder(5, 0) sizes the set for five single-value providers and no collection providers;
    // each get() asks every listener provider again for its element.
    this.setOfTaskListenerProvider = SetFactory.<TaskListener>builder(5, 0).addProvider(agentListenerProvider).addProvider(cloneListenerProvider).addProvider(repoListTaskListenerProvider).addProvider(scanListenerProvider).addProvider(vulnMethodListenerProvider).build();
    this.taskDispatcherProvider = MainModule_TaskDispatcherFactory.create(builder.mainModule, configServiceProvider, setOfTaskListenerProvider);
    // Keeps a handle on the placeholder before the field is overwritten, since the listener
    // factories already hold it.
    DelegateFactory<CommsService> commsServiceProviderDelegate = (DelegateFactory<CommsService>) commsServiceProvider;
    this.commsServiceProvider = DoubleCheck.provider(MainModule_CommsServiceFactory.create(builder.mainModule, configServiceProvider, getConsoleVersionServiceProvider, scmServiceProvider, taskDispatcherProvider));
    // Until this call the placeholder has no target. Afterwards, get() on it forwards to the
    // cached provider, so the listeners and the server verb all reach the same CommsService.
    commsServiceProviderDelegate.setDelegatedProvider(commsServiceProvider);
    this.serverVerbProvider = MainModule_ServerVerbFactory.create(builder.mainModule, commsServiceProvider);
    this.testVerbProvider = MainModule_TestVerbFactory.create(builder.mainModule, configServiceProvider, matchServiceProvider, scanServiceProvider, scmServiceProvider);
    // The seven verbs whose command-line names EntryPointImpl matches against the command
    // argument.
    this.setOfCommandLineVerbProvider = SetFactory.<CommandLineVerb>builder(7, 0).addProvider(activateVerbProvider).addProvider(configVerbProvider).addProvider(listVerbProvider).addProvider(lookupVerbProvider).addProvider(scanVerbProvider).addProvider(serverVerbProvider).addProvider(testVerbProvider).build();
    // Receives config, console version service and the verb set, the same three inputs
    // EntryPointImpl's constructor takes.
    this.getEntryPointProvider = MainModule_GetEntryPointFactory.create(builder.mainModule, configServiceProvider, getConsoleVersionServiceProvider, setOfCommandLineVerbProvider);
  }

  @Override
  public EntryPoint getEntryPoint() {
    // The first call here triggers construction of everything the entry point depends on.
    return getEntryPointProvider.get();
  }

  public static final class Builder {
    private MainModule mainModule;

    private Builder() {
    }

    /**
     * Supplies a default module when mainModule(...) was never called, which lets create() take no
     * arguments.
     */
    public MainApp build() {
      if (mainModule == null) {
        this.mainModule = new MainModule();
      }
      return new DaggerMainApp(this);
    }

    public Builder mainModule(MainModule mainModule) {
      // Rejects null at once instead of failing later inside initialize.
      this.mainModule = Preconditions.checkNotNull(mainModule);
      return this;
    }
  }
}
