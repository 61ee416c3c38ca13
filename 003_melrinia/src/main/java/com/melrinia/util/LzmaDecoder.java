/*
 * Decodes an LZMA stream into the output window until the window has no space left. At each
 * position, one bit chosen by state and position selects either a literal, decoded by lenDecoder,
 * or a match whose length is copied from distance reps[0]. probDecoder supplies every bit. reps
 * holds the four latest distances and state the recent packet history, both inherited from
 * LzmaCoder. The constructor calls reset, which clears these along with every sub-decoder.
 */
package com.melrinia.util;

import java.io.IOException;

/**
 * LZMA-декодер
 */
public final class LzmaDecoder extends LzmaCoder
{
   final OutputWindow rangeDecoder;

   final BitDecoder probDecoder; 

   private final LiteralDecoder lenDecoder;

   private final LengthDecoder repLenDecoder = new LengthDecoder(this);

   private final LengthDecoder shortRepDecoder = new LengthDecoder(this);

   public LzmaDecoder(OutputWindow rangeDecoder, BitDecoder probDecoder,
                      int posStateBits, int numLitContextBits, int dictSize)
   {
      super(dictSize);
      this.rangeDecoder = rangeDecoder;
      this.probDecoder = probDecoder;
      lenDecoder = new LiteralDecoder(this, posStateBits, numLitContextBits);
      reset();
   }

   @Override
   public void reset()
   {
      super.reset();
      lenDecoder.reset();
      repLenDecoder.reset();
      shortRepDecoder.reset();
   }

   /**
    * True when the last decoded distance is -1, that is, all 32 bits set.
    */
   public boolean isEndMarker()
   {
      return reps[0] == -1;
   }

   public void decode() throws IOException
   {
      rangeDecoder.prepare();

      while (rangeDecoder.hasSpace())
      {
         // The low bits of the output position select which probability set the bit decoders use.
         int posState = rangeDecoder.getPosition() & posMask;

         if (probDecoder.decodeBit(
            isMatch[state.get()], posState) == 0)
         {
            lenDecoder.decode();
         } else
         {
            int len = probDecoder.decodeBit(isRep,
               state.get()) == 0 ?
               decodeMatch(posState) :
               decodeRep(posState);

            // Every match path leaves its distance in reps[0]. A short rep returns length 1, which
            // copies one byte at that distance.
            rangeDecoder.copyMatch(reps[0], len);
         }
      }
      
      probDecoder.finish();
   }

   private int decodeMatch(int posState)
      throws IOException
   {
      state.updateMatch();

      // Shifts the older distances down before reps[0] gets the new one; the old reps[3] is
      // dropped.
      this.reps[3] = this.reps[2];
      this.reps[2] = this.reps[1];
      this.reps[1] = this.reps[0];

      int len = repLenDecoder.decode(posState);

      int slot = probDecoder.decodeBitTree(
         distSlots[getDistState(len)]);

      // Slots 0 to 3 are the distance itself. Higher slots give the top two bits and a count of
      // lower bits. For example, slot 9 gives numDirectBits 3 and base (2|1)<<3 = 24, plus a 3-bit
      // reverse tree value, so 24 to 31.
      if (slot < 4)
         this.reps[0] = slot;
      else
      {
         int numDirectBits = (slot >> 1) - 1;
         this.reps[0] = (2 | (slot & 1)) << numDirectBits;
         if (slot < 14)
         {
            this.reps[0] |=
               probDecoder.decodeReverseBitTree(
                  distSpecial[slot - 4]);
         }
         else
         {
            // From slot 14 up, the bits above the low four come straight from probDecoder, and the
            // low four come from the shared distAlign tree. Slot 14 has 6 lower bits, so 2 are
            // direct.
            this.reps[0] |=
               probDecoder.decodeDirectBits(
                  numDirectBits - 4) << 4;
            this.reps[0] |=
               probDecoder.decodeReverseBitTree(distAlign);
         }
      }

      return len;
   } // int decodeMatch(int posState)

   private int decodeRep(int posState) throws IOException
      {
         int rep = 0;
         // A 0 keeps reps[0]. A second 0 then means a one-byte short rep, which needs no length.
         if (probDecoder.decodeBit(isRep0,
            state.get()) == 0)
         {
            if (probDecoder.decodeBit(
               isRep0Long[state.get()], posState) == 0)
            {
               state.updateShortRep();
               return 1;
            }
         }
         else
         {
            // The chosen older distance moves to the front, and the ones above it shift down. For
            // example, choosing reps[2] gives the order old reps[2], reps[0], reps[1], reps[3].
            if (probDecoder.decodeBit(isRep1, state.get()) == 0)
            {
               rep = reps[1];
            }
            else
            {
               if (probDecoder.decodeBit(isRep2,
                  state.get()) == 0)
               {
                  rep = reps[2];
               }
               else
               {
                  rep = reps[3];
                  reps[3] = reps[2];
               }
               reps[2] = reps[1];
            }
            reps[1] = reps[0];
            reps[0] = rep;
         }
         state.updateLongRep();
         return shortRepDecoder.decode(posState);
      } // int decodeRep(int posState)
   }
