/*
 * Groups document statuses into four ordered buckets by document type and returns them as one list
 * in bucket order. Other types come first, then the encashment registry, then channel settings,
 * then delivery types.
 */
package com.melrinia.sinker.sync;

import java.util.Vector;

class DocumentBuckets
{
    private Vector[] buckets;

    public final static int BUCKET_OTHER = 0;
    public final static int BUCKET_DELIVERY = 3;

    public DocumentBuckets()
    {
        buckets = new Vector[4];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new Vector();
        }
    }

    public void add(DocumentStatus status)
    {
        int bucket = bucketOf(status.getDocument().getType());
        buckets[bucket].addElement(status);
    }

    /**
     * Picks the bucket for a type string, checking the two exact matches before the delivery
     * prefix; a null type passes both equals checks and throws NullPointerException at startsWith.
     */
    private int bucketOf(String sdt)
    {
        int targetBucket = BUCKET_OTHER;
        if ("doc/encashment_registry".equals(sdt)) {
            targetBucket = 1;
        } else if ("doc/channels_settings".equals(sdt)) {
            targetBucket = 2;
        } else if (sdt.startsWith("doc/delivery_")) {
            targetBucket = BUCKET_DELIVERY;
        }
        return targetBucket;
    }

    /**
     * Joins the buckets by index and keeps insertion order inside each one, so adding a delivery,
     * an other and a registry status yields other, registry, delivery.
     */
    public Vector flatten()
    {
        int totalSize = 0;
        for (int i = 0; i < buckets.length; i++) {
            totalSize += buckets[i].size();
        }

        Vector unified = new Vector();

        for (int i = 0; i < buckets.length; i++) {
            Vector bucket = buckets[i];
            for (int j = 0; j < bucket.size(); j++) {
                unified.addElement(bucket.elementAt(j));
            }
        }

        return unified;
    }
}
