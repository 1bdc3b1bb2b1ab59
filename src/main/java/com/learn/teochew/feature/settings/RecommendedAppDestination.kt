/*
 * Where a recommendation opens: a URI, plus an optional store package to pin.
 */
package com.learn.teochew.feature.settings

data class RecommendedAppDestination(val uri: String, val storePackage: String?)
