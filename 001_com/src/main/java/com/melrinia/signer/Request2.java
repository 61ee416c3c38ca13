package com.melrinia.signer;

import java.util.Map;

/**
 * A command to the native signer with its parameters.
 */
class Request2 {
    private final SignerCommand command;
    private final Map<String, ?> params;

    Request2(SignerCommand command) {
        this(command, null);
    }

    Request2(SignerCommand command, Map<String, ?> params) {
        this.command = command;
        this.params = params;
    }

    SignerCommand getCommand() {
        return command;
    }

    Map<String, ?> getParams() {
        return params;
    }
}
