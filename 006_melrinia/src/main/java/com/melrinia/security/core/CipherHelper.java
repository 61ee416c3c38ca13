/*
 * Derives output bytes from data and key parameters. data is turned into words sized to the
 * modulus and multiplied by immx in a Montgomery field. The product scales kmSync through a
 * CipherAdapter2 built from the key provider. The result's X and Y coordinates are then fed in
 * order through a fresh sink, and its final bytes are returned reversed.
 */
package com.melrinia.security.core;

public abstract class CipherHelper {

    public static byte[] transform(KeyProvider kp, int[] immx, KeyMaterial kmSync, byte[] data, OutputSink rds, AltOutputSink rdsAlterAndRes) {
        int[] modulus = kp.getModulus();

        MontgomeryField f = new MontgomeryField(modulus);

        int m_size = (modulus.length);

        // data is byte-reversed before conversion and sized to the modulus word count, matching
        // P's length.
        int[] workD = Utils.fromByteArray(Utils.swap(data), (kp.getModulus().length));

        int[] P = new int[m_size];

        f.multiply(workD, immx, P);


        CipherAdapter2 acs;
        int keySize_div8;

        // Only these two key types are handled; any other provider returns null before either sink
        // is touched.
        if (kp instanceof CipherSpecA) {
            acs = new CipherAdapter2((CipherSpecA) kp);
            keySize_div8 = CipherSpecA.byteLength();
        } else if (kp instanceof CipherSpecB) {
            acs = new CipherAdapter2((CipherSpecB) kp);
            keySize_div8 = ((CipherSpecB) kp).byteLength();

        } else
            return null;


        // Starts with both coordinates at the field zero; acs.multiply writes the result into it.
        KeyMaterial cA = new KeyMaterial(acs.field().getZero(), acs.field().getZero());

        acs.multiply(kmSync, P, cA);


        // feed both coordinates of the resulting point into the sink
        byte[] W = Utils.swap(Utils.toByteArray(cA.getX(), keySize_div8));
        byte[] L = Utils.swap(Utils.toByteArray(cA.getY(), keySize_div8));

        CipherSink pr;
        // rds is used only when rdsAlterAndRes is null; otherwise rds is ignored.
        if (rdsAlterAndRes == null) {
            pr = new StreamCipherSink(rds);
        } else {
            pr = new AltStreamCipherSink(rdsAlterAndRes);
        }

        pr.reset();
        pr.update(W, 0, W.length);
        pr.update(L, 0, L.length);


        byte[] resultData = pr.doFinal();
        return Utils.swap(resultData);
    }

}
