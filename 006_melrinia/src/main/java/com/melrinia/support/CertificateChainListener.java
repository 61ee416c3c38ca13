/*
 * Callback interface that receives a status code and a certificate chain.
 */
package com.melrinia.support;

import java.util.List;

public interface CertificateChainListener {

    public void onStatus(int statusCode);

    public void onChain(List certificateChain);

}
