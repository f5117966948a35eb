/*
 * Builds the scan CommandLineVerb: get() resolves five providers (config, console version,
 * license, ScanService and ScmActionService) and passes their values to MainModule.scanVerb. The
 * verb thus depends on ScanService and ScmActionService, whose own factories in this package build
 * them from config and further services. Every get() repeats the lookup and module call, so the
 * factory holds no built verb.
 */
package com.obbevia.agent;

import com.obbevia.agent.commands.CommandLineVerb;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConsoleVersionService;
import com.obbevia.agent.services.LicenseService;
import com.obbevia.agent.services.ScanService;
import com.obbevia.agent.services.ScmActionService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ScanVerbFactory implements Factory<CommandLineVerb> {
  private final MainModule module;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<ConsoleVersionService> versionServiceProvider;

  private final Provider<LicenseService> licenseServiceProvider;

  private final Provider<ScanService> scanServiceProvider;

  private final Provider<ScmActionService> scmServiceProvider;

  public MainModule_ScanVerbFactory(
      MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<ConsoleVersionService> versionServiceProvider,
      Provider<LicenseService> licenseServiceProvider,
      Provider<ScanService> scanServiceProvider,
      Provider<ScmActionService> scmServiceProvider) {
    // Each assert checks one constructor argument, but only when assertions are enabled; with them
    // off the null is kept and the failure moves to the first get().
    assert module != null;
    this.module = module;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert versionServiceProvider != null;
    this.versionServiceProvider = versionServiceProvider;
    assert licenseServiceProvider != null;
    this.licenseServiceProvider = licenseServiceProvider;
    assert scanServiceProvider != null;
    this.scanServiceProvider = scanServiceProvider;
    assert scmServiceProvider != null;
    this.scmServiceProvider = scmServiceProvider;
  }

  @Override
  public CommandLineVerb get() {
    // Arguments are evaluated left to right, so the config provider is consulted before the
    // others; a null verb from the module makes checkNotNull throw NullPointerException with the
    // message below.
    return Preconditions.checkNotNull(
        module.scanVerb(
            configServiceProvider.get(),
            versionServiceProvider.get(),
            licenseServiceProvider.get(),
            scanServiceProvider.get(),
            scmServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CommandLineVerb> create(
      MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<ConsoleVersionService> versionServiceProvider,
      Provider<LicenseService> licenseServiceProvider,
      Provider<ScanService> scanServiceProvider,
      Provider<ScmActionService> scmServiceProvider) {
    return new MainModule_ScanVerbFactory(
        module,
        configServiceProvider,
        versionServiceProvider,
        licenseServiceProvider,
        scanServiceProvider,
        scmServiceProvider);
  }
}
