/*
 * Peer record whose state the manager sets to 4 or 5.
 */
package com.net.nio;

class Peer
{
  short sessionId;
  boolean connected;
  int state;
  int keepAliveCount;
  int frameCount;
  long connectTime;
}
