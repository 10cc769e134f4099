package com.syneto.app

import java.io.File
import stubs.StubServer

/** One stubs server for the whole test run, with the app's server settings pointed at it. */
object Stubs {
    val root = File(System.getProperty("stubs.dir", "stubs"))
    val server: StubServer by lazy { StubServer(root).also { it.pointAppHere() } }
}
