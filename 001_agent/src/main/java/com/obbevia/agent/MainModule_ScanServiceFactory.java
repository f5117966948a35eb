/*
 * Creates ScanService objects for Dagger: get() asks the config, console-version, license and
 * match service providers for their values and feeds them, in that order, to
 * MainModule.scanService. The field named versionServiceProvider carries the
 * ConsoleVersionService. Since providers are only queried inside get(), building this factory
 * instantiates none of the four services.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConsoleVersionService;
import com.obbevia.agent.services.LicenseService;
import com.obbevia.agent.services.MatchService;
import com.obbevia.agent.services.ScanService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ScanServiceFactory implements Factory<ScanService> {
  private final MainModule module;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<ConsoleVersionService> versionServiceProvider;

  private final Provider<LicenseService> licenseServiceProvider;

  private final Provider<MatchService> matchServiceProvider;

  public MainModule_ScanServiceFactory(
      MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<ConsoleVersionService> versionServiceProvider,
      Provider<LicenseService> licenseServiceProvider,
      Provider<MatchService> matchServiceProvider) {
    assert module != null;
    this.module = module;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert versionServiceProvider != null;
    this.versionServiceProvider = versionServiceProvider;
    assert licenseServiceProvider != null;
    this.licenseServiceProvider = licenseServiceProvider;
    assert matchServiceProvider != null;
    this.matchServiceProvider = matchServiceProvider;
  }

  @Override
  public ScanService get() {
    // The argument order must match the module method's parameter list, and because Java evaluates
    // arguments left to right, reordering the provider calls would also change which service is
    // obtained first. A null return throws NullPointerException instead of reaching the caller.
    return Preconditions.checkNotNull(
        module.scanService(
            configServiceProvider.get(),
            versionServiceProvider.get(),
            licenseServiceProvider.get(),
            matchServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static shortcut for the constructor that hides the concrete class behind Factory<ScanService>.
   */
  public static Factory<ScanService> create(
      MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<ConsoleVersionService> versionServiceProvider,
      Provider<LicenseService> licenseServiceProvider,
      Provider<MatchService> matchServiceProvider) {
    return new MainModule_ScanServiceFactory(
        module,
        configServiceProvider,
        versionServiceProvider,
        licenseServiceProvider,
        matchServiceProvider);
  }
}
