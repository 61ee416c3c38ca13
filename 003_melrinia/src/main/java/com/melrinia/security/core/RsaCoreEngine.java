/*
 * Performs the raw RSA step on int word arrays and converts between bytes and those arrays. init
 * picks mode 0 or 1 and records the key's bit length, which sets the byte block sizes that both
 * conversions use. The calls run in the order convertInput, exponentiate, convertOutput.
 * exponentiate uses the Chinese remainder theorem when the key is a PrivateKeyData and a single
 * modPow otherwise.
 */
package com.melrinia.security.core;

/**
 * Facade implementation of core RSA engine.
 */
final class RsaCoreEngine {


    private int mode;
    private int bitLength;
    private FieldElement key;


    final void init(int modeDescr, FieldElement rsaKeyMats) {

        if(modeDescr!=0 && modeDescr!=1)
            throw new IllegalArgumentException("invalid mode specified");

        if(rsaKeyMats==null)
            throw new IllegalStateException("invalid key");



        this.key=rsaKeyMats;
        mode=modeDescr;
        // bitLength decides both block sizes: 2048 bits gives (2048+7)/8 = 256 bytes, so mode 0
        // reads 255 bytes and writes 256, and mode 1 does the reverse.
        bitLength=MultiPrecisionMath.bitLength(rsaKeyMats.getWords());
    }
    final int getInputBlockSize() {
        if (mode == 0)
            return ((bitLength + 7) / 8) - 1;
        else
            return (bitLength + 7) / 8;
    }
    final int getOutputBlockSize() {
        if (mode == 0)
            return (bitLength + 7) / 8;
        else
            return ((bitLength + 7) / 8) - 1;
    }
    final int[] convertInput(byte[] inBytes, int inOff, int inLen) {
        byte[] in=new byte[inLen];
        System.arraycopy(inBytes,inOff,in,0,inLen);
        RsaCoreEngine self = this;
        // Mode 0 allows one byte beyond its input size, a full-width block, while mode 1 rejects
        // that length; in both modes the value, converted to getPaddedLength words, must then be
        // numerically below the key words.
        if (in.length > self.getInputBlockSize() + 1) {
            throw new RuntimeException("input too large for RSA cipher.");
        } else if (in.length == self.getInputBlockSize() + 1 && self.mode != 0) {
            throw new RuntimeException("input too large for RSA cipher.");
        } else {
            int[] block;
            if ((MultiPrecisionMath.compareMagnitude(block =Utils.fromByteArray(in, key.getPaddedLength()),
                    key.getWords())) >= 0) {
                throw new RuntimeException("input too large for RSA cipher.");
            } else {
                return block;
            }
        }
    }
    final byte[] convertOutput(int[] result) {
        // Mode 0 either drops one leading zero byte or left-pads to the output size; mode 1 drops
        // one leading zero byte if present, and at most one byte is removed in either mode.
        byte[] output = Utils.toByteArray(result,Utils.wordLength(result)<<2);
        byte[] temp;
        if (mode == 0) {
            if (output[0] == 0 && output.length > getOutputBlockSize()) {
                temp = new byte[output.length - 1];
                System.arraycopy(output, 1, temp, 0, temp.length);
                return temp;
            } else if (output.length < getOutputBlockSize()) {
                temp = new byte[getOutputBlockSize()];
                System.arraycopy(output, 0, temp, temp.length - output.length, output.length);
                return temp;
            }
        } else if (output[0] == 0) {
            temp = new byte[output.length - 1];
            System.arraycopy(output, 1, temp, 0, temp.length);
            return temp;
        }

        return output;
    }
    final int[] exponentiate(int[] block) {
        int wordCount = this.key.getPaddedLength();
        int halfWordCount = wordCount >>> 1;
        int[] rResult = new int[wordCount];
        Object ops;
        if (key instanceof PrivateKeyData) {

            // Each half-size residue is exponentiated in its own Montgomery field, then the two
            // are combined as mP + p·h, where h = (mQ − mP)·pInv is reduced in the q field.
            PrivateKeyData cKey = (PrivateKeyData)key;
            int[] q =cKey.getCrtQValues();
            int[] p =cKey.getCrtDpValues();
            //crt value
            int[] dP=cKey.getCrtDqValues();
            int[] qInv=cKey.getCrtQInvValues();
            int[] pInv=cKey.getCrtPInvValues();

            //prime half
            int[] mQ = new int[halfWordCount];
            int[] mP = new int[halfWordCount];
            int[] h = new int[halfWordCount];
            int[] prim = new int[wordCount];
            ops = new MontgomeryField(q);
            MontgomeryField fFieldP = new MontgomeryField(p);
            MultiPrecisionMath mP2 = ((MontgomeryField)ops).getNatOps();
            ((MontgomeryField)ops).montgomeryReduce(block, mQ);
            ((MontgomeryField)ops).modPow(mQ, dP, mQ);

            fFieldP.montgomeryReduce(block, mP);
            fFieldP.modPow(mP, qInv, mP);
            ((MontgomeryField)ops).subMod(mQ, mP, h);

            ((MontgomeryField)ops).multiplyAndReduce(h, pInv, h);
            mP2.multiplyWords(h, p, rResult);

            MultiPrecisionMath mP25 = new MultiPrecisionMath(wordCount);

            // mP is copied into the second half of a full-width zero array so addInto can add it
            // to the wordCount-word product.
            System.arraycopy(mP, 0, prim, halfWordCount, halfWordCount);
            mP25.addInto(rResult, prim, rResult);
        } else {
            // The public path is a single modPow, with the cached words as exponent, in the field
            // built over the key words.
            ops = new MontgomeryField(this.key.getWords());
            ((MontgomeryField)ops).modPow(block, this.key.getCachedWords(), rResult);
        }

        return rResult;
    }

}
