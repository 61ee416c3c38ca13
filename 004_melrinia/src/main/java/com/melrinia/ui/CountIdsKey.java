/*
 * Value key pairing a count with an ids string. equals and hashCode are both built from the same
 * two fields, so keys that are equal also land in the same hash bucket.
 */
package com.melrinia.ui;

public class CountIdsKey {
    private int count;
    private String idsSum;

    public CountIdsKey(int count, String idsSum) {
        this.count = count;
        this.idsSum = idsSum;
    }

    public int getCount() {
        return count;
    }

    public String getIdsSum() {
        return idsSum;
    }

    public boolean equals(Object obj) {
        // Null and other types go to Object.equals, which compares identity and cannot match here,
        // so the result is false.
        if (!(obj instanceof CountIdsKey)) {
            return super.equals(obj);
        }
        CountIdsKey other = (CountIdsKey) obj;
        // A null idsSum equals only another null idsSum, matching hashCode.
        return this.count == other.count && (this.idsSum == null ? other.idsSum == null : this.idsSum.equals(other.idsSum));
    }

    public int hashCode() {
        return count + (idsSum == null ? 0 : idsSum.hashCode());
    }

    public String toString() {
        return "{count="+ count +", ids_sum="+ idsSum +"}";
    }
}
