/*
 * Turns a script outcome into one Flutter reply: text output as success, any failure as a fixed
 * error.
 */
package com.evmelia.internetbanking

import i.b.a.f.c
import io.flutter.plugin.common.MethodChannel

internal class ScriptResultCallback(private val reply: MethodChannel.Result) : c {
    override fun a(result: String) {
        reply.success(result);
    }

    override fun b(errorMessage: String) {
        reply.error("Failed To Execute Script", "JS Failed", null);
    }
}
