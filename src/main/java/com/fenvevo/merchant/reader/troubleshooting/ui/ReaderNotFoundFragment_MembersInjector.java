/*
 * Static helpers that write the UI model use case and the reader name use case into a
 * ReaderNotFoundFragment's fields, each as one unchecked assignment.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui;

import com.fenvevo.merchant.reader.troubleshooting.usecase.GetReaderNotFoundUiModelUseCase;
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase;

/**
 * Sets the injected fields of {@link ReaderNotFoundFragment}, as the Dagger generator would.
 */
public final class ReaderNotFoundFragment_MembersInjector {

    /**
     * Private, so the class is never instantiated.
     */
    private ReaderNotFoundFragment_MembersInjector() {
    }

    /**
     * The field must not be private for this write to work. A null value is stored as given, and a
     * repeat call overwrites the earlier value.
     */
    public static void injectGetReaderNotFoundUiModelUseCase(ReaderNotFoundFragment instance, GetReaderNotFoundUiModelUseCase getReaderNotFoundUiModelUseCase) {
        instance.getReaderNotFoundUiModelUseCase = getReaderNotFoundUiModelUseCase;
    }

    public static void injectGetReaderMarketingNameUseCase(ReaderNotFoundFragment instance, GetReaderMarketingNameUseCase getReaderMarketingNameUseCase) {
        instance.getReaderMarketingNameUseCase = getReaderMarketingNameUseCase;
    }
}
