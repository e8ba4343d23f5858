package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a credentials cache of file format version 0x0504: its
 * length and its last field, the KDC time offset of tag 1 where present.
 */
public class CacheHeader {

    int length;
    int tag;
    Integer clientTimeOffset;
    Integer usecOffset;

    CacheHeader(int length, int tag, Integer clientTimeOffset, Integer usecOffset) {
        this.length = length;
        this.tag = tag;
        this.clientTimeOffset = clientTimeOffset;
        this.usecOffset = usecOffset;
    }
}
