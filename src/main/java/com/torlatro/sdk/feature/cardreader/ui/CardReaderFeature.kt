package com.torlatro.sdk.feature.cardreader.ui

@Volatile
var delegate: CardReaderFeatureImpl? = null
