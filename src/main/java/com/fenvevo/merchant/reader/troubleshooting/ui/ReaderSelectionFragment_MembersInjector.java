/*
 * Static helpers that write the icon use case, the reader name use case and the country-based
 * reader list use case into a ReaderSelectionFragment's fields. Each helper is one unchecked
 * assignment, independent of the others, and all of them must run before the fragment uses the
 * fields.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui;

import com.fenvevo.merchant.reader.troubleshooting.usecase.GetReaderSelectionIconUseCase;
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetTroubleshootedReaderArrayByCountryUseCase;
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase;

/**
 * Sets the injected fields of {@link ReaderSelectionFragment}, as the Dagger generator would.
 */
public final class ReaderSelectionFragment_MembersInjector {

    /**
     * Private constructor, so the class is never instantiated and only its static methods are
     * used.
     */
    private ReaderSelectionFragment_MembersInjector() {
    }

    /**
     * The field must not be private. A null value is stored, and a second call overwrites the
     * earlier value.
     */
    public static void injectGetReaderSelectionIconUseCase(ReaderSelectionFragment instance, GetReaderSelectionIconUseCase getReaderSelectionIconUseCase) {
        instance.getReaderSelectionIconUseCase = getReaderSelectionIconUseCase;
    }

    public static void injectGetReaderMarketingNameUseCase(ReaderSelectionFragment instance, GetReaderMarketingNameUseCase getReaderMarketingNameUseCase) {
        instance.getReaderMarketingNameUseCase = getReaderMarketingNameUseCase;
    }

    /**
     * The reader list use case is set here; nothing else in this class touches it.
     */
    public static void injectGetTroubleshootedReaderArrayByCountryUseCase(ReaderSelectionFragment instance, GetTroubleshootedReaderArrayByCountryUseCase getTroubleshootedReaderArrayByCountryUseCase) {
        instance.getTroubleshootedReaderArrayByCountryUseCase = getTroubleshootedReaderArrayByCountryUseCase;
    }
}
