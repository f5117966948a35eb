/*
 * Wires the agent's object graph for Dagger: each @Provides method builds one service, command
 * verb or task listener from the dependencies Dagger passes in. ConfigService is the root that
 * nearly every binding consumes, and it and CommsService are the only two singletons; every other
 * binding is rebuilt on each request. Task listeners and command-line verbs are set contributions,
 * which Dagger gathers into Set<TaskListener> for the task dispatcher and Set<CommandLineVerb> for
 * the entry point. The clone, scan and vuln-method listeners share the module's single
 * CloneManager, and CommsService reaches the dispatcher through a Provider because the
 * dispatcher's listeners themselves need CommsService.
 */
package com.obbevia.agent;

import com.obbevia.agent.commands.ActivateCommand;
import com.obbevia.agent.commands.CommandLineVerb;
import com.obbevia.agent.commands.ConfigCommand;
import com.obbevia.agent.commands.ListCommand;
import com.obbevia.agent.commands.LookupCommand;
import com.obbevia.agent.commands.ScanCommand;
import com.obbevia.agent.commands.ServerCommand;
import com.obbevia.agent.commands.TestCommand;
import com.obbevia.agent.services.AgentActivationService;
import com.obbevia.agent.services.AgentActivationServiceImpl;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConfigServiceImpl;
import com.obbevia.agent.services.ConsoleVersionService;
import com.obbevia.agent.services.ConsoleVersionServiceImpl;
import com.obbevia.agent.services.LicenseService;
import com.obbevia.agent.services.LicenseServiceImpl;
import com.obbevia.agent.services.MatchService;
import com.obbevia.agent.services.MatchServiceImpl;
import com.obbevia.agent.services.RepoListService;
import com.obbevia.agent.services.RepoListServiceImpl;
import com.obbevia.agent.services.ScanService;
import com.obbevia.agent.services.ScanServiceImpl;
import com.obbevia.agent.services.ScmActionService;
import com.obbevia.agent.services.ScmActionServiceImpl;
import com.obbevia.agent.services.comm.CommsService;
import com.obbevia.agent.services.comm.WSCommsService;
import com.obbevia.agent.services.task.AgentListener;
import com.obbevia.agent.services.task.CloneListener;
import com.obbevia.agent.services.task.RepoListTaskListener;
import com.obbevia.agent.services.task.SCMTaskDispatcher;
import com.obbevia.agent.services.task.ScanListener;
import com.obbevia.agent.services.task.TaskDispatcher;
import com.obbevia.agent.services.task.TaskListener;
import com.obbevia.agent.services.task.VulnMethodListener;
import com.obbevia.engine.common.clone.CloneManager;
import com.obbevia.engine.methods.ClassMethodsEngine;
import com.obbevia.engine.methods.MethodsEngine;

import dagger.Module;
import dagger.Provides;

import java.util.Set;

import javax.inject.Provider;
import javax.inject.Singleton;

@Module
class MainModule {
    /** The one clone manager of the clone, scan and vuln-method listeners (one module per component). */
    private final CloneManager cloneManager = new CloneManager();

    /**
     * Builds a new EntryPointImpl on each request. verbs is the set built from the seven
     * CommandLineVerb contributions in this module: activate, config, list, lookup, scan, server
     * and test.
     */
    @Provides
    public EntryPoint getEntryPoint(ConfigService configService,
                                    ConsoleVersionService versionService,
                                    Set<CommandLineVerb> verbs)
    {
        return new EntryPointImpl(configService, versionService, verbs);
    }

    @Provides
    public AgentActivationService agentActivationService(ConfigService configService,
                                                         ConsoleVersionService versionService)
    {
        return new AgentActivationServiceImpl(configService, versionService);
    }

    /**
     * Singleton, so the server verb and the three listeners that take CommsService all share one
     * WSCommsService. The dispatcher comes in as a Provider, not a value: taskDispatcher needs
     * Set<TaskListener>, and its repo-list, scan and vuln-method listeners need CommsService, so
     * asking for the dispatcher directly would form a cycle. Each provider.get() builds a new,
     * unscoped dispatcher with new listeners, which all still share cloneManager.
     */
    @Singleton
    @Provides
    public CommsService commsService(ConfigService configService,
                                     ConsoleVersionService versionService,
                                     ScmActionService scmActionService,
                                     Provider<TaskDispatcher> taskDispatcher)
    {
        return new WSCommsService(configService,
                                  versionService,
                                  scmActionService,
                                  taskDispatcher);
    }

    /**
     * The only singleton besides CommsService. Every service, listener and verb that takes a
     * ConfigService receives this same ConfigServiceImpl.
     */
    @Singleton
    @Provides
    public ConfigService configService() {
        return new ConfigServiceImpl();
    }

    @Provides
    public ConsoleVersionService getConsoleVersionService(ConfigService configService) {
        return new ConsoleVersionServiceImpl(configService);
    }

    @Provides
    public LicenseService licenseService(ConfigService configService) {
        return new LicenseServiceImpl(configService);
    }

    @Provides
    public MatchService matchService() {
        return new MatchServiceImpl();
    }

    /**
     * Binds the MethodsEngine interface to ClassMethodsEngine. Its one consumer in this module is
     * vulnMethodListener.
     */
    @Provides
    public MethodsEngine methodsEngine() {
        return new ClassMethodsEngine();
    }

    @Provides
    public RepoListService repoListService(ConfigService configService) {
        return new RepoListServiceImpl(configService);
    }

    /**
     * Each request builds a fresh ScanServiceImpl, and with it a fresh LicenseService and
     * MatchService, since none of the three is scoped.
     */
    @Provides
    public ScanService scanService(ConfigService configService,
                                   ConsoleVersionService versionService,
                                   LicenseService licenseService,
                                   MatchService matchService)
    {
        return new ScanServiceImpl(configService,
                                   versionService,
                                   licenseService,
                                   matchService);
    }

    @Provides
    public ScmActionService scmService(ConfigService configService) {
        return new ScmActionServiceImpl(configService);
    }

    /**
     * Receives every TaskListener contributed below: agent, clone, repo-list, scan and
     * vuln-method, five in all within this module.
     */
    @Provides
    public TaskDispatcher taskDispatcher(ConfigService configService,
                                         Set<TaskListener> taskListeners)
    {
        return new SCMTaskDispatcher(configService, taskListeners);
    }

    /**
     * type SET adds the returned listener to the Set<TaskListener> binding instead of binding
     * TaskListener alone. This is what lets several methods return the same type.
     */
    @Provides(type = Provides.Type.SET)
    public TaskListener agentListener() {
        return new AgentListener();
    }

    /**
     * Passes the module-level cloneManager, the same object that the scan and vuln-method
     * listeners receive.
     */
    @Provides(type = Provides.Type.SET)
    public TaskListener cloneListener() {
        return new CloneListener(cloneManager);
    }

    @Provides(type = Provides.Type.SET)
    public TaskListener repoListTaskListener(CommsService commsService,
                                             ConfigService configService,
                                             RepoListService repoListService)
    {
        return new RepoListTaskListener(commsService, configService, repoListService);
    }

    /**
     * The ScanListener constructor takes configService first and commsService second, the reverse
     * of this method's parameter order, and takes the shared cloneManager as its last argument.
     */
    @Provides(type = Provides.Type.SET)
    public TaskListener scanListener(CommsService commsService,
                                     ConfigService configService,
                                     ScanService scanService,
                                     ScmActionService scmActionService)
    {
        return new ScanListener(configService, commsService, scanService, scmActionService, cloneManager);
    }

    @Provides(type = Provides.Type.SET)
    public TaskListener vulnMethodListener(CommsService commsService,
                                           MethodsEngine methodsEngine)
    {
        return new VulnMethodListener(commsService, methodsEngine, cloneManager);
    }

    /**
     * Verb contributions start here; each one becomes a member of the Set<CommandLineVerb> that
     * getEntryPoint receives.
     */
    @Provides(type = Provides.Type.SET)
    public CommandLineVerb activateVerb(AgentActivationService activationservice,
                                        ConfigService configService)
    {
        return new ActivateCommand(activationservice, configService);
    }

    @Provides(type = Provides.Type.SET)
    public CommandLineVerb configVerb(ConfigService configService) {
        return new ConfigCommand(configService);
    }

    @Provides(type = Provides.Type.SET)
    public CommandLineVerb listVerb(RepoListService repoListService) {
        return new ListCommand(repoListService);
    }

    @Provides(type = Provides.Type.SET)
    public CommandLineVerb lookupVerb(ConfigService configService,
                                      LicenseService licenseService)
    {
        return new LookupCommand(configService, licenseService);
    }

    @Provides(type = Provides.Type.SET)
    public CommandLineVerb scanVerb(ConfigService configService,
                                    ConsoleVersionService consoleVersionService,
                                    LicenseService licenseService,
                                    ScanService scanService,
                                    ScmActionService scmActionService)
    {
        return new ScanCommand(configService,
                               consoleVersionService,
                               licenseService,
                               scanService,
                               scmActionService);
    }

    @Provides(type = Provides.Type.SET)
    public CommandLineVerb serverVerb(CommsService commsService) {
        return new ServerCommand(commsService);
    }

    /**
     * TestCommand takes scmActionService before scanService, while this method lists them the
     * other way round.
     */
    @Provides(type = Provides.Type.SET)
    public CommandLineVerb testVerb(ConfigService configService,
                                    MatchService matchService,
                                    ScanService scanService,
                                    ScmActionService scmActionService)
    {
        return new TestCommand(configService,
                               matchService,
                               scmActionService,
                               scanService);
    }
}
