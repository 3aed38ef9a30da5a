package com.fenvevo.merchant.reader.webview

import com.fenvevo.base.common.ui.SumUpBaseActivity

/**
 * The base that Hilt would generate for [ReaderWebViewActivity] (written by hand, no annotation
 * processing); the activity has no injected members.
 */
abstract class Hilt_ReaderWebViewActivity : SumUpBaseActivity()
