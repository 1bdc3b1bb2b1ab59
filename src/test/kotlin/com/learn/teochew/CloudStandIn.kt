package com.learn.teochew

import com.learn.teochew.stubs.CloudStubServer

/** The cloud stand-in of stubs/ in this test JVM, on a free localhost port; start() points the app at it. */
object CloudStandIn {
    private val server by lazy { CloudStubServer().start() }

    fun start(): CloudStubServer = server.also { System.setProperty("teochew.cloud.url", "http://localhost:${it.port}") }
}
