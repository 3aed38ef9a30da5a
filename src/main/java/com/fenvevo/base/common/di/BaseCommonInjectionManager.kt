/*
 * Holds one global BaseCommonComponent; reading it before it is assigned throws an exception.
 */
package com.fenvevo.base.common.di

import com.fenvevo.base.common.di.dagger.BaseCommonComponent

object BaseCommonInjectionManager {
    lateinit var baseCommonComponent: BaseCommonComponent
}
