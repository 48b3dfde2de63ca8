/*
 * Function codes for version-1 read and write requests and for version-2 write requests with their
 * success and error replies; WRITE and TB2_WR share the value 3.
 */
package ru.melnonor.tracker;

class BinPacketFunc {
    static final int READ = 1;
    static final int WRITE = 3;
    static final int TB2_WROK = 4;
    static final int TB2_WRERR = 132;
    static final int TB2_WRENCOK = 6;
    static final int TB2_WRENCERR = 133;
    static final int TB2_WR = 3;
    static final int TB2_WRENC = 5;
}
