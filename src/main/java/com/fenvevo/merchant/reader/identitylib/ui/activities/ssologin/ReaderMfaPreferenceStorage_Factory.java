/*
 * Supplies ReaderMfaPreferenceStorage instances for Dagger. get() takes one
 * PreferenceStorageBuilder from its provider and passes it to newInstance, which calls the
 * constructor, while create() simply wraps a provider in a new factory.
 */
package com.fenvevo.merchant.reader.identitylib.ui.activities.ssologin;

import dagger.internal.Factory;
import javax.inject.Provider;
import com.fenvevo.base.common.storage.PreferenceStorageBuilder;

public final class ReaderMfaPreferenceStorage_Factory implements Factory<ReaderMfaPreferenceStorage> {
  private final Provider<PreferenceStorageBuilder> preferenceStorageBuilderProvider;

  public ReaderMfaPreferenceStorage_Factory(
      Provider<PreferenceStorageBuilder> preferenceStorageBuilderProvider) {
    this.preferenceStorageBuilderProvider = preferenceStorageBuilderProvider;
  }

  @Override
  public ReaderMfaPreferenceStorage get() {
    // Queries the provider on each call, so every call builds a fresh ReaderMfaPreferenceStorage.
    return newInstance(preferenceStorageBuilderProvider.get());
  }

  public static ReaderMfaPreferenceStorage_Factory create(
      Provider<PreferenceStorageBuilder> preferenceStorageBuilderProvider) {
    return new ReaderMfaPreferenceStorage_Factory(preferenceStorageBuilderProvider);
  }

  public static ReaderMfaPreferenceStorage newInstance(
      PreferenceStorageBuilder preferenceStorageBuilder) {
    return new ReaderMfaPreferenceStorage(preferenceStorageBuilder);
  }
}
