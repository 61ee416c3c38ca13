/*
 * Signs a hash on the device holding the inherited private key, addressed by its keystore URL and
 * external id, then rewrites each 32-byte half of the returned signature in place.
 */
package com.melrinia.security.scard;

import com.melrinia.ui.ParamCodec;

final class SoftSigner extends RemoteGostSigner {
   public SoftSigner(SmartCardCryptoProvider.TrustScreen screen) {
      super(screen);
   }

   @Override
   public final byte[] sign(byte[] hash) {
      byte[] signature = MultiSoftToolkit.getInstance(privateKey.getKsURL()).sign(privateKey.getExternalId(), hash);
      // Transform both 32-byte halves of the signature in place
      ParamCodec.reverseBlocks(signature, 0, signature, 0, 32, 32);
      // This call covers bytes 32 to 63, so the signature must hold at least 64 bytes.
      ParamCodec.reverseBlocks(signature, 32, signature, 32, 32, 32);
      return signature;
   }
}
