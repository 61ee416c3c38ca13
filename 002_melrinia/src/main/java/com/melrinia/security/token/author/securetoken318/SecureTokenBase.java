/*
 * Gives subclasses a logger obtained for the class passed to the constructor, and passes each
 * dispatch message to it.
 */
package com.melrinia.security.token.author.securetoken318;

public class SecureTokenBase
{
    private final Logger2 backend;

    protected SecureTokenBase(Class targetClass) {
        backend = LoggerProvider.getLogger(targetClass);
    }

    protected final void dispatch(String eventInfo)
    {
        backend.log(eventInfo);
    }
}
