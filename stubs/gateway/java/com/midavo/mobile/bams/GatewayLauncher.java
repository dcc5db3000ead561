/*
 * Starts the stand-in payment gateway (stubs/gateway, example.paygateway.Gateway) for the app's
 * start class and tests: once per JVM, seeded from stubs/gateway/data.
 */
package com.midavo.mobile.bams;

import example.paygateway.Gateway;

final class GatewayLauncher {

    private GatewayLauncher() {
    }

    static Gateway start() {
        return Gateway.start();
    }
}
