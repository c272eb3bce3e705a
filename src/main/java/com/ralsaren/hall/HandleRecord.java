/*
 * One entry in ClientNetMgr's handle list, mapping a connection type and index (param) to a
 * manager handle. It starts as handle -1 and type 0xff until connect fills it in.
 */
package com.ralsaren.hall;

class HandleRecord {
    final ClientNetMgr owner;
    short handle;
    byte flags;
    char  type;
    short param;

    HandleRecord(ClientNetMgr mgr) {
        owner = mgr;
        handle = -1;
        flags = 0;
        type = (char) 0xff;
        param = 0;
    }
}
