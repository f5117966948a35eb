/*
 * Builds a ScanCommand each time get() is called, pulling one instance from each of the five
 * Dagger providers and passing them in the constructor's parameter order. The providers are held
 * unresolved, so dependencies are fetched only when get() runs. Whether repeated calls hand back
 * the same service objects depends on the providers. create is a static route to the same factory
 * as the constructor.
 */
package com.obbevia.agent.commands;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConsoleVersionService;
import com.obbevia.agent.services.LicenseService;
import com.obbevia.agent.services.ScanService;
import com.obbevia.agent.services.ScmActionService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ScanCommand_Factory implements Factory<ScanCommand> {
  private final Provider<ConfigService> configServiceProvider;

  private final Provider<ConsoleVersionService> versionServiceProvider;

  private final Provider<LicenseService> licenseServiceProvider;

  private final Provider<ScanService> scanServiceProvider;

  private final Provider<ScmActionService> scmServiceProvider;

  public ScanCommand_Factory(
      Provider<ConfigService> configServiceProvider,
      Provider<ConsoleVersionService> versionServiceProvider,
      Provider<LicenseService> licenseServiceProvider,
      Provider<ScanService> scanServiceProvider,
      Provider<ScmActionService> scmServiceProvider) {
    // These asserts run only when assertions are enabled; otherwise a null provider is stored and
    // fails at the first get().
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
  public ScanCommand get() {
    // Argument order must match ScanCommand's constructor: config, version, license, scan, then
    // scm.
    return new ScanCommand(
        configServiceProvider.get(),
        versionServiceProvider.get(),
        licenseServiceProvider.get(),
        scanServiceProvider.get(),
        scmServiceProvider.get());
  }

  public static Factory<ScanCommand> create(
      Provider<ConfigService> configServiceProvider,
      Provider<ConsoleVersionService> versionServiceProvider,
      Provider<LicenseService> licenseServiceProvider,
      Provider<ScanService> scanServiceProvider,
      Provider<ScmActionService> scmServiceProvider) {
    return new ScanCommand_Factory(
        configServiceProvider,
        versionServiceProvider,
        licenseServiceProvider,
        scanServiceProvider,
        scmServiceProvider);
  }
}
