package com.fenvevo.base.common.di.dagger

/**
 * The component that the base library's classes are injected from; the reader module's component
 * is one.
 */
interface BaseCommonComponent
