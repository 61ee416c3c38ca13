/*
 * Holds the 8-by-16 table of 4-bit S-box cells passed between SboxParams and Gost28147Params.
 */
package com.melrinia.security.token.melrinia.integra;

final class SboxTable {

    private int[][] cells;

    SboxTable(int [][] sbox) {
        this.cells = new int[8][16];

        for(int i = 0; i < 8; i++) {
            for(int j = 0; j < 16; j++) {
                // Only the low nibble is kept, so a cell of 0x1F is stored as 0xF.
                cells[i][j] = sbox[i][j] & 0xF;
            }
        }
    }

    final int[][] getCells() {
        return cells.clone();
    }
}
