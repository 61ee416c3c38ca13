/*
 * Signs data through a supplied SignatureAdapter, either as a raw signature or as an encoded CMS
 * ContentInfo. The CMS form uses the default GOST 34.311 digest adapter. Stream signing reads the
 * whole stream into memory and delegates to the byte-array form. signCMS first requires an adapter
 * with a certificate. It then registers one signer, sets the content, attaches the certificate and
 * encodes the result. saveDataInContainer, true unless changed, decides whether the signed data is
 * embedded in the container.
 */
package com.melrinia.security;

import com.melrinia.security.pkix.cms.CmsOids;
import com.melrinia.security.pkix.cms.ContentInfo;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.util.CmsSignatureBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SignEngine {

    private final DigestAdapter digestAdapter;
    private final SignatureAdapter signatureAdapter;

    /**
     * True by default, so CMS output carries the data unless a caller switches it off before
     * signCMS.
     */
    private boolean saveDataInContainer = true;

    public SignEngine(SignatureAdapter signatureAdapter) {
        this.digestAdapter = GepardManager.getDefaultGOST3411DigestAdapter();
        this.signatureAdapter = signatureAdapter;
    }

    public SignatureAdapter getSignatureAdapter() {
        return signatureAdapter;
    }

    public void setSaveDataInContainer(boolean saveDataInContainer) {
        this.saveDataInContainer = saveDataInContainer;
    }

    public byte[] sign(final byte[] data) {
        try {
            // CryptoException is wrapped and thrown through rethrow, so this method needs no
            // throws clause whatever kind SecurityCheckException is.
            return PKIXUtils.swap(signatureAdapter.sign(data));
        } catch (CryptoException e) {
            throw rethrow(new SecurityCheckException(e));
        }
    }

	public byte[] sign(final InputStream is) throws SecurityCheckException {
		try {
			// The stream is read to its end in chunks, so the data does not depend on
			// available() or on the size of a single read call.
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1)
				bos.write(buffer, 0, n);
			// An empty stream is rejected rather than producing a signature over zero bytes.
			if (bos.size() <= 0)
				throw new SecurityCheckException("Input stream for sign() is empty");
			final byte[] data = bos.toByteArray();
			return sign(data);
		} catch (IOException e) {
			throw new SecurityCheckException(e);
		}
	}

    public boolean canSignCMS() {
        return signatureAdapter.hasCertificate();
    }

    public byte[] signCMS(final byte[] data) throws SecurityCheckException {
        // The constructor does not check its argument, so a null adapter is caught here.
        if (signatureAdapter == null) {
            throw new SecurityCheckException("SignEngine does not initialize");
        }
        if (canSignCMS() == false)
            throw new SecurityCheckException("SignEngine does not initialize for CMS sign");

        final CmsSignatureBuilder builder = new CmsSignatureBuilder();

        try {
            builder.addSigner(digestAdapter, signatureAdapter, null, null);
        } catch (PKIXException e) {
            throw new SecurityCheckException(e);
        }
        builder.setContent(CmsOids.DATA, data, saveDataInContainer);
        if (signatureAdapter.hasCertificate())
            builder.addCertificate(signatureAdapter.getCertificate());

        try {
            return new ContentInfo(builder.build()).encode();
        } catch (PKIXException e) {
            throw new SecurityCheckException(e);
        }
    }

    public byte[] signCMSAndDisplayText(byte[] data, String text) {
        return null;
    }

    // Throws the given exception without declaring it in the caller's signature
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased and T is inferred as unchecked at the call site. The RuntimeException
        // return type only lets callers write "throw rethrow(...)" so the compiler sees the branch
        // end.
        throw (T) thrown;
    }
}
